/*
 * Feeds P_Sensor from Android sensor callbacks, smoothing raw readings and recording how sharply
 * acceleration changes.
 */
package tw.melmemex.map.location;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

class SensorEventHandler implements SensorEventListener {

    final P_Sensor sensor;

    SensorEventHandler(P_Sensor sensor) {
        this.sensor = sensor;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Only magnetometer accuracy is kept. The parameter shadows the field, hence this.sensor.
        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD){
            this.sensor.accuracy = accuracy;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Each smoothed value keeps 97% of its old value and takes 3% of the new sample. From 0
        // with a steady 9.81, the first update gives about 0.29, so the heading settles slowly and
        // resists jitter.
        final float alpha = 0.97f;
        final float sc = 1f - alpha;
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            sensor.gravity[0] = alpha * sensor.gravity[0] + sc * event.values[0];
            sensor.gravity[1] = alpha * sensor.gravity[1] + sc * event.values[1];
            sensor.gravity[2] = alpha * sensor.gravity[2] + sc * event.values[2];

            // A faster 0.8 filter tracks recent acceleration. delta is how far the raw sample sits
            // from it: near 0 when the device is held still, larger on sudden motion, and it feeds
            // isMoving.
            float defineFactor = 0.8f;
            float gravityFactor = 1 - defineFactor;
            sensor.filteredAccel[0] = defineFactor * sensor.filteredAccel[0] + gravityFactor * event.values[0];
            sensor.filteredAccel[1] = defineFactor * sensor.filteredAccel[1] + gravityFactor * event.values[1];
            sensor.filteredAccel[2] = defineFactor * sensor.filteredAccel[2] + gravityFactor * event.values[2];

            float dX = event.values[0] - sensor.filteredAccel[0];
            float dY = event.values[1] - sensor.filteredAccel[1];
            float dZ = event.values[2] - sensor.filteredAccel[2];
            float delta = (float) Math.sqrt(dX * dX + dY * dY + dZ * dZ);
            sensor.motionHistory.add(delta);
        }
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            sensor.geomagnetic[0] = alpha * sensor.geomagnetic[0] + sc * event.values[0];
            sensor.geomagnetic[1] = alpha * sensor.geomagnetic[1] + sc * event.values[1];
            sensor.geomagnetic[2] = alpha * sensor.geomagnetic[2] + sc * event.values[2];
        }
        // Heading is recomputed after every accelerometer or magnetometer event.
        sensor.computeHeading();
    }
}
