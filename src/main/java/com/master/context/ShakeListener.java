package com.master.context;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the accelerometer between resume() and pause() and reports a quick shake of the
 * device once through OnShakeListener. Holding the device still or tilting it slowly is no shake.
 */
public class ShakeListener implements SensorEventListener {

	public interface OnShakeListener {
		public void onShake();
	}

	/** Samples are compared at least this far apart. */
	private static final long SAMPLE_INTERVAL_MS = 100;
	/** Change of acceleration, in m/s^2 per second summed over the three axes, that is a shake. */
	private static final float SHAKE_SPEED = 200f;
	/** After a shake, further jolts within this time belong to the same shake. */
	private static final long SHAKE_GAP_MS = 1000;

	private SensorManager mSensorManager;
	private OnShakeListener mOnShakeListener;
	private long mLastSampleTime = -1;
	private long mLastShakeTime = -1;
	private float mLastX, mLastY, mLastZ;

	public ShakeListener(Context context) {
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public void setOnShakeListener(OnShakeListener listener) {
		mOnShakeListener = listener;
	}

	public void resume() {
		Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor != null) {
			// Reset so the first sample after resuming is only stored, not compared with one from
			// before the pause.
			mLastSampleTime = -1;
			mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public void pause() {
		mSensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Event timestamps are in nanoseconds. Dividing gives milliseconds, the unit of the
		// constants above.
		long now = event.timestamp / 1000000;
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		if (mLastSampleTime < 0) {
			remember(now, x, y, z);
			return;
		}
		long interval = now - mLastSampleTime;
		// Early samples are dropped without being stored, so the next comparison still spans at
		// least SAMPLE_INTERVAL_MS.
		if (interval < SAMPLE_INTERVAL_MS) {
			return;
		}
		float change = Math.abs(x - mLastX) + Math.abs(y - mLastY) + Math.abs(z - mLastZ);
		// Stored before the check, so the next sample is compared with this one whether or not it
		// was a shake.
		remember(now, x, y, z);
		// Example: x going 0 to 15 over 100 ms gives 15 * 1000 / 100 = 150, no shake. Then 15 to
		// -15 gives 300, a shake. mLastShakeTime is not reset by resume(), so the gap also spans a
		// pause.
		if (change * 1000 / interval > SHAKE_SPEED
				&& (mLastShakeTime < 0 || now - mLastShakeTime > SHAKE_GAP_MS)) {
			mLastShakeTime = now;
			if (mOnShakeListener != null) {
				mOnShakeListener.onShake();
			}
		}
	}

	private void remember(long time, float x, float y, float z) {
		mLastSampleTime = time;
		mLastX = x;
		mLastY = y;
		mLastZ = z;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
