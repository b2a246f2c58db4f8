/*
 * Binds one setting row, a label and a switch, and reports each user toggle to the Delegate with
 * the SettingData from the latest bind.
 */
package gov.weltevel.startsimple.ui.viewholders;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.ui.adapters.data.SettingData;

public class SettingViewHolder extends SSViewHolder {

    public interface Delegate {
        /**
         * Called when a setting switch is toggled
         * @param settingData SettingData
         */
        void selectSetting(SettingData settingData);
    }

    private final Delegate delegate;
    /**
     * Replaced on every bind and read by selectedListener when the switch changes.
     */
    private SettingData settingData;

    public SettingViewHolder(View view, Delegate delegate) {
        super(view);
        this.delegate = delegate;
    }

    public void bindData(Object modelData) {

        settingData = (SettingData) modelData;

        final TextView labelTextView = itemView.findViewById(R.id.text_label);
        final Switch selectedSwitch = itemView.findViewById(R.id.switch_setting);

        labelTextView.setText(settingData.label);

        // The listener is detached before setChecked, so binding a recycled row whose switch
        // differs does not call selectSetting; it is reattached afterwards.
        selectedSwitch.setOnCheckedChangeListener(null);
        selectedSwitch.setChecked(settingData.isSelected);
        selectedSwitch.setOnCheckedChangeListener(selectedListener);
    }

    private final CompoundButton.OnCheckedChangeListener selectedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // isChecked is not passed on, and settingData.isSelected is not updated here, so it
            // still holds the value from bind.
            delegate.selectSetting(settingData);
        }
    };
}
