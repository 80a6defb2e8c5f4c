/*
 * Turns each light-sensor reading into a brightness level from 100 to 10000; when the level
 * changes, it stores it in worker.sensorLevel and posts message 6, either at once or after the
 * rest of a 2.5 s wait since the screen's last change.
 */
package com.bravalia.juicedefender;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

final class LightSensorListener implements SensorEventListener {
	
	private ServiceWorker worker;
	
	LightSensorListener(ServiceWorker worker) {
		this.worker = worker;
	}
	
	@Override
	public final void onSensorChanged(SensorEvent event) {
		long now = System.currentTimeMillis();
		// Example: 1000 lux gives log10 3, times 6 is 18, then (1666*18-10000)/3 = 6662; 10 lux
		// gives -1, which clamps to 100.
		int brightness = (int) (Math.log10(event.values[0]) * 6);
		brightness = (1666 * brightness - 10000) / 3;
		if (brightness > 10000) {
			brightness = 10000;
		} else if (brightness < 100) {
			brightness = 100;
		}
		if (brightness != worker.sensorLevel) {
			JuiceDatabase.logVerbose("JuiceDefender.Service", "Light sensor reading: " + event.values[0] + " -> " + brightness);
			worker.sensorLevel = brightness;
			long timeLeft = 2500L - (now - worker.service.screen.lastChange);
			if (worker.sensorSkipCount == -1) {
				worker.sensorSkipCount = 3;
				worker.postImmediate(6);
			} else if (timeLeft < 0) {
				worker.postImmediate(6);
			} else {
				worker.postDelayed(6, timeLeft);
			}
		}
	}

	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

}
