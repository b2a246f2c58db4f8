/*
 * Handles a left-swipe-only row gesture for a RecyclerView whose view holders implement Delegate.
 * While the user swipes, the holder's mainView slides by the swipe distance. When the swipe
 * completes, the offsets are reset and the holder's swiped() takes over. Dragging and moving are
 * turned off.
 */
package gov.weltevel.startsimple.libs;

import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import timber.log.Timber;

public class SwipeItemTouchHelperCallback extends ItemTouchHelper.SimpleCallback {
    private RecyclerView.Adapter adapter;

    /**
     * Every holder shown with this callback must implement this interface, because onSwiped and
     * onChildDraw cast the holder to it without a check.
     */
    public interface Delegate {
        View mainView();
        View actionsView();
        void swiped();
    }

    public SwipeItemTouchHelperCallback(RecyclerView.Adapter adapter) {
        super(0, ItemTouchHelper.LEFT);
        this.adapter = adapter;
    }

    public SwipeItemTouchHelperCallback(int dragDirs, int swipeDirs) {
        super(dragDirs, swipeDirs);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        Delegate delegate = (Delegate) viewHolder;
        // Offsets are cleared before swiped() runs, so the holder starts from an unshifted layout.
        delegate.mainView().setTranslationX(0);
        viewHolder.itemView.setTranslationX(0);
        delegate.swiped();
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        final Delegate delegate = (Delegate) viewHolder;
        Timber.d("dx: %s", dX);
        delegate.mainView().setTranslationX(dX);
        viewHolder.itemView.setTranslationX(-dX);
        // dX is passed as 0 so the library's default drawing does not translate the row by the
        // swipe distance.
        super.onChildDraw(c, recyclerView, viewHolder, 0F, dY, actionState, isCurrentlyActive);
    }
}
