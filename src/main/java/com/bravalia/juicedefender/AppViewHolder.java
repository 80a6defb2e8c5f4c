package com.bravalia.juicedefender;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds the views of one row in the app list.
 * 
 */
final class AppViewHolder {

    /**
     * Holds the app name.
     */
    TextView nameView;

    /**
     * Holds the app icon.
     */
    ImageView iconView;

    /**
     * The choice made for this app.
     */
    TextView choiceView;

    /**
     * The checkbox next to the data setting.
     */
    CheckBox dataCheckBox;

    /**
     * The checkbox next to the Wi-Fi setting.
     */
    CheckBox wifiCheckBox;

    /**
     * The checkbox next to the forced Wi-Fi setting.
     */
    CheckBox wifiForcedCheckBox;

    /**
     * The position of this entry in the app list.
     */
    int position;
    
    /**
     * The checkbox next to the bluetooth setting
     */
    CheckBox bluetoothCheckBox;
}// class AppViewHolder
