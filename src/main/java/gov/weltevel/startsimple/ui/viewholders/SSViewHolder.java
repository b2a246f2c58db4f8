package gov.weltevel.startsimple.ui.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Base holder: the whole item view is the click target, and Rx subscriptions made for a row are
 * collected in one composite.
 */
public abstract class SSViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    SSViewHolder(View view) {
        super(view);
        // Registering the holder as the item click listener means subclasses only override
        // onClick.
        view.setOnClickListener(this);
    }

    /**
     * Bind data to the view.  This method must be implemented by every SSViewHolder subclass
     * @param modelData Model
     */
    public abstract void bindData(Object modelData);

    /**
     * Default for onClick just does nothing
     * @param v View clicked
     */
    @Override
    public void onClick(View v) {
        // just do nothing
    }

    /**
     * Subscriptions are tied to this holder and disposed when it is recycled.
     */
    void addDisposable(Disposable disposable) {
        compositeDisposable.add(disposable);
    }

    public void onViewRecycled() {
        // A disposed CompositeDisposable disposes anything added later right away. After
        // recycling, later addDisposable calls no longer keep their subscriptions alive.
        compositeDisposable.dispose();
    }
}
