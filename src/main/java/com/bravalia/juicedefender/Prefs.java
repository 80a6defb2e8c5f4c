package com.bravalia.juicedefender;

/**
 * The name Main, ViewTag, RangeValue, StatsReporter and BluetoothListener use for JuiceDatabase.
 */
final class Prefs extends JuiceDatabase {
}
