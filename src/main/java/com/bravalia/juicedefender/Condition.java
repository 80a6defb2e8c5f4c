package com.bravalia.juicedefender;

/**
 * The name the format handlers and ViewBinder use for a tag condition; RangeValue is the one
 * implementation. ViewTag looks handlers up by Condition[], which a RangeValue[] is.
 */
public interface Condition {
	int getValue();
}
