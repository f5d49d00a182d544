/*
 * Feeds accelerometer readings to the engine through HundredRenderer.nativeSetAcceleration,
 * remapping axes by Hundred.hundred_rotation and scaling them by 0.1. Init has to run before
 * Resume and Pause touch the listener, and mPaused keeps the listener from being registered or
 * removed twice.
 */
package com.obvovel.Games101;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class SensorHandler implements SensorEventListener {
	
	private SensorManager mSensorManager;
	private Sensor mAccelerometer;
	private boolean mPaused = true;
	private boolean mInitialized = false;
	public float m_x = 0;
	public float m_y = 0;
	public float m_z = 0;
	
	public void Init(Context context) {
		if (mInitialized == false) {
			mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			mInitialized = true;
		}
	}
	
	public void Pause() {
		// Zeroing comes first, so the engine sees no tilt after Pause even if Init never ran.
		HundredRenderer.nativeSetAcceleration(0, 0, 0);
		
		if (mInitialized == false)
			return;
		
		if (mPaused == false) {
			mPaused = true;
			mSensorManager.unregisterListener(this);
		}
	}
	
	public void Resume() {
		if (mInitialized == false)
			return;
		
		if (mPaused == true) {
			mPaused = false;
			mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) { }

	@Override
	public void onSensorChanged(SensorEvent event) {	
		float x_axis = 0, y_axis = 0, z_axis = 0;
		
		// For rotation 1, readings (2, 9.8, 0.5) become (2, -9.8, 0.5) and are sent as (0.2,
		// -0.98, 0.05); a rotation outside 0..3 drops the event and leaves the last values in
		// place.
		switch (Hundred.hundred_rotation) {
			case 0:
				x_axis = event.values[1];
				y_axis = event.values[0];
				z_axis = event.values[2];
				break;
			case 1:
				x_axis = event.values[0];
				y_axis = -event.values[1];
				z_axis = event.values[2];
				break;
			case 2:
				x_axis = -event.values[1];
				y_axis = -event.values[0];
				z_axis = event.values[2];
				break;
			case 3:
				x_axis = -event.values[0];
				y_axis = event.values[1];
				z_axis = event.values[2];
				break;
			default:
				return;
		}
		
		HundredRenderer.nativeSetAcceleration(x_axis * 0.1f,
				y_axis * 0.1f, z_axis * 0.1f);
	}
}
