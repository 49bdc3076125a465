/*
 * Tracks the device's compass heading and a simple moving or still flag from the accelerometer and
 * magnetometer. SensorEventHandler fills gravity, geomagnetic and motionHistory from sensor events
 * and calls computeHeading after each one, which reports to the heading callback. LocationManager
 * polls isMoving. If the device lacks either sensor, sensorManager stays null and start and stop
 * do nothing.
 */
package tw.melmemex.map.location;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.Iterator;

import tw.melmemex.utils.BoundedList;

class P_Sensor {
    private final String tag = P_Sensor.class.getSimpleName();
    private Context context;
    private OnSensorHeadingListener headingCallback;

    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;

    private boolean moving = false;
    private float heading = 0f;
    /**
     * Acceleration deltas from SensorEventHandler, created with a bound of 50 entries; isMoving
     * reads them.
     */
    BoundedList<Float> motionHistory = new BoundedList<>(50);
    /**
     * The last magnetometer accuracy from onAccuracyChanged, passed along with each heading.
     */
    int accuracy = SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM;
    /**
     * Slowly smoothed accelerometer and magnetometer vectors that feed getRotationMatrix.
     */
    float[] gravity = new float[3];
    float[] geomagnetic = new float[3];
    float filteredAccel[] = new float[3]; // 過濾後的加速度 (純重力)

    private float rotationMatrix[] = new float[9];
    private float inclinationMatrix[] = new float[9];
    private SensorEventListener sensorListener = new SensorEventHandler(this);

    public P_Sensor(Context context, OnSensorHeadingListener headingCallback) {
        this.context = context;
        this.headingCallback = headingCallback;
        if(hasRequiredSensors(context)) {
            sensorManager =  (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        }
    }

    /**
     * getRotationMatrix fails until the smoothed vectors are usable, such as while they are still
     * zero, and then no heading is sent. Azimuth arrives in radians in [-π, π] and is mapped to
     * [0, 360), so -90° becomes 270°.
     */
    final void computeHeading() {
        boolean success = SensorManager.getRotationMatrix(this.rotationMatrix,
                this.inclinationMatrix, gravity, geomagnetic);
        if (success) {
            float orientation[] = new float[3];
            SensorManager.getOrientation(rotationMatrix, orientation);
            orientation[0] = (float) Math.toDegrees(orientation[0]); // [-π - π]
            heading = (orientation[0] + 360) % 360;
            if (headingCallback != null) {
                headingCallback.onSensorHeadingListener(heading, accuracy);
            }
        }
    }

    // 啟動感測器
    public void start() {
        // Sensors are looked up on each start. The immediate computeHeading reports a heading from
        // the smoothed values kept across stops.
        if(sensorManager != null) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
            sensorManager.registerListener(sensorListener, magnetometer, SensorManager.SENSOR_DELAY_GAME);
            computeHeading();
        }
    }

    // 停止感測器
    public void stop() {
        if(sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
        }
    }

    public boolean hasRequiredSensors(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean accel = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
        boolean compass = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);
        return accel && compass;
    }

    // 近期加速度變化超過 1.0 (或尚無資料) 視為移動中
    public synchronized boolean isMoving() {
        Iterator<Float> iterator = motionHistory.iterator();
        Float min = null, max = null;
        float maxV = 0;
        while (iterator.hasNext()) {
            float f = iterator.next();
            if (min == null) {
                min = f;
                max = f;
                continue;
            }
            if (f < min) {
                min = f;
            } else if (f > max) {
                max = f;
            }
        }
        // The deltas are magnitudes and never negative, so maxV is simply the largest one: [0.2,
        // 1.4] gives 1.4, which counts as moving.
        if (motionHistory.size() > 0) {
            maxV = Math.max(Math.abs(max), Math.abs(min));
            if (maxV > 1.0f) {
                moving = true;
            } else {
                moving = false;
            }
        } else {
            moving = true;
        }
        return moving;
    }

    interface OnSensorHeadingListener {
        void onSensorHeadingListener(float heading, int accuracy);
    }
}
