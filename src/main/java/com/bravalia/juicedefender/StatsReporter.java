/*
 * Sends one pass of usage analytics. When Analytics is enabled, report() reads stored values from
 * Prefs by integer key and passes category/action/label arrays to the Analytics instance given to
 * the constructor. Version facts go first, then device facts. Configuration and connection-time
 * stats follow only when the stored enabled flag is set, and higher App.level values add more
 * detail. Numbers are bucketed or rounded before sending, so labels fall into coarse groups.
 */
package com.bravalia.juicedefender;

/**
 * StatsReporter reports version, device and configuration stats through Analytics.
 */
public final class StatsReporter {
	
	private final Analytics log;
	
	public StatsReporter(Analytics analytics) {
		log = analytics;
	}
	
    private static String statusWord(boolean result) {
    	return (result ? "ok" : "no");
    }
    
    protected final boolean report() {
        boolean disable = false;
        if (Analytics.isEnabled()) {
            String appHash = "";
            // basic version info.
            log.track(new String[]{"version", "Active", Integer.toString(App.level)+"b"});

            // weeks since the first install, rounded up to a bucket.
            int since = (int) ((System.currentTimeMillis() - Prefs.getLong(-141472613))/ (1000 * 60 * 60 * 24 * 7));
            // Weeks are computed in long arithmetic and truncated, so 13 days gives 1. The loop
            // then picks the first bucket not below that value: 5 weeks reports w6, and anything
            // above 9999 keeps its raw count.
            int sincew = since;
            for (int i : new int[]{0, 1,2,3,4,6,8,12,20,30,56,9999}) {
                if (since <= i) {
                    sincew = i;
                    break;
                }
            }    
            log.track(new String[]{"version", "Since","w" + sincew});
            log.track(new String[]{"version", "Build", Prefs.getString(-180540521)});
            log.track(new String[]{"version", "Track", "tv2"});
            // The enabled flag is read once and reused for the kthx status, the config Enabled
            // event and the gate on every stats event below.
            boolean on = Prefs.getBoolean(1836207775);

            // Level 2 reports PV, levels 3 and up report UV, and levels below 2 report neither.
            if (App.level == 2) log.track(new String[]{"version", "PV", Integer.toString(Prefs.getInt(-2022130072))});
            else if (App.level >= 3) {
        	log.track(new String[]{"version", "UV", Integer.toString(Prefs.getInt(-1898012989))});
            }

            if (App.level > 1) {
                log.track(new String[]{"version", "kthx", statusWord(on)});
                // The stored value is capped at 43, so 60 becomes 43 and 12 stays 12.
                long l = Math.min(43L, 
                	Prefs.getLong(1236551224));
                // -1 during the first two days after install
                if (Prefs.getLong(-141472613) + 172800000 > System.currentTimeMillis()) l = -1L;
                // The label joins the stored int and the capped value with a dash. For example, 5
                // and 43 give "5-43", and within the first two days it becomes "5--1".
                log.track(new String[]{"version", "ntt", Integer.toString(Prefs.getInt(-793063701))+"-"+ l});
            }

            // Device info
            log.track(new String[]{"device","Android", android.os.Build.VERSION.RELEASE});
            log.track(new String[]{"device", "SDK", Integer.toString(android.os.Build.VERSION.SDK_INT)});
            int phone = Prefs.getInt(-1028037208); // Phone
            log.track(new String[]{"device", "Phone", "t" + phone});
            // The same key is read both as a flag and as an int. When the flag is set, the label
            // is the sum of the two stored ints.
            if (Prefs.getBoolean(697841276)) log.track( new String[]{"device", "Rooted", Integer.toString(Prefs.getInt(697841276)+Prefs.getInt(372922283))});
            log.track(new String[]{"device", "Device",  android.os.Build.MODEL});

            // The decimal hash of the device identifier is used only by the AOSP hash events
            // below.
            appHash = Integer.toString(App.getDeviceIdentifier().hashCode());
            
            // reported only when the phone type is not 0
            log.track((phone != 0),
        	    new String[]{"device", "Data", Prefs.getInt(1443207723)+""});

            log.track(1967672495, new String[]{"device", "WiMax/Model", android.os.Build.MODEL});
            // LTE devices
            boolean lte = Prefs.getBoolean(2121030085);
            log.track(lte, new String[]{"device", "LTE/Product", android.os.Build.PRODUCT, "ok"});

            // Device stats
            log.track(new String[]{"device", "AppsWatch", statusWord(Prefs.getBoolean(-12900403))});
            // check not default, check not 0 as well.
            int minBri = Prefs.getInt(525003825);
            if (minBri > 0 && minBri != 15 & Prefs.getBoolean(-1323101744)) log.track(new String[]{"device", "minBri",  android.os.Build.MODEL
            	, 
            	Integer.toString(minBri)});

            // The whole AOSP block depends on this flag, whose key also feeds the Rooted sum
            // above.
            if (Prefs.getBoolean(372922283)) {
                int aospv=Prefs.getInt(1558608648);
                log.track(new String[]{"device", "AOSP", Integer.toString(aospv)});

                // The hash events need a stored AOSP value of at least 100. The extra LTE event
                // also needs the LTE flag and a positive version, labelled b, version, dash,
                // revision, for example b3-7.
                if (aospv >= 100) {
                    log.track(new String[]{"device", "AOSP/Hash", appHash});
                    log.track(-2036633573, new String[]{"device", "AOSP", "NTdatadis/Hash", appHash});
                    if (lte) {
                        int version = Prefs.getInt(640386441);
                        int revision = Prefs.getInt(1923103852);
                        if (version > 0) log.track(new String[]{"device", "LTE/Product",  android.os.Build.PRODUCT, "b"+ version+"-"+ revision});
                    }
                }
                boolean cpuLoaded = Prefs.getBoolean(523657946);
                log.track(new String[]{"device", "CPU", statusWord(cpuLoaded)});
            }

            log.track(new String[]{"config", "Enabled", statusWord(on)});
            if (on) {
                // Current Profile
                int profile = Prefs.getInt(-309425751);
                // paid editions only
                boolean paid = (App.level >= 2);
                // For example, 137 rounds to 120 and is sent twice, once under edition and profile
                // and once under all. Counts of 100 or less send nothing.
                int numstats = Prefs.getInt(109757599);
                if (numstats > 100) {
                    numstats = (numstats / 20) * 20; // round down to nearest 20.
                    log.track(new String[]{"stats", "b" + App.level, "p" + profile
                	    , "s" + numstats});
                    log.track(new String[]{"stats", "all", "s" + numstats});
                }

                // milliseconds to seconds, rounded down to a multiple of 3
                long d = Prefs.getLong(690172323) / 3000 * 3;
                // The same rounded time is labelled Data or Cell depending on this flag. For
                // example, 10000 ms gives t9.
                if (!Prefs.getBoolean(-1485253367)) {
                    log.track(new String[]{"stats/conn", "Data", "t" + d});
                } else {
                    log.track(new String[]{"stats/conn", "Cell", "t" + d});
                }
                if (paid) {
                    // Paid editions add WiFi time, plus NT time when its flag is set, each rounded
                    // the same way.
                    d = Prefs.getLong(-1466477042) / 3000 * 3;
                    log.track(new String[]{"stats/conn", "WiFi", "t" + d});
                    if (Prefs.getBoolean(-794460488)) {
                	d = Prefs.getLong(-447572694) / 3000 * 3;
                	log.track(new String[]{"stats/conn", "NT",  "t" + d});
                    }
                }
                // WIMAX
                if (Prefs.getBoolean(1967672495) && Prefs.getInt(51205946) == 2) {
                    d = Prefs.getLong(609562540) / 3000 * 3;
                    log.track(new String[]{"stats/conn", "WiMax",  "t" + d});
                }

                log.track(new String[]{"config", "Profile", "p" + profile});
                // app lists only for paid editions and when the profile is not 1
                if (paid && profile != 1) {
                    // Each of the six lists holds int keys. Every key is looked up as a stored app
                    // name and sent as one event labelled with the list's type, and an empty list
                    // sends nothing.
                    int[] apps;
                    apps = Prefs.getIntArray(-751669027);
                    for (int i : apps) {
                	String name = Prefs.getString(i);
                	log.track(new String[]{"config", "Apps", "Enable",name});
                    }

                    apps = Prefs.getIntArray(-1318634170);
                    for (int i : apps) {
                	String name =Prefs.getString(i);
                	log.track(new String[]{"config", "Apps", "Enable/off",name});
                    }

                    apps=Prefs.getIntArray(1453998798);
                    for (int i : apps) {
                	String name=Prefs.getString(i);
                	log.track(new String[]{"config", "Apps", "Disable",name});
                    }

                    apps=Prefs.getIntArray(-659608440);
                    for (int i : apps) {
                	String name=Prefs.getString(i);
                	log.track(new String[]{"config", "Apps", "WiFiForced",name});
                    }

                    apps=Prefs.getIntArray(-492994491);
                    for (int i : apps) {
                	String name=Prefs.getString(i);
                	log.track(new String[]{"config", "Apps", "NoData",name});}

                    apps=Prefs.getIntArray(-492421200);
                    for (int i : apps) {
                	String name=Prefs.getString(i);
                	log.track(new String[]{"config", "Apps", "NoWifi",name});
                    }}}
            // Returning true means events were sent. The method reaches the false return only when
            // Analytics.isEnabled() is false.
            return true;
        }
        return disable;}
}
