package com.bravalia.widgets;

/**
 * The same listener as OnRangeChangeListener, under the name the binder and RangeBar use.
 */
public interface RangeBarListener extends OnRangeChangeListener {
}
