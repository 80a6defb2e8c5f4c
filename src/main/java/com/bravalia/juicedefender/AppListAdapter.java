package com.bravalia.juicedefender;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravalia.juicedefender.beta.R;

import java.util.List;

/**
 * The Adapter class that holds the list (and individual items) of app data in
 * memory.
 * 
 */
final class AppListAdapter extends ArrayAdapter {

    /**
     * The activity that contains the list.
     */
    Apps apps;

    /**
     * Long-click listener that turns on the custom settings of an enabled app.
     */
    private View.OnLongClickListener longClickListener = new AppLongClickListener(this);

    /**
     * Click listener that toggles between app states.
     */
    private View.OnClickListener choiceClickListener = new AppChoiceClickListener(this);

    /**
     * Click listener that toggles data settings.
     */
    private View.OnClickListener dataClickListener = new AppDataClickListener(this);

    /**
     * Click listener that toggles WiFi settings.
     */
    private View.OnClickListener wifiClickListener = new AppWifiClickListener(this);

    /**
     * Click listener that toggles forced WiFi settings.
     */
    private View.OnClickListener wifiForcedClickListener = new AppWifiForcedClickListener(this);

    private View.OnClickListener bluetoothClickListener = new AppBluetoothClickListener(this);

    /**
     * The inflater to use to create list items.
     */
    private final LayoutInflater inflater;

    /**
     * Resource id 0 is passed to the superclass because getView inflates its own layouts and never
     * uses the ArrayAdapter default.
     */
    public AppListAdapter(Apps applications, final Activity activity, List objects) {
        super(activity, 0, objects);
        apps = applications;
        inflater = activity.getLayoutInflater();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.ArrayAdapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // While loading, or with fewer than two entries, every row is a freshly inflated help row
        // with no holder, whatever convertView is passed in.
        if (shouldShowHelp()) {
            row = inflater.inflate(R.layout.appentryhelp, null);
        } else {
            AppViewHolder holder = null;
            // Recycled rows are reused without a type check, so this relies on the ListView
            // passing back a row of the same getItemViewType.
            if (row != null) {
                try {
                    // A tag that is not an AppViewHolder leaves holder null, so a new row is
                    // inflated.
                    holder = (AppViewHolder) row.getTag();
                } catch (ClassCastException e) {
                    // ok, holder = null
                }
            }
            if (holder == null) {
                int type = getItemViewType(position);

                if (type == 0) {
                    row = inflater.inflate(R.layout.appentry, null);
                } else if (type == 1) {
                    row = inflater.inflate(R.layout.appentrycustom, null);
                } else {
                    row = inflater.inflate(R.layout.appentryhelp, null);
                }

                holder = new AppViewHolder();
                // Help rows get an empty holder with no views or listeners, so they must never
                // reach the binding code below.
                if (type != 2) {
                    holder.nameView = (TextView) row.findViewById(R.id.appname);
                    holder.iconView = (ImageView) row.findViewById(R.id.appicon);
                    holder.choiceView = (TextView) row.findViewById(R.id.appchoice);
                    holder.choiceView.setOnClickListener(choiceClickListener);
                    // Every clickable view carries the holder as its tag, so the listeners can
                    // read holder.position.
                    holder.choiceView.setTag(holder);

                    // Only the custom layout has the checkboxes; on other rows these fields stay
                    // null.
                    if (type == 1) {
                        holder.dataCheckBox = (CheckBox) row.findViewById(R.id.appdata);
                        holder.dataCheckBox.setOnClickListener(dataClickListener);
                        holder.dataCheckBox.setTag(holder);
                        holder.wifiCheckBox = (CheckBox) row.findViewById(R.id.appwifi);
                        holder.wifiCheckBox.setOnClickListener(wifiClickListener);
                        holder.wifiCheckBox.setTag(holder);
                        holder.wifiForcedCheckBox = (CheckBox) row
                                .findViewById(R.id.appwififorced);
                        holder.wifiForcedCheckBox.setOnClickListener(wifiForcedClickListener);
                        holder.wifiForcedCheckBox.setTag(holder);
                        holder.bluetoothCheckBox = (CheckBox) row.findViewById(R.id.appbluetooth);
                        holder.bluetoothCheckBox.setOnClickListener(bluetoothClickListener);
                        holder.bluetoothCheckBox.setTag(holder);
                    }

                    row.setOnClickListener(choiceClickListener);
                    row.setOnLongClickListener(longClickListener);
                }
                row.setTag(holder);
            }
            // Updated on every bind because a recycled row can be shown at a different position.
            holder.position = position;
            try {
                // Position 0 is the help row when showHelpRow is set; its holder has null views.
                if (!apps.showHelpRow || holder.position > 0) {
                    AppEntry entry = (AppEntry) apps.appEntries.get(holder.position);
                    holder.nameView.setText(entry.label);
                    holder.iconView.setImageDrawable(entry.icon);

                    String choiceLabel = "";
                    // Choice 100 gets an empty label, and AppChoiceClickListener never changes it.
                    if (entry.choice != 100) {
                        choiceLabel = apps
                                .getString(entry.choice == 1 ? R.string.enable
                                        : entry.choice == 2 ? R.string.enablewhenscreenoff
                                                : entry.choice == 3 ? R.string.disable
                                                        : entry.choice == 4 ? R.string.donothing
                                                                : R.string.select);
                        choiceLabel = choiceLabel.toLowerCase();
                    }
                    holder.choiceView.setText(choiceLabel);
                    // The background level is the raw choice value, so the drawable must have
                    // levels for 0 to 4 and 100.
                    holder.choiceView.getBackground().setLevel(entry.choice);
                    // Only choice 0 uses the checkable text colour; every other choice, 100
                    // included, uses the checked colour.
                    holder.choiceView.setTextColor(apps
                            .getResources()
                            .getColor(
                                    entry.choice == 0 ? R.color.text_checkable
                                            : R.color.text_checked));
                    holder.choiceView.postInvalidate();

                    // Must match the type 1 test in getItemViewType, or the checkboxes are null
                    // here.
                    if (entry.customized
                            && (entry.choice == 1 || entry.choice == 2)) {
                        holder.dataCheckBox.setChecked(entry.dataEnabled);
                        holder.wifiCheckBox.setChecked(entry.wifiEnabled);
                        // When Wi-Fi is unavailable, the stored flags are still shown, but the
                        // boxes cannot be clicked.
                        holder.wifiCheckBox.setEnabled(apps.wifiAvailable);
                        holder.wifiForcedCheckBox.setChecked(entry.wifiForced);
                        holder.wifiForcedCheckBox.setEnabled(apps.wifiAvailable);

                        holder.bluetoothCheckBox.setChecked(entry.bluetoothEnabled);
                        holder.bluetoothCheckBox.setEnabled(apps.bluetoothAvailable);
                    }

                }
            } catch (NullPointerException e) {
                // Not fatal: report it and go on.
                App.reportException(e);
            }
        }
        return row;
    }

    /**
     * Whether we should just show a help row. We want to do this if the content
     * isn't loaded yet, or if there are 0 or 1 items in the list.
     * 
     * @return <code>true</code> iff we should show a help row.
     */
    private boolean shouldShowHelp() {
        // The loaded flag is read while holding a lock on that same object.
        synchronized (apps.loaded) {
            if (!apps.loaded) {
                return true;
            }
        }
        // Zero or one entry counts as nothing to choose from.
        if (apps.appEntries.size() < 2) {
            return true;
        }
        return false;
    }

    /**
     * Determine the type of a view for an item. <code>0</code> is normal,
     * <code>1</code> is custom, and <code>2</code> is help items.
     */
    @Override
    public final int getItemViewType(int position) {
        // Returns 0 here even though getView shows a help row in this case; getView ignores the
        // type then.
        if (shouldShowHelp()) {
            return 0;
        }
        AppEntry entry = (AppEntry) apps.appEntries.get(position);
        int choice = entry.choice;
        if (position == 0 && apps.showHelpRow) {
            return 2;
        }
        // Custom layout only for customized entries whose choice is 1 or 2; other choices fall
        // back to the normal row without clearing customized.
        if (entry.customized
                && (choice == 1 || choice == 2)) {
            return 1;
        }
        return 0;
    }

    @Override
    public final int getViewTypeCount() {
        // Must cover the type values 0, 1 and 2.
        return 3;
    }
    
    /**
     * Sets the result for the activity and tells the adapter to draw itself
     * again.
     */
    final void refreshList() {
        // invalidateViews rebinds every visible row, so flag changes and layout type switches
        // appear at once.
        apps.getListView().invalidateViews();
        apps.getListView().postInvalidate();
        // Marks the activity result as changed after any edit.
        apps.setResult(Activity.RESULT_OK);
    }


}
