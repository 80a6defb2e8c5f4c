package com.bravalia.juicedefender;

/**
 * Receives the result code of a licence/validation check (DeferredCheck); 5 means success.
 */
interface StateListener {
	void onEvent(int code);
}
