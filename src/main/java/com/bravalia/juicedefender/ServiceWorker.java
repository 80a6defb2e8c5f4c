/*
 * Runs the worker thread that decides, for each controlled connection (mobile data, Wi-Fi, network
 * mode, 4G, sync and Bluetooth), whether it should be on or off, and then applies that choice to
 * the system. Each connection has a row of numbered slots in service.controlStatus, where a higher
 * slot outranks a lower one. Triggers such as the foreground app (checkApps), location checks,
 * third-party requests, airplane mode and the traffic window write their slots through
 * setControlStatus, which picks the winning slot and calls toggleNetwork when the on or off state
 * changes. initialize and applySettings record the user's own system settings in JuiceDatabase and
 * later write them back. Follow-up work is queued as numbered messages through sendMessage and
 * sendMessageDelayed, which need run to have created the handler first.
 */
package com.bravalia.juicedefender;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.bravalia.juicedefender.beta.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * A Looper thread that owns the connection state machine; most fields are package-private and
 * shared with other classes in the package. Connection indexes are those toggleNetwork dispatches
 * on: 0 mobile data, 1 Wi-Fi, 2 network mode, 3 4G, 4 sync with background data, and 5 Bluetooth.
 * In the state arrays, 1 means off and 2 means on, since the toggles enable a connection only for
 * state 2; 3, 4 and 5 are holding states that never touch hardware.
 */
final class ServiceWorker extends Thread implements StateListener {
    /**
     * updateBrightnessLayout pushes overlay changes to the window manager only while this is true;
     * initialize copies the starting screen-off state into it.
     */
    boolean screenWasOff;
    /**
     * Cleared at the end of every updateNotification run that gets past the started check.
     */
    boolean notificationPending;
    /**
     * nightActive, peakActive, scheduleActive and trafficActive each light a status row in the
     * expanded notification when their feature is enabled; checkClockApp compares nightActive with
     * whether an alarm-clock app is in front, and scheduleTraffic sets trafficActive.
     */
    boolean nightActive;
    boolean peakActive;
    boolean scheduleActive;
    boolean trafficActive;
    boolean resetPending;
    /**
     * setNetworkMode refuses to switch modes while this is true; initialize seeds it from the
     * telephony call state.
     */
    boolean callActive;
    /**
     * Flags for deferred Wi-Fi, data and radio checks; initialize clears only the radio one.
     */
    boolean pendingWifiCheck;
    boolean pendingDataCheck;
    boolean pendingRadioCheck;
    /**
     * processLightSensor counts this down once per sample and keeps the 250 ms sample period while
     * it is positive; setDimmerVisible sets it to -1, which behaves like zero.
     */
    int sensorSkipCount;
    /**
     * Both are set by applyDisabledStates: the delay is the traffic window length, and the period
     * is the number of whole intervals in the window times trafficKb. Example: a 60000 ms window,
     * a 20000 ms interval and trafficKb 10 give 3 intervals and a period of 30.
     */
    long trafficDelay;
    int trafficPeriod;
    private PowerManager powerManager;
    /**
     * Package-name hash codes loaded by loadApps. checkApps looks them up with
     * Arrays.binarySearch, which gives correct answers only when each array is in ascending order.
     */
    int[] enableApps;
    int[] forceEnableApps;
    int[] disableApps;
    private int[] dataExemptApps;
    private int[] wifiExemptApps;
    private int[] wifiForcedApps;
    private int[] bluetoothApps;
    public Handler handler;
    private int[] ignoredApps;
    private int[] untrainedApps;
    private int[] syncAccountApps;
    /**
     * The kind of app that checkApps last matched: 2 for an enable or force-enable app, 1 for a
     * disable app, -1 for an untrained app offered for training, and 0 for none. The notification
     * shows its apps-enable and apps-disable rows from this value.
     */
    private int appState;
    private boolean dimmerVisible;
    private boolean colorOverlayVisible;
    /**
     * Not reference counted. In this class it is acquired only with timeouts, so each post keeps
     * the CPU awake for a short while without a matching release.
     */
    PowerManager.WakeLock wakeLock;
    /**
     * Compared with 1 and 2: 1 selects the battery row and the battery-dependent rules in loadApps
     * and updateAppTriggers, 2 the charger row; initialize resets it to 0.
     */
    int powerSource;
    /**
     * Values 2 and 1 pick notification action entries 0 and 1, ahead of every case except
     * QuickBox; initialize clears it to 0.
     */
    int alertMode;
    int connectedBtDevices;
    boolean screenOff;
    Service service;

    // Encoded string data read by decodeString
    private final int[] table = {
        84, 499, 537, 161, 613, 35, 567, 190, 515, 264, 131, 645, 521, 95, 254, 146,
        62, 206, 96, 87, 32, 201, 10, 80, 30, 32, 1, 99, 14, 256, 174, 114,
        31, 152, 289, 7, 248, 11, 13, 81, 23, 257, 115, 73, 23, 88, 13, 308,
        273, 270, 7, 265, 30, 624, 251, 52, 30, 615, 1, 677, 27, 431, 21, 77,
        188, 177, 53, 102, 32, 149, 27, 493, 31, 86, 51, 30, 326, 36, 399, 117,
        193, 22, 436, 302, 31, 56, 14, 154, 27, 197, 315, 107, 266, 5, 58, 32,
        46, 25, 68, 14, 508, 243, 197, 112, 30, 6, 319, 90, 122, 5, 233, 171,
        31, 257, 233, 57, 177, 82, 102, 269, 88, 209, 290, 295, 140, 161, 132, 75,
        284, 38, 210, 16, 651, 95, 106, 140, 54, 14, 619, 83, 7, 266, 57, 123,
        76, 128, 1, 289, 285, 32, 571, 103, 32, 380, 32, 109, 30, 20, 133, 2,
        173, 14, 332, 94, 138, 196, 193, 27, 501, 134, 213, 1, 582, 1, 334, 111,
        31, 284, 290, 147, 30, 329, 101, 220, 7, 75, 331, 97, 277, 244, 35, 640,
        275, 37, 479, 14, 671, 30, 560, 51, 125, 38, 481, 110, 294, 328, 312, 307,
        282, 257, 24, 115, 68, 108, 295, 87, 5, 312, 66, 162, 229, 180, 50, 36,
        280, 36, 82, 16, 86, 34, 284, 302, 66, 1, 563, 67, 226, 183, 265, 179,
        204, 216, 59, 229, 28, 304, 61, 47, 21, 513, 27, 56, 300, 31, 573, 30,
        5, 32, 24, 66, 11, 104, 222, 281, 29, 195, 7, 70, 257, 94, 246, 109,
        27, 611, 1, 588, 116, 305, 254, 192, 287, 36, 60, 118, 4, 305, 11, 11,
        105, 14, 272, 214, 163, 55, 284, 105, 169, 232, 129, 318, 229, 32, 598, 241,
        248, 13, 8, 74, 18, 551, 276, 170, 30, 11, 52, 93, 261, 34, 74, 120,
        22, 15, 96, 97, 65, 51, 1, 4, 70, 25, 301, 65, 31, 193, 16, 446,
        291, 73, 66, 255, 178, 280, 129, 99, 126, 34, 23, 578, 296, 317, 313, 172,
        329, 210, 237, 108, 301, 13, 469, 1, 197, 279, 130, 242, 248, 226, 209, 78,
        141, 251, 105, 102, 54, 110, 32, 14, 461, 261, 268, 101, 36, 3, 13, 253,
        42, 294, 151, 178, 48, 26, 238, 110, 249, 179, 66, 27, 510, 14, 260, 10,
        655, 57, 266, 116, 235, 242, 99, 295, 267, 254, 272, 306, 22, 221, 326, 45,
        237, 7, 118, 111, 93, 29, 224, 231, 100, 59, 80, 104, 261, 21, 215, 13,
        112, 331, 189, 104, 14, 491, 63, 77, 30, 171, 23, 519, 11, 72, 10, 485,
        96, 65, 166, 46, 211, 35, 138, 267, 277, 133, 187, 77, 239, 11, 255, 100,
        2, 138, 264, 47, 328, 32, 146, 279, 126, 43, 108, 80, 172, 11, 630, 1,
        627, 14, 167, 30, 9, 32, 274, 232, 83, 27, 580, 28, 2, 34, 81, 113,
        16, 10, 69, 31, 357, 6, 397, 292, 9, 31, 37, 265, 7, 184, 6, 375,
        143, 36, 685, 2, 176, 300, 234, 31, 286, 7, 62, 57, 24, 77, 60, 303,
        84, 66, 254, 214, 139, 14, 395, 283, 4, 14, 140, 259, 34, 300, 86, 207,
        192, 143, 82, 176, 107, 234, 308, 34, 569, 38, 193, 68, 237, 255, 16, 255,
        7, 442, 113, 30, 12, 318, 171, 11, 156, 14, 173, 1, 692, 32, 180, 315,
        12, 302, 37, 281, 6, 0, 22, 44, 108, 171, 300, 97, 23, 505, 218, 18,
        96, 145, 321, 31, 143, 153, 0, 26, 90, 58, 262, 135, 286, 189, 114, 70,
        117, 13, 221, 6, 1, 18, 382, 25, 68, 228, 168, 32, 93, 71, 174, 151,
        1, 7, 234, 13, 346, 214, 31, 137, 294, 264, 273, 189, 84, 318, 30, 281,
        14, 675, 258, 126, 208, 16, 440, 4, 306, 213, 150, 23, 477, 0, 117, 23,
        444, 199, 117, 37, 106, 155, 95, 107, 306, 333, 265, 321, 251, 333, 268, 21,
        483, 298, 243, 31, 702, 30, 496, 222, 2, 84, 11, 52, 90, 38, 533, 46,
        137, 236, 250, 232, 14, 489, 225, 283, 253, 231, 201, 34, 254, 109, 14, 682,
        179, 9, 231, 222, 127, 128, 116, 71, 234, 244, 262, 166, 238, 200, 169, 240,
        302, 148, 282, 218, 242, 250, 312, 74, 37, 192, 180, 77, 180, 284, 87, 253,
        315, 140, 320, 177, 22, 221, 228, 184, 292, 39, 22, 248, 27, 4, 296, 78,
        64, 57, 178, 67, 133, 327, 48, 266, 26, 143, 159, 291, 16, 144, 325, 194
    };
    /**
     * Set as the last step of initialize; until then updateNotification returns at once.
     */
    boolean started = false;
    /**
     * Computed by updateAppTriggers and read by checkApps to choose which app lists are searched
     * and how wide the importance filter is.
     */
    private boolean appsDisableTrigger = false;
    private boolean appsEnableTrigger = false;
    private boolean appsForceTrigger = false;
    /**
     * Hash of the app that checkApps last acted on. Setting it to 0 makes the next checkApps do a
     * full process scan even if the foreground task has not changed.
     */
    private int lastAppHash = 0;
    /**
     * Period of the checkApps poll, where 0 means no poll is scheduled. checkApps adds 2000 ms on
     * each run while the value is under 8000 ms.
     */
    private long appPollDelay = 0L;
    boolean keyguardLocked = false;
    boolean syncPending = false;
    boolean connectPending = false;
    boolean disconnectPending = false;
    /**
     * -1 means no connectivity has been seen yet, which makes setAutoSync put off enabling;
     * initialize sets it to -2. updateNotification compares it with 0, 1 and 6, the
     * ConnectivityManager types for mobile, Wi-Fi and WiMAX.
     */
    int networkType = -1;
    int previousNetworkType = -1;
    /**
     * setData clears this each time it turns data off.
     */
    boolean dataConnecting = false;
    /**
     * -1 at construction and -2 after initialize.
     */
    int radioState = -1;
    /**
     * Times in milliseconds taken from service.nowMs. The *Toggle values drive the short throttles
     * in toggleNetwork, setData and setWimax.
     */
    long lastRunTime = 0L;
    long lastAirplaneCheck = 0L;
    long lastDataEnable = 0L;
    private long lastDataToggle = 0L;
    long lastNetworkModeToggle = 0L;
    long lastWifiEnable = 0L;
    long lastWifiToggle = 0L;
    long lastWifiCheck = 0L;
    long lastWimaxEnable = 0L;
    private long lastWimaxToggle = 0L;
    long lastBluetoothToggle = 0L;
    long lastSyncToggle = 0L;
    /**
     * initialize sets this to the stored value plus 10 s, with a 30 s floor.
     */
    long wifiDelay = 0L;
    /**
     * Accounts this class has switched on for syncing. setAccountsSyncing(false) turns each one
     * off and empties the list; its ids are also kept in the database, so initSyncAccounts can
     * rebuild it.
     */
    private List syncingAccounts = new ArrayList<>(4);
    /**
     * Times in epoch milliseconds from updateSunCycle, already moved 15 minutes inward. 0 means
     * not yet loaded, and updateSunCycle then reads the stored pair.
     */
    private long sunrise = 0L;
    private long sunset = 0L;
    /**
     * Light values on the scale applyBrightness takes, where 10000 counts as full light.
     * processLightSensor samples sensorLevel, passes it through pendingLevel into lightLevel one
     * call at a time, and runs two filters that produce smoothedLevel and averageLevel.
     */
    int sensorLevel = 8000;
    int lightLevel = 1000;
    private int pendingLevel = 1000;
    int smoothedLevel = 1000;
    int averageLevel = 1000;
    /**
     * Last applied brightness and dim values, in hundredths of a percent. Starting far from any
     * real value makes the first comparison in updateBrightnessLayout pass its 500 threshold;
     * applySettings resets them to 500 and 8000 when it builds the overlay.
     */
    private int lastBrightness = -1000;
    private int lastDim = -1000;
    /**
     * Starts 500 ms in the past, so the first sampleInterval that processLightSensor measures is
     * about half a second.
     */
    long lastSampleTime = System.currentTimeMillis() - 500L;
    private long lastBrightnessLog = 0L;
    private long lastBrightnessUpdate = 0L;
    private int sampleInterval = 500;
    /**
     * Earliest times for the next non-forced Wi-Fi, 4G and network-mode location checks; each
     * check moves its own time forward.
     */
    private long nextLocationCheck = 0L;
    private long nextWimaxCheck = 0L;
    private long nextNetworkModeCheck = 0L;
    /**
     * BSSID of the connected Wi-Fi network, or null when not connected. Automatic checks in
     * checkWifiLocation are skipped while it is set, and handleLocation then trains that network's
     * record instead.
     */
    String wifiBssid = null;
    // Set and read by the message handler only.
    int networkSubtype = -1;
    int maxNetworkType = -1;
    boolean onHomeNetwork;
    boolean trafficPending;
    boolean peakStopPending;
    boolean screenOnLatch;
    boolean dataTriggered;
    boolean callActiveOnConnect;
    long wifiConnectTime = 0L;
    long lastUserActivity = 0L;
    // onEvent keeps the time of the last good check under keyPrefix + "c".
    final String keyPrefix = decodeString(0, 14);

    /**
     * handler stays null until run has prepared the looper, so none of the posting helpers may be
     * called before the thread is running.
     */
    ServiceWorker(Service service) {
        this.service = service;
    }

    /**
     * Builds a string by following chains through table. The first chain starts at the index
     * stored in table[d1]; each step appends the character found at table[table[i] * 12 + 19] and
     * then jumps to the link stored in the next cell, and the chain stops at any link of 14 or
     * less. A second chain from table[d2] is added only when d2 is 13 or less, so decodeString(0,
     * 14), (0, 15), (0, 17) and (0, 19) all return the same text as keyPrefix.
     */
    private final String decodeString(int d1, int d2) {
        StringBuilder sb = new StringBuilder();
        int i = table[d1];
        while (i > 14) {
            sb.append(Character.toString((char) table[(table[i++] * 12) + 19]));
            i = table[i];
        }
        if (d2 <= 13) {
            i = table[d2];
            while (i > 14) {
                sb.append(Character.toString((char) table[(table[i++] * 12) + 19]));
                i = table[i];
            }
        }
        return sb.toString();
    }

    /**
     * Fills one row of the expanded notification with the reason text, its colour taken from
     * networkColors, and the state icon level, so state must be a valid index into networkColors.
     */
    private void updateNotifRow(int state, int reasonViewId, int stateViewId, String reason) {
        service.notificationView.setTextViewText(reasonViewId, reason);
        service.notificationView.setInt(reasonViewId, "setTextColor", service.networkColors[state]);
        service.notificationView.setInt(stateViewId, "setImageLevel", state);
    }

    /**
     * Errors from the remote view are reported and swallowed, so one bad row cannot stop the rest
     * of the update.
     */
    private void setRowVisible(boolean cond, int id) {
        try {
            service.notificationView.setViewVisibility(id, cond ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            App.reportException(e);
        }
    }

    /**
     * Works out one overall status from the connection states and pushes it to the notification,
     * the widgets and the database. It does nothing before initialize has finished.
     */
    final void updateNotification() {
        if (started) {
            // Alert (status 3) wins: a third-party enable request and no disable request, or an
            // enable app in front.
            boolean alert = service.thirdPartyEnabled && !service.thirdPartyDisabled
                    || service.customProfileEnabled && appState == 2;
            boolean active = false;
            boolean off = true;
            // Only connections 0 to 3 count. active is set by any connection in state 1 or 4 whose
            // winning slot is not 14, except network mode, which counts from any slot. Every
            // connection that did not count as active clears off if it is held by slot 14, or by a
            // non-zero slot in a state other than 1 or 4. For example, all four resting on slot 0
            // leave off true.
            for (int i = 0; i <= 3; i++) {
                if ((service.controlStates[i] == 1 || service.controlStates[i] == 4)
                        && (i == 2 || service.controlSlots[i] != 14)) {
                    active = true;
                } else if (service.controlSlots[i] == 14 || service.controlSlots[i] != 0
                        && service.controlStates[i] != 1 && service.controlStates[i] != 4) {
                    off = false;
                }
            }
            // Order of precedence: alert gives 3, then all off gives 2, then active gives 1, and
            // anything else gives 0. The result also picks the LED colour and, with ten times the
            // icon style added, the icon level.
            int status;
            if (alert) {
                status = 3;
            } else if (off) {
                status = 2;
            } else if (active) {
                status = 1;
            } else {
                status = 0;
            }
            // battery is 2 whenever status is 2. Otherwise it is 1 when the current network type
            // is one this service controls, and 0 if not. It is stored for other readers and picks
            // actions 2 and 3 below.
            int battery;
            if (status == 2) {
                battery = 2;
            } else if (networkType == 0 && service.mobileControl || networkType == 1 && service.wifiControl
                    || networkType == 6 && service.wimaxControl) {
                battery = 1;
            } else {
                battery = 0;
            }
            JuiceDatabase.put(-1133344607, Integer.valueOf(battery));
            // Example: status 1 with iconStyle 5 caps the style at 3 and gives level 31.
            int uistatus = status + Math.min(3, App.iconStyle) * 10;
            if (service.notificationStyle != 0 && service.notification != null) {
                // With a transparent icon, the timestamp is pinned to an extreme value instead of
                // the current time: negative from API 9 on, positive before.
                service.notification.when = !service.iconTransparent ? service.nowMs
                        : Service.isApi9Plus ? -Long.MAX_VALUE : Long.MAX_VALUE;
                // Green for alert, red for all off, cyan for active, white otherwise.
                service.notification.ledARGB = status == 3 ? 0xff00ff00 : status == 2 ? 0xffff0000
                        : status == 1 ? 0xff00ffff : 0xffffffff;
                service.notification.iconLevel = uistatus;
                int actionIndex;
                // Index into the notification text, icon, intent and hint arrays: 5 for
                // QuickBox, 0 and 1 for manual modes 2 and 1, 2 force-off while off, 3 force-on on
                // a controlled network, 4 otherwise.
                if (service.notificationQuickBox) {
                    actionIndex = 5;
                } else if (alertMode == 2) {
                    actionIndex = 0;
                } else if (alertMode == 1) {
                    actionIndex = 1;
                } else if (service.mobileDataForced && battery == 2) {
                    actionIndex = 2;
                } else if (service.lockEnabled && battery == 1) {
                    actionIndex = 3;
                } else {
                    actionIndex = 4;
                }
                // Style 2 fills the custom expanded view and posts it under id 8941; style 1
                // builds plain text and posts it under 8942.
                if (service.notificationStyle == 2) {
                    service.notificationView.setInt(R.id.notificon, "setImageLevel", uistatus);
                    if (service.mobileControl) {
                        updateNotifRow(service.controlStates[0], R.id.notifdatareason, R.id.notifdatastate,
                                service.controlReasons[0]);
                    }
                    if (service.wifiControl) {
                        updateNotifRow(service.controlStates[1], R.id.notifwifireason, R.id.notifwifistate,
                                service.controlReasons[1]);
                    }
                    if (service.networkModeControl) {
                        updateNotifRow(service.controlStates[2], R.id.notifntreason, R.id.notifntstate,
                                service.controlReasons[2]);
                    }
                    if (service.wimaxControl) {
                        updateNotifRow(service.controlStates[3], R.id.notif4greason, R.id.notif4gstate,
                                service.controlReasons[3]);
                    }
                    if (service.bluetoothControl) {
                        updateNotifRow(service.controlStates[5], R.id.notifbtreason, R.id.notifbtstate,
                                service.controlReasons[5]);
                    }
                    // savingsRatio is kept in hundredths: 345 shows as x3.45 and 207 as x2.07,
                    // while 100 or less shows N/A.
                    service.notificationView.setTextViewText(R.id.notifstats, service.savingsRatio > 100
                            ? "x" + service.savingsRatio / 100 + "." + service.savingsRatio / 10 % 10
                                    + service.savingsRatio % 10
                            : "N/A");
                    // The location rows appear when a location check holds slot 15 in state 1
                    // (off), for Wi-Fi in the first row and for network mode or 4G in the second.
                    setRowVisible(service.wifiLocationEnabled && service.controlStatus[1][15] == 1,
                            R.id.notifstatelocation);
                    setRowVisible(service.networkModeLocationEnabled && service.controlStatus[2][15] == 1
                            || service.wimaxLocationEnabled && service.controlStatus[3][15] == 1,
                            R.id.notifstatelocation4g);
                    setRowVisible(service.screenControl && screenOff, R.id.notifstatescreen);
                    setRowVisible(service.customProfileEnabled && appState == 2, R.id.notifstateappsenable);
                    setRowVisible(service.customProfileEnabled && appState == 1, R.id.notifstateappsdisable);
                    setRowVisible(service.peakMode && peakActive, R.id.notifstatepeak);
                    setRowVisible(service.trafficControl && trafficActive, R.id.notifstatetraffic);
                    setRowVisible(service.batteryMode && powerSource == 1, R.id.notifstatebattery);
                    setRowVisible((service.acCharging || service.usbCharging) && powerSource == 2,
                            R.id.notifstatecharger);
                    setRowVisible(service.nightMode && nightActive, R.id.notifstatenight);
                    setRowVisible(service.scheduleEnabled && scheduleActive, R.id.notifstateschedule);
                    service.notificationView.setInt(R.id.notifaction, "setText", service.notificationTextIds[actionIndex]);
                    service.notificationView.setInt(R.id.notifaction, "setBackgroundResource",
                            service.notificationIconIds[actionIndex]);
                    // The action entry chosen above sets the button's text and background and the
                    // intent fired when the notification is tapped.
                    service.notification.contentIntent = service.notificationIntents[actionIndex];
                    service.notificationManager.notify(8941, service.notification);
                } else if (service.notificationStyle == 1) {
                    // The title lists data and Wi-Fi with their state suffix and reason; when
                    // neither is controlled, a fixed line is used instead.
                    StringBuilder sb = new StringBuilder();
                    if (service.mobileControl) {
                        sb.append("Data").append(Service.stateSuffixes[service.controlStates[0]]).append(" (")
                                .append(service.controlReasons[0]).append(")");
                        if (service.wifiControl) {
                            sb.append(", ");
                        }
                    }
                    if (service.wifiControl) {
                        sb.append("WiFi").append(Service.stateSuffixes[service.controlStates[1]]).append(" (")
                                .append(service.controlReasons[1]).append(")");
                    }
                    if (sb.length() == 0) {
                        sb.append("JuiceDefender enabled");
                    }
                    String title = sb.toString();
                    sb.setLength(0);
                    // The body starts with the action hint, then lists every reason slot from 20
                    // down to 2 that holds a positive status on data or Wi-Fi, joined with
                    // slashes. Example: an empty hint with positive slots 15 and 7 gives
                    // reasonNames[15]/reasonNames[7]; the trailing slash is trimmed.
                    sb.append(service.getString(service.notificationHintIds[actionIndex]));
                    if (sb.length() > 0) {
                        sb.append("/");
                    }
                    for (int i = 20; i >= 2; i--) {
                        if (service.controlStatus[0][i] + service.controlStatus[1][i] > 0) {
                            sb.append(service.reasonNames[i]).append("/");
                        }
                    }
                    if (sb.length() > 0) {
                        sb.deleteCharAt(sb.length() - 1);
                    }
                    if (service.savingsRatio > 100) {
                        sb.append(" - x").append(service.savingsRatio / 100).append(".")
                                .append(service.savingsRatio / 10 % 10).append(service.savingsRatio % 10);
                    }
                    service.notification.setLatestEventInfo(service, title, sb.toString(), service.notificationIntents[actionIndex]);
                    service.notificationManager.notify(8942, service.notification);
                }
            }
            // Widget data is written only when one of two widget flags is set. The reason shown is
            // Wi-Fi's when Wi-Fi is controlled and data is held by slot 14.
            if (JuiceDatabase.getBoolean(-139015689) || JuiceDatabase.getBoolean(-2109926771)) {
                JuiceDatabase.put(113125744, Integer.valueOf(uistatus));
                JuiceDatabase.put(112975009, Integer.valueOf(service.controlStates[0]));
                JuiceDatabase.put(-793663918, service.wifiControl && service.controlSlots[0] == 14
                        ? service.controlReasons[1] : service.controlReasons[0]);
                JuiceDatabase.put(113548300, Integer.valueOf(service.controlStates[1]));
                JuiceDatabase.put(1498447776, Integer.valueOf(service.controlStates[2]));
                JuiceDatabase.put(116074, Integer.valueOf(service.controlStates[3]));
                JuiceDatabase.put(117513, Integer.valueOf(service.controlStates[5]));
                service.sendBroadcast(service.widgetUpdateIntent);
            }
            if (JuiceDatabase.getBoolean(1053564557)) {
                service.sendBroadcast(service.dataWidgetIntent);
            }
            if (service.systemAddon && JuiceDatabase.getBoolean(-976222162)) {
                service.sendBroadcast(service.ntWidgetIntent);
            }
            notificationPending = false;
        }
    }

    /**
     * Writes slot r with status n (0 clears, 1 off, 2 on) for each selected connection, in the
     * order Wi-Fi, network mode, data, 4G, sync. Wi-Fi goes first so the follow-up rules below see
     * its new state. When Wi-Fi ends up on, network mode, data and 4G can get a slot 13 hold in
     * state 4, followed by a delayed message 12 that names that connection and slot.
     */
    final void applyConnectionStates(boolean data, boolean wifi, boolean nt, boolean _4g, boolean e, int r, int n,
            String rtxt) {
        // The Wi-Fi state before this call. The data rule below needs it to tell a fresh Wi-Fi
        // turn-off from one that was already in place.
        int wst = service.controlStates[1];
        setControlStatus(wifi, 1, r, n, rtxt);
        if (nt) {
            if (service.controlStates[1] == 2 && service.ntWithWifi && service.controlStates[2] == 1) {
                setControlStatus(true, 2, 13, 4, null);
                // The delay is the stored time plus 3 s, capped at 20 s: a stored 5000 gives 8000
                // ms, and a stored 25000 gives 20000 ms.
                handler.sendMessageDelayed(handler.obtainMessage(12, 2, 13),
                        Math.min(JuiceDatabase.getLong(-1466477042) + 3000L, 20000L));
            }
            setControlStatus(true, 2, r, n, rtxt);
        }
        // When network mode switches on with networkModeDataToggle set, data that is off gets a
        // hold on slot 20 for 3 s. Slot 20 is the highest index in each row, so this hold outranks
        // every other slot.
        if (data && nt && service.controlStates[2] == 2 && service.networkModeDataToggle
                && service.controlStates[0] == 1) {
            setControlStatus(true, 0, 20, 4, null);
            handler.sendMessageDelayed(handler.obtainMessage(12, 0, 20), 3000L);
        }
        if (data) {
            if (service.controlStates[1] == 2 && service.dataAndWifiOn && service.controlStates[0] == 1) {
                setControlStatus(true, 0, 13, 4, null);
                long min = Math.min(JuiceDatabase.getLong(-1466477042) + 3000L, 20000L);
                // Example: a stored 5000 gives 8000 ms, or 11000 ms when the network-mode data
                // toggle also applies, so the data hold ends after the network-mode one.
                handler.sendMessageDelayed(handler.obtainMessage(12, 0, 13),
                        (nt && service.networkModeDataToggle ? 3000L : 0L) + min);
            } else if (service.controlStates[1] == 1 && n != 2 && wst != 1 && service.controlStates[0] == 2) {
                setControlStatus(true, 0, 13, 3, null);
                handler.sendMessageDelayed(handler.obtainMessage(12, 0, 13), 15000L);
            }
            setControlStatus(true, 0, r, n, rtxt);
        }
        if (_4g) {
            if (service.controlStates[1] == 2 && service.wimaxWithWifi && service.controlStates[3] == 1) {
                setControlStatus(true, 3, 13, 4, null);
                handler.sendMessageDelayed(handler.obtainMessage(12, 3, 13),
                        Math.min(JuiceDatabase.getLong(-1466477042) + 3000L, 20000L));
            }
            setControlStatus(true, 3, r, n, rtxt);
        }
        setControlStatus(e, 4, r, n, rtxt);
    }

    /**
     * Writes slot r with status n for each selected connection. First, each one that is on or in
     * state 3 is placed in state 3 at slot 8, or at slot 9 with traffic control. Those slots
     * outrank slot 7 (apps), so a connection that was on stays in state 3 instead of dropping at
     * once. The order matters because the grace status is read before slot r is written. Any
     * selection then restarts the traffic window through scheduleTraffic.
     */
    final void applyDisabledStates(boolean data, boolean wifi, boolean nt, boolean _4g, boolean e, int r, int n,
            String rtxt) {
        if (_4g) {
            setControlStatus(true, 3, service.trafficControl ? 9 : 8,
                    service.controlStates[3] != 2 && service.controlStates[3] != 3 ? 0 : 3, null);
            setControlStatus(true, 3, r, n, rtxt);
        }
        if (data) {
            setControlStatus(true, 0, service.trafficControl ? 9 : 8,
                    service.controlStates[0] != 2 && service.controlStates[0] != 3 ? 0 : 3, null);
            setControlStatus(true, 0, r, n, rtxt);
        }
        if (wifi) {
            setControlStatus(true, 1, service.trafficControl ? 9 : 8,
                    service.controlStates[1] != 2 && service.controlStates[1] != 3 ? 0 : 3, null);
            setControlStatus(true, 1, r, n, rtxt);
        }
        if (e) {
            setControlStatus(true, 4, service.trafficControl ? 9 : 8,
                    service.controlStates[4] != 2 && service.controlStates[4] != 3 ? 0 : 3, null);
            setControlStatus(true, 4, r, n, rtxt);
        }
        if (nt) {
            // Network mode always writes slot 8, and slot 9 as well under traffic control.
            setControlStatus(true, 2, 8, service.controlStates[2] != 2 && service.controlStates[2] != 3 ? 0 : 3,
                    null);
            if (service.trafficControl) {
                setControlStatus(true, 2, 9,
                        service.controlStates[2] != 2 && service.controlStates[2] != 3 ? 0 : 3, null);
            }
            setControlStatus(true, 2, r, n, rtxt);
            // Re-arms the network-mode timeout alarm at now plus forcedTimeoutMs, replacing any
            // earlier alarm and dropping a queued message 119.
            handler.removeMessages(119);
            service.alarmManager.cancel(service.ntTimeoutIntent);
            service.alarmManager.set(AlarmManager.RTC, service.nowMs + service.forcedTimeoutMs,
                    service.ntTimeoutIntent);
        }
        if (data || wifi || nt || _4g || e) {
            // Integer division, so a 50000 ms window with a 20000 ms interval gives 2.
            int k = (int) (service.trafficWindowMs / service.trafficIntervalMs);
            k = k <= 0 ? 1 : k;
            trafficDelay = service.trafficWindowMs;
            trafficPeriod = k * service.trafficKb;
            scheduleTraffic();
        }
    }

    /**
     * Records status in slot type of connection n and recomputes the winning slot. Only a write at
     * or above the current winning slot can change the winner. A positive status takes over. A
     * zero or negative status hands the connection to the highest lower slot with a positive
     * status, and if there is none the old winner stays. Example: data rests on slot 1 with 1
     * (off); setting slot 7 to 2 turns it on, and clearing slot 7 falls back to slot 1 and turns
     * it off.
     */
    protected final void setControlStatus(boolean cond, int n, int type, int status, String reasonstring) {
        if (cond) {
            service.controlStatus[n][type] = status;
            // A non-null reasonstring renames the slot for every connection, because reasonNames
            // is shared.
            if (reasonstring != null) {
                service.reasonNames[type] = reasonstring;
            }
            JuiceDatabase.verbose("JuiceDefender.Service", "Control: " + Service.networkNames[n] + "/"
                    + service.reasonNames[type] + ":" + Service.stateNames[status]);
            if (type >= service.controlSlots[n]) {
                int oldState = service.controlStates[n];
                if (status <= 0) {
                    for (int slot = type - 1; slot >= 0; slot--) {
                        if (service.controlStatus[n][slot] > 0) {
                            service.controlSlots[n] = slot;
                            service.controlStates[n] = service.controlStatus[n][slot];
                            service.controlReasons[n] = service.reasonNames[slot];
                            JuiceDatabase.debug("JuiceDefender.Service", "New status: " + Service.networkNames[n]
                                    + "/" + service.reasonNames[slot] + ":"
                                    + Service.stateNames[service.controlStatus[n][slot]]);
                            break;
                        }
                    }
                } else {
                    service.controlSlots[n] = type;
                    service.controlStates[n] = status;
                    JuiceDatabase.debug("JuiceDefender.Service", "New status: " + Service.networkNames[n] + "/"
                            + service.reasonNames[type] + ":" + Service.stateNames[status]);
                    service.controlReasons[n] = service.reasonNames[type];
                }
                // The radio is toggled only on a real change to 1 or 2; a change to 3, 4 or 5
                // moves the winner without touching hardware. Turning a connection on clears slots
                // 8 and 9 directly, without recomputing the winner.
                if (service.controlStates[n] != oldState) {
                    if (service.controlStates[n] == 1) {
                        toggleNetwork(n, 1);
                    } else if (service.controlStates[n] == 2) {
                        toggleNetwork(n, 2);
                        service.controlStatus[n][9] = 0;
                        service.controlStatus[n][8] = 0;
                    }
                }
            }
            // sendMessageDelayed drops any pending message with the same id first, so a burst of
            // writes produces a single message 1, sent 1.5 s after the last write.
            sendMessageDelayed(1, 1500L);
        }
    }

    /**
     * Passes a change of winner to the hardware code for the given connection: 0 goes to setData,
     * 1 to the inline Wi-Fi code, 2 to setNetworkMode, 3 to setWimax, 4 to background data and
     * AutoSync, and 5 to the inline Bluetooth code. The Wi-Fi and Bluetooth paths sleep on this
     * thread to throttle and retry, which delays every queued message.
     */
    private void toggleNetwork(int network, int state) {
        if (network == 0) {
            setData(state);
        } else if (network == 1) {
            // The stored state is the one last requested, not what the radio reports, so a
            // repeated request is skipped even if the radio changed in between.
            if (JuiceDatabase.getInt(-787985484) == state) {
                JuiceDatabase.debug("JuiceDefender.Service", "WiFi already " + Service.describeState(state));
            } else {
                // When two Wi-Fi toggles come less than 5 s apart, the second one waits 4.5 s
                // first.
                if (service.nowMs - lastWifiToggle < 5000L) {
                    JuiceDatabase.warn("JuiceDefender.Service", "Throttling WiFi toggle");
                    SystemClock.sleep(4500L);
                }
                // The stored states are written before the attempt and reset to 0 on failure, so a
                // later request is not mistaken for a no-op.
                JuiceDatabase.put(-787985484, Integer.valueOf(state));
                JuiceDatabase.put(-291645153, Integer.valueOf(state));
                int i = 0;
                // setWifiEnabled gets true for state 2 and false for state 1, with at most three
                // attempts. After the first failure the code sleeps 3.5 s and after the second 7
                // s; a third failure leaves i at 3. Success on attempt k leaves i at k - 1, which
                // is below 3.
                while (!service.wifiManager.setWifiEnabled(state != 1) && ++i < 3) {
                    SystemClock.sleep(i * 3500);
                    JuiceDatabase.warn("JuiceDefender.Service",
                            "Error " + Service.describeAction(state) + " WiFi, retrying...");
                }
                if (i == 3) {
                    JuiceDatabase.put(-787985484, Integer.valueOf(0));
                    JuiceDatabase.put(-291645153, Integer.valueOf(0));
                    // On failure, Wi-Fi is held in state 5 on slot 19, and message 12 is posted
                    // with Wi-Fi and slot 19 ten seconds later.
                    setControlStatus(true, 1, 19, 5, null);
                    JuiceDatabase.error("JuiceDefender.Service",
                            "Error " + Service.describeAction(state) + " WiFi, giving up");
                    updateNotification();
                    handler.sendMessageDelayed(handler.obtainMessage(12, 1, 19), 10000L);
                } else {
                    JuiceDatabase.info("JuiceDefender.Service", "WiFi " + Service.describeState(state));
                    lastWifiToggle = service.nowMs;
                    if (state == 2) {
                        lastWifiEnable = service.nowMs;
                    }
                    // recordToggle gets true when the radio was turned off.
                    JuiceDatabase.recordToggle(JuiceDatabase.STAT_WIFI, state == 1, service.nowMs);
                }
            }
        } else if (network == 3) {
            setWimax(state);
        } else if (network == 4) {
            if (service.backgroundDataControl) {
                setBackgroundData(state, false);
            }
            setAutoSync(state, false);
        } else if (network == 5) {
            if (JuiceDatabase.getInt(3034545) == state) {
                JuiceDatabase.debug("JuiceDefender.Service", "Bluetooth already " + Service.describeState(state));
            } else {
                // When two Bluetooth toggles come less than 3 s apart, the second one waits 2 s
                // first.
                if (service.nowMs - lastBluetoothToggle < 3000L) {
                    JuiceDatabase.warn("JuiceDefender.Service", "Throttling Bluetotoh toggle");
                    SystemClock.sleep(2000L);
                }
                JuiceDatabase.put(3034545, Integer.valueOf(state));
                JuiceDatabase.put(-1412788926, Integer.valueOf(state));
                // If the adapter already matches the request, only the stored states change.
                if (service.bluetoothAdapter.isEnabled() == (state == 2)) {
                    JuiceDatabase.debug("JuiceDefender.Service",
                            "Bluetooth already " + Service.describeState(state));
                } else {
                    boolean toggled;
                    if (state == 2) {
                        toggled = service.bluetoothAdapter.enable();
                    } else {
                        // A SecurityException from disable is logged and treated as success.
                        try {
                            toggled = service.bluetoothAdapter.disable();
                        } catch (SecurityException e) {
                            JuiceDatabase.debug("JuiceDefender.Service",
                                    "Caught (Samsung-only?) Android 2.3.4+ Bluetooth stack regression, ignoring exception");
                            toggled = true;
                        }
                    }
                    if (toggled) {
                        JuiceDatabase.info("JuiceDefender.Service", "Bluetooth " + Service.describeState(state));
                        lastBluetoothToggle = service.nowMs;
                        JuiceDatabase.recordToggle(JuiceDatabase.STAT_BLUETOOTH, state == 1, service.nowMs);
                    } else {
                        JuiceDatabase.put(3034545, Integer.valueOf(0));
                        JuiceDatabase.put(-1412788926, Integer.valueOf(0));
                        setControlStatus(true, 5, 19, 5, null);
                        JuiceDatabase.error("JuiceDefender.Service",
                                "Error " + Service.describeAction(state) + " Bluetooth, giving up");
                        updateNotification();
                        handler.sendMessageDelayed(handler.obtainMessage(12, 5, 19), 10000L);
                    }
                }
            }
        } else if (network == 2) {
            setNetworkMode(state);
        }
    }

    /**
     * Restarts the delayed-disable alarm. It cancels the pending alarm and message 103, starts the
     * traffic counter when traffic control is on, and sets a wake-up alarm trafficDelay from now,
     * or 15 s from now without traffic control.
     */
    final void scheduleTraffic() {
        handler.removeMessages(103);
        service.alarmManager.cancel(service.delayedDisableIntent);
        if (service.trafficControl) {
            trafficActive = true;
            service.trafficCounter.start();
        }
        service.alarmManager.set(AlarmManager.RTC_WAKEUP,
                (service.trafficControl ? trafficDelay : 15000L) + service.nowMs, service.delayedDisableIntent);
    }

    /**
     * Third-party requests use slot 11 on data, network mode and 4G, never on Wi-Fi or sync. A
     * disable request wins over an enable one, and the last list entry becomes thirdPartyTag.
     * With neither, slot 11 is cleared.
     */
    final void updateThirdPartyStates() {
        String[] disabledTags = JuiceDatabase.getStrings(1543591513);
        String[] enabledTags = JuiceDatabase.getStrings(-1702478442);
        service.thirdPartyEnabled = enabledTags.length > 0;
        service.thirdPartyDisabled = disabledTags.length > 0;
        if (service.thirdPartyDisabled) {
            service.thirdPartyTag = disabledTags[disabledTags.length - 1];
            applyConnectionStates(true, false, service.networkModeControl, service.wimaxControl, false, 11, 1,
                    service.thirdPartyTag);
        } else if (service.thirdPartyEnabled) {
            service.thirdPartyTag = enabledTags[enabledTags.length - 1];
            applyConnectionStates(true, false, service.networkModeControl, service.wimaxControl, false, 11, 2,
                    service.thirdPartyTag);
        } else {
            applyConnectionStates(true, false, service.networkModeControl, service.wimaxControl, false, 11, 0,
                    null);
        }
    }

    /**
     * Reloads the app lists and the interactive-training flags from the database. Without the
     * custom profile, only the enable, force-enable, disable, ignored and untrained lists are
     * emptied. The exemption, forced-Wi-Fi and Bluetooth lists keep their earlier values;
     * checkApps reads them only after an enable match, and empty lists cannot produce one.
     */
    final void loadApps() {
        if (service.customProfileEnabled) {
            enableApps = JuiceDatabase.getInts(-751669027);
            forceEnableApps = JuiceDatabase.getInts(-1318634170);
            disableApps = JuiceDatabase.getInts(1453998798);
            dataExemptApps = JuiceDatabase.getInts(-492994491);
            wifiExemptApps = JuiceDatabase.getInts(-492421200);
            wifiForcedApps = JuiceDatabase.getInts(-659608440);
            bluetoothApps = JuiceDatabase.getInts(-706838252);
            ignoredApps = JuiceDatabase.getInts(-624710584);
            untrainedApps = JuiceDatabase.getInts(-2031133100);
            service.interactiveApps = JuiceDatabase.getBoolean(-716357300);
            int appMode = JuiceDatabase.getInt(-309425751);
            // App mode 3 keeps interactive training only on power source 1, and extended training
            // needs interactive mode with app mode 2 or 3.
            if (appMode == 3 && powerSource != 1) {
                service.interactiveApps = false;
            }
            service.extendedTraining = service.interactiveApps && (appMode == 2 || appMode == 3);
            JuiceDatabase.debug("JuiceDefender.Service",
                    "Apps loaded" + (service.interactiveApps ? " (interactive)" : ""));
        } else {
            enableApps = new int[0];
            forceEnableApps = new int[0];
            disableApps = new int[0];
            ignoredApps = new int[0];
            untrainedApps = new int[0];
            service.interactiveApps = false;
        }
        if (service.syncHasAccounts) {
            syncAccountApps = JuiceDatabase.getSyncAppHashes();
        } else {
            syncAccountApps = new int[0];
        }
    }

    /**
     * Recomputes the three app triggers and the poll period, then runs checkApps once with a
     * forced full scan.
     */
    final void updateAppTriggers() {
        if (service.customProfileEnabled) {
            // Disable apps count only while screen control is active and the screen is off. They
            // are skipped on power source 1 when screen control is charging-only, and need a
            // non-empty disable list.
            appsDisableTrigger = service.screenControl && screenOff
                    && (powerSource != 1 || !service.screenChargingOnly) && disableApps.length > 0;
            // The enable trigger needs the screen off and one of three conditions. Either screen
            // control is inactive (off, or charging-only on power source 1), or screen control
            // leaves out a connection that the apps also control, or forced-Wi-Fi or Bluetooth
            // apps exist.
            appsEnableTrigger = screenOff
                    && (!service.screenControl || service.screenChargingOnly && powerSource == 1);
            if (screenOff && service.screenControl && (!service.screenMobile && service.dataCustomOn
                    || !service.screenWifi && service.appsWifi || !service.screenWimax && service.appsWimax
                    || !service.screenNetworkMode && service.appsNetworkMode)) {
                appsEnableTrigger = true;
            }
            if (screenOff) {
                appsEnableTrigger |= wifiForcedApps.length > 0 || bluetoothApps.length > 0;
            }
            // The force trigger is computed before the enable trigger is narrowed to a non-empty
            // enable list, so forced-Wi-Fi or Bluetooth apps can arm it even when the enable list
            // is empty. With the screen on, it needs only force-enable entries.
            appsForceTrigger = (appsEnableTrigger || !screenOff) && forceEnableApps.length > 0;
            appsEnableTrigger &= enableApps.length > 0;
            // Resetting lastAppHash makes the checkApps call below do a full scan. Polling is
            // scheduled only under the disable or enable trigger: every 16 s once apps are loaded,
            // and every 2 s before that. With only the force trigger set, checkApps runs once here
            // and posts no poll.
            appPollDelay = 0L;
            lastAppHash = 0;
            if (appsDisableTrigger) {
                appPollDelay = service.appsLoaded ? 16000L : 2000L;
            } else if (appsEnableTrigger) {
                appPollDelay = screenOff ? (service.appsLoaded ? 16000L : 2000L) : 300000L;
            }
            JuiceDatabase.verbose("JuiceDefender.Service", "Apps trigger set: "
                    + (appsEnableTrigger ? "en " : "") + (appsForceTrigger ? "en/off " : "")
                    + (appsDisableTrigger ? "dis " : "") + appPollDelay);
        }
        checkApps();
    }

    /**
     * Finds the app that should steer the connections and, when it changes, applies its effect
     * through slot 7 of each connection. A full scan runs only when the foreground task's package
     * hash differs from lastAppHash, or when lastAppHash was reset. In every case the poll is
     * rescheduled at the end.
     */
    final void checkApps() {
        int currentApp = 0;
        handler.removeMessages(2);
        String packageName = null;
        // getRunningTasks(1) returns at most one task, and its base package hash becomes the
        // candidate; a null list leaves 0.
        List<ActivityManager.RunningTaskInfo> tasks = service.activityManager.getRunningTasks(1);
        if (tasks == null) {
            currentApp = 0;
        } else {
            for (ActivityManager.RunningTaskInfo task : tasks) {
                currentApp = task.baseActivity.getPackageName().hashCode();
            }
        }
        if (currentApp != lastAppHash) {
            List<RunningAppProcessInfo> processes = service.activityManager.getRunningAppProcesses();
            int serviceProcess = android.os.Process.myPid();
            boolean found = false;
            int foundAppState = 0;
            for (RunningAppProcessInfo p : processes) {
                // Importance values grow as processes matter less. Only foreground processes count
                // unless an enable or force trigger is set, which widens the scan to visible
                // processes.
                if (p.importance > (!appsEnableTrigger && !appsForceTrigger ? RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        : RunningAppProcessInfo.IMPORTANCE_VISIBLE)) {
                    continue;
                }
                // When this app's own process is in front, the previous app and state are kept and
                // the scan stops, so the service's own screens do not end an app's effect.
                if (p.pid == serviceProcess) {
                    if (p.importance <= RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        currentApp = lastAppHash;
                        foundAppState = appState;
                        break;
                    }
                    continue;
                }
                for (String pname : p.pkgList) {
                    int hash = pname.hashCode();
                    // An ignored package stops the look at this process's remaining packages.
                    if (Arrays.binarySearch(ignoredApps, hash) >= 0) {
                        break;
                    }
                    // A foreground app tied to sync accounts turns on syncing for those accounts,
                    // whatever else matches, and they are added to syncingAccounts so that
                    // setAccountsSyncing(false) can turn them off later.
                    if (service.syncHasAccounts && p.importance <= RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                            && Arrays.binarySearch(syncAccountApps, hash) >= 0) {
                        for (SyncAccount sa : JuiceDatabase.getAppSyncAccounts(hash)) {
                            ContentResolver.setSyncAutomatically(sa.account, sa.authority, true);
                            JuiceDatabase.verbose("JuiceDefender.Service",
                                    "Syncing account " + sa.authority + "/" + JuiceDatabase.maskName(sa.account.name));
                            syncingAccounts.add(sa);
                        }
                    }
                    // Force-enable and enable matches end the whole scan with state 2, so they win
                    // over anything later in the list.
                    if (appsForceTrigger && Arrays.binarySearch(forceEnableApps, hash) >= 0) {
                        packageName = JuiceDatabase.getString(hash);
                        found = true;
                        foundAppState = 2;
                        currentApp = hash;
                        break;
                    }
                    if (appsEnableTrigger && Arrays.binarySearch(enableApps, hash) >= 0) {
                        packageName = JuiceDatabase.getString(hash);
                        found = true;
                        foundAppState = 2;
                        currentApp = hash;
                        break;
                    }
                    // Disable matches (state 1) and untrained apps (state -1) count only for
                    // foreground processes and do not stop the scan, so a later enable match still
                    // wins. A disable match can replace an untrained one but not the reverse,
                    // which gives the precedence 2, then 1, then -1.
                    if (foundAppState <= 0 && p.importance <= RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        if (appsDisableTrigger && Arrays.binarySearch(disableApps, hash) >= 0) {
                            packageName = JuiceDatabase.getString(hash);
                            foundAppState = 1;
                            currentApp = hash;
                            break;
                        }
                        if (service.interactiveApps && foundAppState == 0
                                && Arrays.binarySearch(untrainedApps, hash) >= 0) {
                            String label = pname;
                            try {
                                // The label falls back to the package name when the package cannot
                                // be found.
                                PackageManager pm = service.getPackageManager();
                                label = pm.getApplicationLabel(pm.getApplicationInfo(pname, 0)).toString();
                            } catch (PackageManager.NameNotFoundException e) {
                                // keep the package name as label
                            }
                            foundAppState = -1;
                            currentApp = hash;
                            packageName = label;
                        }
                    }
                }
                if (found) {
                    break;
                }
            }
            // Effects are applied only when the app or its kind has changed. Example: moving from
            // one enable app to another reapplies slot 7 with the new app's exemptions.
            if (currentApp != lastAppHash || appState != foundAppState) {
                if (foundAppState == 2) {
                    // Data, network mode and 4G all follow the data exemption; Wi-Fi has its own.
                    boolean skipData = Arrays.binarySearch(dataExemptApps, currentApp) >= 0;
                    boolean skipWifi = Arrays.binarySearch(wifiExemptApps, currentApp) >= 0;
                    boolean forceWifi = !skipWifi && service.wifiControl
                            && Arrays.binarySearch(wifiForcedApps, currentApp) >= 0;
                    boolean forceBt = service.bluetoothControl
                            && Arrays.binarySearch(bluetoothApps, currentApp) >= 0;
                    JuiceDatabase.info("JuiceDefender.Service", "Force-enable app running: " + packageName + " / "
                            + (skipData ? "" : "data ")
                            + (skipWifi ? "" : "wifi " + (forceWifi ? "(forced) " : ""))
                            + (forceBt ? "bt" : ""));
                    applyConnectionStates(service.mobileControl && service.dataCustomOn && !skipData,
                            service.wifiControl && service.appsWifi && !skipWifi,
                            service.networkModeControl && service.appsNetworkMode && !skipData,
                            service.wimaxControl && service.appsWimax && !skipData,
                            service.syncControl && service.appsSync, 7, 2, packageName);
                    // Forced Wi-Fi uses Wi-Fi slot 17 and Bluetooth uses Bluetooth slot 7, both
                    // with status 2. On leaving the enable state they are cleared, but only if
                    // they were set; a Wi-Fi force left by a previous app ends here too.
                    if (forceWifi || service.controlStatus[1][17] != 0) {
                        setControlStatus(true, 1, 17, forceWifi ? 2 : 0, null);
                    }
                    if (forceBt) {
                        setControlStatus(true, 5, 7, 2, packageName);
                    }
                } else if (foundAppState == 1) {
                    JuiceDatabase.info("JuiceDefender.Service", "Force-disable app running: " + packageName);
                    // A disable app turns the app-controlled connections off through slot 7, with
                    // the traffic grace period from applyDisabledStates. Coming straight from an
                    // enable app also clears the forced Wi-Fi and Bluetooth slots.
                    applyDisabledStates(service.mobileControl && service.dataCustomOn,
                            service.wifiControl && service.appsWifi,
                            service.networkModeControl && service.appsNetworkMode,
                            service.wimaxControl && service.appsWimax, service.syncControl && service.appsSync, 7, 1,
                            packageName);
                    if (appState == 2) {
                        setControlStatus(service.controlStatus[1][17] != 0, 1, 17, 0, null);
                        setControlStatus(service.controlStatus[5][7] != 0, 5, 7, 0, null);
                    }
                } else if (foundAppState <= 0 && appState == 2) {
                    JuiceDatabase.info("JuiceDefender.Service", "No configured apps are running");
                    // Leaving an enable app clears slot 7 through applyDisabledStates, so
                    // connections that were on stay in state 3 on slot 8 or 9 instead of dropping
                    // at once. Any Wi-Fi or Bluetooth force also ends here.
                    applyDisabledStates(service.mobileControl && service.dataCustomOn,
                            service.wifiControl && service.appsWifi,
                            service.networkModeControl && service.appsNetworkMode,
                            service.wimaxControl && service.appsWimax, service.syncControl && service.appsSync, 7, 0,
                            service.getString(R.string.apps));
                    setControlStatus(service.controlStatus[1][17] != 0, 1, 17, 0, null);
                    setControlStatus(service.controlStatus[5][7] != 0, 5, 7, 0, null);
                } else if (foundAppState <= 0 && appState == 1) {
                    JuiceDatabase.info("JuiceDefender.Service", "No configured apps are running");
                    // Leaving a disable app just clears slot 7, so the lower slots decide again.
                    applyConnectionStates(service.mobileControl && service.dataCustomOn,
                            service.wifiControl && service.appsWifi,
                            service.networkModeControl && service.appsNetworkMode,
                            service.wimaxControl && service.appsWimax, service.syncControl && service.appsSync, 7, 0,
                            service.getString(R.string.apps));
                }
                // An untrained app opens the training screen as a new task, passing its hash, its
                // label and the extended-training flag.
                if (foundAppState == -1) {
                    JuiceDatabase.info("JuiceDefender.Service", "Unconfigured app running: " + packageName);
                    service.startActivity(new Intent(service, AppTraining.class).putExtra("pname", currentApp)
                            .putExtra("label", packageName).putExtra("ext", service.extendedTraining)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                // The location checks for Wi-Fi, 4G and network mode run when an enable app starts
                // or a disable app stops. They are non-forced, so their own time limits and slot
                // checks still apply.
                if (foundAppState == 2 || appState == 1) {
                    if (service.wifiLocationEnabled) {
                        checkWifiLocation(false);
                    }
                    if (service.wimaxLocationEnabled) {
                        checkWimaxLocation(false);
                    }
                    if (service.networkModeLocationEnabled) {
                        checkNetworkModeLocation();
                    }
                }
                appState = foundAppState;
                lastAppHash = currentApp;
                // A running poll restarts from its base period after a change.
                if (appPollDelay > 0L) {
                    if (appsDisableTrigger) {
                        appPollDelay = service.appsLoaded ? 16000L : 2000L;
                    } else if (appsEnableTrigger) {
                        appPollDelay = screenOff ? (service.appsLoaded ? 16000L : 2000L) : 300000L;
                    }
                }
            }
        }
        // Periods under 8 s grow by 2 s per run: a 2000 ms base posts 4000, then 6000, then 8000,
        // which then stays. A 16000 ms period is posted unchanged.
        if (appPollDelay > 0L) {
            if (appPollDelay < 8000L) {
                appPollDelay += 2000L;
            }
            sendMessageDelayed(2, appPollDelay);
        }
    }

    /**
     * Checks whether an alarm-clock process is in the foreground. When that disagrees with
     * nightActive, it sets an alarm five minutes ahead that starts or stops night mode. Otherwise,
     * with defDelay above 0, it checks again through message 40 after twice defDelay, capped at 3
     * minutes: 60000 gives 120000 and 100000 gives 180000. Once the alarm is set, no further poll
     * is posted here.
     */
    final void checkClockApp(long defDelay) {
        handler.removeMessages(40);
        boolean clock = false;
        for (RunningAppProcessInfo p : service.activityManager.getRunningAppProcesses()) {
            if (p.importance <= RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && Service.alarmClockPackages.contains(p.processName)) {
                clock = true;
                break;
            }
        }
        if (clock != nightActive) {
            JuiceDatabase.info("JuiceDefender.Service", "Clock app is " + (clock ? "" : "not ") + "running");
            service.alarmManager.set(AlarmManager.RTC, service.nowMs + 300000L,
                    clock ? service.nightStartForcedIntent : service.nightStopIntent);
        } else if (defDelay > 0L) {
            sendMessageDelayed(40, Math.min(defDelay << 1, 180000L));
        }
    }

    /**
     * StateListener callback that keeps a stored time and a stored value up to date, then finishes
     * any pending task. With first index 0 and a second index above 13, decodeString returns
     * keyPrefix, so the keys used here are keyPrefix + "c" and keyPrefix.
     */
    @Override
    public final void onEvent(int msg) {
        long value = msg;
        // until is the time stored under keyPrefix + "c" plus three days, and value starts as the
        // event number.
        long until = JuiceDatabase.getLong((decodeString(0, 19) + "c").hashCode()) + 259200000L;
        // Event 5 sets value to now plus 21 days, records now under keyPrefix + "c", clears one
        // flag, and stores a second time offset from now.
        switch (msg) {
            case 5:
                value = service.nowMs + 1814400000L;
                JuiceDatabase.put((decodeString(0, 15) + "c").hashCode(), Long.valueOf(service.nowMs));
                JuiceDatabase.putBoolean(decodeString(1, 18).hashCode(), false);
                JuiceDatabase.put(decodeString(2, 20).hashCode(), Long.valueOf(service.nowMs + 2158475450L));
                break;
            default:
                break;
        }
        // A zero under the key that initialize writes after its reflective check moves until back
        // by seven days and sets value to 12.
        if (JuiceDatabase.getLong(decodeString(11, 14).hashCode()) == 0L) {
            until -= 604800000L;
            value = 12L;
        }
        // The value is written when until has passed or when value lies in the future. Example: a
        // stored time four days old puts until one day in the past, so even a small event number
        // is written. Event 5 writes whenever that other key is non-zero, because its value is
        // then ahead of now.
        if (until < service.nowMs || value > service.nowMs) {
            JuiceDatabase.put(decodeString(0, 17).hashCode(), Long.valueOf(value));
        }
        // After each event, any pending task held by the service is finished and dropped.
        if (service.pendingTask != null) {
            service.pendingTask.finish();
            service.pendingTask = null;
        }
    }

    /**
     * Alias for sendMessage: posts mid now and replaces a pending copy.
     */
    final void postImmediate(int mid) { sendMessage(mid); }

    /**
     * Alias for sendMessageDelayed.
     */
    final void postDelayed(int mid, long delay) { sendMessageDelayed(mid, delay); }

    /**
     * Runs the Wi-Fi location check; manual true skips its connection, timing and slot checks.
     */
    final void checkCellLocation(boolean manual) { checkWifiLocation(manual); }

    /**
     * Restarts the state machine from scratch. It clears queued messages 0 to 20 and the scheduled
     * alarms, applies or records the system settings, wipes every slot, then rebuilds the slots
     * and posts the first checks. started is set last, so the updateNotification call midway has
     * effect only on a repeat run.
     */
    final void initialize() {
        clearMessages();
        service.nowMs = System.currentTimeMillis();
        // Example: a stored 15000 gives the 30000 floor, and a stored 25000 gives 35000.
        wifiDelay = Math.max(JuiceDatabase.getLong(-1466477042) + 10000L, 30000L);
        service.alarmManager.cancel(service.scheduleStartIntent);
        service.alarmManager.cancel(service.scheduleEndIntent);
        service.alarmManager.cancel(service.peakStartIntent);
        service.alarmManager.cancel(service.peakEndIntent);
        service.alarmManager.cancel(service.nightStartIntent);
        service.alarmManager.cancel(service.nightStopIntent);
        service.alarmManager.cancel(service.peakScheduleStartIntent);
        service.alarmManager.cancel(service.peakScheduleEndIntent);
        service.alarmManager.cancel(service.nightStartForcedIntent);
        service.alarmManager.cancel(service.nightStopIntent);
        service.alarmManager.cancel(service.batteryCheckIntent);
        service.alarmManager.cancel(service.delayedDisableIntent);
        service.alarmManager.cancel(service.sunCycleIntent);
        service.alarmManager.cancel(service.ntTimeoutIntent);
        JuiceDatabase.putBoolean(1056422787, false);
        JuiceDatabase.put(-1895564510, Integer.valueOf(0));
        JuiceDatabase.putBoolean(-897072630, false);
        JuiceDatabase.putBoolean(-1568940655, false);
        // applySettings runs before the wipe below. Any slot it writes through setAirplaneMode is
        // therefore cleared, and slot 16 is rebuilt afterwards from the stored airplane state.
        applySettings(false);
        // 6 connections by 21 slots, numbered 0 to 20; every reason starts as reasonNames[1], with
        // slot 0 as the winner.
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 21; j++) {
                service.controlStatus[i][j] = 0;
            }
            service.controlReasons[i] = service.reasonNames[1];
            service.controlSlots[i] = 0;
        }
        service.reasonNames[7] = "Apps";
        // Slot 20, the top slot, holds every controlled connection in state 4 while the first
        // checks run. Wi-Fi is included when only its location feature is on.
        applyConnectionStates(service.mobileControl, service.wifiControl || service.wifiLocationEnabled,
                service.networkModeControl, service.wimaxControl, service.syncControl, 20, 4, null);
        setControlStatus(service.bluetoothControl, 5, 20, 4, null);
        updateNotification();
        if (service.mobileControl || service.networkModeControl) {
            sendMessage(20);
        }
        if (service.wifiControl) {
            sendMessage(21);
        }
        if (service.wimaxControl) {
            sendMessage(22);
        }
        if (service.backgroundDataControl) {
            sendMessage(25);
        }
        if (service.syncControl) {
            sendMessage(23);
        }
        if (service.bluetoothControl) {
            sendMessage(30);
        }
        sendMessage(24);
        // Slot 18 mirrors the user's stored manual states. A stored 1 gives state 4 for data,
        // network mode, sync and Bluetooth, but state 1 for Wi-Fi and 4G; any other stored value
        // clears the slot.
        setControlStatus(service.mobileControl, 0, 18, JuiceDatabase.getInt(1443215075) == 1 ? 4 : 0, null);
        setControlStatus(service.wifiControl || service.wifiLocationEnabled, 1, 18,
                JuiceDatabase.getInt(1342258072) == 1 ? 1 : 0, null);
        setControlStatus(service.wimaxControl, 3, 18, JuiceDatabase.getInt(51205946) == 1 ? 1 : 0, null);
        setControlStatus(service.networkModeControl, 2, 18, JuiceDatabase.getInt(278005188) == 1 ? 4 : 0, null);
        setControlStatus(service.syncControl, 4, 18, JuiceDatabase.getInt(-1742480814) == 1 ? 4 : 0, null);
        setControlStatus(service.bluetoothControl, 5, 18, JuiceDatabase.getInt(94075195) == 1 ? 4 : 0, null);
        // Slot 16 mirrors airplane mode. With a stored airplane state of 2, data and network mode
        // are held in state 4, and so are Wi-Fi and 4G when the airplane radios include them;
        // otherwise the slot is cleared.
        applyConnectionStates(service.mobileControl, service.wifiControl && JuiceDatabase.getBoolean(1115247975),
                service.networkModeControl, service.wimaxControl && JuiceDatabase.getBoolean(-2068113019), false,
                16, JuiceDatabase.getInt(313067067) != 2 ? 0 : 4, null);
        updateThirdPartyStates();
        service.getString(R.string.juicedefender);
        // Reflective check; the derived value is stored under a decoded key
        try {
            Class<?> lookupClass = Class.forName(decodeString(3, 4));
            Object target = Service.class.getMethod(decodeString(6, 9)).invoke(service);
            Class<?> infoClass = Class.forName(decodeString(3, 5) + decodeString(7, 19));
            Method getter = lookupClass.getMethod(decodeString(6, 7));
            Method query = infoClass.getMethod(decodeString(6, 8), String.class, int.class);
            Object holder = getter.invoke(service);
            Field field = Class.forName(decodeString(3, 5) + decodeString(8, 19)).getField(decodeString(10, 14));
            String digest = Integer.toHexString(((String) Class.forName(decodeString(3, 12))
                    .getMethod(decodeString(13, 19))
                    .invoke(((Object[]) field.get(query.invoke(holder, target, 16704)))[0])).hashCode() - 65535
                    ^ 0xb94373a);
            // index is the stored value mod 6 plus 1, so it runs from 1 to 6 for a non-negative
            // stored value; a stored 13 gives 2. The value written is the absolute difference
            // between the hex digit at index and offset, mod 4, so 0 to 3, and onEvent treats 0
            // differently. Any exception leaves the key unchanged and is only logged.
            int index = (int) (JuiceDatabase.getLong(1698226268) % 6L) + 1;
            int offset = (service.cpuSteps[index] - index) / index;
            JuiceDatabase.put(decodeString(11, 14).hashCode(), Long.valueOf(
                    Math.abs((Long.parseLong(String.valueOf(digest.charAt(index)), 16) - offset) % 4L)));
        } catch (Exception e) {
            JuiceDatabase.warn("JuiceDefender.Service", "Service ping problem");
        }
        // Slot 1 holds the defaults. Controlled connections the user does not keep on rest off
        // (1), and kept ones rest on (2). Sync is also written off when syncWithData is set, but
        // the second call turns it back on when the user keeps sync. Bluetooth rests off.
        applyConnectionStates(service.mobileControl && !service.keepDataPref,
                service.wifiControl && !service.keepWifiPref,
                service.networkModeControl && !service.keepNetworkModePref,
                service.wimaxControl && !service.keepWimaxPref,
                service.syncControl && !service.keepSyncPref || service.syncWithData, 1, 1, null);
        applyConnectionStates(service.mobileControl && service.keepDataPref,
                service.wifiControl && service.keepWifiPref,
                service.networkModeControl && service.keepNetworkModePref,
                service.wimaxControl && service.keepWimaxPref, service.syncControl && service.keepSyncPref, 1, 2,
                null);
        setControlStatus(service.bluetoothControl, 5, 1, 1, null);
        // Spreads message 53 over 5 to 49 minutes: when now in seconds mod 45 is 7, the delay is 5
        // + 7 = 12 minutes.
        sendMessageDelayed(53, 300000L + service.nowMs / 1000L % 45L * 60000L);
        alertMode = 0;
        nightActive = false;
        peakActive = false;
        scheduleActive = false;
        trafficActive = false;
        dimmerVisible = false;
        colorOverlayVisible = false;
        resetPending = false;
        // The screen state is read directly here. screenWasOff starts equal to screenOff, and
        // message 100 or 102 is posted to match a screen that is on or off.
        boolean screenOn = powerManager.isScreenOn();
        screenOff = !screenOn;
        screenWasOff = screenOff;
        notificationPending = false;
        powerSource = 0;
        pendingRadioCheck = false;
        appState = 0;
        sendMessage(118);
        keyguardLocked = service.keyguardManager.inKeyguardRestrictedInputMode();
        sendMessage(screenOn ? 100 : 102);
        // -2 differs from -1, so setAutoSync does not treat the time after a restart as having no
        // connectivity yet.
        networkType = -2;
        radioState = -2;
        service.restartCount = 0;
        sendMessageDelayed(3, 3000L);
        sendMessageDelayed(51, 4000L);
        if (service.pendingTask != null) {
            service.pendingTask.finish();
            service.pendingTask = null;
        }
        // Message 125 is posted in the cases that updateSunCycle acts on: colour temperature, or
        // brightness control with no light sensor mode or with a negative minimum brightness
        // setting.
        if (service.colorTemperature || service.brightnessMode
                && (service.lightSensorMode == 0 || service.minBrightnessSetting < 0)) {
            sendMessage(125);
        }
        // With Bluetooth controlled but switched off, the stored count of connected devices is
        // reset to 0 before it is loaded.
        if (service.bluetoothControl && !service.bluetoothAdapter.isEnabled()) {
            JuiceDatabase.put(-714410366, Integer.valueOf(0));
        }
        connectedBtDevices = JuiceDatabase.getInt(-714410366);
        // If a call is already in progress at start, message 35 is posted when Bluetooth should
        // follow calls.
        callActive = service.telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
        if (callActive && service.bluetoothOnCall) {
            sendMessage(35);
        }
        started = true;
    }

    /**
     * Thread body: creates the wake lock, prepares a looper and its handler on this thread, then
     * blocks in Looper.loop to process messages.
     */
    @Override
    public final void run() {
        powerManager = (PowerManager) service.getSystemService("power");
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "JuiceDefender.Service");
        // Not reference counted, so the timed acquires in the posting helpers never need a
        // matching release.
        wakeLock.setReferenceCounted(false);
        Looper.prepare();
        handler = new MessageHandler(this);
        Looper.loop();
    }

    /**
     * Posts mid at once after dropping any pending copy, so each id is queued at most once, and
     * keeps the CPU awake for 500 ms.
     */
    public final void sendMessage(int mid) {
        handler.removeMessages(mid);
        handler.sendEmptyMessage(mid);
        wakeLock.acquire(500L);
    }

    /**
     * Dropping the pending copy first means repeated calls push the message back, so it runs delay
     * after the last call; the wake lock covers 3 s.
     */
    public final void sendMessageDelayed(int mid, long delay) {
        handler.removeMessages(mid);
        handler.sendEmptyMessageDelayed(mid, delay);
        wakeLock.acquire(3000L);
    }

    /**
     * Posts message 26 with arg1 set to i after 300 ms, replacing any pending one, so quick
     * repeated requests collapse into the last.
     */
    public final void toggleApp(int i) {
        handler.removeMessages(26);
        handler.sendMessageDelayed(handler.obtainMessage(26, i, 0), 300L);
        wakeLock.acquire(3000L);
    }

    /**
     * Only ids 0 to 20 are removed; higher ids such as 40, 53, 103 or 118 stay queued.
     */
    final void clearMessages() {
        for (int i = 0; i <= 20; i++) {
            handler.removeMessages(i);
        }
    }

    /**
     * Applies the system settings this service manages, or restores them. ff is true when
     * restoring, that is when f is set or keep-alive is off, and each setting then goes back to
     * the user's stored value. Each block compares the current system value with the value last
     * written. A difference means the user changed it, so that value is stored as the user's own;
     * when restoring, the block stops there and leaves it as it is.
     */
    final void applySettings(boolean f) {
        boolean ff = f | !service.keepAlive;
        // Always restores the user's stored ringer mode.
        setRingerMode(2, true);
        // Airplane mode is driven (to off, 1) only when data is controlled in tablet-only mode and
        // the call is not restoring; otherwise the user's stored state is put back.
        setAirplaneMode(1, ff || !service.mobileControl || !service.tabletOnlyMode);
        service.scheduleNightStart(!ff && service.nightMode);
        service.schedulePeakStart(!ff && service.peakMode);
        service.schedulePeakRepeat(false);
        service.scheduleTimedStart(service.scheduleEnabled && !ff);
        // The screen timeout goes to timeoutStartMs only while lock control is active and the call
        // is not restoring.
        setScreenTimeout(service.timeoutStartMs, ff || !service.lockControl, true);
        // Brightness mode is set to manual (0) only for brightness control without the dimmer or
        // the filter; every other case restores the user's mode.
        setBrightnessMode(0, ff || service.brightnessDimmer || service.brightnessFilter || !service.brightnessMode);
        boolean restorePolicy = ff || !service.wifiControl && !service.wifiLocationEnabled;
        // The current policy reads as 0 when the setting is missing.
        int policy = Settings.System.getInt(service.contentResolver, "wifi_sleep_policy", 0);
        // A labelled block, so break jumps straight past it. With Wi-Fi control or its location
        // feature on, the sleep policy is set to never; otherwise the user's stored policy is
        // restored.
        wifiPolicy: {
            if (policy != JuiceDatabase.getInt(1342254872)) {
                JuiceDatabase.info("JuiceDefender.Service", "User had changed WiFi sleep policy");
                JuiceDatabase.put(969480373, Integer.valueOf(policy));
                JuiceDatabase.put(1342254872, Integer.valueOf(policy));
                if (restorePolicy) {
                    break wifiPolicy;
                }
            }
            int targetPolicy;
            if (restorePolicy) {
                targetPolicy = JuiceDatabase.getInt(969480373);
            } else {
                targetPolicy = Settings.System.WIFI_SLEEP_POLICY_NEVER;
            }
            if (targetPolicy == policy) {
                JuiceDatabase.debug("JuiceDefender.Service", "WiFi sleep policy already set");
            } else {
                Settings.System.putInt(service.contentResolver, "wifi_sleep_policy", targetPolicy);
                JuiceDatabase.info("JuiceDefender.Service", "WiFi sleep policy " + Service.describeRestored(restorePolicy));
            }
            JuiceDatabase.put(1342254872, Integer.valueOf(targetPolicy));
        }
        boolean restoreRadios = ff || !service.mobileControl || !service.tabletOnlyMode;
        String radios = Settings.System.getString(service.contentResolver, "airplane_mode_radios");
        airplaneRadios: {
            // A missing setting is ignored when restoring; when controlling, the usual default
            // list is assumed.
            if (radios == null) {
                if (restoreRadios) {
                    break airplaneRadios;
                }
                JuiceDatabase.error("JuiceDefender.Service", "Airplane mode radios setting not found!");
                radios = "cell,bluetooth,wifi";
            }
            // Compared and stored in lower case, so a change in letter case alone is not seen as a
            // user change.
            String curAirRadios = radios.toLowerCase();
            // A new radio list is kept as the user's, along with whether it includes Wi-Fi or
            // WiMAX; initialize and setAirplaneMode read these two flags.
            if (!JuiceDatabase.getString(-2139109974).equals(curAirRadios)) {
                JuiceDatabase.warn("JuiceDefender.Service", "Storing airplane mode radios setting: " + curAirRadios);
                JuiceDatabase.put(-1795350301, curAirRadios);
                JuiceDatabase.put(-2139109974, curAirRadios);
                JuiceDatabase.putBoolean(1115247975, curAirRadios.contains("wifi"));
                JuiceDatabase.putBoolean(-2068113019, curAirRadios.contains("wimax") || curAirRadios.contains("4g"));
                if (restoreRadios) {
                    break airplaneRadios;
                }
            }
            // Controlling sets the airplane radios to the cell radio alone, so airplane mode then
            // leaves Wi-Fi and Bluetooth as they are.
            String airRadios = "cell";
            if (restoreRadios) {
                airRadios = JuiceDatabase.getString(-1795350301);
            }
            if (airRadios.equals(curAirRadios)) {
                JuiceDatabase.debug("JuiceDefender.Service", "Airplane mode radios already set");
            } else {
                Settings.System.putString(service.contentResolver, "airplane_mode_radios", airRadios);
                JuiceDatabase.info("JuiceDefender.Service", "Airplane mode radios " + Service.describeRestored(restoreRadios));
            }
            JuiceDatabase.put(-2139109974, airRadios);
        }
        boolean restoreGovernor = ff || !service.cpuCheckEnabled;
        // The governor is read and written through shell commands on cpu0's scaling_governor file.
        // A return of 0 from runCommand is treated as success, and the text read is taken from
        // BluetoothState.output.
        governor: if (service.cpuControl
                && BluetoothState.runCommand("cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_governor", true) == 0) {
            String curGov = BluetoothState.output;
            if (!curGov.equals(JuiceDatabase.getString(-1353658906))) {
                JuiceDatabase.info("JuiceDefender.Service", "CPU governor had changed to " + curGov);
                JuiceDatabase.put(-1404412121, curGov);
                if (restoreGovernor) {
                    break governor;
                }
            }
            String defGov;
            if (restoreGovernor) {
                defGov = JuiceDatabase.getString(-1404412121);
            } else {
                // The target governor is taken from a stored list at a stored index.
                defGov = JuiceDatabase.getStrings(986246989)[JuiceDatabase.getInt(-1029891412)];
            }
            if (defGov.equals(curGov)) {
                JuiceDatabase.debug("JuiceDefender.Service", "CPU governor already set");
            } else if (BluetoothState.runCommand(
                    "echo \"" + defGov + "\" > /sys/devices/system/cpu/cpu0/cpufreq/scaling_governor", true) == 0) {
                JuiceDatabase.debug("JuiceDefender.Service",
                        "CPU governor " + (restoreGovernor ? "restored" : "set") + " to " + defGov);
            } else {
                JuiceDatabase.error("JuiceDefender.Service", "Error setting CPU governor");
            }
            JuiceDatabase.put(-1353658906, defGov);
        }
        int cpuFreqValue = service.cpuLevelLow;
        boolean restoreMinFrequency = ff || !service.cpuCheckEnabled;
        // The minimum frequency follows the same record-or-restore rules; -1 from getMinFrequency
        // means the read failed, and nothing is changed.
        minFrequency: if (service.cpuControl) {
            int curFreq = BluetoothState.getMinFrequency();
            if (curFreq == -1) {
                JuiceDatabase.error("JuiceDefender.Service", "Error getting CPU frequencies!");
            } else {
                if (curFreq != JuiceDatabase.getInt(-1353653334)) {
                    JuiceDatabase.warn("JuiceDefender.Service", "Min CPU frequency had changed to " + curFreq);
                    JuiceDatabase.put(-1238416669, Integer.valueOf(curFreq));
                    if (restoreMinFrequency) {
                        break minFrequency;
                    }
                }
                if (restoreMinFrequency) {
                    cpuFreqValue = JuiceDatabase.getInt(-1238416669);
                }
                if (cpuFreqValue == curFreq) {
                    JuiceDatabase.debug("JuiceDefender.Service", "Min CPU frequency already at " + curFreq);
                } else if (BluetoothState.setMinFrequency(cpuFreqValue)) {
                    JuiceDatabase.info("JuiceDefender.Service", "Min CPU frequency set to " + cpuFreqValue);
                } else {
                    JuiceDatabase.error("JuiceDefender.Service", "Error setting min CPU frequency");
                }
                JuiceDatabase.put(-1353653334, Integer.valueOf(cpuFreqValue));
            }
        }
        setMaxCpuFrequency(service.cpuLevelHigh, ff || !service.cpuCheckEnabled);
        // setMobileData stores its dataMethod whenever it disables data. If that stored method
        // differs from the current one, data is first turned back on with the old method. Example:
        // data cut with method 4 while the current method is 2 is enabled with method 4, and then
        // 2 is stored.
        int dataState = JuiceDatabase.getInt(-1338918226);
        if (dataState != service.dataMethod && dataState > 0) {
            JuiceDatabase.info("JuiceDefender.Service", "Restoring mobile data connectivity: " + dataState);
            int apimode = service.dataMethod;
            service.dataMethod = dataState;
            setMobileData(true);
            service.dataMethod = apimode;
            JuiceDatabase.put(-1338918226, Integer.valueOf(apimode));
        }
        // Data, network mode and 4G go back to the user's stored states when restoring or
        // uncontrolled. Data and 4G are skipped while third-party requests hold them. A stored 1
        // means off, but with dataMethod 1, 3, 4 or 5 data is always turned on here.
        if ((ff || !service.mobileControl) && !service.thirdPartyDisabled && !service.thirdPartyEnabled) {
            setData((service.dataMethod == 2 || service.dataMethod == 0) && JuiceDatabase.getInt(1443215075) == 1
                    ? 1 : 2);
        }
        if (ff || !service.networkModeControl) {
            setNetworkMode(JuiceDatabase.getInt(278005188) == 1 ? 1 : 2);
        }
        if ((ff || !service.wimaxControl) && !service.thirdPartyDisabled && !service.thirdPartyEnabled) {
            setWimax(JuiceDatabase.getInt(51205946) == 1 ? 1 : 2);
        }
        // When restoring with third-party requests active, those requests are applied again.
        if (ff && (service.thirdPartyDisabled || service.thirdPartyEnabled)) {
            updateThirdPartyStates();
        }
        // Restoring AutoSync also turns syncing back on for the accounts stored for restore.
        if (ff || !service.syncControl) {
            setAutoSync(2, true);
            restoreSyncAccounts();
        }
        if (service.systemAddon && (ff || !service.backgroundDataControl)) {
            setBackgroundData(2, true);
        }
        if (service.systemAddon && (ff || !service.gpsControl)) {
            setGps(2, true);
        }
        // Runs only when not restoring: it posts message 8 after 30 s and, with brightness
        // control, builds the overlay views.
        if (!ff) {
            sendMessageDelayed(8, 30000L);
            if (service.brightnessMode) {
                JuiceDatabase.putBoolean(1056422787, true);
                // Without a window manager, brightness control is switched off.
                if (service.windowManager == null) {
                    service.brightnessMode = false;
                    JuiceDatabase.error("JuiceDefender.Service", "Error setting brightness control");
                } else {
                    LayoutInflater li = (LayoutInflater) service.getSystemService("layout_inflater");
                    service.dimmerView = li.inflate(R.layout.overlay, null);
                    service.dimmerView.setBackgroundColor(Color.argb(0, 0, 0, 0));
                    // Full-screen system overlay in translucent format. The flags 4410
                    // include FLAG_DIM_BEHIND (0x2), which dimAmount needs to have any effect.
                    service.overlayParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.MATCH_PARENT, 0, 0, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                            4410, PixelFormat.TRANSLUCENT);
                    service.overlayParams.gravity = Gravity.FILL;
                    service.overlayParams.verticalMargin = 0.0F;
                    service.overlayParams.horizontalMargin = 0.0F;
                    service.overlayParams.verticalWeight = 1.0F;
                    service.overlayParams.horizontalWeight = 1.0F;
                    service.overlayParams.dimAmount = 0.0F;
                    // -1 leaves the screen brightness to the system until updateBrightnessLayout
                    // sets a value.
                    service.overlayParams.screenBrightness = -1.0F;
                    if (Service.isApi8Plus) {
                        // buttonBrightness is set through reflection and skipped without notice
                        // where the field is missing.
                        try {
                            service.overlayParams.getClass().getField("buttonBrightness")
                                    .set(service.overlayParams, -1.0F);
                        } catch (Exception e) {
                            // not supported on this device
                        }
                    }
                    // Starting points for the change thresholds in updateBrightnessLayout and
                    // applyBrightness.
                    lastBrightness = 500;
                    lastDim = 8000;
                    // Adding and removing the views checks that overlays are permitted
                    try {
                        service.windowManager.addView(service.dimmerView, service.overlayParams);
                        if (service.colorTemperature) {
                            service.colorView = li.inflate(R.layout.overlay, null);
                            service.colorView.setBackgroundColor(Color.argb(0, 60, 10, 0));
                            service.windowManager.addView(service.colorView, service.overlayParams);
                        }
                    } catch (Exception e) {
                        // If adding a view fails, brightness control is switched off. The finally
                        // block still removes the views, and its own errors are only printed.
                        service.dimmerView = null;
                        service.colorView = null;
                        service.brightnessMode = false;
                        App.reportException(e);
                        JuiceDatabase.error("JuiceDefender.Service", "Brightness control not available");
                    } finally {
                        try {
                            service.windowManager.removeView(service.dimmerView);
                            if (service.colorTemperature) {
                                service.windowManager.removeView(service.colorView);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The light listener is created once and then kept.
                    if (service.lightSensorMode > 0 && service.lightListener == null) {
                        service.lightListener = new LightSensorListener(this);
                    }
                }
            }
        }
    }

    /**
     * States here are 1 off and 2 on. A system value that differs from the one last written is
     * taken as the user's, and with override the method stops there. Without override, airplane
     * mode that the user turned on is left alone; with override, the user's stored state is
     * written back.
     */
    final void setAirplaneMode(int airPlaneMode, boolean override) {
        int systemAirplaneMode;
        if (Settings.System.getInt(service.contentResolver, "airplane_mode_on", 0) == 1) {
            systemAirplaneMode = 2;
        } else {
            systemAirplaneMode = 1;
        }
        if (systemAirplaneMode != JuiceDatabase.getInt(-2068111183)) {
            JuiceDatabase.info("JuiceDefender.Service",
                    "User had " + Service.describeState(systemAirplaneMode) + " airplane mode");
            JuiceDatabase.put(-2068111183, Integer.valueOf(systemAirplaneMode));
            JuiceDatabase.put(313067067, Integer.valueOf(systemAirplaneMode));
            if (override) {
                return;
            }
        }
        if (JuiceDatabase.getInt(313067067) == 2 && !override) {
            JuiceDatabase.debug("JuiceDefender.Service", "Airplane mode manually enabled, skipped");
        } else {
            if (override) {
                airPlaneMode = JuiceDatabase.getInt(313067067);
            }
            JuiceDatabase.put(-2068111183, Integer.valueOf(airPlaneMode));
            JuiceDatabase.put(759798338, Integer.valueOf(airPlaneMode));
            if (airPlaneMode == systemAirplaneMode) {
                JuiceDatabase.debug("JuiceDefender.Service",
                        "Airplane mode already " + Service.describeState(airPlaneMode));
            } else {
                // Writes the setting and broadcasts the airplane-mode change intent carrying the
                // new state.
                Settings.System.putInt(service.contentResolver, "airplane_mode_on", airPlaneMode == 2 ? 1 : 0);
                JuiceDatabase.info("JuiceDefender.Service",
                        "Airplane mode " + Service.getStateTextForModeFlag(airPlaneMode, override));
                service.sendBroadcast(new Intent("android.intent.action.AIRPLANE_MODE").putExtra("state",
                        airPlaneMode == 2));
                // Outside tablet mode, the slot 16 holds follow airplane mode. The stored Wi-Fi
                // and 4G states are set to off while airplane mode is on, if those radios are
                // among its radios, and return to the user's stored states when it turns off.
                if (!service.tabletOnlyMode) {
                    applyConnectionStates(service.mobileControl, false, service.networkModeControl, false, false, 16,
                            airPlaneMode == 2 ? 4 : 0, null);
                    if (JuiceDatabase.getBoolean(1115247975)) {
                        JuiceDatabase.put(-787985484,
                                Integer.valueOf(airPlaneMode == 2 ? 1 : JuiceDatabase.getInt(1342258072)));
                        setControlStatus(service.wifiControl, 1, 16, airPlaneMode == 2 ? 4 : 0, null);
                    }
                    if (JuiceDatabase.getBoolean(-2068113019)) {
                        JuiceDatabase.put(1651666,
                                Integer.valueOf(airPlaneMode == 2 ? 1 : JuiceDatabase.getInt(51205946)));
                        setControlStatus(service.wimaxControl, 3, 16, airPlaneMode == 2 ? 4 : 0, null);
                    }
                } else if (service.mobileControl && service.airplaneDataRestore && service.tabletOnlyMode) {
                    JuiceDatabase.put(-1338918135, Integer.valueOf(airPlaneMode == 2 ? 1 : 2));
                    JuiceDatabase.put(470660842, Integer.valueOf(airPlaneMode == 2 ? 1 : 2));
                }
            }
            // Recorded on every write, including when the system already matched.
            JuiceDatabase.recordToggle(JuiceDatabase.STAT_AIRPLANE, airPlaneMode == 2, service.nowMs);
        }
    }

    /**
     * Same record-or-restore pattern for the master AutoSync switch (1 off, 2 on). A user who
     * turned AutoSync off is left alone by this method.
     */
    final void setAutoSync(int itype, boolean override) {
        int systemSyncSetting;
        if (ContentResolver.getMasterSyncAutomatically()) {
            systemSyncSetting = 2;
        } else {
            systemSyncSetting = 1;
        }
        if (systemSyncSetting != JuiceDatabase.getInt(-887493190)) {
            JuiceDatabase.info("JuiceDefender.Service",
                    "User had " + Service.describeState(systemSyncSetting) + " AutoSync");
            JuiceDatabase.put(-887493190, Integer.valueOf(systemSyncSetting));
            JuiceDatabase.put(-1742480814, Integer.valueOf(systemSyncSetting));
            if (override) {
                return;
            }
        }
        if (JuiceDatabase.getInt(-1742480814) == 1) {
            JuiceDatabase.debug("JuiceDefender.Service", "AutoSync manually disabled, skipped");
        } else {
            if (itype == 1) {
                syncPending = false;
            } else if (networkType == -1 && !override) {
                syncPending = true;
                JuiceDatabase.debug("JuiceDefender.Service", "No connectivity yet, AutoSync enable pending");
                return;
            }
            // With syncWithData and no override, the master switch is not turned off here.
            // Enabling sets it on again, and syncing is switched account by account.
            if (service.syncWithData && !override) {
                if (itype != 1) {
                    ContentResolver.setMasterSyncAutomatically(true);
                    JuiceDatabase.info("JuiceDefender.Service", "AutoSync ping");
                }
                setAccountsSyncing(itype != 1);
            } else {
                if (override) {
                    itype = JuiceDatabase.getInt(-1742480814);
                }
                JuiceDatabase.put(-887493190, Integer.valueOf(itype));
                JuiceDatabase.put(310282969, Integer.valueOf(itype));
                if (systemSyncSetting == itype) {
                    JuiceDatabase.debug("JuiceDefender.Service", "AutoSync already " + Service.describeState(itype));
                } else {
                    ContentResolver.setMasterSyncAutomatically(itype != 1);
                    JuiceDatabase.info("JuiceDefender.Service", "AutoSync " + Service.describeState(itype));
                    setAccountsSyncing(itype != 1);
                }
            }
        }
    }

    /**
     * Rebuilds syncingAccounts from the stored ids, then brings every account this service manages
     * to its configured setting. A non-negative interval turns syncing on and marks the account
     * synced now. A negative interval turns it off, and an account that was on goes into the
     * expired set, which is saved at the end.
     */
    final void initSyncAccounts() {
        syncingAccounts = JuiceDatabase.findSyncAccounts(JuiceDatabase.getInts(-445367008));
        List newAccounts = JuiceDatabase.getSyncAccounts();
        HashSet expired = JuiceDatabase.getExpiredAccounts();
        for (SyncAccount sa : (List<SyncAccount>) newAccounts) {
            boolean on = sa.interval >= 0L;
            boolean wason = ContentResolver.getSyncAutomatically(sa.account, sa.authority);
            ContentResolver.setSyncAutomatically(sa.account, sa.authority, on);
            JuiceDatabase.verbose("JuiceDefender.Service", "Sync account " + Service.getEnabledText(on) + ": "
                    + sa.authority + "/" + JuiceDatabase.maskName(sa.account.name));
            if (on) {
                JuiceDatabase.markSynced(sa, service.nowMs);
                continue;
            }
            if (wason) {
                expired.add(sa.id);
            }
        }
        JuiceDatabase.putExpiredAccounts(expired);
    }

    /**
     * false turns off every account in syncingAccounts, marks each synced now, and adds it to the
     * expired set, which is saved only if it grew; the list and its stored ids are then cleared.
     * true turns on each account with a positive interval whose last sync is older than two thirds
     * of that interval, adds it to the list, and stores only the ids from this round.
     */
    private void setAccountsSyncing(boolean enable) {
        if (!enable) {
            HashSet expired = JuiceDatabase.getExpiredAccounts();
            boolean updated = false;
            for (SyncAccount sa : (List<SyncAccount>) syncingAccounts) {
                ContentResolver.setSyncAutomatically(sa.account, sa.authority, false);
                JuiceDatabase.verbose("JuiceDefender.Service",
                        "Stopping account " + sa.authority + "/" + JuiceDatabase.maskName(sa.account.name));
                JuiceDatabase.markSynced(sa, service.nowMs);
                updated = expired.add(sa.id) | updated;
            }
            if (updated) {
                JuiceDatabase.putExpiredAccounts(expired);
            }
            syncingAccounts.clear();
            JuiceDatabase.putInts(-445367008, new int[0]);
            return;
        }
        List targetHashes = new ArrayList<>();
        for (SyncAccount sa : (List<SyncAccount>) JuiceDatabase.getSyncAccounts()) {
            // Example: a 3600000 ms interval gives 2400000, so an account last synced more than 40
            // minutes ago is due.
            if (sa.interval > 0L && sa.lastSync + (sa.interval << 1) / 3L < service.nowMs) {
                ContentResolver.setSyncAutomatically(sa.account, sa.authority, true);
                JuiceDatabase.verbose("JuiceDefender.Service",
                        "Syncing account " + sa.authority + "/" + JuiceDatabase.maskName(sa.account.name));
                syncingAccounts.add(sa);
                targetHashes.add(Integer.valueOf(sa.id));
            }
        }
        JuiceDatabase.putIntList(-445367008, targetHashes);
    }

    /**
     * Turns syncing back on for the accounts in the stored restore list, skipping those with a
     * negative interval, then empties that list.
     */
    private void restoreSyncAccounts() {
        for (SyncAccount sa : (List<SyncAccount>) JuiceDatabase.findSyncAccounts(JuiceDatabase.getInts(-1041222403))) {
            if (sa.interval >= 0L) {
                ContentResolver.setSyncAutomatically(sa.account, sa.authority, true);
                JuiceDatabase.verbose("JuiceDefender.Service",
                        "Restored sync account " + sa.authority + "/" + JuiceDatabase.maskName(sa.account.name));
                JuiceDatabase.markSynced(sa, service.nowMs);
            }
        }
        JuiceDatabase.putInts(-1041222403, new int[0]);
    }

    /**
     * Same record-or-restore pattern for GPS, read from the allowed location providers. The change
     * is sent as a broadcast carrying the new provider list for the system add-on, so the log
     * reports it as pending. Nothing happens without the system add-on or when the setting is
     * missing.
     */
    final void setGps(int itype, boolean override) {
        if (service.systemAddon) {
            String providersSetting = Settings.Secure.getString(service.contentResolver, "location_providers_allowed");
            JuiceDatabase.verbose("JuiceDefender.Service", "Current providers: " + providersSetting);
            if (providersSetting == null) {
                JuiceDatabase.error("JuiceDefender.Service", "Cannot find location providers!");
            } else {
                int curGPS;
                if (providersSetting.contains("gps")) {
                    curGPS = 2;
                } else {
                    curGPS = 1;
                }
                if (curGPS != JuiceDatabase.getInt(98573321)) {
                    JuiceDatabase.info("JuiceDefender.Service", "User had " + Service.describeState(curGPS) + " GPS");
                    JuiceDatabase.put(98573321, Integer.valueOf(curGPS));
                    JuiceDatabase.put(-1239190045, Integer.valueOf(curGPS));
                    if (override) {
                        return;
                    }
                }
                if (JuiceDatabase.getInt(-1239190045) == 1 && !override) {
                    JuiceDatabase.debug("JuiceDefender.Service", "GPS manually disabled, skipped");
                } else {
                    if (override) {
                        itype = JuiceDatabase.getInt(-1239190045);
                    }
                    JuiceDatabase.put(98573321, Integer.valueOf(itype));
                    if (itype == curGPS) {
                        JuiceDatabase.debug("JuiceDefender.Service", "GPS already " + Service.describeState(itype));
                    } else {
                        String newProviders;
                        // Disabling drops every entry that starts with gps and then the trailing
                        // comma, so "network,gps" becomes "network". Enabling appends gps:
                        // "network" becomes "network,gps", and an empty list becomes "gps".
                        if (itype != 2) {
                            String[] providers = providersSetting.split("\\,");
                            newProviders = "";
                            for (String p : providers) {
                                if (!p.startsWith("gps")) {
                                    newProviders = newProviders + p + ",";
                                }
                            }
                            if (newProviders.endsWith(",")) {
                                newProviders = newProviders.substring(0, newProviders.length() - 1);
                            }
                        } else {
                            String gpsProviders = providersSetting.length() > 0 ? providersSetting + ","
                                    : providersSetting;
                            newProviders = gpsProviders + "gps";
                        }
                        JuiceDatabase.verbose("JuiceDefender.Service", "New providers: " + newProviders);
                        service.sendBroadcast(new Intent("com.bravalia.juicedefender.system.action.TOGGLE_GPS")
                                .putExtra("providers", newProviders));
                        JuiceDatabase.info("JuiceDefender.Service",
                                "GPS pending " + Service.getStateTextForModeFlag(itype, override));
                    }
                }
            }
        }
    }

    /**
     * Same pattern for the background data setting; the change is broadcast to the system add-on
     * with enabled set to 1 for on and 0 for off.
     */
    private void setBackgroundData(int itype, boolean override) {
        if (service.systemAddon) {
            int curSetting;
            if (service.connectivityManager.getBackgroundDataSetting()) {
                curSetting = 2;
            } else {
                curSetting = 1;
            }
            if (curSetting != JuiceDatabase.getInt(-1123631218)) {
                JuiceDatabase.info("JuiceDefender.Service",
                        "User had " + Service.describeState(curSetting) + " background data");
                JuiceDatabase.put(-472825090, Integer.valueOf(curSetting));
                JuiceDatabase.put(-1123631218, Integer.valueOf(curSetting));
                if (override) {
                    return;
                }
            }
            if (JuiceDatabase.getInt(-472825090) == 1 && !override) {
                JuiceDatabase.debug("JuiceDefender.Service", "Background data manually disabled, skipped");
            } else {
                if (override) {
                    itype = JuiceDatabase.getInt(-472825090);
                }
                JuiceDatabase.put(-1123631218, Integer.valueOf(itype));
                JuiceDatabase.put(-2102411899, Integer.valueOf(itype));
                if (itype == curSetting) {
                    JuiceDatabase.debug("JuiceDefender.Service",
                            "Background data already " + Service.describeState(itype));
                } else {
                    service.sendBroadcast(new Intent(
                            "com.bravalia.juicedefender.system.action.TOGGLE_BACKGROUND_DATA")
                            .putExtra("enabled", itype == 1 ? 0 : 1));
                    JuiceDatabase.info("JuiceDefender.Service",
                            "Background data pending " + Service.getStateTextForModeFlag(itype, override));
                }
            }
        }
    }

    /**
     * Same pattern for the maximum CPU frequency; -1 from getMaxFrequency means the read failed.
     * After a successful change, recordToggle gets true when the new frequency equals cpuLevelMid.
     */
    final void setMaxCpuFrequency(int frequency, boolean override) {
        if (service.cpuControl) {
            int curFreq = BluetoothState.getMaxFrequency();
            if (curFreq == -1) {
                JuiceDatabase.error("JuiceDefender.Service", "Error getting CPU frequencies!");
            } else {
                if (curFreq != JuiceDatabase.getInt(-1353653572)) {
                    JuiceDatabase.warn("JuiceDefender.Service", "Max CPU frequency had changed to " + curFreq);
                    JuiceDatabase.put(-1245506927, Integer.valueOf(curFreq));
                    if (override) {
                        return;
                    }
                }
                if (override) {
                    frequency = JuiceDatabase.getInt(-1245506927);
                }
                if (frequency == curFreq) {
                    JuiceDatabase.debug("JuiceDefender.Service", "Max CPU frequency already at " + curFreq);
                } else if (BluetoothState.setMaxFrequency(frequency)) {
                    JuiceDatabase.info("JuiceDefender.Service", "Max CPU frequency set to " + frequency);
                    JuiceDatabase.recordToggle(JuiceDatabase.STAT_CPU, frequency == service.cpuLevelMid,
                            service.nowMs);
                } else {
                    JuiceDatabase.error("JuiceDefender.Service", "Error setting max CPU frequency");
                }
                JuiceDatabase.put(-1353653572, Integer.valueOf(frequency));
            }
        }
    }

    /**
     * ringerMode is an AudioManager ringer mode (2 is RINGER_MODE_NORMAL), not the 1/2 off/on used
     * elsewhere.
     */
    final void setRingerMode(int ringerMode, boolean override) {
        AudioManager am = (AudioManager) service.getSystemService("audio");
        int curRingerMode = am.getRingerMode();
        // A ringer mode that differs from the one last written is stored as the user's, and with
        // override the method stops there.
        if (curRingerMode != JuiceDatabase.getInt(-1237027460)) {
            JuiceDatabase.info("JuiceDefender.Service", "User had changed ringer mode");
            JuiceDatabase.put(306858704, Integer.valueOf(curRingerMode));
            JuiceDatabase.put(-1237027460, Integer.valueOf(curRingerMode));
            if (override) {
                return;
            }
        }
        if (override) {
            ringerMode = JuiceDatabase.getInt(306858704);
        }
        if (ringerMode == curRingerMode) {
            JuiceDatabase.debug("JuiceDefender.Service", "Ringer mode already set");
        } else {
            am.setRingerMode(ringerMode);
            JuiceDatabase.info("JuiceDefender.Service", "Ringer mode " + Service.describeRestored(override));
        }
        // The requested mode is stored even when it already matched, and becomes the reference for
        // spotting the next user change.
        JuiceDatabase.put(-1237027460, Integer.valueOf(ringerMode));
    }

    /**
     * The logs show timeoutMs in seconds. showLog false silences both log lines.
     */
    final void setScreenTimeout(int timeoutMs, boolean override, boolean showLog) {
        // A missing setting reads as 30. A value that differs from the one last written is stored
        // as the user's, and with override the method stops there.
        int cur = Settings.System.getInt(service.contentResolver, "screen_off_timeout", 30);
        if (cur != JuiceDatabase.getInt(51480320)) {
            JuiceDatabase.info("JuiceDefender.Service", "User had changed screen timeout to " + cur / 1000);
            JuiceDatabase.put(1595894220, Integer.valueOf(cur));
            JuiceDatabase.put(51480320, Integer.valueOf(cur));
            if (override) {
                return;
            }
        }
        if (override) {
            timeoutMs = JuiceDatabase.getInt(1595894220);
        }
        if (timeoutMs == cur) {
            if (showLog) {
                JuiceDatabase.debug("JuiceDefender.Service", "Screen timeout already set");
            }
        } else {
            Settings.System.putInt(service.contentResolver, "screen_off_timeout", timeoutMs);
            if (showLog) {
                JuiceDatabase.info("JuiceDefender.Service",
                        "Screen timeout " + Service.describeRestored(override) + " to " + timeoutMs / 1000 + " seconds");
            }
        }
        JuiceDatabase.put(51480320, Integer.valueOf(timeoutMs));
    }

    /**
     * Works out today's sunrise and sunset from the last known location, at most once every 6
     * hours. It then sets a night factor from 0 to 1 for the current time and schedules its own
     * next run. The factor drives the brightness when there is no light sensor, the minimum
     * brightness when its setting is negative, and the colour overlay.
     */
    final void updateSunCycle() {
        long now = service.nowMs;
        boolean ready = true;
        if (now - JuiceDatabase.getLong(-47047690) > 21600000L) {
            LocationManager lm = (LocationManager) service.getSystemService("location");
            Location l = lm.getLastKnownLocation("network");
            if (l == null) {
                l = lm.getLastKnownLocation("gps");
            }
            if (l == null) {
                JuiceDatabase.error("JuiceDefender.Service", "Cannot determine current location.");
                ready = false;
            } else {
                double lat = l.getLatitude();
                double lon = l.getLongitude();
                GregorianCalendar calendar = new GregorianCalendar();
                // rday is the angle of the year, at 2π/365 radians per day. eot is the equation of
                // time in minutes and decl the solar declination in radians, both from Fourier
                // series in that angle.
                double rday = 0.01721420632103996 * calendar.get(Calendar.DAY_OF_YEAR);
                double eot = 229.18 * (7.5e-05 + 0.001868 * Math.cos(rday) - 0.03207 * Math.sin(rday)
                        - 0.014615 * Math.cos(2.0 * rday) - 0.040849 * Math.sin(2.0 * rday));
                double declBase = 0.006918 - 0.399912 * Math.cos(rday) + 0.070257 * Math.sin(rday)
                        - 0.006758 * Math.cos(2.0 * rday) + 0.000907 * Math.sin(2.0 * rday)
                        - 0.002697 * Math.cos(3.0 * rday);
                double decl = Math.sin(rday * 3.0) * 0.00148 + declBase;
                // A zenith of 90.833 degrees marks sunrise and sunset, and hourAngle is half of
                // the daylight arc.
                double angle = Math.cos(Math.toRadians(90.833));
                double latRadians = Math.toRadians(lat);
                double hourAngle = Math.acos(
                        angle / (Math.cos(latRadians) * Math.cos(decl)) - Math.tan(latRadians) * Math.tan(decl));
                // Minutes after UTC midnight: 720, minus four minutes per degree of longitude plus
                // hour angle, minus eot. Example: longitude 0, an hour angle of 90 degrees and eot
                // 0 give sunrise at 360 (06:00 UTC) and sunset at 1080 (18:00 UTC).
                double sunriseMinutes = (-lon - Math.toDegrees(hourAngle)) * 4.0 + 720.0 - eot;
                double sunsetMinutes = (-lon - Math.toDegrees(-hourAngle)) * 4.0 + 720.0 - eot;
                // Switching the calendar to UTC before zeroing the fields makes midnight the start
                // of the current UTC day.
                calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                long midnight = calendar.getTimeInMillis();
                // Sunrise is stored 15 minutes late and sunset 15 minutes early; the log adds
                // those 15 minutes back.
                long sunriseTime = (long) (sunriseMinutes * 60000.0) + (900000L + midnight);
                long sunsetTime = midnight - 900000L + (long) (sunsetMinutes * 60000.0);
                // More than 45 minutes after sunset, both times move to the next day.
                if (now > 2700000L + sunsetTime) {
                    sunriseTime += 86400000L;
                    sunsetTime += 86400000L;
                }
                sunrise = sunriseTime;
                sunset = sunsetTime;
                JuiceDatabase.put(-1856560363, Long.valueOf(sunriseTime));
                JuiceDatabase.put(-891172202, Long.valueOf(sunsetTime));
                JuiceDatabase.info("JuiceDefender.Service",
                        "Sunrise: " + new Date(sunriseTime - 900000L).toLocaleString() + ", sunset: "
                                + new Date(sunsetTime + 900000L).toLocaleString());
                JuiceDatabase.put(-47047690, Long.valueOf(now));
            }
        }
        if (ready) {
            if (sunrise == 0L) {
                sunrise = JuiceDatabase.getLong(-1856560363);
                sunset = JuiceDatabase.getLong(-891172202);
            }
            // The twilight bands last 45 minutes each. The factor is 1 at night, rises from 0 to 1
            // over the 45 minutes after sunset, falls from 1 to 0 over the 45 minutes before
            // sunrise, and is 0 during the day. Example: 15 minutes after sunset gives 900000 /
            // 2700000, about 0.33.
            long duskEnd = sunset + 2700000L;
            long dawnStart = sunrise - 2700000L;
            // The next run is five minutes later inside a twilight band, at sunset during the day,
            // at dawn start before dawn, and at tomorrow's dawn start after dusk.
            long alarmTime = service.nowMs + 300000L;
            float colorTempAdj = 0.0F;
            if (service.nowMs > duskEnd) {
                colorTempAdj = 1.0F;
                alarmTime = 86400000L + dawnStart;
            } else if (service.nowMs > sunset) {
                colorTempAdj = (service.nowMs - sunset) / 2.7E06F;
            } else if (service.nowMs > sunrise) {
                alarmTime = sunset;
            } else if (service.nowMs > dawnStart) {
                colorTempAdj = 1.0F - (service.nowMs - dawnStart) / 2.7E06F;
            } else {
                colorTempAdj = 1.0F;
                alarmTime = dawnStart;
            }
            if (service.lightSensorMode == 0) {
                // Without a light sensor the factor becomes the light value: 0 gives full light,
                // 10000, and 1 gives 0.
                applyBrightness((int) ((1.0F - colorTempAdj) * 10000.0F), service.nowMs);
            } else if (service.minBrightnessSetting < 0) {
                // Example: a setting of -40 gives -40 at night and -20 in full daylight.
                service.minBrightness = ((int) (50.0F * colorTempAdj) + 50) * service.minBrightnessSetting / 100;
                JuiceDatabase.debug("JuiceDefender.Service", "Current min brightness: " + service.minBrightness + "%");
            }
            if (service.colorTemperature) {
                // Example: factor 1 and a tempThreshold of 50 give an adjustment of 0.5 and an
                // alpha of 51 on the reddish overlay.
                float adjustment = colorTempAdj * (0.01F * service.tempThreshold);
                service.colorView.setBackgroundColor(Color.argb((int) (0.4F * adjustment * 255.0F), 60, 10, 0));
                JuiceDatabase.info("JuiceDefender.Service",
                        "Color temperature adjustment " + (int) (adjustment * 100.0F) + "%");
            }
            service.alarmManager.cancel(service.sunCycleIntent);
            service.alarmManager.set(AlarmManager.RTC, alarmTime, service.sunCycleIntent);
            JuiceDatabase.debug("JuiceDefender.Service", "Next sun cycle update:" + new Date(alarmTime).toLocaleString());
        }
    }

    /**
     * Turns a light value (10000 for full light) into a dim level and, in plain brightness mode, a
     * screen brightness, both in hundredths of a percent. It takes one of three exclusive paths:
     * the dimmer (window dim only), the filter (a black overlay colour) or brightness control.
     */
    private final void applyBrightness(int light, long time) {
        if (service.brightnessDimmer) {
            // Blends maxBrightness at full light with minBrightness + 100 in darkness and applies
            // brightnessScale. The dim level is clamped to 0 to 0.8 before a 0.6 power. Example:
            // light 0, minBrightness -50 and scale 1 give a dim level of 0.5, and 0.5^0.6 is about
            // 0.66, so nr is about 6597; full light with maxBrightness 100 gives 0.
            double dimLevel = 1.0 - Math.pow((service.maxBrightness * light / 100
                    + (10000 - light) * (service.minBrightness + 100) / 100) * 0.0001, service.brightnessScale);
            if (dimLevel < 0.0) {
                dimLevel = 0.0;
            } else if (dimLevel > 0.8) {
                dimLevel = 0.8;
            }
            int nr = (int) (Math.pow(dimLevel, 0.6) * 10000.0);
            // Passing -10000 sets screenBrightness to -1, which leaves brightness to the system.
            if (updateBrightnessLayout(-10000, nr, time)) {
                JuiceDatabase.verbose("JuiceDefender.Service",
                        "Screen dimmer set to " + nr / 100 + "%  - sensor: " + light);
            }
        } else if (service.brightnessFilter) {
            double dimLevel = 1.0 - Math.pow((service.maxBrightness * light / 100
                    + (10000 - light) * (service.minBrightness + 100) / 100) * 0.0001, service.brightnessScale);
            if (dimLevel < 0.0) {
                dimLevel = 0.0;
            } else if (dimLevel > 0.8) {
                dimLevel = 0.8;
            }
            int nr = (int) (Math.pow(dimLevel, 0.6) * 10000.0);
            int delta = Math.abs(nr - lastDim);
            boolean dim = false;
            // An update needs a change above 200 that is also above 500 or comes at least 15 s
            // after the last update: a change of 300 waits, while one of 600 applies at once.
            if (delta > 200 && (delta > 500 || time - lastBrightnessUpdate > 15000L)) {
                service.dimmerView.setBackgroundColor(Color.argb(nr * 255 / 10000, 0, 0, 0));
                lastBrightnessUpdate = time;
                lastDim = nr;
                dim = true;
            }
            if (dim) {
                JuiceDatabase.verbose("JuiceDefender.Service",
                        "Screen filter set to " + nr / 100 + "%  - sensor: " + light);
            }
        } else if (service.brightnessMode) {
            // Example: maxBrightness 100, minBrightness 10 and light 5000 give 4500 + 1000 = 5500,
            // or 0.55 before the scale. A negative level, which comes from a negative minimum,
            // stays linear and becomes dimming instead.
            int level = (service.maxBrightness - service.minBrightness) * light / 100 + service.minBrightness * 100;
            double brightness;
            if (level < 0) {
                brightness = 0.0001 * level;
            } else {
                brightness = Math.pow(level * 0.0001, service.brightnessScale);
            }
            // sensorSamples acts as a floor in percent: with 10, nb runs from 1000 to 10000.
            int nb = (int) (Math.pow(brightness > 1.0 ? 1.0 : brightness < 0.0 ? 0.0 : brightness, 1.5) * 10000.0)
                    * (100 - service.sensorSamples) / 100 + service.sensorSamples * 100;
            double dimLevel = -brightness;
            if (dimLevel < 0.0) {
                dimLevel = 0.0;
            } else if (dimLevel > 0.8) {
                dimLevel = 0.8;
            }
            int nr = (int) (Math.pow(dimLevel, 0.6) * 10000.0);
            if (updateBrightnessLayout(nb, nr, time)) {
                JuiceDatabase.verbose("JuiceDefender.Service",
                        "Screen brightness set to " + nb / 100 + "%, dim " + nr / 100 + "%  - sensor: " + light);
            }
        }
    }

    /**
     * Applies brightness and dim together when their combined change passes the same 200, 500 and
     * 15 s rule, and only while screenWasOff is true. The last values are kept only after a
     * successful layout update, so a rejected update is tried again next time.
     */
    private final boolean updateBrightnessLayout(int newBrightness, int nr, long time) {
        int brightnessDelta = Math.abs(newBrightness - lastBrightness);
        int delta = Math.abs(nr - lastDim) + brightnessDelta;
        boolean updated = false;
        if (delta > 200 && (delta > 500 || time - lastBrightnessUpdate > 15000L)) {
            service.overlayParams.screenBrightness = newBrightness * 0.0001F;
            service.overlayParams.dimAmount = nr * 0.0001F;
            if (screenWasOff) {
                try {
                    service.windowManager.updateViewLayout(service.dimmerView, service.overlayParams);
                    lastBrightness = newBrightness;
                    lastDim = nr;
                    updated = true;
                    lastBrightnessUpdate = time;
                } catch (IllegalArgumentException e) {
                    App.reportException(e);
                }
            }
        }
        return updated;
    }

    /**
     * Runs one step of the light sensor. It updates a fast filter (smoothedLevel) and a slower
     * adaptive average (averageLevel), applies the higher of the two, and posts message 6 for the
     * next sample. The sample period shrinks as the latest reading moves away from the applied
     * level. Weights are out of 10000.
     */
    final void processLightSensor() {
        int weight = 10;
        long nextSample = 250L;
        int averageWeight = 10000;
        int reading = sensorLevel;
        // The sample gap relative to 3 minutes, at least 10: a 1800 ms gap gives 100.
        int intervalWeight = (int) (sampleInterval * 10000L / 180000L);
        if (intervalWeight >= 10) {
            weight = intervalWeight;
        }
        int baseWeight = weight * 5 * service.lightSensorMode / 2;
        // The fast filter's weight grows with the gap between the light and smoothed levels,
        // capped at 3500 per sensor-mode step and at 10000.
        int smoothWeight = Math.min(weight * Math.abs(lightLevel - smoothedLevel) / 2000,
                Math.min(10000, service.lightSensorMode * 3500));
        if (smoothWeight > 10000) {
            smoothWeight = 10000;
        }
        // The average adapts twice as fast upward and faster in dim light, capped at max(4000,
        // light) minus 3000 before the sensor-mode factor. A result above 10000 leaves
        // averageWeight at 10000, so the average jumps straight to the light level.
        int adaptiveWeight = Math.min((lightLevel > averageLevel ? baseWeight << 1 : baseWeight)
                * Math.abs(lightLevel - averageLevel) / 2000 * Math.max(1000, 4000 - lightLevel) / 1000,
                Math.max(4000, lightLevel) - 3000) * service.lightSensorMode / 2;
        if (adaptiveWeight <= 10000) {
            averageWeight = adaptiveWeight;
        }
        int smoothedPart = smoothedLevel * (10000 - smoothWeight);
        smoothedLevel = (smoothWeight * lightLevel + smoothedPart) / 10000;
        averageLevel = (averageLevel * (10000 - averageWeight) + lightLevel * averageWeight) / 10000;
        int level = Math.max(smoothedLevel, averageLevel);
        applyBrightness(level, service.nowMs);
        // Examples: a reading of 1000 at level 1000 gives 1800000, clamped to 30 s; a reading of
        // 1800 at level 0 gives 200 / 10 * 180000 / 1810, about 1988 ms.
        long delay = Math.max(200, 2000 - reading) / 10 * 180000 / (Math.abs(reading - level) + 10);
        if (delay < 250L) {
            delay = 250L;
        } else if (delay > 30000L) {
            delay = 30000L;
        }
        if (service.nowMs - lastBrightnessLog > 60000L) {
            JuiceDatabase.put(-196991954, Integer.valueOf(level));
            lastBrightnessLog = service.nowMs;
        }
        // The filters above used lightLevel, which holds the reading from two calls back; the
        // current reading moves one step along that two-stage delay.
        lightLevel = pendingLevel;
        pendingLevel = reading;
        sampleInterval = (int) (service.nowMs - lastSampleTime);
        lastSampleTime = service.nowMs;
        service.screen.lastChange = service.nowMs;
        // While skipping, the next sample comes after 250 ms, and sampleInterval is replaced by
        // ten times sensorLevel.
        if (sensorSkipCount > 0) {
            sensorSkipCount--;
            sampleInterval = sensorLevel * 10;
        } else {
            nextSample = delay;
        }
        sendMessageDelayed(6, nextSample);
    }

    /**
     * -1 means the setting is absent, and then nothing is done. mode 0 is
     * SCREEN_BRIGHTNESS_MODE_MANUAL. With override true, the user's stored mode is written back.
     */
    final void setBrightnessMode(int mode, boolean override) {
        int curMode = Settings.System.getInt(service.contentResolver, "screen_brightness_mode", -1);
        if (curMode != -1) {
            if (curMode != JuiceDatabase.getInt(1985271156)) {
                JuiceDatabase.info("JuiceDefender.Service", "User had changed screen brightness mode");
                JuiceDatabase.put(1985271156, Integer.valueOf(curMode));
                if (override) {
                    return;
                }
            }
            if (override) {
                mode = JuiceDatabase.getInt(1985271156);
            }
            if (mode == curMode) {
                JuiceDatabase.debug("JuiceDefender.Service", "Screen brightness mode already set");
            } else {
                Settings.System.putInt(service.contentResolver, "screen_brightness_mode", mode);
                JuiceDatabase.info("JuiceDefender.Service", "Screen brightness mode " + Service.describeRestored(override));
            }
            JuiceDatabase.put(1985271156, Integer.valueOf(mode));
        }
    }

    /**
     * Formats the accuracy, the age in seconds and the coordinates in degrees, and returns an
     * empty string if the location cannot be formatted.
     */
    final String describeLocation(Location l) {
        String s = "";
        try {
            s = (int) l.getAccuracy() + "m (" + (service.nowMs - l.getTime()) / 1000L + "s) - "
                    + Location.convert(l.getLatitude(), Location.FORMAT_DEGREES) + ","
                    + Location.convert(l.getLongitude(), Location.FORMAT_DEGREES);
        } catch (Exception e) {
            JuiceDatabase.warn("JuiceDefender.Service", "Invalid location data!");
        }
        return s;
    }

    /**
     * Holds 4G off through slot 15 while the current cell is not a known WiMAX cell, and clears
     * the slot on a known one. It is skipped while training. Unless forced, it is also skipped
     * within 30 s of the last check, or when a slot above 15 rules 4G. A null cell location
     * changes nothing but still starts the 30 s wait.
     */
    final void checkWimaxLocation(boolean forced) {
        if (service.wimaxTrainingActive) {
            JuiceDatabase.verbose("JuiceDefender.Service", "WiMax location is training, skipping check.");
        } else {
            if (!forced) {
                if (service.nowMs < nextWimaxCheck) {
                    JuiceDatabase.verbose("JuiceDefender.Service", "WiMax location was recently checked, skipping.");
                    return;
                }
                if (service.controlSlots[3] > 15) {
                    JuiceDatabase.debug("JuiceDefender.Service",
                            "WiMax location check skipped, superior laws are in operation.");
                    return;
                }
            }
            CellLocation cl = service.telephonyManager.getCellLocation();
            if (cl != null) {
                if (!JuiceDatabase.isKnownWimaxCell(cl.hashCode())) {
                    JuiceDatabase.debug("JuiceDefender.Service", "Not connected to any known WiMax cell!");
                    setControlStatus(true, 3, 15, 1, null);
                } else {
                    JuiceDatabase.verbose("JuiceDefender.Service", "Connected to a known WiMax cell");
                    setControlStatus(true, 3, 15, 0, null);
                }
            }
            nextWimaxCheck = service.nowMs + 30000L;
        }
    }

    /**
     * Same pattern for network mode, with no forced option. A known LTE cell (with LTE enabled) or
     * a known WCDMA cell sets lteMode, the mode setNetworkMode uses for state 2, and clears slot
     * 15; any other cell holds network mode off.
     */
    final void checkNetworkModeLocation() {
        if (service.networkModeTrainingActive) {
            JuiceDatabase.verbose("JuiceDefender.Service", "Network mode location is training, skipping check.");
        } else if (service.nowMs < nextNetworkModeCheck) {
            JuiceDatabase.verbose("JuiceDefender.Service", "Network mode location was recently checked, skipping.");
        } else if (service.controlSlots[2] > 15) {
            JuiceDatabase.debug("JuiceDefender.Service",
                    "Network mode location check skipped, superior laws are in operation.");
        } else {
            CellLocation cl = service.telephonyManager.getCellLocation();
            if (cl != null) {
                int cellId = cl.hashCode();
                if (service.lteEnabled && JuiceDatabase.isKnownLteCell(cellId)) {
                    JuiceDatabase.verbose("JuiceDefender.Service", "Connected to a known LTE cell");
                    service.lteMode = service.lteTimerEnabled ? service.networkModeC : service.networkModeB;
                    setControlStatus(true, 2, 15, 0, null);
                } else if (JuiceDatabase.isKnownWcdmaCell(cellId)) {
                    JuiceDatabase.verbose("JuiceDefender.Service", "Connected to a known WCDMA cell");
                    service.lteMode = !service.netTimerOne ? service.networkModeC : service.networkModeB;
                    setControlStatus(true, 2, 15, 0, null);
                } else {
                    JuiceDatabase.debug("JuiceDefender.Service", "Not connected to any known WCDMA/LTE cell!");
                    setControlStatus(true, 2, 15, 1, null);
                }
            }
            nextNetworkModeCheck = service.nowMs + 30000L;
        }
    }

    // Returns 0 when within (or possibly within) range of a known network, else the nearest distance
    private static float nearestLocationDistance(Location l) {
        // Side effect: as closer enabled locations (or a hit) are found, l's provider is overwritten
        // with their key. After the call it names the hit or the nearest candidate, and
        // handleLocation looks that location up by the key. Disabled locations are skipped. An
        // untrained location counts as a hit anywhere within 10 km. With no enabled locations the
        // result is 999999.9.
        Iterator iterator = JuiceDatabase.getLocations().iterator();
        float nearestDistance = 999999.9F;
        while (iterator.hasNext()) {
            KnownLocation kl = (KnownLocation) iterator.next();
            if (kl.isDisabled()) {
                continue;
            }
            float dist = kl.distanceTo(l);
            // A farther location is still a hit when within its range, or untrained within 10 km.
            if (!(dist < nearestDistance) && !(dist < kl.getRange()) && (kl.isTrained() || !(dist < 10000.0F))) {
                continue;
            }
            l.setProvider(kl.getKey());
            if (dist < kl.getRange()) {
                JuiceDatabase.debug("JuiceDefender.Service",
                        "Within range of network " + kl.getName() + " (distance " + (int) dist + "m)");
                return 0.0F;
            }
            if (!kl.isTrained() && dist < 10000.0F) {
                JuiceDatabase.debug("JuiceDefender.Service", "Possibly within range of network " + kl.getName());
                return 0.0F;
            }
            nearestDistance = dist;
        }
        return nearestDistance;
    }

    /**
     * Asks the network provider for updates with no time or distance limit, and posts message 11
     * for 20 s later. wifiNotified records whether the request was made as a Wi-Fi one.
     */
    final void requestLocationUpdate(boolean wifi) {
        service.wifiNotified = wifi;
        sendMessageDelayed(11, 20000L);
        service.locationManager.requestLocationUpdates("network", 0L, 0.0F, service.locationListener);
    }

    /**
     * Handles a fresh position fix while the connected network has no trained location. When
     * connected to Wi-Fi, it builds or refines that network's stored Wi-Fi and cell positions.
     * When not connected, it decides through slot 15 whether Wi-Fi stays off and when to look
     * again. Once the current network's location is trained, it does nothing.
     */
    final void handleLocation(boolean wifi) {
        boolean updated = false;
        if (service.currentWifiLocation == null || !service.currentWifiLocation.isTrained()) {
            if (wifiBssid != null) {
                // A cell fix while connected triggers a new request flagged as Wi-Fi.
                if (!wifi) {
                    requestLocationUpdate(true);
                    JuiceDatabase.verbose("JuiceDefender.Service", "WiFi is connected, requesting location update");
                } else {
                    float accuracy = service.wifiLocation.getAccuracy();
                    if (service.currentWifiLocation == null) {
                        // A fix worse than 500 m gets one retry after 8 s through message 10.
                        // Meanwhile the best cell reading so far, the one with the smallest
                        // accuracy value, is kept.
                        if (accuracy > 500.0F && !service.locationRetry) {
                            JuiceDatabase.verbose("JuiceDefender.Service", "Location is not accurate, retrying");
                            if (service.cellLocation == null) {
                                service.cellLocation = new Location(service.wifiLocation);
                            } else if (accuracy > service.cellLocation.getAccuracy()) {
                                service.cellLocation = new Location(service.wifiLocation);
                            }
                            service.locationRetry = true;
                            sendMessageDelayed(10, 8000L);
                        } else {
                            service.locationRetry = false;
                            if (service.cellLocation == null) {
                                service.cellLocation = new Location(service.wifiLocation);
                            }
                            // A cell reading more than 2 minutes older than the Wi-Fi fix is
                            // replaced by the Wi-Fi fix, and the Wi-Fi accuracy is capped at 300 m
                            // before the record is saved.
                            if (service.cellLocation.getTime() + 120000L < service.wifiLocation.getTime()) {
                                service.cellLocation = new Location(service.wifiLocation);
                            }
                            if (accuracy > 300.0F) {
                                service.wifiLocation.setAccuracy(300.0F);
                            }
                            String ssid = service.wifiManager.getConnectionInfo().getSSID();
                            if (ssid == null) {
                                ssid = "[UNAVAILABLE]";
                            }
                            JuiceDatabase.saveLocation(new KnownLocation(service.cellLocation, service.wifiLocation,
                                    wifiBssid, ssid));
                            JuiceDatabase.info("JuiceDefender.Service", "Created location for network " + ssid + ": "
                                    + describeLocation(service.wifiLocation) + " - "
                                    + describeLocation(service.cellLocation));
                            JuiceDatabase.refreshLocations();
                            if (service.cellLocationListener == null) {
                                service.cellLocationListener = new ServiceCellLocationListener(service);
                            }
                            service.currentWifiLocation = JuiceDatabase.findLocation(wifiBssid);
                        }
                    } else {
                        JuiceDatabase.verbose("JuiceDefender.Service",
                                "WiFi is connected, location is fresh: " + describeLocation(service.wifiLocation));
                        if (accuracy > 500.0F && !service.locationRetry) {
                            JuiceDatabase.verbose("JuiceDefender.Service", "Location is not accurate, retrying");
                            if (service.cellLocation == null) {
                                service.cellLocation = new Location(service.wifiLocation);
                            } else if (accuracy > service.cellLocation.getAccuracy()) {
                                service.cellLocation = new Location(service.wifiLocation);
                            }
                            service.locationRetry = true;
                            sendMessageDelayed(10, 8000L);
                        } else {
                            service.locationRetry = false;
                            KnownLocation current = service.currentWifiLocation;
                            // Cell data from the last 2 minutes refines the record. A cell point
                            // still within 5 m of the Wi-Fi point is replaced outright. Otherwise
                            // the reading is accepted unless it is more than 1 km away, more than
                            // twice the range, and more than 1.3 times the cell radius; in that
                            // case its distance is added to the record even when the update is
                            // skipped.
                            if (service.cellLocation != null && service.cellLocation.getTime() + 120000L > service.nowMs) {
                                if (current.distanceTo(current.getWifiLocation()) < 5.0F) {
                                    JuiceDatabase.info("JuiceDefender.Service",
                                            "This network is still lacking a proper cell location!");
                                    if (current.updateCellLocation(service.cellLocation)) {
                                        JuiceDatabase.verbose("JuiceDefender.Service",
                                                "Created cell location with " + describeLocation(service.cellLocation));
                                        updated = true;
                                    } else {
                                        updated = false;
                                    }
                                } else {
                                    float distance = current.distanceTo(service.cellLocation);
                                    if (distance > 1000.0F && distance > current.getRange() * 2.0F
                                            && distance > current.cellRadius * 1.3F) {
                                        JuiceDatabase.warn("JuiceDefender.Service",
                                                "Cell location reading seems off, update skipped - distance " + distance);
                                    } else if (current.updateCellLocation(service.cellLocation)) {
                                        JuiceDatabase.verbose("JuiceDefender.Service",
                                                "Updated cell location with " + describeLocation(service.cellLocation));
                                    }
                                    current.addCellDistance(distance);
                                    updated = true;
                                }
                                if (current.train(false)) {
                                    JuiceDatabase.info("JuiceDefender.Service", "Training for location "
                                            + current.getName() + ": " + current.getTrainingPercent() + "% complete");
                                    updated = true;
                                }
                            }
                            // The Wi-Fi fix is rejected when it is more than 250 m, more than 0.4
                            // times the range and more than twice the stored accuracy away. Any
                            // change saves the record.
                            Location l = current.getWifiLocation();
                            float distance = l.distanceTo(service.wifiLocation);
                            if (distance > 250.0F && distance > current.getRange() * 0.4F
                                    && distance > l.getAccuracy() * 2.0F) {
                                JuiceDatabase.warn("JuiceDefender.Service",
                                        "WiFi location reading seems off, update skipped - distance " + distance);
                            } else if (current.updateWifiLocation(service.wifiLocation)) {
                                JuiceDatabase.verbose("JuiceDefender.Service",
                                        "Updated wifi location with " + describeLocation(service.wifiLocation));
                                updated = true;
                            }
                            if (updated) {
                                JuiceDatabase.saveLocation(current);
                                JuiceDatabase.debug("JuiceDefender.Service", "Location updated: "
                                        + (int) current.cellRadius + "m/" + (int) current.getRange() + "m");
                            }
                        }
                    }
                }
            } else {
                service.lastFineLocation = wifi ? service.wifiLocation : service.cellLocation;
                JuiceDatabase.verbose("JuiceDefender.Service", "Got a fresh location "
                        + (wifi ? "(WiFi) : " : "(cell) : ") + describeLocation(service.lastFineLocation));
                // nearestLocationDistance also leaves the nearest candidate's key in the provider
                // field, which is used here to find that location for training.
                float distance = nearestLocationDistance(service.lastFineLocation);
                if (distance == 0.0F) {
                    setControlStatus(true, 1, 15, 0, null);
                    nextLocationCheck = service.nowMs + 30000L;
                } else {
                    KnownLocation kl = JuiceDatabase.findLocation(service.lastFineLocation.getProvider());
                    if (kl != null && kl.train(true)) {
                        JuiceDatabase.info("JuiceDefender.Service",
                                "Training for location " + kl.getName() + ": " + kl.getTrainingPercent() + "% complete");
                        JuiceDatabase.saveLocation(kl);
                    }
                    JuiceDatabase.debug("JuiceDefender.Service",
                            "No nearby WiFi location; closest location distance: " + distance);
                    setControlStatus(true, 1, 15, 1, null);
                    if (distance > 100000.0F) {
                        distance = 100000.0F;
                    }
                    // The next check scales with distance, clamped to 2 to 100 km: 2 km or less
                    // gives 30 s, 51 km about 30 minutes, and 100 km or more 60 minutes.
                    nextLocationCheck = (long) (((distance < 2000.0F ? 2000.0F : distance) - 2000.0F) / 98000.0F
                            * 3.57E06F + 30000.0F);
                    JuiceDatabase.debug("JuiceDefender.Service",
                            "Next location update in " + nextLocationCheck / 1000L + "s");
                    nextLocationCheck += service.nowMs;
                    service.lastFineLocation = null;
                }
            }
        }
    }

    /**
     * Decides whether Wi-Fi is needed here, through Wi-Fi's slot 15, from cell ids and the last
     * network fix. Non-manual checks are skipped while connected, before the wait time is up, or
     * when a slot above 15 rules Wi-Fi.
     */
    final void checkWifiLocation(boolean manual) {
        if (!manual) {
            if (wifiBssid != null) {
                JuiceDatabase.verbose("JuiceDefender.Service", "Already connected, skipping location check.");
                return;
            }
            if (service.nowMs < nextLocationCheck) {
                JuiceDatabase.verbose("JuiceDefender.Service", "Location was recently checked, skipping.");
                return;
            }
            if (service.controlSlots[1] > 15) {
                JuiceDatabase.debug("JuiceDefender.Service", "Location check skipped, superior laws are in operation.");
                return;
            }
        }
        // Cell ids are relied on only once every location is trained; an unknown cell then holds
        // Wi-Fi off and checks again in 30 s.
        if (JuiceDatabase.allLocationsTrained()) {
            CellLocation cl = service.telephonyManager.getCellLocation();
            if (cl != null) {
                if (!JuiceDatabase.isKnownCell(cl.hashCode())) {
                    setControlStatus(true, 1, 15, 1, null);
                    JuiceDatabase.debug("JuiceDefender.Service", "Not connected to any known cell!");
                    nextLocationCheck = service.nowMs + 30000L;
                    service.lastFineLocation = null;
                    return;
                }
                JuiceDatabase.verbose("JuiceDefender.Service", "Connected to a known cell");
            }
        } else {
            JuiceDatabase.verbose("JuiceDefender.Service", "Some locations not yet trained, skipping cell id check");
        }
        // With no last fix, slot 15 is cleared, so this check does not hold Wi-Fi off.
        service.lastFineLocation = service.locationManager.getLastKnownLocation("network");
        if (service.lastFineLocation == null) {
            JuiceDatabase.info("JuiceDefender.Service", "Current location unavailable, location check skipped.");
            setControlStatus(true, 1, 15, 0, null);
            nextLocationCheck = service.nowMs + 30000L;
        } else {
            JuiceDatabase.verbose("JuiceDefender.Service", "Last known location: " + describeLocation(service.lastFineLocation));
            boolean wifiOn = service.wifiManager.isWifiEnabled();
            // A fix less than a minute old is used at once. With Wi-Fi on and an accuracy of 500 m
            // or better it counts as a Wi-Fi reading; otherwise it counts as a cell reading.
            if (service.lastFineLocation.getTime() + 60000L > service.nowMs) {
                if (wifiOn) {
                    if (!(service.lastFineLocation.getAccuracy() > 500.0F)) {
                        service.wifiLocation = service.lastFineLocation;
                    } else {
                        JuiceDatabase.verbose("JuiceDefender.Service", "Location is not accurate - must be a cell reading");
                        service.cellLocation = service.lastFineLocation;
                        wifiOn = false;
                    }
                } else {
                    service.cellLocation = service.lastFineLocation;
                }
                handleLocation(wifiOn);
            } else {
                // An old fix holds Wi-Fi in state 4 when it is not near a known location, clears
                // the slot otherwise, and then requests a fresh fix.
                setControlStatus(true, 1, 15, nearestLocationDistance(service.lastFineLocation) != 0.0F ? 4 : 0, null);
                JuiceDatabase.verbose("JuiceDefender.Service", "Location is outdated, requesting update");
                requestLocationUpdate(wifiOn);
                nextLocationCheck = service.nowMs + 30000L;
            }
        }
    }

    /**
     * Labels for log lines; a mode that matches none of the three gives "unknown!".
     */
    final String networkModeName(int mode) {
        return mode == service.networkModeB ? "3G" : mode == service.networkModeA ? "2G" : mode == service.networkModeC ? "4G" : "unknown!";
    }

    /**
     * True when moving from networkModeA to any other mode, or from networkModeB to networkModeC.
     */
    final boolean isUpgrade(int currentMode, int nextMode) {
        return currentMode == service.networkModeA && nextMode != service.networkModeA
                || currentMode == service.networkModeB && nextMode == service.networkModeC;
    }

    /**
     * Switches the preferred network mode through a broadcast to the system add-on: state 1 uses
     * dataMode and state 2 uses lteMode. The switch is skipped when both the stored state and the
     * mode already match, or during a call.
     */
    protected final void setNetworkMode(int n) {
        if (service.systemAddon) {
            JuiceDatabase.verbose("JuiceDefender.Service", "Network mode control: "
                    + networkModeName(service.dataMode) + "/" + networkModeName(service.lteMode));
            int newMode;
            if (n != 1) {
                newMode = service.lteMode;
            } else {
                newMode = service.dataMode;
            }
            int curMode = JuiceDatabase.getInt(27696670);
            if (JuiceDatabase.getInt(1532988424) == n && newMode == curMode) {
                JuiceDatabase.debug("JuiceDefender.Service", "Network mode already " + Service.describeState(n));
            } else if (callActive) {
                JuiceDatabase.info("JuiceDefender.Service", "Phone off hook, network mode toggling skipped");
            } else {
                // With networkModeDataToggle set, data is held off at slot 20 during the switch.
                // Message 12 is posted 6 s later if data was on, after a 3.5 s pause on this
                // thread, or 4 s later otherwise.
                if (service.networkModeDataToggle) {
                    boolean dataWasOn = JuiceDatabase.getInt(-1338918135) == 2;
                    setControlStatus(true, 0, 20, 1, null);
                    if (dataWasOn) {
                        JuiceDatabase.debug("JuiceDefender.Service", "Disabling mobile data for network mode switch");
                        SystemClock.sleep(3500L);
                    }
                    handler.sendMessageDelayed(handler.obtainMessage(12, 0, 20), dataWasOn ? 6000 : 4000);
                }
                JuiceDatabase.put(1532988424, Integer.valueOf(n));
                JuiceDatabase.put(136686923, Integer.valueOf(n));
                JuiceDatabase.put(27696670, Integer.valueOf(newMode));
                service.sendBroadcast(new Intent("com.bravalia.juicedefender.system.action.SWITCH_NT")
                        .putExtra("mode", newMode));
                service.networkModeSwitching = true;
                lastDataEnable = 0L;
                lastNetworkModeToggle = service.nowMs;
                JuiceDatabase.debug("JuiceDefender.Service",
                        "Network mode pending " + Service.describeState(n) + ": " + networkModeName(newMode));
            }
        }
    }

    /**
     * Toggles the 4G radio when one is available. It follows the same rules as the Wi-Fi path:
     * skip when the stored state matches, throttle toggles under 3 s apart with a 1.5 s sleep, and
     * reset to 0 on failure. A failure holds 4G in state 5 on slot 19 and posts message 12 ten
     * seconds later.
     */
    private void setWimax(int itype) {
        if (service.fourGAvailable) {
            if (JuiceDatabase.getInt(1651666) == itype) {
                JuiceDatabase.debug("JuiceDefender.Service", "WiMax already " + Service.describeState(itype));
            } else {
                if (service.nowMs - lastWimaxToggle < 3000L) {
                    JuiceDatabase.warn("JuiceDefender.Service", "Throttling WiMax toggle");
                    SystemClock.sleep(1500L);
                }
                JuiceDatabase.put(1651666, Integer.valueOf(itype));
                JuiceDatabase.put(-1055960127, Integer.valueOf(itype));
                if (!BluetoothState.setWimaxEnabled(itype != 1)) {
                    JuiceDatabase.error("JuiceDefender.Service",
                            "Error " + Service.describeAction(itype) + " 4G radio!");
                    JuiceDatabase.put(1651666, Integer.valueOf(0));
                    JuiceDatabase.put(-1055960127, Integer.valueOf(0));
                    setControlStatus(true, 3, 19, 5, null);
                    updateNotification();
                    handler.sendMessageDelayed(handler.obtainMessage(12, 3, 19), 10000L);
                } else {
                    JuiceDatabase.info("JuiceDefender.Service", "WiMax " + Service.describeState(itype));
                    lastWimaxToggle = service.nowMs;
                    if (itype == 2) {
                        lastWimaxEnable = service.nowMs;
                    }
                    JuiceDatabase.recordToggle(JuiceDatabase.STAT_WIMAX, itype == 1, service.nowMs);
                }
            }
        }
    }

    /**
     * Calls the reflected radio method on the connectivity manager with 0 and the wanted state; a
     * missing method or any exception gives false.
     */
    final boolean setRadioPower(boolean state) {
        boolean result;
        if (service.setRadioMethod == null) {
            result = false;
        } else {
            try {
                result = (Boolean) service.setRadioMethod.invoke(service.connectivityManager, 0, state);
            } catch (Exception e) {
                JuiceDatabase.error("JuiceDefender.Service", "Error toggling radio!");
                App.reportException(e);
                result = false;
            }
        }
        return result;
    }

    /**
     * On a real change only, adds or removes the dimmer overlay, and the colour overlay when
     * colour temperature is on. With a light sensor it also starts or stops sampling. Registering
     * asks for a 2,000,000 µs period, and message 6, the id processLightSensor posts for its next
     * sample, follows 1.5 s later.
     */
    final void setDimmerVisible(boolean visible) {
        if (dimmerVisible != visible) {
            dimmerVisible = visible;
            if (colorOverlayVisible != visible) {
                if (visible) {
                    if (service.colorTemperature) {
                        service.windowManager.addView(service.colorView, service.overlayParams);
                    }
                } else {
                    service.windowManager.removeView(service.colorView);
                }
                colorOverlayVisible = service.colorTemperature && visible;
            }
            if (visible) {
                service.windowManager.addView(service.dimmerView, service.overlayParams);
            } else {
                service.windowManager.removeView(service.dimmerView);
            }
            if (service.lightSensorMode > 0) {
                if (visible) {
                    sensorSkipCount = -1;
                    service.sensorManager.registerListener(service.lightListener, service.lightSensor, 2000000);
                    sendMessageDelayed(6, 1500L);
                } else {
                    service.sensorManager.unregisterListener(service.lightListener, service.lightSensor);
                    handler.removeMessages(6);
                }
            }
            JuiceDatabase.verbose("JuiceDefender.Service", "Dimmer " + Service.getEnabledText(visible));
        }
    }

    /**
     * Turns mobile data on or off by the method that dataMethod selects: 1 to 3 use BluetoothState
     * helpers, 4 radio power, 5 airplane mode, and any other value fails. Disabling stores the
     * method so that applySettings can re-enable with the same one. Method 5 always reports
     * success.
     */
    private final boolean setMobileData(boolean enable) {
        boolean result = true;
        if (!enable) {
            JuiceDatabase.put(-1338918226, Integer.valueOf(service.dataMethod));
        }
        if (service.dataMethod == 1) {
            result = BluetoothState.setDataEnabled(enable);
        } else if (service.dataMethod == 2) {
            result = BluetoothState.setMobileDataEnabled(service.connectivityManager, enable);
        } else if (service.dataMethod == 3) {
            result = BluetoothState.setApnDataEnabled(service.contentResolver, enable);
        } else if (service.dataMethod == 4) {
            result = setRadioPower(enable);
            if (result) {
                JuiceDatabase.recordToggle(JuiceDatabase.STAT_AIRPLANE, !enable, service.nowMs);
            }
        } else if (service.dataMethod == 5) {
            setAirplaneMode(enable ? 1 : 2, false);
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Applies a data state (1 off, 2 on) when a data method is set. It skips a state equal to the
     * last one requested, and throttles toggles under 3 s apart with a 1.5 s sleep. On failure it
     * retries once, after 2 s and a data reset. A second failure resets the stored states to 0,
     * holds data in state 5 on slot 19, posts message 12 after 10 s, and refreshes the
     * notification and the data widget.
     */
    protected final void setData(int itype) {
        if (service.dataMethod > 0) {
            if (JuiceDatabase.getInt(-1338918135) == itype) {
                JuiceDatabase.debug("JuiceDefender.Service", "Data already " + Service.describeState(itype));
            } else {
                if (service.nowMs - lastDataToggle < 3000L) {
                    JuiceDatabase.warn("JuiceDefender.Service", "Throttling data toggle");
                    SystemClock.sleep(1500L);
                }
                JuiceDatabase.put(-1338918135, Integer.valueOf(itype));
                JuiceDatabase.put(470660842, Integer.valueOf(itype));
                if (!setMobileData(itype != 1)) {
                    SystemClock.sleep(2000L);
                    JuiceDatabase.warn("JuiceDefender.Service",
                            "Error " + Service.describeAction(itype) + " data, retrying...");
                    BluetoothState.resetData(service);
                    if (!setMobileData(itype != 1)) {
                        JuiceDatabase.put(-1338918135, Integer.valueOf(0));
                        JuiceDatabase.put(470660842, Integer.valueOf(0));
                        setControlStatus(true, 0, 19, 5, null);
                        JuiceDatabase.error("JuiceDefender.Service",
                                "Error " + Service.describeAction(itype) + " data, giving up");
                        handler.sendMessageDelayed(handler.obtainMessage(12, 0, 19), 10000L);
                        updateNotification();
                        service.sendBroadcast(service.dataWidgetIntent);
                        return;
                    }
                }
                JuiceDatabase.info("JuiceDefender.Service", "Data " + Service.describeState(itype));
                lastDataToggle = service.nowMs;
                if (itype == 2) {
                    lastDataEnable = service.nowMs;
                    // With autofix on, message 4 goes to service.workerThread the stored time plus
                    // 18 s after data is enabled.
                    if (service.dataAutofix) {
                        service.workerThread.sendMessageDelayed(4, JuiceDatabase.getLong(690172323) + 3000L + 15000L);
                    }
                } else {
                    dataConnecting = false;
                }
                JuiceDatabase.recordToggle(JuiceDatabase.STAT_DATA, itype == 1, service.nowMs);
            }
        }
    }
}
