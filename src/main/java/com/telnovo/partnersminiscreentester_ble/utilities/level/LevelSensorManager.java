/*
 * Each accelerometer event becomes roll, pitch, total tilt and a LevelPosition for the listener,
 * while light events only update lightLevel. The calibration is subtracted from every angle and
 * stays until setCalibration replaces it. isStarted is true exactly while a listener is held
 * between start and stop.
 */
package com.telnovo.partnersminiscreentester_ble.utilities.level;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reads the accelerometer (and the light sensor) while started and reports the tilt to one
 * listener, less the calibration.
 */
public class LevelSensorManager implements SensorEventListener {

    private final SensorManager sensorManager;
    private LevelListener listener;
    /**
     * Zero until setCalibration is called, so uncalibrated angles pass through unchanged.
     */
    private float calibrationPitch;
    private float calibrationRoll;
    private boolean calibrated;
    private float lightLevel;

    public LevelSensorManager(Activity activity) {
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    }

    public void start(LevelListener listener) {
        this.listener = listener;
        // Both sensors report to this object; onSensorChanged tells them apart by sensor type.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT), SensorManager.SENSOR_DELAY_UI);
    }

    public void stop() {
        sensorManager.unregisterListener(this);
        listener = null;
    }

    public boolean isStarted() {
        return listener != null;
    }

    /**
     * Only the accelerometer is checked.
     */
    public boolean hasSensors() {
        return sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
    }

    public boolean isCalibrated() {
        return calibrated;
    }

    /**
     * @return {pitch, roll} in degrees, the order setCalibration takes them
     */
    public float[] getCalibration() {
        return new float[]{calibrationPitch, calibrationRoll};
    }

    public void setCalibration(float pitch, float roll) {
        calibrationPitch = pitch;
        calibrationRoll = roll;
        calibrated = true;
    }

    /**
     * @return the last light reading in lux, 0 before the first one
     */
    public float getLightLevel() {
        return lightLevel;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
            lightLevel = event.values[0];
            return;
        }
        // The accelerometer at rest reads the upward reaction to gravity on each device axis.
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // Taking atan2 against a hypot, which is never negative, keeps each angle within -90..90.
        // Example: with the right edge tilted 30 degrees down, the sensor reads x = -4.905, y = 0,
        // z = 8.496, so roll = atan2(4.905, 8.496) = 30 and pitch = atan2(0, 9.81) = 0.
        float roll = (float) Math.toDegrees(Math.atan2(-x, Math.hypot(y, z))) - calibrationRoll;
        float pitch = (float) Math.toDegrees(Math.atan2(-y, Math.hypot(x, z))) - calibrationPitch;
        LevelPosition position;
        // The axis with the largest magnitude decides, with ties going to LANDING and then to y;
        // for example, x = 1, y = 9.5, z = 2 gives TOP.
        if (Math.abs(z) >= Math.abs(x) && Math.abs(z) >= Math.abs(y)) {
            position = LevelPosition.LANDING;
        } else if (Math.abs(y) >= Math.abs(x)) {
            position = y > 0 ? LevelPosition.TOP : LevelPosition.BOTTOM;
        } else {
            position = x > 0 ? LevelPosition.RIGHT : LevelPosition.LEFT;
        }
        // The last argument is the whole tilt: roll 3 and pitch 4 give 5.
        listener.onOrientationChanged(position, roll, pitch, (float) Math.hypot(roll, pitch));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
