/*
 * Turns each Message into work on shared service state: handleMessage runs at most one branch,
 * chosen by msg.what, and that branch reads and writes fields on a ServiceWorker controller and
 * its service. It sets per-control levels through setControlStatus, applyConnectionStates and
 * applyDisabledStates, and stores observed states in Utils preferences. Branches react to
 * connectivity and radio changes, user toggles, screen on and off, device lock, battery and
 * charger checks, Bluetooth devices and calls, and the night, schedule and peak timers. Many
 * branches post follow-up messages or set AlarmManager alarms on pending intents that the service
 * holds. Every run first stamps service.nowMs and takes an 8-second wakelock, and afterwards logs
 * slow runs, adds up processing time and swaps the wakelock for a 500 ms one. Because many
 * branches compare a fresh reading against a stored preference, the point at which a branch
 * overwrites that preference decides what its later checks see.
 */
package com.bravalia.juicedefender;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;

import com.bravalia.juicedefender.beta.R;

import java.util.ArrayList;

/**
 * Handler subclass built with the no-argument Handler constructor, so it binds to the Looper of
 * the thread that constructs it and handles messages one at a time on that thread. The
 * SystemClock.sleep calls in several branches therefore hold up every message queued behind them.
 * It keeps no state of its own beyond the controller.
 */
final class MessageHandler extends Handler {

    /**
     * Holds all the shared state. Branches read and write fields on the controller and on
     * controller.service, and post follow-ups through controller.postImmediate,
     * controller.postDelayed and controller.handler as well as through this handler's own
     * sendMessage calls.
     */
    private ServiceWorker controller;

    /**
     * Takes the worker whose fields every branch reads and writes; it is dereferenced at the start
     * of every message without a null check.
     */
    MessageHandler(ServiceWorker controller) {
        super();
        this.controller = controller;
    }

    /**
     * Handles one message. It fixes the current time in service.nowMs so the whole branch works
     * from one timestamp, even after a sleep, and holds the wakelock. It then runs the single
     * branch in the if-else chain that matches msg.what and finishes with the timing and wakelock
     * bookkeeping. A what code with no branch, or a message 53 whose age test fails, runs only
     * that closing bookkeeping.
     */
    @Override
    public final void handleMessage(Message msg) {
        // Do all the work in a "fresh" time context, as some branches use SystemClock.sleep()
        controller.service.nowMs = System.currentTimeMillis();

        // Safety timeout, the work below is expected to finish well before it
        controller.wakeLock.acquire(8000L);

        // Message 2 only asks the controller to check apps; no other state is touched here.
        if (2 == msg.what) {
            controller.checkApps();
        } else if (3 == msg.what) {
            // Connectivity changed
            int lastNetworkType = controller.networkType;
            // The previous type and subtype are both kept so later steps can tell a real change
            // from a repeated report. After the reset, networkSubtype stays -1 unless a mobile
            // connection with a detection or training flag set reads it below, so coming back to
            // mobile after WiFi always counts as a subtype change.
            int lastSubtype = controller.networkSubtype;
            controller.networkSubtype = -1;
            // Saved so that the listener step at the end of this branch acts only when
            // cellListenerMode ends up different from its value on entry.
            int lastCellListenerMode = controller.service.cellListenerMode;
            // No active network and an active network that is not connected both give networkType
            // -1, the value the rest of the code reads as disconnected.
            NetworkInfo activeNetworkInfo = controller.service.connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo == null) {
                controller.networkType = -1;
            } else if (!activeNetworkInfo.isConnected()) {
                controller.networkType = -1;
            } else {
                // The subtype is read only for TYPE_MOBILE itself. The MMS-to-HIPRI types are
                // folded into TYPE_MOBILE only after this test, so they never feed LTE, phone type
                // or training detection.
                controller.networkType = activeNetworkInfo.getType();
                if ((controller.service.detectLte || controller.service.detectNetworkMode
                        || controller.service.detectPhoneType || controller.service.networkModeTrainingActive)
                        && controller.networkType == ConnectivityManager.TYPE_MOBILE) {
                    controller.networkSubtype = activeNetworkInfo.getSubtype();
                    // Only a change of subtype acts. A repeated report of the same subtype leaves
                    // the detection flags and cellListenerMode as they are.
                    if (controller.networkSubtype != lastSubtype) {
                        // On LTE, each detection flag that is still set is acted on and then
                        // cleared, so each detection records only once. cellListenerMode 4 and
                        // control 2 level 15 value 0 are set whether or not a flag was set.
                        if (controller.networkSubtype == TelephonyManager.NETWORK_TYPE_LTE) {
                            // LTE
                            if (controller.service.detectLte) {
                                Utils.setBoolPref(2121030085, true);
                                controller.service.detectLte = false;
                            }
                            if (controller.service.detectNetworkMode) {
                                // At the moment LTE is seen, two values are copied into other
                                // preferences: the raw mode value that message 26 stored while
                                // detectNetworkMode was set, and the system preferred_network_mode
                                // setting, read with a default of 0.
                                Utils.setPref(640386441, Integer.valueOf(Utils.getInt(1801280980)));
                                Utils.setPref(1923103852,
                                        Integer.valueOf(Settings.Secure.getInt(controller.service.getContentResolver(),
                                        "preferred_network_mode", 0)));
                                controller.service.detectNetworkMode = false;
                            }
                            controller.service.cellListenerMode = 4;
                            controller.setControlStatus(true, 2, 15, 0, null);
                        } else if (controller.service.detectPhoneType) {
                            if (controller.networkSubtype == TelephonyManager.NETWORK_TYPE_EVDO_0
                                    || controller.networkSubtype == TelephonyManager.NETWORK_TYPE_EVDO_A
                                    || controller.networkSubtype == TelephonyManager.NETWORK_TYPE_EVDO_B
                                    || controller.networkSubtype == TelephonyManager.NETWORK_TYPE_EHRPD
                                    || controller.networkSubtype == TelephonyManager.NETWORK_TYPE_CDMA
                                    || controller.networkSubtype == TelephonyManager.NETWORK_TYPE_1xRTT) {
                                controller.service.detectPhoneType = false;
                                Utils.setPref(-1028037208, Integer.valueOf(2));
                                Utils.logWarning("JuiceDefender.Service", "Data-only phone type found: CDMA");
                            } else if (controller.networkSubtype == TelephonyManager.NETWORK_TYPE_GPRS
                                    || controller.networkSubtype == TelephonyManager.NETWORK_TYPE_EDGE
                                    || controller.networkSubtype == TelephonyManager.NETWORK_TYPE_UMTS
                                    || controller.networkSubtype == TelephonyManager.NETWORK_TYPE_HSDPA
                                    || controller.networkSubtype == TelephonyManager.NETWORK_TYPE_HSUPA
                                    || controller.networkSubtype == TelephonyManager.NETWORK_TYPE_HSPA) {
                                controller.service.detectPhoneType = false;
                                Utils.setPref(-1028037208, Integer.valueOf(1));
                                Utils.logWarning("JuiceDefender.Service", "Data-only phone type found: GSM");
                            }
                        } else if (controller.service.networkModeTrainingActive
                                && (controller.networkSubtype == TelephonyManager.NETWORK_TYPE_EVDO_0
                                || controller.networkSubtype == TelephonyManager.NETWORK_TYPE_EVDO_A
                                || controller.networkSubtype == TelephonyManager.NETWORK_TYPE_EVDO_B
                                || controller.networkSubtype == TelephonyManager.NETWORK_TYPE_UMTS
                                || controller.networkSubtype == TelephonyManager.NETWORK_TYPE_HSDPA
                                || controller.networkSubtype == TelephonyManager.NETWORK_TYPE_HSPA
                                || controller.networkSubtype == TelephonyManager.NETWORK_TYPE_EHRPD)) {
                            controller.service.cellListenerMode = 3;
                        } else {
                            controller.service.cellListenerMode = 0;
                        }
                    }
                }
                // Other mobile network types count as mobile
                if (controller.networkType >= ConnectivityManager.TYPE_MOBILE_MMS
                        && controller.networkType <= ConnectivityManager.TYPE_MOBILE_HIPRI) {
                    controller.networkType = ConnectivityManager.TYPE_MOBILE;
                }
            }
            // WiFi is checked on its own and wins over whatever the active network reported. WiMax
            // is checked only when WiFi is not connected and fourGAvailable is set. The resulting
            // priority is WiFi, then WiMax, then the active network type.
            NetworkInfo wifiInfo = controller.service.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiInfo != null && wifiInfo.isConnected()) {
                controller.networkType = ConnectivityManager.TYPE_WIFI;
            } else if (controller.service.fourGAvailable) {
                NetworkInfo wimaxInfo =
                        controller.service.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
                if (wimaxInfo != null && wimaxInfo.isConnected()) {
                    controller.networkType = ConnectivityManager.TYPE_WIMAX;
                }
            }
            // The no-network statistic is fed true while networkType is -1 and false otherwise,
            // stamped with nowMs.
            Utils.recordStatEvent(Utils.statNoNetwork, controller.networkType == -1, controller.service.nowMs);
            // Tracks the highest type seen. It stays -1 only while no connection has ever been
            // seen, which message 53 tests before it stops retrying.
            controller.maxNetworkType = Math.max(controller.maxNetworkType, controller.networkType);
            // The home state on entry. It is used to detect a home change further down and to
            // restore onHomeNetwork in the mobile data workaround.
            boolean wasHome = controller.onHomeNetwork;
            // Any connection clears onHomeNetwork, which only the WiFi branch below can set again.
            // It also marks dataConnecting and drops a queued message 4, the check that refreshes
            // the cell radio when mobile data has not connected.
            if (controller.networkType != -1) {
                controller.onHomeNetwork = false;
                controller.dataConnecting = true;
                removeMessages(4);
            }
            // Lets a move between two WiFi networks run the change handling even though
            // networkType stays TYPE_WIFI.
            boolean wifiNetworkChanged = false;
            if (controller.networkType == ConnectivityManager.TYPE_WIFI
                    && lastNetworkType == ConnectivityManager.TYPE_WIFI) {
                // The BSSID can lag behind the connection, so it is re-read up to five more times
                // with 500 ms sleeps. This blocks the handler thread for at most 2.5 s, inside the
                // 8 s wakelock.
                String bssid = controller.service.wifiManager.getConnectionInfo().getBSSID();
                for (int retries = 5; retries > 0 && bssid == null;
                        retries--, bssid = controller.service.wifiManager.getConnectionInfo().getBSSID()) {
                    Utils.logInfo("JuiceDefender.Service", "BSSID not detected yet!");
                    SystemClock.sleep(500L);
                }
                // A missing BSSID becomes the same placeholder that is stored on connect, so two
                // unreadable BSSIDs compare equal and do not count as a network change.
                if (bssid == null) {
                    bssid = "[UNAVAILABLE]";
                }
                wifiNetworkChanged = !bssid.equals(controller.wifiBssid);
                if (wifiNetworkChanged) {
                    Utils.logInfo("JuiceDefender.Service",
                            "Switched to a different WiFi network: " + bssid + " (old: " + controller.wifiBssid + ")");
                }
            }
            // Everything from here down to the notification post runs only on a change of network
            // type or WiFi network. A repeated report of the same network skips straight to the
            // listener step.
            if (controller.networkType != lastNetworkType || wifiNetworkChanged) {
                // On disconnect the enable timestamps are zeroed. The next connect delay is then
                // nowMs minus 0 minus 3000, far above every averaging window, so a toggle made
                // before the loss never yields a sample.
                if (controller.networkType == -1) {
                    Utils.logInfo("JuiceDefender.Service", "Disconnected");
                    controller.service.cellListenerMode = 0;
                    controller.lastDataEnable = 0L;
                    controller.lastWifiEnable = 0L;
                    controller.lastWimaxEnable = 0L;
                } else {
                    Utils.logInfo("JuiceDefender.Service", "Connected: "
                            + (controller.networkType == ConnectivityManager.TYPE_MOBILE ? "mobile"
                            : controller.networkType == ConnectivityManager.TYPE_WIFI ? "WiFi" : "WiMax"));
                    // Work that waited for a connection runs here: a pending AutoSync change is
                    // applied once, and a pending stop alarm is set now.
                    if (controller.syncPending) {
                        controller.syncPending = false;
                        controller.setAutoSync(2, false);
                    }
                    // trafficPending, set by message 116 when it started with no network, arms
                    // SCHEDULE_STOP scheduleWarmupMs from now. The peak stop from message 133 is
                    // handled only in the else, so when both are pending the peak one waits for a
                    // later connection change. Request code 0 with FLAG_UPDATE_CURRENT yields the
                    // same PendingIntent for the same action, so a new set replaces an earlier
                    // alarm for it.
                    if (controller.trafficPending) {
                        controller.trafficPending = false;
                        PendingIntent broadcast = PendingIntent.getBroadcast(controller.service, 0,
                                new Intent("com.bravalia.juicedefender.action.SCHEDULE_STOP"), PendingIntent.FLAG_UPDATE_CURRENT);
                        controller.service.alarmManager.set(AlarmManager.RTC_WAKEUP,
                                controller.service.nowMs + controller.service.scheduleWarmupMs, broadcast);
                    } else if (controller.peakStopPending) {
                        controller.peakStopPending = false;
                        PendingIntent broadcast = PendingIntent.getBroadcast(controller.service, 0,
                                new Intent("com.bravalia.juicedefender.action.PEAK_SCHEDULE_STOP"), PendingIntent.FLAG_UPDATE_CURRENT);
                        controller.service.alarmManager.set(AlarmManager.RTC_WAKEUP,
                                controller.service.nowMs + controller.service.peakTimeoutMs, broadcast);
                    }
                    // A DeferredCheck is started only when all three hold: the time stored under
                    // the hash of keyPrefix plus "c" is more than 259200000 ms (3 days) old,
                    // message 53 is still queued on the worker thread handler, and no pending task
                    // exists. The last test keeps it to one task at a time.
                    if (Utils.getLong((String.valueOf(controller.keyPrefix) + "c").hashCode()) + 259200000L
                            < controller.service.nowMs
                            && controller.service.workerThread.handler.hasMessages(53)
                            && controller.service.pendingTask == null) {
                        controller.service.pendingTask = new DeferredCheck(controller.service, App.checkId,
                                App.checkToken, controller);
                    }
                }

                // Handle the network we just left
                if (lastNetworkType == ConnectivityManager.TYPE_WIFI) {
                    if (controller.service.wifiLocationEnabled) {
                        controller.setControlStatus(controller.service.wifiControl, 1, 1,
                                controller.service.keepWifiPref ? 2 : 1, null);
                        if (controller.service.currentWifiLocation != null && controller.wifiConnectTime > 0L
                                && controller.service.currentWifiLocation
                                        .addConnectedTime(controller.service.nowMs - controller.wifiConnectTime)) {
                            Utils.logInfo("JuiceDefender.Service",
                                    "Training for location " + controller.service.currentWifiLocation.getName() + ": "
                                    + controller.service.currentWifiLocation.getTrainingPercent() + "% complete");
                            Utils.saveLocation(controller.service.currentWifiLocation);
                        }
                        controller.wifiConnectTime = 0L;
                    }
                    // The auto-disable after disconnect is armed only when the stored WiFi state,
                    // which message 21 keeps, is 2. It fires wifiDelay from now, a value this
                    // branch derives from the average connect time.
                    if ((controller.service.wifiLocationEnabled || controller.service.wifiAutoDisable)
                            && Utils.getInt(-787985484) == 2) {
                        Utils.logDebug("JuiceDefender.Service", "Registering WiFi AutoDisable (on disconnect)");
                        controller.service.alarmManager.set(AlarmManager.RTC, controller.service.nowMs + controller.wifiDelay,
                                controller.service.wifiAutoDisableIntent);
                    }
                    // The WiFi-triggered controls for network mode, mobile data and WiMax are set
                    // back to value 0 at level 14.
                    controller.setControlStatus(controller.service.networkModeControl
                            && controller.service.networkModeWifiTrigger, 2, 14, 0, null);
                    controller.setControlStatus(controller.service.mobileControl, 0, 14, 0, null);
                    controller.setControlStatus(controller.service.wimaxControl
                            && controller.service.wimaxWifiTrigger, 3, 14, 0, null);
                    Utils.logDebug("JuiceDefender.Service", "Disconnected from network " + controller.wifiBssid);
                    // Message 104 takes a null wifiBssid to mean not on WiFi; it is set from the
                    // BSSID on connect below.
                    controller.wifiBssid = null;
                    controller.service.currentWifiLocation = null;
                } else if (lastNetworkType == ConnectivityManager.TYPE_WIMAX) {
                    if (controller.service.wimaxAutoDisable && Utils.getInt(1651666) == 2) {
                        Utils.logDebug("JuiceDefender.Service", "Registering WiMax AutoDisable (on disconnect)");
                        controller.service.alarmManager.set(AlarmManager.RTC, controller.service.nowMs + 120000L,
                                controller.service.wimaxAutoDisableIntent);
                    }
                    controller.setControlStatus(controller.service.mobileControl, 0, 14, 0, null);
                }

                // Handle the network we are now on
                if (controller.networkType == ConnectivityManager.TYPE_WIFI) {
                    controller.service.cellListenerMode = 0;
                    controller.lastDataEnable = 0L;
                    controller.lastWimaxEnable = 0L;
                    controller.wifiConnectTime = controller.service.nowMs;
                    // The delay since WiFi was enabled, less 3000 ms, is blended into the stored
                    // average with weights 85 and 15, and integer division truncates. For example,
                    // a stored 5000 and a delay of 9000 give (425000 + 135000) / 100 = 5600, and
                    // wifiDelay becomes max(15600, 30000) = 30000. Delays of 0 or less, or of
                    // 30000 or more, leave the average and wifiDelay alone.
                    long connectDelay = controller.service.nowMs - controller.lastWifiEnable - 3000L;
                    if (connectDelay < 30000L && connectDelay > 0L) {
                        long avg = (Utils.getLong(-1466477042) * 85L + 15L * connectDelay) / 100L;
                        Utils.logDebug("JuiceDefender.Service",
                                "WiFi connected after " + connectDelay + " ms (avg. " + avg + " ms)");
                        Utils.setPref(-1466477042, Long.valueOf(avg));
                        controller.wifiDelay = Math.max(avg + 10000L, 30000L);
                    }
                    if (controller.service.homeNetworkEnabled) {
                        String ssid = controller.service.wifiManager.getConnectionInfo().getSSID();
                        if (ssid != null) {
                            // onHomeNetwork becomes true only on an exact match with the normalized
                            // SSID. With a null SSID, it keeps the false set above.
                            controller.onHomeNetwork = controller.service.homeNetworkSsid
                                    .equals(BluetoothState.normalizeSsid(ssid));
                            if (controller.onHomeNetwork) {
                                Utils.logDebug("JuiceDefender.Service", "Connected to the home network");
                            }
                        }
                    }
                    // Now that WiFi is connected, any armed auto-disable, its clear alarm and a
                    // queued message 104 are dropped. Message 104 would only log a warning anyway,
                    // since wifiBssid is set non-null just below.
                    Utils.logVerbose("JuiceDefender.Service", "Removing WiFi AutoDisable");
                    controller.service.alarmManager.cancel(controller.service.wifiAutoDisableIntent);
                    controller.service.alarmManager.cancel(controller.service.wifiAutoDisableClearIntent);
                    controller.handler.removeMessages(104);
                    // wifiBssid is "[UNAVAILABLE]" when no BSSID is reported, so it is
                    // not null while on WiFi.
                    controller.wifiBssid = controller.service.wifiManager.getConnectionInfo().getBSSID();
                    if (controller.wifiBssid == null) {
                        controller.wifiBssid = "[UNAVAILABLE]";
                    }
                    String ssid = controller.service.wifiManager.getConnectionInfo().getSSID();
                    Utils.logDebug("JuiceDefender.Service",
                            "Connected to network " + (ssid == null ? "[UNAVAILABLE]" : ssid) + "/" + controller.wifiBssid);
                    // With WiFi location on, the known location for this BSSID decides whether a
                    // position fix is needed. A fully trained or ignored location needs none, so
                    // pending updates and the message 11 timeout are removed. An untrained
                    // location switches the cell listener to mode 1 and requests updates, and an
                    // unknown BSSID also requests them. A location with keepEnabled also sets
                    // control 1 level 1 value 2, and any found location is marked visited at
                    // nowMs.
                    if (controller.service.wifiLocationEnabled) {
                        // Locations are looked up by the BSSID held in wifiBssid.
                        controller.service.currentWifiLocation = Utils.findLocationByApHash(controller.wifiBssid);
                        boolean requestLocation;
                        if (controller.service.currentWifiLocation != null) {
                            if (controller.service.currentWifiLocation.keepEnabled) {
                                Utils.logInfo("JuiceDefender.Service", "This network is set to keep WiFi enabled");
                                controller.setControlStatus(controller.service.wifiControl, 1, 1, 2, null);
                            }
                            Utils.markLocationVisited(controller.service.currentWifiLocation, controller.service.nowMs);
                            if (controller.service.currentWifiLocation.isFullyTrained()
                                    || controller.service.currentWifiLocation.isIgnored()) {
                                requestLocation = false;
                            } else {
                                controller.service.cellListenerMode = 1;
                                requestLocation = true;
                            }
                        } else {
                            requestLocation = true;
                        }
                        if (requestLocation) {
                            controller.requestLocationUpdate(true);
                        } else {
                            Utils.logVerbose("JuiceDefender.Service",
                                    "The location for this network is fully trained or ignored");
                            controller.service.locationManager.removeUpdates(controller.service.locationListener);
                            removeMessages(11);
                        }
                    }
                    // While on WiFi, control 1 has levels 10 and 15 cleared when either WiFi
                    // control or WiFi location is on. The other radios are told at level 14 that
                    // WiFi is up, labelled with the WiFi string: network mode with value 1, and
                    // mobile and WiMax with 1 when their WiFi trigger is set and 4 otherwise.
                    controller.setControlStatus(controller.service.wifiControl || controller.service.wifiLocationEnabled,
                            1, 10, 0, null);
                    controller.setControlStatus(controller.service.wifiControl || controller.service.wifiLocationEnabled,
                            1, 15, 0, null);
                    controller.setControlStatus(controller.service.networkModeControl
                            && controller.service.networkModeWifiTrigger, 2, 14, 1,
                            controller.service.getString(R.string.wifi));
                    controller.setControlStatus(controller.service.mobileControl, 0, 14,
                            controller.service.mobileWifiTrigger ? 1 : 4, controller.service.getString(R.string.wifi));
                    controller.setControlStatus(controller.service.wimaxControl, 3, 14,
                            controller.service.wimaxWifiTrigger ? 1 : 4, controller.service.getString(R.string.wifi));
                } else if (controller.networkType == ConnectivityManager.TYPE_WIMAX) {
                    controller.lastDataEnable = 0L;
                    long connectDelay = controller.service.nowMs - controller.lastWimaxEnable - 3000L;
                    if (connectDelay < 90000L && connectDelay > 0L) {
                        long avg = (Utils.getLong(609562540) * 85L + 15L * connectDelay) / 100L;
                        Utils.logDebug("JuiceDefender.Service",
                                "WiMax connected after " + connectDelay + " ms (avg. " + avg + " ms)");
                        Utils.setPref(609562540, Long.valueOf(avg));
                    }
                    Utils.logVerbose("JuiceDefender.Service", "Removing WiMax AutoDisable");
                    controller.service.alarmManager.cancel(controller.service.wimaxAutoDisableIntent);
                    controller.service.alarmManager.cancel(controller.service.wimaxAutoDisableClearIntent);
                    // During WiMax training the cell listener runs in mode 2; otherwise it is set
                    // to mode 0.
                    if (controller.service.wimaxTrainingActive) {
                        controller.service.cellListenerMode = 2;
                    } else {
                        controller.service.cellListenerMode = 0;
                    }
                    // Control 3 level 15 is cleared when WiMax location is on. Mobile data and
                    // network mode get their level 14 values labelled with the 4G string; the
                    // WiMax control itself is not set here.
                    controller.setControlStatus(controller.service.wimaxLocationEnabled, 3, 15, 0, null);
                    controller.setControlStatus(controller.service.mobileControl, 0, 14,
                            controller.service.mobileWifiTrigger ? 1 : 4, controller.service.getString(R.string.s4g));
                    controller.setControlStatus(controller.service.networkModeControl
                            && controller.service.networkModeWifiTrigger, 2, 14, 1,
                            controller.service.getString(R.string.s4g));
                } else if (controller.networkType == ConnectivityManager.TYPE_MOBILE) {
                    // A stored mobile data state of 1 while mobile data has just connected
                    // triggers the workaround. The stored state becomes 2, setData(1) is called,
                    // and onHomeNetwork is restored from wasHome because every connection clears
                    // it above. No delay sample is taken in this case.
                    if (Utils.getInt(-1338918135) == 1) {
                        Utils.logDebug("JuiceDefender.Service", "HTC ROM toggle mobile data workaround");
                        Utils.setPref(-1338918135, Integer.valueOf(2));
                        controller.setData(1);
                        controller.onHomeNetwork = wasHome;
                    } else {
                        // A command state of 1 posts message 20 after 300 ms to read again whether
                        // mobile data is enabled.
                        if (Utils.getInt(1443215075) == 1) {
                            controller.service.workerThread.postDelayed(20, 300L);
                        }
                        // This uses the same averaging with a 60000 ms window. lastDataEnable is
                        // zeroed when WiFi or WiMax connects or the network is lost, which keeps
                        // stale toggles out of the sample.
                        long connectDelay = controller.service.nowMs - controller.lastDataEnable - 3000L;
                        if (connectDelay < 60000L && connectDelay > 0L) {
                            long avg = (Utils.getLong(690172323) * 85L + 15L * connectDelay) / 100L;
                            Utils.logDebug("JuiceDefender.Service",
                                    "Mobile data connected after " + connectDelay + " ms (avg. " + avg + " ms)");
                            Utils.setPref(690172323, Long.valueOf(avg));
                        }
                    }
                } else if (controller.networkType == -1) {
                    controller.service.cellListenerMode = 0;
                }
                // A home change posts message 27 to recompute the lock time, but only while
                // screenOff is false. Message 101 sets screenOff true and message 102 sets it
                // false.
                if (controller.onHomeNetwork != wasHome) {
                    Utils.logInfo("JuiceDefender.Service",
                            "Went " + (controller.onHomeNetwork ? "into" : "away from") + " home network");
                    if (!controller.screenOff) {
                        controller.postImmediate(27);
                    }
                }
                // Message 1 then refreshes the notification, or defers the refresh while
                // screenWasOff is false.
                controller.postImmediate(1);
            }
            // The listener is touched only when the mode changed and a listener exists. Mode 0
            // unregisters it with LISTEN_NONE, and a move from 0 registers it for
            // LISTEN_CELL_LOCATION. A move between nonzero modes calls it directly with the
            // current cell location, so it re-evaluates under the new mode without a new
            // registration. cellListenerModeNames is indexed by the mode, so every mode set in
            // this branch, 0 to 4, must fall within that array.
            if (controller.service.cellListenerMode != lastCellListenerMode
                    && controller.service.cellLocationListener != null) {
                if (controller.service.cellListenerMode == 0) {
                    if (controller.service.cellLocationListener != null) {
                        Utils.logDebug("JuiceDefender.Service", "Removing cell location listener");
                        controller.service.telephonyManager.listen(controller.service.cellLocationListener,
                                PhoneStateListener.LISTEN_NONE);
                    }
                } else if (lastCellListenerMode == 0) {
                    Utils.logDebug("JuiceDefender.Service", "Registering cell location listener for "
                            + controller.service.cellListenerModeNames[controller.service.cellListenerMode]);
                    controller.service.telephonyManager.listen(controller.service.cellLocationListener,
                            PhoneStateListener.LISTEN_CELL_LOCATION);
                } else {
                    Utils.logDebug("JuiceDefender.Service", "Switching cell location listener to "
                            + controller.service.cellListenerModeNames[controller.service.cellListenerMode]);
                    controller.service.cellLocationListener
                            .onCellLocationChanged(controller.service.telephonyManager.getCellLocation());
                }
            }
        } else if (100 == msg.what) {
            // Message 100: with brightness mode on, the dimmer is shown and a preference flag is
            // set true. screenWasOff becomes true, so from now on message 1 updates the
            // notification directly.
            if (controller.service.brightnessMode) {
                controller.setDimmerVisible(true);
                Utils.setBoolPref(1056422787, true);
            }
            controller.screenWasOff = true;

            // If the notification was modified meanwhile, it is re-set only now
            if (controller.notificationPending) {
                controller.postDelayed(1, 1000L);
            }

            // With lock control on, keyguardLocked stays true only if it was true and the keyguard
            // is in restricted input mode now. A missing keyguard where one was expected is only
            // logged.
            if (controller.service.lockControl) {
                boolean secLock = controller.service.keyguardManager.inKeyguardRestrictedInputMode();
                if (!secLock && controller.keyguardLocked) {
                    Utils.logWarning("JuiceDefender.Service", "Keyguard expected!");
                }
                controller.keyguardLocked &= secLock;
                // When not locked, user presence is posted except in one case: the lock screen is
                // enabled, the forced flag is set, no call is active and lastSyncToggle is more
                // than 5000 ms old. In that case nothing is posted. If the lock screen and forced
                // flag are both on but a call or a recent lastSyncToggle lets presence through,
                // the flag is cleared and the lock activity is started first.
                if (!controller.keyguardLocked) {
                    Utils.recordStatEvent(Utils.statScreen, false, controller.service.nowMs);
                    final boolean forced = Utils.getBool(-1715858201);
                    if (!controller.service.lockScreenEnabled || !forced || controller.callActive
                            || controller.lastSyncToggle + 5000L > controller.service.nowMs) {
                        if (controller.service.lockScreenEnabled && forced) {
                            Utils.setBoolPref(-1715858201, false);
                            controller.service.startActivity(controller.service.lockIntent);
                        }
                        controller.postImmediate(101);
                    }
                }
            } else if (controller.service.screenControl && !controller.service.screenUnlock
                    || !controller.service.keyguardManager.inKeyguardRestrictedInputMode()) {
                // && binds tighter than ||. User presence is posted when screenControl is on
                // without screenUnlock, or whenever the keyguard is not in restricted input
                // mode.
                controller.postImmediate(101);
            }
        } else if (101 == msg.what) {
            // Message 101 acts only while screenOff is false and then sets it true, so repeated
            // presence reports between two screen-off messages run the body only once.
            if (!controller.screenOff) {
                Utils.logInfo("JuiceDefender.Service", "Screen on (user present)");

                // Message 27 and the night check both measure from lastUserActivity.
                controller.lastUserActivity = controller.service.nowMs;
                controller.screenOff = true;

                // Message 102 posts message 16 after 15000 ms and message 17 after 60000 ms.
                // Removing them here means a screen-off shorter than those delays never lowers the
                // CPU level or changes GPS, and the high level and setGps(2) are applied either
                // way.
                if (controller.service.cpuCheckEnabled) {
                    removeMessages(16);
                    controller.setMaxCpuFrequency(controller.service.cpuLevelHigh, false);
                }

                if (controller.service.gpsControl) {
                    removeMessages(17);
                    controller.setGps(2, false);
                }

                // App triggers are recomputed when a custom profile is on or sync has accounts.
                if (controller.service.customProfileEnabled || controller.service.syncHasAccounts) {
                    controller.updateAppTriggers();
                }

                // Restoring connections on screen-on is skipped on low battery (powerSource 1)
                // when screenChargingOnly is set.
                if (controller.service.screenControl
                        && (!controller.service.screenChargingOnly || controller.powerSource != 1)) {
                    // The location checks run first, then the screen-on connections are applied at
                    // level 6 with value 2. Each radio takes part only when both its control and
                    // its screen option are on. Sync takes part when either sync control or
                    // sync-with-data is on together with screenSync.
                    if (controller.service.wifiLocationEnabled) {
                        controller.checkCellLocation(false);
                    }
                    if (controller.service.wimaxLocationEnabled) {
                        controller.checkWimaxLocation(false);
                    }
                    if (controller.service.networkModeLocationEnabled) {
                        controller.checkNetworkModeLocation();
                    }

                    controller.applyConnectionStates(
                            controller.service.mobileControl && controller.service.screenMobile,
                            controller.service.wifiControl && controller.service.screenWifi,
                            controller.service.networkModeControl && controller.service.screenNetworkMode,
                            controller.service.wimaxControl && controller.service.screenWimax,
                            (controller.service.syncControl || controller.service.syncWithData)
                                    && controller.service.screenSync,
                            6, 2, null);
                    // Turning network mode on for the screen also clears control 2 level 8 and
                    // cancels ntTimeoutIntent.
                    if (controller.service.networkModeControl && controller.service.screenNetworkMode) {
                        controller.setControlStatus(true, 2, 8, 0, null);
                        controller.service.alarmManager.cancel(controller.service.ntTimeoutIntent);
                    }
                }

                // User presence unlocks: the lock alarm is cancelled, the keyguard is disabled and
                // keyguardLocked is cleared. With the lock screen on, the screen timeout returns
                // to timeoutStartMs and the keyguard timer is cancelled.
                if (controller.service.lockControl) {
                    controller.service.alarmManager.cancel(controller.service.lockTimeoutIntent);
                    controller.service.keyguardLock.disableKeyguard();
                    controller.keyguardLocked = false;
                    if (controller.service.lockScreenEnabled) {
                        controller.setScreenTimeout(controller.service.timeoutStartMs, false, false);
                        controller.service.alarmManager.cancel(controller.service.keyguardTimeoutIntent);
                    }
                }

                // During the night, alarm-aware mode re-runs the night start check (message 131)
                // 300000 ms (5 minutes) later. Presence after nightEndMs minus nightEndOffset ends
                // the night at once through message 132.
                if (controller.nightActive) {
                    if (controller.service.nightAlarmAware) {
                        controller.postDelayed(131, 300000L);
                    }
                    if (controller.service.nightEndMs - controller.service.nightEndOffset < controller.service.nowMs) {
                        controller.postImmediate(132);
                    }
                }

                // With night sync off, the clock app check runs with a 15000 ms argument, compared
                // with 0 when called from message 102.
                if (controller.service.nightSyncOff) {
                    controller.checkClockApp(15000L);
                }
            }
        } else if (6 == msg.what) {
            // Message 6 hands the light sensor reading to the controller.
            controller.processLightSensor();
        } else if (1 == msg.what) {
            // While screenWasOff is false, only notificationPending is set; message 100 posts the
            // update one second after it runs.
            if (controller.screenWasOff) {
                controller.updateNotification();
            } else {
                controller.notificationPending = true;
            }
        } else if (20 == msg.what) {
            // Mobile data state changed
            try {
                int state;
                if ((Boolean) controller.service.getMobileDataEnabledMethod
                        .invoke(controller.service.connectivityManager, (Object[]) null)) {
                    state = 2;
                } else {
                    state = 1;
                }
                final int currentMode = Utils.getInt(-1338918135);
                final int commandMode = Utils.getInt(1443215075);
                // modeChanged applies with dataMethod 2 and compares against the stored state.
                // commandChanged applies with any mode other than 0 and 2 and compares against the
                // stored command state. The two cannot both be true.
                final boolean modeChanged = controller.service.dataMethod == 2 && state != currentMode;
                final boolean commandChanged = controller.service.dataMethod != 2
                        && controller.service.dataMethod != 0 && state != commandMode;

                // The dataClearIntent alarm and a queued message 109, which disables mobile at
                // level 18, are dropped. An earlier override clear then cannot fire against the
                // new user state.
                if (modeChanged || commandChanged) {
                    Utils.logVerbose("JuiceDefender.Service", "Mobile data is " + Service.getStateTextForMode(state)
                            + " (by user action?)");

                    if (modeChanged) {
                        Utils.setPref(-1338918135, Integer.valueOf(state));
                        controller.service.userStates[0] = state;
                    }

                    controller.service.alarmManager.cancel(controller.service.dataClearIntent);
                    controller.handler.removeMessages(109);

                    // On the command path the state is compared against 2; otherwise it is
                    // compared against the preference stored under 470660842. A match hands
                    // control back by setting the command state to 2. A state of 1 that does not
                    // match sets it to 1, and a state of 2 that does not match leaves it
                    // unchanged.
                    int otherMode;
                    if (commandChanged) {
                        otherMode = 2;
                    } else {
                        otherMode = Utils.getInt(470660842);
                    }

                    if (state == otherMode) {
                        Utils.logInfo("JuiceDefender.Service", "Mobile data is back to JD control");
                        Utils.setPref(1443215075, Integer.valueOf(2));
                    } else if (state == 1) {
                        Utils.setPref(1443215075, Integer.valueOf(1));
                    }

                    // *** Special case: re-enabled by user - clear the block after a while
                    if (state == 2) {
                        if (commandChanged) {
                            controller.setData(2);
                        }
                        controller.setControlStatus(controller.service.mobileControl, 0, 18, 3, null);
                        long delay;
                        if (otherMode == 2) {
                            delay = 120000L;
                        } else {
                            delay = 600000L;
                        }
                        Utils.logDebug("JuiceDefender.Service",
                                "User enable override will be cleared in "
                                + delay / DateUtils.MINUTE_IN_MILLIS + " minutes");
                        controller.service.alarmManager.set(AlarmManager.RTC, delay + controller.service.nowMs,
                                controller.service.dataClearIntent);
                    } else {
                        // A user disable sets level 18 to 0 when otherMode is 1 and to 4
                        // otherwise, and arms no clear.
                        controller.setControlStatus(controller.service.mobileControl, 0, 18,
                                otherMode == 1 ? 0 : 4, null);
                    }
                }

                // With network mode control on, message 41 follows after 3000 ms to broadcast
                // CHECK_NT, whether or not the data state changed.
                if (controller.service.networkModeControl) {
                    controller.postDelayed(41, 3000L);
                }
            } catch (Exception e) {
                Utils.logError("JuiceDefender.Service", "Error getting mobile data state!");
            }
        } else if (21 == msg.what) {
            // If WiFi was toggled just recently, wait a while before checking
            if (controller.service.nowMs - controller.lastWifiToggle < 2000L) {
                Utils.logVerbose("JuiceDefender.Service", "WiFi recently toggled, waiting...");
                SystemClock.sleep(2000L);
            }

            // Transitional states count as their target: ENABLING as 2 and DISABLING as 1. Any
            // other reading gives 0, which only logs a warning.
            int wifiState = controller.service.wifiManager.getWifiState();
            int state;
            if (wifiState == WifiManager.WIFI_STATE_ENABLED || wifiState == WifiManager.WIFI_STATE_ENABLING) {
                state = 2;
            } else if (wifiState == WifiManager.WIFI_STATE_DISABLED || wifiState == WifiManager.WIFI_STATE_DISABLING) {
                state = 1;
            } else {
                state = 0;
            }

            if (state == 0) {
                Utils.logWarning("JuiceDefender.Service", "WiFi state unknown!");
            } else {
                Utils.logDebug("JuiceDefender.Service", "WiFi state changed: " + Service.getStateTextForMode(state));

                // Now check which state we are currently configured (aka "other")
                final int otherMode = Utils.getInt(-787985484);
                // Any readable state cancels the armed auto-disable and a queued message 104
                // before the comparison, so an enabled state re-arms it below with a fresh
                // wifiDelay.
                controller.service.alarmManager.cancel(controller.service.wifiAutoDisableIntent);
                controller.handler.removeMessages(104);

                // A state that differs from the stored one counts as a user change. It is stored
                // and mirrored in userStates[1], and control 1 level 10 is zeroed directly in
                // controlStatus, without a setControlStatus call. The override clear alarm and a
                // queued message 110 are dropped.
                if (state != otherMode) {
                    Utils.logInfo("JuiceDefender.Service", "WiFi " + Service.getStateTextForMode(state) + " by user");
                    Utils.setPref(-787985484, Integer.valueOf(state));
                    controller.service.userStates[1] = state;
                    controller.service.controlStatus[1][10] = 0;

                    controller.service.alarmManager.cancel(controller.service.wifiClearIntent);
                    controller.handler.removeMessages(110);
                    // The override preference becomes 1 only for a disable that differs from the
                    // stored override; otherwise it becomes 2. For example, state 1 with override
                    // 1 gives 2, state 1 with override 2 gives 1, and state 2 always gives 2.
                    final int otherOverride = Utils.getInt(-291645153);
                    if (state == otherOverride) {
                        Utils.logInfo("JuiceDefender.Service", "WiFi is back to JD control");
                        Utils.setPref(1342258072, Integer.valueOf(2));
                    } else if (state == 1) {
                        Utils.setPref(1342258072, Integer.valueOf(1));
                    } else {
                        Utils.setPref(1342258072, Integer.valueOf(2));
                    }

                    // *** Special case: re-enabled by user - clear the block after a while
                    if (state == 2) {
                        controller.setControlStatus(controller.service.wifiControl, 1, 18, 3, null);
                        long delay;
                        if (otherOverride == 2) {
                            delay = 120000L;
                        } else {
                            delay = 600000L;
                        }
                        Utils.logDebug("JuiceDefender.Service",
                                "User enable override will be cleared in "
                                + delay / DateUtils.MINUTE_IN_MILLIS + " minutes");
                        controller.service.alarmManager.set(AlarmManager.RTC, delay + controller.service.nowMs,
                                controller.service.wifiClearIntent);
                    } else {
                        controller.setControlStatus(controller.service.wifiControl, 1, 18,
                                otherOverride == 1 ? 0 : 4, null);
                    }
                }

                // These steps run on every enabled reading, not only on a user change. A forced
                // reconnect starts a scan, sleeps 200 ms if the scan could not start, and posts
                // message 13 to reconnect after 2500 ms.
                if (state == 2) {
                    if (controller.service.wifiForced) {
                        Utils.logDebug("JuiceDefender.Service", "WiFi force reconnect attempt");
                        if (!controller.service.wifiManager.startScan()) {
                            Utils.logDebug("JuiceDefender.Service", "WiFi scan failed!");
                            SystemClock.sleep(200L);
                        }
                        controller.postDelayed(13, 2500L);
                    }

                    // Enabled WiFi arms the auto-disable after wifiDelay; message 3 cancels it
                    // once a WiFi connection arrives.
                    if (controller.service.wifiLocationEnabled || controller.service.wifiAutoDisable) {
                        Utils.logDebug("JuiceDefender.Service", "Registering WiFi AutoDisable");
                        controller.service.alarmManager.set(AlarmManager.RTC, controller.service.nowMs + controller.wifiDelay,
                                controller.service.wifiAutoDisableIntent);
                    }

                    // otherMode was read before the update above, so checkCellLocation gets true
                    // exactly when WiFi was not stored as enabled before this message.
                    if (controller.service.wifiLocationEnabled) {
                        controller.checkCellLocation(2 != otherMode);
                    }
                }
            }
        } else if (30 == msg.what) {
            // If Bluetooth was toggled just recently, wait a while before checking
            if (controller.service.nowMs - controller.lastBluetoothToggle < 500L) {
                SystemClock.sleep(500L);
            }
            int btState = controller.service.bluetoothAdapter.getState();
            int state;
            if (btState == BluetoothAdapter.STATE_ON || btState == BluetoothAdapter.STATE_TURNING_ON) {
                state = 2;
            } else if (btState == BluetoothAdapter.STATE_OFF || btState == BluetoothAdapter.STATE_TURNING_OFF) {
                state = 1;
            } else {
                state = 0;
            }
            if (state == 0) {
                Utils.logWarning("JuiceDefender.Service", "Bluetooth state unknown!");
            } else {
                Utils.logDebug("JuiceDefender.Service",
                        "Bluetooth state changed: " + Service.getStateTextForMode(state));

                // Now check which state we are currently configured (aka "other")
                final int otherMode = Utils.getInt(3034545);
                // Any readable state cancels the auto-disable alarm and drops queued messages 129
                // and 31, so a pending timeout or reconnect attempt never runs against the new
                // state.
                controller.service.alarmManager.cancel(controller.service.bluetoothAutoIntent);
                controller.handler.removeMessages(129);
                controller.handler.removeMessages(31);

                // A user change stores the state under two keys. An enable raises control 5 level
                // 18 with value 2. A disable sets the second key to 2 when the override is 1, sets
                // level 18 to 0 for override 1 and to 4 otherwise, and clears level 8.
                if (state != otherMode) {
                    Utils.logInfo("JuiceDefender.Service",
                            "Bluetooth " + Service.getStateTextForMode(state) + " by user");
                    Utils.setPref(3034545, Integer.valueOf(state));
                    Utils.setPref(94075195, Integer.valueOf(state));

                    if (state == 2) {
                        controller.setControlStatus(controller.service.bluetoothControl, 5, 18, 2, null);
                    } else {
                        int otherOverride = Utils.getInt(-1412788926);
                        if (otherOverride == 1) {
                            Utils.setPref(94075195, Integer.valueOf(2));
                        }
                        controller.setControlStatus(controller.service.bluetoothControl, 5, 18,
                                otherOverride != 1 ? 4 : 0, null);
                        controller.setControlStatus(controller.service.bluetoothControl, 5, 8, 0, null);
                    }
                }

                // With Bluetooth off, the device count is reset and persisted. Levels 9 and 12 are
                // then set to 0, and the first argument of each call is true only when that level
                // is currently nonzero.
                if (state == 1) {
                    controller.connectedBtDevices = 0;
                    Utils.setPref(-714410366, Integer.valueOf(0));
                    controller.setControlStatus(controller.service.bluetoothControl
                            && controller.service.controlStatus[5][9] != 0, 5, 9, 0, null);
                    controller.setControlStatus(controller.service.bluetoothControl
                            && controller.service.controlStatus[5][12] != 0, 5, 12, 0, null);
                } else {
                    // With Bluetooth on, the reconnect walk starts at priority index 0 after 5000
                    // ms when reconnect is enabled. The idle auto-disable is armed after
                    // bluetoothIdleMs, and message 126 cancels it when a device connects.
                    if (controller.service.bluetoothReconnect) {
                        sendMessageDelayed(obtainMessage(31, 0, 0), 5000L);
                    }

                    Utils.logDebug("JuiceDefender.Service", "Registering Bluetooth AutoDisable");
                    controller.service.alarmManager.set(AlarmManager.RTC,
                            controller.service.nowMs + controller.service.bluetoothIdleMs,
                            controller.service.bluetoothAutoIntent);
                }
            }
        } else if (22 == msg.what) {
            // Message 22 maps the raw WiMax state: raw 1 gives state 1 and raw 3 gives state 2.
            // Raw 0 gives state 0 and stores 0, so message 3 skips the disconnect auto-disable
            // until a known state is read. Any other raw value skips the whole branch.
            int wimaxState = BluetoothState.getWimaxState();
            int state;
            if (wimaxState == 1) {
                state = 1;
            } else if (wimaxState == 3) {
                state = 2;
            } else {
                state = 0;
            }

            // Transient states are skipped
            if (wimaxState == 1 || wimaxState == 3 || wimaxState == 0) {
                if (state == 0) {
                    Utils.logWarning("JuiceDefender.Service", "Unknown WiMax status!");
                    Utils.setPref(1651666, Integer.valueOf(0));
                } else {
                    Utils.logDebug("JuiceDefender.Service", "WiMax state changed: "
                            + (state == 2 ? "enabled" : state == 1 ? "disabled" : "unknown"));

                    // The auto-disable alarm and a queued message 123 are dropped before the
                    // comparison.
                    controller.service.alarmManager.cancel(controller.service.wimaxAutoDisableIntent);
                    controller.handler.removeMessages(123);

                    // Now check which state we are currently configured (aka "other")
                    final int currentMode = Utils.getInt(1651666);
                    // A user change updates the stored state and userStates[3], zeroes control 3
                    // level 10 directly, and drops the override clear alarm and a queued message
                    // 111. Unlike WiFi, the override preference is left unchanged when an enable
                    // differs from the stored override.
                    if (state != currentMode) {
                        Utils.logInfo("JuiceDefender.Service",
                                "WiMax " + Service.getEnabledText(state == 2) + " by user");

                        Utils.setPref(1651666, Integer.valueOf(state));
                        controller.service.userStates[3] = state;
                        controller.service.controlStatus[3][10] = 0;
                        controller.service.alarmManager.cancel(controller.service.wimaxClearIntent);
                        controller.handler.removeMessages(111);
                        final int otherMode = Utils.getInt(-1055960127);
                        if (otherMode == state) {
                            Utils.setPref(51205946, Integer.valueOf(2));
                            Utils.logInfo("JuiceDefender.Service", "WiMax is back to JD control");
                        } else if (state == 1) {
                            Utils.setPref(51205946, Integer.valueOf(1));
                        }

                        if (state == 2) {
                            // *** Special case: re-enabled by user - clear the block after a while
                            controller.setControlStatus(controller.service.wimaxControl
                                    || controller.service.wimaxLocationEnabled, 3, 18, 3, null);

                            // The clear delay follows the same rule: 2 minutes when the override
                            // is 2 and 10 minutes otherwise.
                            long delay;
                            if (otherMode == 2) {
                                delay = 120000L;
                            } else {
                                delay = 600000L;
                            }
                            Utils.logDebug("JuiceDefender.Service",
                                    "User enable override will be cleared in "
                                    + delay / DateUtils.MINUTE_IN_MILLIS + " minutes");
                            controller.service.alarmManager.set(AlarmManager.RTC, delay + controller.service.nowMs,
                                    controller.service.wimaxClearIntent);

                            // A user enable with WiMax location on starts the 6-hour training
                            // once: the end time nowMs + 21600000 and a flag are stored, and
                            // control 3 level 15 is cleared. While training is already active this
                            // is skipped, and the stored end time does not move.
                            if (controller.service.wimaxLocationEnabled && !controller.service.wimaxTrainingActive) {
                                controller.service.wimaxTrainingActive = true;
                                Utils.setPref(1036705531, Long.valueOf(controller.service.nowMs + 21600000L));
                                Utils.setBoolPref(167992800, true);
                                Utils.logInfo("JuiceDefender.Service", "Enabling WiMax Location training for 6 hours");
                                controller.setControlStatus(true, 3, 15, 0, null);
                            }
                        } else {
                            controller.setControlStatus(controller.service.wimaxControl
                                    || controller.service.wimaxLocationEnabled, 3, 18, otherMode == 1 ? 0 : 4, null);
                        }
                    }

                    // currentMode holds the value from before any update, so checkWimaxLocation
                    // receives true exactly when this reading was a user change.
                    if (controller.service.wimaxLocationEnabled) {
                        controller.checkWimaxLocation(state != currentMode);
                    }

                    // Each enabled reading re-arms the fixed 120000 ms auto-disable.
                    if (state == 2 && controller.service.wimaxAutoDisable) {
                        Utils.logDebug("JuiceDefender.Service", "Registering WiMax AutoDisable");
                        controller.service.alarmManager.set(AlarmManager.RTC, controller.service.nowMs + 120000L,
                                controller.service.wimaxAutoDisableIntent);
                    }
                }
            }
        } else if (26 == msg.what) {
            // While networkModeSwitching is set, mode reports are ignored entirely.
            if (!controller.service.networkModeSwitching) {
                // msg.arg1 carries the raw mode reported, and the cases sort it into the three
                // configured modes A, B and C. An unknown value is logged as an error and treated
                // as networkModeB, so the rest of the branch always works on a configured mode.
                int currentMode;
                switch (msg.arg1) {
                case 7:
                case 4:
                case 6:
                case 0:
                case 3:
                case 2:
                    currentMode = controller.service.networkModeB;
                    break;

                case 5:
                case 1:
                    currentMode = controller.service.networkModeA;
                    break;

                case 10:
                case 8:
                case 9:
                case 11:
                    currentMode = controller.service.networkModeC;
                    break;

                default:
                    currentMode = -1;
                }

                if (currentMode == -1) {
                    Utils.logError("JuiceDefender.Service", "Unknown network mode!");
                    currentMode = controller.service.networkModeB;
                }
                Utils.logVerbose("JuiceDefender.Service",
                        "Network mode changed to " + controller.networkModeName(currentMode) + "/" + msg.arg1);

                // While mode detection is on, the raw value is stored; message 3 copies it when
                // LTE is first seen.
                if (controller.service.detectNetworkMode) {
                    Utils.setPref(1801280980, Integer.valueOf(msg.arg1));
                }

                // Compare what we received vs. what we are configured
                final int otherMode = Utils.getInt(27696670);
                // state is 1 when isUpgrade reports true for currentMode against the
                // target, and 2 otherwise.
                final int state = controller.isUpgrade(currentMode, controller.service.lteMode)
                        ? 1 : 2;
                // A mode that differs from the stored one counts as a user switch. userState is 1
                // when isUpgrade reports true for the new mode against the stored one, and 2
                // otherwise. The stored mode, userStates[2] and the user state preference follow
                // it, the override clear alarm and a queued message 112 are dropped, and control 2
                // level 8 is zeroed directly.
                if (currentMode != otherMode) {
                    Utils.logInfo("JuiceDefender.Service",
                            "Network mode switched by user to " + controller.networkModeName(currentMode));
                    int userState;
                    if (controller.isUpgrade(currentMode, otherMode)) {
                        userState = 1;
                    } else {
                        userState = 2;
                    }
                    Utils.setPref(1532988424, Integer.valueOf(userState));
                    Utils.setPref(27696670, Integer.valueOf(currentMode));
                    controller.service.userStates[2] = userState;

                    controller.service.alarmManager.cancel(controller.service.ntClearIntent);
                    controller.handler.removeMessages(112);
                    controller.service.controlStatus[2][8] = 0;

                    final int otherOverride = Utils.getInt(136686923);
                    // If userState matches the stored override, control is handed back by storing
                    // 2; otherwise only userState 1 stores 1.
                    if (otherOverride == userState) {
                        Utils.setPref(278005188, Integer.valueOf(2));
                        Utils.logInfo("JuiceDefender.Service", "Network mode is back to JD control");
                    } else if (userState == 1) {
                        Utils.setPref(278005188, Integer.valueOf(1));
                    }

                    // Level 18 gets value 4 for userState 1 and 3 otherwise.
                    controller.setControlStatus(controller.service.networkModeControl, 2, 18,
                            userState == 1 ? 4 : 3, null);

                    if (userState == 2) {
                        controller.setControlStatus(controller.service.networkModeControl, 2, 18, 3, null);

                        // *** Special case: re-enabled by user - clear the block after a while
                        long delay;
                        // The clear comes after 120000 ms (2 minutes) when the override equals
                        // userState, which is 2 here, and after 3600000 ms (60 minutes) otherwise.
                        // That is longer than the 10 minutes used for the radios.
                        if (otherOverride == userState) {
                            delay = 120000L;
                        } else {
                            delay = 3600000L;
                        }
                        Utils.logDebug("JuiceDefender.Service",
                                "User enable override will be cleared in "
                                + delay / DateUtils.MINUTE_IN_MILLIS + " minutes");
                        controller.service.alarmManager.set(AlarmManager.RTC, delay + controller.service.nowMs,
                                controller.service.ntClearIntent);

                        // As for WiMax, the 6-hour network mode training starts only if location
                        // control is on and training is not already active. While training is
                        // active, message 3 reads the mobile subtype.
                        if (controller.service.networkModeLocationEnabled
                                && !controller.service.networkModeTrainingActive) {
                            controller.service.networkModeTrainingActive = true;
                            Utils.setPref(2020078641, Long.valueOf(controller.service.nowMs + 21600000L));
                            Utils.setBoolPref(-237812630, true);
                            Utils.logInfo("JuiceDefender.Service",
                                    "Enabling Network mode Location training for 6 hours");
                            controller.setControlStatus(controller.service.networkModeControl, 2, 15, 0, null);
                        }
                    } else {
                        // For userState 1, level 18 is set again, to 0 when the override is 1 and
                        // to 4 otherwise.
                        controller.setControlStatus(controller.service.networkModeControl, 2, 18,
                                otherOverride == 1 ? 0 : 4, null);
                    }
                } else if (state == 2) {
                    // The reported mode matches what JD has set, so a toggle has just completed
                    final long networkModeDelay = controller.service.nowMs - controller.lastNetworkModeToggle - 300L;
                    // A report that matches the stored mode, with state 2, is taken as the end of
                    // a toggle. The time since lastNetworkModeToggle, less 300 ms, feeds the 85/15
                    // average when it lies between 0 and 60000 ms. For example, a report 2300 ms
                    // after the toggle gives 2000, and a stored 1000 becomes (85000 + 30000) / 100
                    // = 1150. lastNetworkModeToggle is then zeroed, so a repeated report gives a
                    // delay near nowMs and is ignored.
                    if (networkModeDelay < 60000L && networkModeDelay > 0L) {
                        final long avg = (Utils.getLong(-447572694) * 85L + 15L * networkModeDelay) / 100L;
                        Utils.logDebug("JuiceDefender.Service",
                                "Network mode toggle took " + networkModeDelay + " ms (avg. " + avg + " ms)");
                        Utils.setPref(-447572694, Long.valueOf(avg));
                    }
                    controller.lastNetworkModeToggle = 0L;
                }
            }
        } else if (23 == msg.what) {
            int state;
            // Message 23 reads the AutoSync state from the master sync setting, and a change from
            // the stored value is treated as made by the user.
            if (ContentResolver.getMasterSyncAutomatically()) {
                state = 2;
            } else {
                state = 1;
            }
            // The observed state goes under two keys, and on a disable the second key is set to 2
            // when the override preference is 1. On enable, level 18 of control 4 gets 0. On
            // disable it gets 0 for override 1 and 4 otherwise.
            if (state != Utils.getInt(-887493190)) {
                Utils.logInfo("JuiceDefender.Service", "User " + Service.getStateTextForMode(state) + " AutoSync");
                Utils.setPref(-887493190, Integer.valueOf(state));
                Utils.setPref(-1742480814, Integer.valueOf(state));
                if (state == 2) {
                    controller.setControlStatus(controller.service.syncControl, 4, 18, 0, null);
                } else {
                    int otherOverride = Utils.getInt(310282969);
                    if (otherOverride == 1) {
                        Utils.setPref(-1742480814, Integer.valueOf(2));
                    }
                    controller.setControlStatus(controller.service.syncControl, 4, 18,
                            otherOverride != 1 ? 4 : 0, null);
                }
            }
        } else if (25 == msg.what) {
            // Message 25 applies the same pattern to the background data setting, with its own
            // keys but the same control 4 as sync, gated by backgroundDataControl.
            int state;
            if (controller.service.connectivityManager.getBackgroundDataSetting()) {
                state = 2;
            } else {
                state = 1;
            }
            if (state != Utils.getInt(-1123631218)) {
                Utils.logInfo("JuiceDefender.Service",
                        "User " + Service.getStateTextForMode(state) + " Background Data");
                Utils.setPref(-1123631218, Integer.valueOf(state));
                Utils.setPref(-472825090, Integer.valueOf(state));
                if (state == 2) {
                    controller.setControlStatus(controller.service.backgroundDataControl, 4, 18, 0, null);
                } else {
                    int otherOverride = Utils.getInt(-2102411899);
                    if (otherOverride == 1) {
                        Utils.setPref(-472825090, Integer.valueOf(2));
                    }
                    controller.setControlStatus(controller.service.backgroundDataControl, 4, 18,
                            otherOverride != 1 ? 4 : 0, null);
                }
            }
        } else if (24 == msg.what) {
            int state;
            // Message 24 reads airplane mode from the system setting airplane_mode_on, with a
            // default of 0; a setting of 1 gives state 2.
            if (Settings.System.getInt(controller.service.contentResolver, "airplane_mode_on", 0) == 1) {
                state = 2;
            } else {
                state = 1;
            }
            if (state != Utils.getInt(-2068111183)) {
                Utils.logInfo("JuiceDefender.Service",
                        "User " + Service.getStateTextForMode(state) + " airplane mode");
                Utils.setPref(-2068111183, Integer.valueOf(state));
                Utils.setPref(313067067, Integer.valueOf(state));
                // When airplane mode goes off, the radios are applied at level 16 with value 0 and
                // sync left out. When it goes on, WiFi and WiMax are included only when preference
                // 1115247975 is true, and the value is 0 when preference 759798338 is 2 and 4
                // otherwise.
                if (state == 1) {
                    controller.applyConnectionStates(
                            controller.service.mobileControl,
                            controller.service.wifiControl,
                            controller.service.networkModeControl,
                            controller.service.wimaxControl,
                            false,
                            16, 0, null);
                } else {
                    controller.applyConnectionStates(
                            controller.service.mobileControl,
                            controller.service.wifiControl && Utils.getBool(1115247975),
                            controller.service.networkModeControl,
                            controller.service.wimaxControl && Utils.getBool(1115247975),
                            false,
                            16, Utils.getInt(759798338) != 2 ? 4 : 0, null);
                }
            }
        } else if (103 == msg.what) {
            // Message 103, the traffic check, runs only when at least one of mobile, WiFi, WiMax
            // or sync is controlled and not in user state 1. Network mode never starts it. When
            // none qualifies, the message does nothing.
            if (controller.service.mobileControl && controller.service.userStates[0] != 1
                    || controller.service.wifiControl && controller.service.userStates[1] != 1
                    || controller.service.wimaxControl && controller.service.userStates[3] != 1
                    || controller.service.syncControl && controller.service.userStates[4] != 1) {

                boolean[] ignored = new boolean[6];

                // Find the controls whose most recent set level is "ignored"
                for (int i = 0; i <= 4; i++) {
                    // For each control, levels 7 down to 1 are scanned. Levels holding 0, or any
                    // value other than 1 and 2, are passed over; the first 2 marks the control
                    // ignored, and the first 1 stops the scan. For example, levels 7 = 0, 6 = 4
                    // and 5 = 2 mark it ignored, while 7 = 1 stops before any 2 below.
                    for (int j = 7; j > 0; j--) {
                        if (controller.service.controlStatus[i][j] == 2) {
                            ignored[i] = true;
                            break;
                        }
                        if (controller.service.controlStatus[i][j] == 1) {
                            break;
                        }
                    }
                }

                // This is the same test, but the control must also not be ignored. If every
                // candidate is ignored, the traffic check ends and the disable is applied under
                // level 9 or 8, following trafficControl.
                if (controller.service.mobileControl && !ignored[0] && controller.service.userStates[0] != 1
                        || controller.service.wifiControl && !ignored[1] && controller.service.userStates[1] != 1
                        || controller.service.wimaxControl && !ignored[3] && controller.service.userStates[3] != 1
                        || controller.service.syncControl && !ignored[4] && controller.service.userStates[4] != 1) {
                    // Without trafficControl, the disable happens at once under level 8, with
                    // network mode passed as false, unlike the level 9 paths.
                    if (!controller.service.trafficControl) {
                        controller.applyDisabledStates(
                                controller.service.mobileControl,
                                controller.service.wifiControl,
                                false,
                                controller.service.wimaxControl,
                                controller.service.syncControl,
                                8, 0, null);
                    } else if (controller.powerSource != 1
                            && controller.service.trafficCounter.measure() >= controller.trafficPeriod << 10) {
                        // Data traffic check before scheduled disable
                        Utils.logInfo("JuiceDefender.Service",
                                "Data traffic detected (" + controller.service.trafficCounter.bytes / 1024 + "KB/"
                                + controller.trafficDelay / 1000L + "s), delaying disable");
                        // Traffic is measured against trafficPeriod << 10, which is trafficPeriod
                        // times 1024 bytes; a period of 16 means 16384 bytes delay the disable. On
                        // low battery (powerSource 1), the measurement is skipped. Each delay
                        // grows both values by their steps until trafficDelay reaches 120000 ms,
                        // and scheduleTraffic is still called after that.
                        if (controller.trafficDelay < 120000L) {
                            controller.trafficDelay += controller.service.trafficIntervalMs;
                            controller.trafficPeriod += controller.service.trafficKb;
                        }
                        controller.scheduleTraffic();
                    } else {
                        // Without enough traffic, or on low battery, the check ends and every
                        // controlled radio, network mode included, is disabled at level 9 with
                        // value 0.
                        controller.trafficActive = false;
                        controller.applyDisabledStates(
                                controller.service.mobileControl,
                                controller.service.wifiControl,
                                controller.service.networkModeControl,
                                controller.service.wimaxControl,
                                controller.service.syncControl,
                                9, 0, null);
                    }
                } else {
                    Utils.logDebug("JuiceDefender.Service", "Traffic check no longer necessary");
                    controller.trafficActive = false;
                    controller.applyDisabledStates(
                            controller.service.mobileControl,
                            controller.service.wifiControl,
                            controller.service.networkModeControl,
                            controller.service.wimaxControl,
                            controller.service.syncControl,
                            controller.service.trafficControl ? 9 : 8,
                            0, null);
                }
            }
        } else if (102 == msg.what) {
            // Message 102 always records user activity and clears screenWasOff, so message 1
            // defers notification updates until message 100 runs.
            controller.lastUserActivity = controller.service.nowMs;
            controller.screenWasOff = false;

            if (controller.service.brightnessMode) {
                controller.setDimmerVisible(false);
            }

            // With the lock screen on and its forced flag set, a screen-off that arrives while
            // screenOff is already false and the device is not locked starts the lock activity
            // again.
            if (controller.service.lockControl && !controller.keyguardLocked && !controller.screenOff
                    && controller.service.lockScreenEnabled && Utils.getBool(-1715858201)) {
                controller.service.startActivity(controller.service.lockIntent);
            }

            // The rest runs once per screen-off: screenOff is cleared below, and only message 101
            // sets it again.
            if (controller.screenOff) {
                Utils.logInfo("JuiceDefender.Service", "Screen off");

                if (controller.service.lockControl) {
                    controller.service.alarmManager.cancel(controller.service.lockTimeoutIntent);
                    // The lock alarm counts from now and uses homeLockDelay while onHomeNetwork is set;
                    // any earlier alarm is cancelled first.
                    controller.service.alarmManager.set(AlarmManager.RTC_WAKEUP, controller.service.nowMs
                            + (controller.onHomeNetwork ? controller.service.homeLockDelay : controller.service.lockDelay),
                            controller.service.lockTimeoutIntent);
                    Utils.logDebug("JuiceDefender.Service", "Device lock in "
                            + (controller.onHomeNetwork ? controller.service.homeLockDelay : controller.service.lockDelay)
                            / 1000L + "s");
                    Utils.recordStatEvent(Utils.statScreen, true, controller.service.nowMs);

                    if (controller.service.lockScreenEnabled) {
                        // A keyguardDelayMs of 0 or less locks at once through message 106 instead
                        // of an alarm.
                        if (controller.service.keyguardDelayMs > 0) {
                            controller.service.alarmManager.cancel(controller.service.keyguardTimeoutIntent);
                            controller.service.alarmManager.set(AlarmManager.RTC_WAKEUP,
                                    controller.service.nowMs + controller.service.keyguardDelayMs,
                                    controller.service.keyguardTimeoutIntent);
                        } else {
                            controller.postImmediate(106);
                        }
                    }
                }

                controller.screenOff = false;

                // Screen control disables at level 6, with value 0, the same radio set that
                // message 101 enables at level 6 with value 2.
                if (controller.service.screenControl) {
                    controller.applyDisabledStates(
                            controller.service.mobileControl && controller.service.screenMobile,
                            controller.service.wifiControl && controller.service.screenWifi,
                            controller.service.networkModeControl && controller.service.screenNetworkMode,
                            controller.service.wimaxControl && controller.service.screenWimax,
                            (controller.service.syncControl || controller.service.syncWithData)
                                    && controller.service.screenSync,
                            6, 0, null);
                }

                if (controller.service.customProfileEnabled) {
                    controller.updateAppTriggers();
                }

                // During the night with alarm awareness, the night start check runs at once on
                // screen-off.
                if (controller.nightActive && controller.service.nightAlarmAware) {
                    controller.postImmediate(131);
                }

                if (controller.service.nightSyncOff) {
                    controller.checkClockApp(0L);
                }

                // Alert mode is screen-dependent
                if (controller.alertMode != 0) {
                    controller.alertMode = 0;
                    Utils.setPref(-1895564510, Integer.valueOf(0));
                    controller.applyDisabledStates(
                            controller.service.mobileControl,
                            controller.service.wifiControl,
                            controller.service.networkModeControl,
                            controller.service.wimaxControl,
                            controller.service.syncControl,
                            12, 0, null);
                }

                // With a data method other than 0 and 2, message 20 compares against the command
                // state, so it is posted now to read mobile data again.
                if (controller.service.mobileControl && controller.service.dataMethod != 2
                        && controller.service.dataMethod != 0) {
                    controller.postImmediate(20);
                }

                // These delayed messages lower the CPU to cpuLevelMid after 15000 ms and turn GPS
                // off after 60000 ms; message 101 removes both if the screen comes back first.
                if (controller.service.cpuCheckEnabled) {
                    controller.postDelayed(16, 15000L);
                }

                if (controller.service.gpsControl) {
                    controller.postDelayed(17, 60000L);
                }
            }
        } else if (17 == msg.what) {
            controller.setGps(1, false);
        } else if (16 == msg.what) {
            controller.setMaxCpuFrequency(controller.service.cpuLevelMid, false);
        } else if (10 == msg.what) {
            controller.requestLocationUpdate(true);
        } else if (11 == msg.what) {
            // Message 11 fires when a location request got no answer. Updates are removed, and the
            // last fix from the network provider, if there is one, is used instead.
            Utils.logWarning("JuiceDefender.Service", "Location request timeout");

            controller.service.locationManager.removeUpdates(controller.service.locationListener);
            controller.service.lastFineLocation = controller.service.locationManager.getLastKnownLocation("network");
            if (controller.service.lastFineLocation != null) {
                // Use even an old location for the current cycle
                controller.service.lastFineLocation.setTime(controller.service.nowMs - 30000L);
                // The fix goes to wifiLocation or cellLocation according to wifiNotified, and
                // handleLocation gets the same flag, so it reads the field just set.
                if (controller.service.wifiNotified) {
                    controller.service.wifiLocation = controller.service.lastFineLocation;
                } else {
                    controller.service.cellLocation = controller.service.lastFineLocation;
                }
                controller.handleLocation(controller.service.wifiNotified);
            } else {
                Utils.logInfo("JuiceDefender.Service", "Location currently unavailable, check skipped");
            }
        } else if (13 == msg.what) {
            // Message 21 posts this 2500 ms after a forced scan.
            controller.service.wifiManager.reconnect();
        } else if (12 == msg.what) {
            // Generic handler to enable a control at once
            controller.setControlStatus(true, msg.arg1, msg.arg2, 0, null);
        } else if (104 == msg.what) {
            // This acts only when wifiBssid is null, that is, when not on WiFi.
            if (controller.wifiBssid == null) {
                if (!controller.service.wifiLocationEnabled) {
                    controller.setControlStatus(true, 1, 10, 1, null);
                    // Without WiFi location control, level 10 is raised and cleared again 900000
                    // ms (15 minutes) later through wifiAutoDisableClearIntent.
                    controller.service.alarmManager.set(AlarmManager.RTC, controller.service.nowMs + 900000L,
                            controller.service.wifiAutoDisableClearIntent);
                } else {
                    // With WiFi location on, control 1 level 15 is raised with value 1 and no
                    // clear alarm is set. If a fix exists, its provider string is used as the key
                    // to find a known location. That location records a scan result and is saved
                    // only when addScanResult reports true.
                    controller.setControlStatus(true, 1, 15, 1, null);
                    if (controller.service.lastFineLocation != null) {
                        KnownLocation knownLocation =
                                Utils.findLocationByApHash(controller.service.lastFineLocation.getProvider());
                        if (knownLocation != null) {
                            if (knownLocation.addScanResult(true)) {
                                Utils.logInfo("JuiceDefender.Service", "Training for location "
                                        + knownLocation.getName() + ": " + knownLocation.getTrainingPercent()
                                        + "% complete");
                                Utils.saveLocation(knownLocation);
                            }
                        } else {
                            Utils.logWarning("JuiceDefender.Service", "Current location is still unknown!");
                        }
                    }
                }

                // Being off WiFi rules out the home network, so onHomeNetwork is cleared, and
                // message 27 recomputes the lock time while screenOff is false.
                if (controller.service.homeNetworkEnabled) {
                    controller.onHomeNetwork = false;

                    if (!controller.screenOff) {
                        controller.postImmediate(27);
                    }
                }
            } else {
                Utils.logWarning("JuiceDefender.Service", "WiFi AutoDisable requested while connected!");
            }
        } else if (105 == msg.what) {
            // Message 105 sets control 1 level 10 back to 0, undoing the value 1 set by message
            // 104.
            controller.setControlStatus(true, 1, 10, 0, null);
        } else if (110 == msg.what) {
            // Messages 110, 111, 109 and 112 disable only WiFi, WiMax, mobile and network mode
            // respectively, at level 18. On a user change, messages 21, 22, 20 and 26 drop queued
            // copies of them.
            controller.applyDisabledStates(false, true, false, false, false, 18, 0, null);
        } else if (123 == msg.what) {
            // Message 123 is the WiMax counterpart of message 104, without its connection check:
            // control 3 level 10 gets value 1, and a clear is armed 900000 ms later. Message 124
            // sets the level back to 0.
            controller.setControlStatus(true, 3, 10, 1, null);
            controller.service.alarmManager.set(AlarmManager.RTC, controller.service.nowMs + 900000L,
                    controller.service.wimaxAutoDisableClearIntent);
        } else if (124 == msg.what) {
            controller.setControlStatus(true, 3, 10, 0, null);
        } else if (111 == msg.what) {
            controller.applyDisabledStates(false, false, false, true, false, 18, 0, null);
        } else if (109 == msg.what) {
            controller.applyDisabledStates(true, false, false, false, false, 18, 0, null);
        } else if (112 == msg.what) {
            controller.applyDisabledStates(false, false, true, false, false, 18, 0, null);
        } else if (113 == msg.what) {
            // Messages 113 and 114 store alert mode 2 and 1 and apply the radios at level 12 with
            // that same value. Because && binds tighter than ||, the sync argument is true when
            // backgroundDataControl is on, or when syncControl is on and syncWithData is off.
            controller.alertMode = 2;
            Utils.setPref(-1895564510, Integer.valueOf(2));
            controller.applyConnectionStates(
                    controller.service.mobileControl,
                    controller.service.wifiControl,
                    controller.service.networkModeControl,
                    controller.service.wimaxControl,
                    controller.service.backgroundDataControl
                            || controller.service.syncControl && !controller.service.syncWithData,
                    12, 2, null);
            controller.updateNotification();
        } else if (114 == msg.what) {
            controller.alertMode = 1;
            Utils.setPref(-1895564510, Integer.valueOf(1));
            controller.applyConnectionStates(
                    controller.service.mobileControl,
                    controller.service.wifiControl,
                    controller.service.networkModeControl,
                    controller.service.wimaxControl,
                    controller.service.backgroundDataControl
                            || controller.service.syncControl && !controller.service.syncWithData,
                    12, 1, null);
            controller.updateNotification();
        } else if (115 == msg.what) {
            // Message 115 ends an alert: mode 1 is undone with applyConnectionStates and mode 2
            // with applyDisabledStates, both with value 0, and mode 0 applies nothing. The mode is
            // then stored as 0 in every case.
            if (controller.alertMode == 1) {
                controller.applyConnectionStates(
                        controller.service.mobileControl,
                        controller.service.wifiControl,
                        controller.service.networkModeControl,
                        controller.service.wimaxControl,
                        controller.service.backgroundDataControl
                                || controller.service.syncControl && !controller.service.syncWithData,
                        12, 0, null);
            } else if (controller.alertMode == 2) {
                controller.applyDisabledStates(
                        controller.service.mobileControl,
                        controller.service.wifiControl,
                        controller.service.networkModeControl,
                        controller.service.wimaxControl,
                        controller.service.backgroundDataControl
                                || controller.service.syncControl && !controller.service.syncWithData,
                        12, 0, null);
            }
            controller.alertMode = 0;
            Utils.setPref(-1895564510, Integer.valueOf(0));
            controller.updateNotification();
        } else if (106 == msg.what) {
            // Message 106 shortens the screen timeout to 5000 ms, sets the forced flag that
            // messages 100 and 102 read, and opens the lock activity.
            controller.setScreenTimeout(5000, false, false);
            Utils.setBoolPref(-1715858201, true);
            controller.service.startActivity(controller.service.lockIntent);
        } else if (107 == msg.what) {
            // Message 107 only re-posts itself as message 100.
            controller.postImmediate(100);
        } else if (27 == msg.what) {
            controller.service.alarmManager.cancel(controller.service.lockTimeoutIntent);
            // The lock time counts from lastUserActivity, not from now, so a home change keeps the
            // time already elapsed. For example, lockDelay 300000 with lastUserActivity 100 s ago
            // locks in 200 s.
            controller.service.alarmManager.set(AlarmManager.RTC_WAKEUP, controller.lastUserActivity
                    + (controller.onHomeNetwork ? controller.service.homeLockDelay : controller.service.lockDelay),
                    controller.service.lockTimeoutIntent);
            // The logged remaining time counts from lastUserActivity, so it is negative when that
            // moment has already passed.
            Utils.logInfo("JuiceDefender.Service", "Device lock timeout updated, will lock in "
                    + (controller.lastUserActivity
                    + (controller.onHomeNetwork ? controller.service.homeLockDelay : controller.service.lockDelay)
                    - controller.service.nowMs) / 1000L + "s");
        } else if (108 == msg.what) {
            // Don't check anything, just reenable keyguard
            controller.keyguardLocked = true;
            // Message 108 locks without further checks. keyguardLocked is set true, and message
            // 100 later compares it with the real keyguard state.
            Utils.recordStatEvent(Utils.statScreen, false, controller.service.nowMs);
            controller.service.keyguardLock.reenableKeyguard();
            Utils.logInfo("JuiceDefender.Service", "Device locked");

            // With the lock screen on, the timeout is restored, the forced flag is cleared and the
            // lock activity is opened.
            if (controller.service.lockScreenEnabled) {
                controller.setScreenTimeout(controller.service.timeoutStartMs, false, false);
                Utils.setBoolPref(-1715858201, false);
                controller.service.startActivity(controller.service.lockIntent);
            }
        } else if (116 == msg.what) {
            // Message 116 starts the schedule only when not on low battery and no schedule is
            // active. A repeat is ignored until message 117 or 134 clears scheduleActive.
            if (controller.powerSource != 1 && !controller.scheduleActive) {
                controller.scheduleActive = true;
                Utils.logInfo("JuiceDefender.Service", "Schedule start");
                if (controller.service.wifiLocationEnabled) {
                    controller.checkCellLocation(false);
                }
                if (controller.service.wimaxLocationEnabled) {
                    controller.checkWimaxLocation(false);
                }
                if (controller.service.networkModeLocationEnabled) {
                    controller.checkNetworkModeLocation();
                }

                // Radios in the schedule set are enabled at level 2 with value 2; message 117
                // disables the same set at level 2.
                controller.applyConnectionStates(
                        controller.service.mobileControl && controller.service.scheduleMobile,
                        controller.service.wifiControl && controller.service.scheduleWifi,
                        controller.service.networkModeControl && controller.service.scheduleNetworkMode,
                        controller.service.wimaxControl && controller.service.scheduleWimax,
                        (controller.service.syncControl || controller.service.syncWithData)
                                && controller.service.scheduleSync,
                        2, 2, null);
                if (controller.service.networkModeControl && controller.service.scheduleNetworkMode) {
                    controller.setControlStatus(true, 2, 8, 0, null);
                    controller.service.alarmManager.cancel(controller.service.ntTimeoutIntent);
                }

                // The service check alarm is re-armed at one day divided by the stored count, so
                // that count must be nonzero; a value of 4 gives 21600000 ms.
                controller.service.alarmManager.cancel(controller.service.serviceCheckIntent);
                controller.service.alarmManager.set(AlarmManager.RTC,
                        controller.service.nowMs + DateUtils.DAY_IN_MILLIS / Utils.getLong(-1927551577),
                        controller.service.serviceCheckIntent);

                // The stop alarm is set once a connection is made
                if (controller.networkType == -1) {
                    // trafficPending marks the stop alarm as still to be set. Message 3 sets it on
                    // the next connection, with the full scheduleWarmupMs counted from then.
                    controller.trafficPending = true;
                } else {
                    // Already connected, so the stop alarm is armed scheduleWarmupMs from now.
                    PendingIntent broadcast = PendingIntent.getBroadcast(controller.service, 0,
                            new Intent("com.bravalia.juicedefender.action.SCHEDULE_STOP"), PendingIntent.FLAG_UPDATE_CURRENT);
                    controller.service.alarmManager.set(AlarmManager.RTC_WAKEUP,
                            controller.service.nowMs + controller.service.scheduleWarmupMs, broadcast);
                }
            }
        } else if (117 == msg.what) {
            // Message 117 clears scheduleActive and disables the schedule radio set at level 2,
            // with no battery or state guard.
            controller.scheduleActive = false;
            Utils.logInfo("JuiceDefender.Service", "Schedule stop");

            controller.applyDisabledStates(
                    controller.service.mobileControl && controller.service.scheduleMobile,
                    controller.service.wifiControl && controller.service.scheduleWifi,
                    controller.service.networkModeControl && controller.service.scheduleNetworkMode,
                    controller.service.wimaxControl && controller.service.scheduleWimax,
                    (controller.service.syncControl || controller.service.syncWithData)
                            && controller.service.scheduleSync,
                    2, 0, null);
        } else if (118 == msg.what) {
            Utils.logVerbose("JuiceDefender.Service", "Checking battery level");
            // Queued copies of message 118 are dropped first, so charger messages 121 and 122 that
            // arrive close together lead to a single check.
            controller.handler.removeMessages(118);
            int lastBatterySource = controller.powerSource;
            // registerReceiver with a null receiver returns the current sticky BATTERY_CHANGED
            // intent without registering anything.
            Intent batteryState = controller.service.registerReceiver(null,
                    new IntentFilter("android.intent.action.BATTERY_CHANGED"));
            int level = batteryState.getIntExtra("level", -1);
            int scale = batteryState.getIntExtra("scale", -1);
            final int scaledLevel;
            // The level is scaled to a percent; for example, level 45 at scale 50 gives 90. A
            // missing level, or a scale of 0 or less, counts as 100.
            if (level >= 0 && scale > 0) {
                scaledLevel = level * 100 / scale;
            } else {
                scaledLevel = 100;
            }
            // powerSource starts at 0 and becomes 1 below batteryPercent when battery mode is on.
            // The charger checks after it can raise it to 2, so charging outranks low battery.
            controller.powerSource = 0;
            if (scaledLevel < controller.service.batteryPercent && controller.service.batteryMode) {
                Utils.logInfo("JuiceDefender.Service", "Battery low!");
                controller.powerSource = 1;
            }

            int plugged = batteryState.getIntExtra("plugged", -1);

            boolean chargeOk;
            // With chargerMode set, being plugged in counts as charging only from 90% up.
            if (controller.service.chargerMode && scaledLevel < 90) {
                chargeOk = false;
            } else {
                chargeOk = true;
            }

            // AC and USB each count only when their own option is on and chargeOk allows it. For
            // example, with chargerMode on, an AC charger at 85% leaves powerSource at 0 or 1.
            if (plugged == BatteryManager.BATTERY_PLUGGED_AC && controller.service.acCharging && chargeOk) {
                controller.powerSource = 2;
            }

            if (plugged == BatteryManager.BATTERY_PLUGGED_USB && controller.service.usbCharging && chargeOk) {
                controller.powerSource = 2;
            }

            if (controller.service.bluetoothChargerMode) {
                // The latch is compared with its last value, so only a plug or an unplug acts.
                // Plugging in cancels the Bluetooth auto-disable, raises control 5 level 4 with
                // value 2 and clears level 8 if it is set. Unplugging, when dataTriggered is set
                // (message 126 copies it from the latch on connect), raises level 8 again and arms
                // the auto-disable for 30000 ms; level 4 is then cleared.
                final boolean lastState = controller.screenOnLatch;

                // The latch follows whether any charger is attached, regardless of acCharging,
                // usbCharging and chargerMode. Only a change acts below.
                controller.screenOnLatch = plugged == BatteryManager.BATTERY_PLUGGED_AC
                        || plugged == BatteryManager.BATTERY_PLUGGED_USB;
                if (controller.screenOnLatch != lastState) {
                    if (controller.screenOnLatch) {
                        controller.service.alarmManager.cancel(controller.service.bluetoothAutoIntent);
                        controller.setControlStatus(true, 5, 4, 2, null);
                        controller.setControlStatus(controller.service.bluetoothControl
                                && controller.service.controlStatus[5][8] != 0, 5, 8, 0, null);
                    } else {
                        if (controller.dataTriggered) {
                            controller.setControlStatus(controller.service.bluetoothControl
                                    && controller.service.controlStatus[5][8] == 0, 5, 8, 3, null);
                            controller.service.alarmManager.set(AlarmManager.RTC, controller.service.nowMs + 30000L,
                                    controller.service.bluetoothAutoIntent);
                        }
                        controller.setControlStatus(true, 5, 4, 0, null);
                    }
                }
            }

            // The next check is armed only when battery mode is on and either powerSource is 0 or
            // a charger is plugged. On low battery and unplugged, no check is armed here, and
            // messages 121 and 122 still trigger the next one.
            controller.service.alarmManager.cancel(controller.service.batteryCheckIntent);
            if (controller.service.batteryMode && (controller.powerSource == 0 || plugged > 0)) {
                // Check more often the nearer the level gets to the threshold
                final long batteryCheckDelay = DateUtils.MINUTE_IN_MILLIS * Math.max(5,
                        Math.min(30, Math.abs(scaledLevel - controller.service.batteryPercent) / 2));
                // The delay is half the distance to the threshold, in minutes, clamped to 5 to 30.
                // Level 80 with threshold 20 gives 30 minutes; level 26 gives 3 and so 5 minutes.
                controller.service.alarmManager.set(AlarmManager.RTC, batteryCheckDelay + controller.service.nowMs,
                        controller.service.batteryCheckIntent);
            }

            // Only a change of powerSource re-applies connections, at level 4 with powerSource
            // itself as the value. Location checks are skipped on low battery, and charging also
            // clears network mode level 8.
            if (controller.powerSource != lastBatterySource) {
                if (controller.service.customProfileEnabled) {
                    controller.loadApps();
                    controller.updateAppTriggers();
                }

                if (controller.service.wifiLocationEnabled && controller.powerSource != 1) {
                    controller.checkCellLocation(false);
                }

                if (controller.service.wimaxLocationEnabled && controller.powerSource != 1) {
                    controller.checkWimaxLocation(false);
                }

                if (controller.service.networkModeLocationEnabled && controller.powerSource != 1) {
                    controller.checkNetworkModeLocation();
                }

                controller.applyConnectionStates(
                        controller.service.mobileControl,
                        controller.service.wifiControl,
                        controller.service.networkModeControl,
                        controller.service.wimaxControl,
                        controller.service.syncControl,
                        4, controller.powerSource, null);
                if (controller.service.networkModeControl && controller.powerSource == 2) {
                    controller.setControlStatus(true, 2, 8, 0, null);
                    controller.service.alarmManager.cancel(controller.service.ntTimeoutIntent);
                }
            }

            Utils.recordStatEvent(Utils.statCharging, controller.powerSource == 2, controller.service.nowMs);
        } else if (126 == msg.what) {
            // Message 126 means a Bluetooth device connected. The count is incremented and
            // persisted, and whether a call was active and whether the charger latch was set are
            // recorded for the later handling in messages 35, 127 and 129.
            controller.connectedBtDevices++;
            Utils.setPref(-714410366, Integer.valueOf(controller.connectedBtDevices));
            controller.callActiveOnConnect = controller.callActive;
            controller.dataTriggered = controller.screenOnLatch;
            // Both the idle auto-disable and the call alarm are cancelled, and level 9 is raised
            // with value 2 while devices are connected.
            controller.service.alarmManager.cancel(controller.service.bluetoothAutoIntent);
            controller.service.alarmManager.cancel(controller.service.bluetoothCallIntent);
            Utils.logDebug("JuiceDefender.Service", "Bluetooth device connected, removing Bluetooth AutoDisable");
            controller.setControlStatus(controller.service.bluetoothControl, 5, 9, 2, null);

            if (controller.service.bluetoothReconnect
                    || controller.service.bluetoothOnCall && !controller.service.bluetoothOnCallActive) {
                // The connected address is needed only for the on-call reactivation and the
                // reprioritizing, and a null address skips both.
                final String address = BluetoothState.getConnectedDeviceAddress();
                if (address != null) {
                    // A device whose class has the AUDIO service turns the on-call feature back on
                    // and sets its countdown to 5. Message 35 counts that down on idle call
                    // reports while no device is connected.
                    if (controller.service.bluetoothOnCall && !controller.service.bluetoothOnCallActive
                            && controller.service.bluetoothAdapter.getRemoteDevice(address).getBluetoothClass()
                                    .hasService(BluetoothClass.Service.AUDIO)) {
                        Utils.setBoolPref(1876176961, true);
                        controller.service.bluetoothOnCallActive = true;
                        controller.service.bluetoothOnCallCountdown = 5;
                        Utils.logInfo("JuiceDefender.Service",
                                "Bluetooth connected to a headset/handsfree device, enable on call reactivated");
                    }

                    if (controller.service.bluetoothReconnect) {
                        // A connection stops any running reconnect walk by dropping a queued
                        // message 31.
                        removeMessages(31);
                        // If the address is not already first, the list is searched from index 1,
                        // and the last match wins. A match is moved to the front while the rest
                        // keep their order, then persisted and read back into bluetoothDevices.
                        // For example, [A, B, C] with C connected gives [C, A, B] and logs
                        // priority 3. An address not in the list leaves location at 0, and nothing
                        // changes.
                        if (!controller.service.bluetoothDevices[0].equals(address)) {
                            int location = 0;
                            for (int i = 1; i < controller.service.bluetoothDevices.length; i++) {
                                if (controller.service.bluetoothDevices[i].equals(address)) {
                                    location = i;
                                }
                            }
                            if (location > 0) {
                                // Move the connected device to the top of the priority list
                                ArrayList<String> deviceList = new ArrayList<String>();
                                deviceList.add(address);
                                for (int i = 0; i < controller.service.bluetoothDevices.length; i++) {
                                    if (i != location) {
                                        deviceList.add(controller.service.bluetoothDevices[i]);
                                    }
                                }
                                Utils.setStringListPref(825458763, deviceList);
                                controller.service.bluetoothDevices = Utils.getStringArray(825458763);
                                location++;
                                Utils.logInfo("JuiceDefender.Service",
                                        "Bluetooth device with priority " + location + " repriorizited to 1");
                            }
                        }
                    }
                }
            }
        } else if (127 == msg.what) {
            // Message 127 means a device disconnected. The count drops but not below 0, and
            // reaching that floor also clears the flags recorded on connect.
            controller.connectedBtDevices--;
            if (controller.connectedBtDevices < 0) {
                controller.connectedBtDevices = 0;
                controller.callActiveOnConnect = false;
                controller.dataTriggered = false;
            }
            Utils.setPref(-714410366, Integer.valueOf(controller.connectedBtDevices));
            // With the last device gone and Bluetooth stored as on, level 8 is raised with value
            // 3, the first argument being true only when level 8 is 0, and the idle auto-disable
            // is armed. Level 9 is then cleared if it is set.
            if (controller.service.bluetoothControl && controller.connectedBtDevices == 0) {
                if (Utils.getInt(3034545) == 2) {
                    controller.setControlStatus(controller.service.bluetoothControl
                            && controller.service.controlStatus[5][8] == 0, 5, 8, 3, null);
                    Utils.logDebug("JuiceDefender.Service",
                            "Bluetooth device disconnected, registering Bluetooth AutoDisable");
                    controller.service.alarmManager.set(AlarmManager.RTC,
                            controller.service.nowMs + controller.service.bluetoothIdleMs,
                            controller.service.bluetoothAutoIntent);
                }
                controller.setControlStatus(controller.service.bluetoothControl
                        && controller.service.controlStatus[5][9] != 0, 5, 9, 0, null);
            }
        } else if (129 == msg.what) {
            // Message 129 is the idle timeout. Levels 4, 8, 7 and 18 of control 5 are each set to
            // 0, and each call's first argument is true only when that level is nonzero. For level
            // 4 it also needs charger mode with either no data trigger or no connected device; for
            // level 7 it also needs a custom profile.
            Utils.logInfo("JuiceDefender.Service", "Bluetooth AutoDisable timeout reached");

            controller.setControlStatus(controller.service.bluetoothChargerMode
                    && (!controller.dataTriggered || controller.connectedBtDevices == 0)
                    && controller.service.controlStatus[5][4] != 0, 5, 4, 0, null);
            controller.setControlStatus(controller.service.bluetoothControl
                    && controller.service.controlStatus[5][8] != 0, 5, 8, 0, null);
            controller.setControlStatus(controller.service.bluetoothControl && controller.service.customProfileEnabled
                    && controller.service.controlStatus[5][7] != 0, 5, 7, 0, null);
            controller.setControlStatus(controller.service.bluetoothControl
                    && controller.service.controlStatus[5][18] != 0, 5, 18, 0, null);
        } else if (31 == msg.what) {
            // Message 31 walks bluetoothDevices by priority, with the index in msg.arg1, unless
            // Bluetooth is stored as off.
            if (Utils.getInt(3034545) == 1) {
                Utils.logDebug("JuiceDefender.Service", "Bluetooth is disabled, force reconnect skipped");
            } else {
                // Try the devices in priority order
                int currentPriority = msg.arg1;
                Utils.logDebug("JuiceDefender.Service",
                        "Force reconnect Bluetooth device with priority " + (currentPriority + 1));
                int result = BluetoothState.connectDevice(controller.service.bluetoothAdapter
                        .getRemoteDevice(controller.service.bluetoothDevices[currentPriority]));
                // Result 1 moves on to the next device after 8000 ms until the list ends. Result
                // -1 counts as a connection and sets the count to 1 if it was 0. Any other result
                // stops the walk with a warning. With three devices, the attempts run at 0, 8000
                // and 16000 ms.
                if (result == 1) {
                    currentPriority++;
                    if (currentPriority < controller.service.bluetoothDevices.length) {
                        sendMessageDelayed(obtainMessage(31, currentPriority, 0), 8000L);
                    }
                } else if (result == -1) {
                    if (controller.connectedBtDevices == 0) {
                        controller.connectedBtDevices = 1;
                        Utils.setPref(-714410366, Integer.valueOf(1));
                    }
                } else {
                    Utils.logWarning("JuiceDefender.Service", "Error during force reconnect");
                }
            }
        } else if (35 == msg.what) {
            // Message 35 reacts to the call state only while Bluetooth on call is enabled.
            if (controller.service.bluetoothOnCall) {
                if (controller.callActive) {
                    if (controller.service.bluetoothOnCallActive) {
                        Utils.logDebug("JuiceDefender.Service", "Initiating phone call");
                        // During a call with the feature active, level 12 is raised and
                        // bluetoothCallIntent is set after bluetoothReconnectDelayMs.
                        controller.setControlStatus(true, 5, 12, 2, null);
                        controller.service.alarmManager.set(AlarmManager.RTC,
                                controller.service.nowMs + controller.service.bluetoothReconnectDelayMs,
                                controller.service.bluetoothCallIntent);
                    }
                } else {
                    // Outside a call, each report made while the feature is active and no device
                    // is connected uses up one step of the countdown. When it reaches 0, the
                    // feature is turned off and stored as off. Starting from 5, five such reports
                    // turn it off; message 126 resets the count when an audio device connects.
                    if (controller.service.bluetoothOnCall && controller.service.bluetoothOnCallActive
                            && controller.connectedBtDevices == 0 && controller.service.bluetoothOnCallCountdown > 0) {
                        controller.service.bluetoothOnCallCountdown--;
                        if (controller.service.bluetoothOnCallCountdown == 0) {
                            Utils.setBoolPref(1876176961, false);
                            controller.service.bluetoothOnCallActive = false;
                        }
                    }
                    // If a device connected during a call, the end of the call raises level 8 with
                    // value 3, clears level 9 and restarts the auto-disable for 30000 ms. Level 12
                    // and the call alarm are cleared in either case.
                    if (controller.callActiveOnConnect) {
                        controller.setControlStatus(true, 5, 8, 3, null);
                        controller.setControlStatus(true, 5, 9, 0, null);
                        controller.service.alarmManager.cancel(controller.service.bluetoothAutoIntent);
                        controller.service.alarmManager.set(AlarmManager.RTC, controller.service.nowMs + 30000L,
                                controller.service.bluetoothAutoIntent);
                    }
                    controller.setControlStatus(true, 5, 12, 0, null);
                    controller.service.alarmManager.cancel(controller.service.bluetoothCallIntent);
                }
            }
        } else if (128 == msg.what) {
            // Message 128 clears level 12 only when no device is connected.
            if (controller.service.bluetoothOnCall && controller.connectedBtDevices == 0) {
                controller.setControlStatus(true, 5, 12, 0, null);
            }
        } else if (130 == msg.what) {
            // Message 130 starts the reconnect walk at once from the highest priority.
            sendMessage(obtainMessage(31, 0, 0));
        } else if (4 == msg.what) {
            // This acts only when mobile data should be on and no connection has arrived since
            // (dataConnecting false).
            if (controller.service.userStates[0] == 2 && !controller.dataConnecting) {
                // Data methods 1 and 2 cycle the cell radio, but only while no call is in
                // progress: power goes off now, and message 5 turns it back on after 7000 ms.
                // Method 3 refreshes mobile data through BluetoothState instead, and other methods
                // do nothing.
                if (controller.service.dataMethod == 1 || controller.service.dataMethod == 2) {
                    if (controller.service.telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                        Utils.logWarning("JuiceDefender.Service",
                                "Mobile data not yet connected, refreshing cell radio");
                        controller.setRadioPower(false);
                        controller.postDelayed(5, 7000L);
                    }
                } else if (controller.service.dataMethod == 3) {
                    BluetoothState.refreshMobileData(controller.service.contentResolver);
                }
            }
        } else if (5 == msg.what) {
            controller.setRadioPower(true);
        } else if (41 == msg.what) {
            // Message 41 broadcasts CHECK_NT; message 20 posts it 3000 ms after a data state read
            // when network mode control is on.
            controller.service.sendBroadcast(new Intent("com.bravalia.juicedefender.system.action.CHECK_NT"));
        } else if (119 == msg.what) {
            // Message 119 clears control 2 level 8.
            controller.setControlStatus(true, 2, 8, 0, null);
        } else if (8 == msg.what) {
            // Message 8 drops its own queued copies, so a single 15-minute chain exists. It
            // recalculates the statistics, reloads savingsRatio and re-posts itself 900000 ms
            // later.
            controller.handler.removeMessages(8);
            Utils.logDebug("JuiceDefender.Service", "Updating stats");
            Utils.calculateStats();
            controller.service.savingsRatio = Utils.getInt(109757599);
            sendEmptyMessageDelayed(8, 900000L);
        } else if (120 == msg.what) {
            controller.updateThirdPartyStates();
        } else if (40 == msg.what) {
            controller.checkClockApp(15000L);
        } else if (125 == msg.what) {
            controller.updateSunCycle();
        } else if (131 == msg.what) {
            // Message 131 checks the night start. Message 101 sets screenOff true, so while it is
            // true, activity is counted as happening now.
            if (controller.screenOff) {
                controller.lastUserActivity = controller.service.nowMs;
            }
            // With night airplane mode, an off-hook phone postpones the start by 1800000 ms (30
            // minutes) through nightStartIntent, and none of the checks below runs.
            if (controller.service.nightAirplane
                    && controller.service.telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                controller.service.alarmManager.set(AlarmManager.RTC, controller.service.nowMs + 1800000L,
                        controller.service.nightStartIntent);
                Utils.logInfo("JuiceDefender.Service", "Night schedule delayed, phone off hook");
            } else {
                // Otherwise the service check alarm is re-armed at one hour divided by the same
                // stored count that message 116 divides a day by.
                controller.service.alarmManager.cancel(controller.service.serviceCheckIntent);
                controller.service.alarmManager.set(AlarmManager.RTC,
                        controller.service.nowMs + DateUtils.HOUR_IN_MILLIS / Utils.getLong(-1927551577),
                        controller.service.serviceCheckIntent);
                // Activity in the last 30 minutes, within nightStartOffset after nightStartMs,
                // postpones the start by 30 minutes. If that would reach nightEnd, the night is
                // skipped instead.
                if (controller.service.nightStartOffset > 0L
                        && controller.lastUserActivity + 1800000L > controller.service.nowMs
                        && controller.service.nightStartMs + controller.service.nightStartOffset
                                > controller.service.nowMs) {
                    if (controller.service.nowMs + 1800000L < controller.service.nightEndMs) {
                        Utils.logInfo("JuiceDefender.Service", "Night schedule delayed, user activity detected");
                        controller.service.alarmManager.set(AlarmManager.RTC, controller.service.nowMs + 1800000L,
                                controller.service.nightStartIntent);
                    } else {
                        Utils.logInfo("JuiceDefender.Service", "Night schedule skipped!");
                    }
                } else if (controller.service.nightEndOffset > 0L
                        && controller.service.nightEndMs - controller.service.nightEndOffset < controller.lastUserActivity) {
                    // When nightEndOffset is positive, activity after nightEndMs minus
                    // nightEndOffset also skips the night.
                    Utils.logInfo("JuiceDefender.Service", "Night schedule skipped!");
                } else {
                    // With no reason to wait, message 141 starts the night.
                    controller.postImmediate(141);
                }
            }
        } else if (141 == msg.what) {
            // Message 141 runs the start actions once per night, but recomputes the end on every
            // call.
            if (!controller.nightActive) {
                Utils.logInfo("JuiceDefender.Service", "Night schedule start");
                Utils.setBoolPref(-897072630, true);
                controller.nightActive = true;
                controller.service.scheduleTimedStart(false);
                controller.service.setPeakState(controller.peakActive);
                if (controller.service.nightSilent) {
                    controller.setRingerMode(controller.service.nightVibrate ? 1 : 0, false);
                }
                if (controller.service.nightAirplane) {
                    controller.setAirplaneMode(2, false);
                }
            }
            // nightEndMs moves forward in whole days until it is no longer in the past. For
            // example, an end at 07:00 yesterday, seen at 23:00, moves to 07:00 tomorrow.
            while (controller.service.nightEndMs < controller.service.nowMs) {
                controller.service.nightEndMs += DateUtils.DAY_IN_MILLIS;
            }
            long nightEnd = controller.service.nightEndMs;
            // With alarm awareness, a positive next alarm time that comes earlier than the night
            // end is used as the end. The stop alarm fires 15000 ms before the chosen end, and the
            // radios are applied at level 3 with value 1.
            if (controller.service.nightAlarmAware) {
                long nextAlarm = controller.service.getNextAlarmTime();
                if (nextAlarm > 0L) {
                    nightEnd = Math.min(nextAlarm, nightEnd);
                }
            }
            Utils.logInfo("JuiceDefender.Service",
                    "Night schedule end set at " + DateUtils.formatDateTime(controller.service, nightEnd,
                            DateUtils.FORMAT_SHOW_TIME));
            controller.service.alarmManager.cancel(controller.service.nightStopIntent);
            controller.service.alarmManager.set(AlarmManager.RTC_WAKEUP, nightEnd - 15000L, controller.service.nightStopIntent);
            controller.applyConnectionStates(
                    controller.service.mobileControl,
                    controller.service.wifiControl,
                    controller.service.networkModeControl,
                    controller.service.wimaxControl,
                    controller.service.syncControl,
                    3, 1, null);
        } else if (132 == msg.what) {
            // Message 132 ends an active night. Timed start comes back only when the schedule is
            // enabled and no peak is active, ringer and airplane mode are restored, and level 3 is
            // applied with value 0.
            if (controller.nightActive) {
                Utils.logInfo("JuiceDefender.Service", "Night schedule end");
                controller.nightActive = false;
                Utils.setBoolPref(-897072630, false);
                controller.service.scheduleTimedStart(controller.service.scheduleEnabled && !controller.peakActive);
                controller.service.setPeakState(controller.peakActive);
                controller.setRingerMode(2, true);
                controller.setAirplaneMode(1, true);
                controller.applyConnectionStates(
                        controller.service.mobileControl,
                        controller.service.wifiControl,
                        controller.service.networkModeControl,
                        controller.service.wimaxControl,
                        controller.service.syncControl,
                        3, 0, null);
                // An on-call feature that its countdown turned off is stored as on and reloaded
                // through message 140.
                if (controller.service.bluetoothOnCall && !controller.service.bluetoothOnCallActive) {
                    Utils.setBoolPref(1876176961, true);
                    controller.postImmediate(140);
                }
                // Start and end move forward together in whole days until the start is no longer
                // in the past, so their span is kept, and then the next start is scheduled.
                while (controller.service.nightStartMs < controller.service.nowMs) {
                    controller.service.nightStartMs += DateUtils.DAY_IN_MILLIS;
                    controller.service.nightEndMs += DateUtils.DAY_IN_MILLIS;
                }
                controller.service.scheduleNightStart(controller.service.nightMode);
            }
        } else if (133 == msg.what) {
            // Message 133 is the peak counterpart of message 116, with the same guards, level 5
            // and the peak radio set. It arms the PEAK_SCHEDULE_STOP alarm after peakTimeoutMs, or
            // with no network sets peakStopPending for message 3 to handle.
            if (controller.powerSource != 1 && !controller.scheduleActive) {
                controller.scheduleActive = true;
                Utils.logInfo("JuiceDefender.Service", "Schedule start (peak)");
                if (controller.service.wifiLocationEnabled) {
                    controller.checkCellLocation(false);
                }
                if (controller.service.wimaxLocationEnabled) {
                    controller.checkWimaxLocation(false);
                }
                if (controller.service.networkModeLocationEnabled) {
                    controller.checkNetworkModeLocation();
                }
                controller.applyConnectionStates(
                        controller.service.mobileControl && controller.service.peakMobile,
                        controller.service.wifiControl && controller.service.peakWifi,
                        controller.service.networkModeControl && controller.service.peakNetworkMode,
                        controller.service.wimaxControl && controller.service.peakWimax,
                        (controller.service.syncControl || controller.service.syncWithData)
                                && controller.service.peakSync,
                        5, 2, null);
                if (controller.service.networkModeControl && controller.service.peakNetworkMode) {
                    controller.setControlStatus(true, 2, 8, 0, null);
                    controller.service.alarmManager.cancel(controller.service.ntTimeoutIntent);
                }
                if (controller.networkType == -1) {
                    controller.peakStopPending = true;
                } else {
                    PendingIntent broadcast = PendingIntent.getBroadcast(controller.service, 0,
                            new Intent("com.bravalia.juicedefender.action.PEAK_SCHEDULE_STOP"), PendingIntent.FLAG_UPDATE_CURRENT);
                    controller.service.alarmManager.set(AlarmManager.RTC_WAKEUP,
                            controller.service.nowMs + controller.service.peakTimeoutMs, broadcast);
                }
            }
        } else if (134 == msg.what) {
            // Message 134 clears scheduleActive and disables the peak radio set at level 5.
            controller.scheduleActive = false;
            Utils.logInfo("JuiceDefender.Service", "Schedule stop (peak)");
            controller.applyDisabledStates(
                    controller.service.mobileControl && controller.service.peakMobile,
                    controller.service.wifiControl && controller.service.peakWifi,
                    controller.service.networkModeControl && controller.service.peakNetworkMode,
                    controller.service.wimaxControl && controller.service.peakWimax,
                    (controller.service.syncControl || controller.service.syncWithData)
                            && controller.service.peakSync,
                    5, 0, null);
        } else if (135 == msg.what) {
            // Message 135 starts a peak and turns timed start off. The peak radios are enabled at
            // level 5 right away only when peakRepeatMs is 0.
            controller.peakActive = true;
            Utils.logInfo("JuiceDefender.Service", "Peak schedule start");
            Utils.setBoolPref(-1568940655, true);
            controller.service.scheduleTimedStart(false);
            controller.service.setPeakState(true);
            if (controller.service.peakRepeatMs == 0L) {
                if (controller.service.wifiLocationEnabled) {
                    controller.checkCellLocation(false);
                }
                if (controller.service.wimaxLocationEnabled) {
                    controller.checkWimaxLocation(false);
                }
                if (controller.service.networkModeLocationEnabled) {
                    controller.checkNetworkModeLocation();
                }
                controller.applyConnectionStates(
                        controller.service.mobileControl && controller.service.peakMobile,
                        controller.service.wifiControl && controller.service.peakWifi,
                        controller.service.networkModeControl && controller.service.peakNetworkMode,
                        controller.service.wimaxControl && controller.service.peakWimax,
                        (controller.service.syncControl || controller.service.syncWithData)
                                && controller.service.peakSync,
                        5, 2, null);
            }
            PendingIntent broadcast = PendingIntent.getBroadcast(controller.service, 0,
                    new Intent("com.bravalia.juicedefender.action.PEAK_STOP"), PendingIntent.FLAG_UPDATE_CURRENT);
            // Cancelling first leaves a single PEAK_STOP pending at peakEndMs.
            controller.service.alarmManager.cancel(broadcast);
            controller.service.alarmManager.set(AlarmManager.RTC, controller.service.peakEndMs, broadcast);
        } else if (136 == msg.what) {
            // Message 136 ends a peak. Timed start returns only when the schedule is enabled and
            // no night is active, and the peak radios are applied at level 5 with value 0.
            controller.peakActive = false;
            Utils.setBoolPref(-1568940655, false);
            Utils.logInfo("JuiceDefender.Service", "Peak schedule end");
            controller.service.setPeakState(false);
            controller.service.scheduleTimedStart(controller.service.scheduleEnabled && !controller.nightActive);
            controller.applyConnectionStates(
                    controller.service.mobileControl && controller.service.peakMobile,
                    controller.service.wifiControl && controller.service.peakWifi,
                    controller.service.networkModeControl && controller.service.peakNetworkMode,
                    controller.service.wimaxControl && controller.service.peakWimax,
                    (controller.service.syncControl || controller.service.syncWithData)
                            && controller.service.peakSync,
                    5, 0, null);
            if (controller.service.bluetoothOnCall && !controller.service.bluetoothOnCallActive) {
                Utils.setBoolPref(1876176961, true);
                controller.postImmediate(140);
            }
            // Start and end advance together by whole days, as for the night, before the next peak
            // is scheduled.
            while (controller.service.peakStartMs < controller.service.nowMs) {
                controller.service.peakStartMs += DateUtils.DAY_IN_MILLIS;
                controller.service.peakEndMs += DateUtils.DAY_IN_MILLIS;
            }
            controller.service.schedulePeakStart(controller.service.peakMode);
        } else if (137 == msg.what) {
            // Message 137 reloads apps, and triggers are recomputed only when a custom profile is
            // on.
            controller.loadApps();
            if (controller.service.customProfileEnabled) {
                controller.updateAppTriggers();
            }
        } else if (138 == msg.what) {
            // Messages 138 and 139 turn brightness handling off and on. Message 138 sets mode 1,
            // hides the dimmer and stores false. Message 139 sets mode 0 only when neither the
            // dimmer nor the filter is on, then stores true and shows the dimmer.
            if (controller.service.brightnessMode) {
                controller.setBrightnessMode(1, true);
                Utils.setBoolPref(1056422787, false);
                controller.setDimmerVisible(false);
            }
        } else if (139 == msg.what) {
            if (controller.service.brightnessMode) {
                if (!controller.service.brightnessDimmer && !controller.service.brightnessFilter) {
                    controller.setBrightnessMode(0, false);
                }
                Utils.setBoolPref(1056422787, true);
                controller.setDimmerVisible(true);
            }
        } else if (140 == msg.what) {
            // Message 140 reloads the on-call flag from its preference and resets the countdown to
            // 5 when it is on. If a call is active, it re-runs the call handling through message
            // 35.
            controller.service.bluetoothOnCallActive = Utils.getBool(1876176961);
            if (controller.service.bluetoothOnCallActive) {
                controller.service.bluetoothOnCallCountdown = 5;
            }
            if (controller.callActive) {
                controller.postImmediate(35);
            }
        } else if (121 == msg.what) {
            // Charger connect and disconnect both re-run the battery check at once; message 118
            // works out the new power source itself.
            sendEmptyMessage(118);
            Utils.logInfo("JuiceDefender.Service", "Charger connected");
        } else if (122 == msg.what) {
            sendEmptyMessage(118);
            Utils.logInfo("JuiceDefender.Service", "Charger disconnected");
        } else if (50 == msg.what) {
            controller.initialize();
        } else if (53 == msg.what && Utils.getLong(1236551224) + 345600000L < controller.service.nowMs) {
            // Retry later if there was never any network connection
            if (controller.maxNetworkType == -1) {
                // Message 53 acts only once the time stored under 1236551224 is more than
                // 345600000 ms (4 days) old; before that, the message does nothing. If no
                // connection has ever been seen, it retries every 900000 ms. Otherwise it clears a
                // preference flag and is not posted again from here.
                controller.handler.sendEmptyMessageDelayed(53, 900000L);
            } else {
                Utils.setBoolPref(2129613866, false);
            }
        } else if (51 == msg.what) {
            // Message 51 applies every radio and sync at level 20 with value 0, clears Bluetooth
            // level 20 and empties the preference cache.
            controller.applyConnectionStates(true, true, true, true, true, 20, 0, null);
            controller.setControlStatus(true, 5, 20, 0, null);
            Utils.clearPrefCache();
        }

        // The elapsed time covers the whole branch, sleeps included. It is logged only from 100 ms
        // up, and with screen control on only while screenOff is true. Below 2000 ms it is logged
        // at debug level, otherwise at info.
        final long elapsed = System.currentTimeMillis() - controller.service.nowMs;
        if (elapsed >= 100L && (!controller.service.screenControl || controller.screenOff)) {
            if (elapsed < 2000L) {
                Utils.logDebug("JuiceDefender.Service", elapsed + "ms elapsed");
            } else {
                Utils.logInfo("JuiceDefender.Service", elapsed + "ms elapsed");
            }
        }

        // Accumulate the total processing time spent here
        controller.lastRunTime += elapsed;
        // Processing time adds up across messages, is recorded once the total passes 5000 ms, and
        // is then reset. For example, runs of 3000 and 2500 ms record 5500.
        if (controller.lastRunTime > 5000L) {
            Utils.recordStatRange(Utils.statProcessing, controller.lastRunTime, controller.service.nowMs);
            controller.lastRunTime = 0L;
        }

        // The 8000 ms timeout taken at the start may already have released the wakelock after a
        // long branch, and that case is only logged.
        if (!controller.wakeLock.isHeld()) {
            Utils.logDebug("JuiceDefender.Service", "Wakelock released too early!");
        }
        // The timed hold is then swapped for a 500 ms one, so the device stays awake briefly after
        // each message.
        controller.wakeLock.release();
        // Keep the device awake a little longer to let follow-up work complete
        controller.wakeLock.acquire(500L);
    }
}
