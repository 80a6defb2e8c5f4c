/*
 * Whether onFailed or onDone is called, posts message 2 to the worker after 500 ms, so both
 * outcomes lead to the same next step.
 */
package com.bravalia.juicedefender;

final class ServiceRetryTask extends AppsCallback{
	private Service service;

	ServiceRetryTask(Service owner){
		service = owner;
	}

	@Override
	public final void onFailed(){
		service.workerThread.postDelayed(2, 500);
	}

	@Override
	public final void onDone(){
		service.workerThread.postDelayed(2, 500);
	}
}
