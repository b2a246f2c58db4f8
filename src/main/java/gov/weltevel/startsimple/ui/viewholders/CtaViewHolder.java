/*
 * Shows a call-to-action button whose clicks go to the delegate's clickCta. The listener is
 * attached once in the constructor because it depends on no bound data, so bindData has nothing to
 * do.
 */
package gov.weltevel.startsimple.ui.viewholders;

import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;

import gov.weltevel.startsimple.R;

public class CtaViewHolder extends SSViewHolder {
    private final Delegate delegate;
    public CtaViewHolder(@NonNull View itemView, Delegate delegate) {
        super(itemView);
        this.delegate = delegate;

        Button btnCta = itemView.findViewById(R.id.btn_cta);
        btnCta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.clickCta();
            }
        });
    }

    @Override
    public void bindData(Object data) {

    }

    public interface Delegate {
        void clickCta();
    }
}
