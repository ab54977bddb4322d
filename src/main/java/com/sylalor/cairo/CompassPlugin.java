/*
 * Streams compass headings to the web layer as "heading" events carrying the heading in degrees
 * and the magnetometer accuracy status. start optionally derives a declination from a latitude and
 * longitude, then registers sensor listeners, and stop removes them. The running flag lets pause
 * and resume drop and restore the listeners. Each sensor event is turned into a rotation matrix,
 * aligned to the current screen rotation, converted to an azimuth, smoothed as a unit vector and
 * emitted at most once per 50 ms. The rotation-vector sensor is used when present; otherwise
 * accelerometer and magnetometer readings are combined.
 */
package com.sylalor.cairo;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Native compass. Emits `heading` events (0..360, 0 = north). Uses the
 * rotation-vector sensor (or accelerometer + magnetometer), remapped for display
 * rotation, magnetic declination applied so heading is TRUE north, exponential
 * smoothing (α=0.18) and ~50ms throttle.
 */
@CapacitorPlugin(name = "Compass")
public class CompassPlugin extends Plugin implements SensorEventListener {

    private SensorManager sensorManager;
    /**
     * Any of these may be null on devices without that sensor; the null checks in start and
     * register depend on this.
     */
    private Sensor rot, accelerometer, magnetometer;

    private boolean running = false;
    /**
     * Kept between calls, so a start without lat and lng reuses the previous declination, or 0 if
     * none was ever computed.
     */
    private float declination = 0f;

    private final float[] rotationMatrix = new float[9];
    private final float[] orientation = new float[3];
    private final float[] remappedRotation = new float[9];

    // noise damping
    private double smoothedX = 0, smoothedY = 0;
    /**
     * Time in milliseconds of the last emitted event, used only for the 50 ms throttle.
     */
    private long last = 0;
    /**
     * A SensorManager accuracy status constant, updated only from magnetometer events and accuracy
     * callbacks.
     */
    private int accuracy = SensorManager.SENSOR_STATUS_ACCURACY_HIGH;

    @Override public void load() {
        sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            rot = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        }
    }

    @PluginMethod public void start(PluginCall call) {
        // Rejects unless the rotation vector exists or both the accelerometer and the magnetometer
        // exist.
        if (sensorManager == null || (rot == null && (accelerometer == null || magnetometer == null))) {
            call.reject("no compass");
            return;
        }
        Double lat = call.getDouble("lat");
        Double lng = call.getDouble("lng");
        if (lat != null && lng != null) {
            // Altitude is taken as sea level and the time as now.
            GeomagneticField gmf = new GeomagneticField(lat.floatValue(), lng.floatValue(), 0f, System.currentTimeMillis());
            declination = gmf.getDeclination();
        }
        running = true;
        register();
        JSObject out = new JSObject();
        out.put("declination", declination);
        call.resolve(out);
    }

    @PluginMethod public void stop(PluginCall call) {
        running = false;
        unregister();
        call.resolve();
    }

    private void register() {
        // Clearing first means repeated start calls or resumes never stack duplicate
        // registrations.
        unregister();
        if (rot != null) {
            sensorManager.registerListener(this, rot, SensorManager.SENSOR_DELAY_GAME);
        } else {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
            sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME);
        }
        // second listener for the calibration/accuracy reading
        if (magnetometer != null && rot != null) {
            // With the rotation vector in use, the magnetometer is registered at the slower UI
            // rate only to feed the accuracy field.
            sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    private void unregister() {
        if (sensorManager != null) sensorManager.unregisterListener(this);
    }

    /**
     * running stays unchanged, so a resume re-registers only if stop was not called.
     */
    @Override protected void handleOnPause() { if (running) unregister(); }
    @Override protected void handleOnResume() { if (running) register(); }

    // ── SensorEventListener ───────────────────────────────────────────────
    private float[] accelerometerValues, magnetometerValues;

    @Override public void onSensorChanged(SensorEvent event) {
        int type = event.sensor.getType();
        if (type == Sensor.TYPE_MAGNETIC_FIELD) {
            accuracy = event.accuracy;
            // In rotation-vector mode, magnetometer events only update accuracy and never compute
            // a heading.
            if (rot != null) return; // accuracy-only when rotation vector present
            magnetometerValues = event.values.clone();
        } else if (type == Sensor.TYPE_ACCELEROMETER) {
            accelerometerValues = event.values.clone();
            // Accelerometer events only cache their values; in fallback mode a heading is computed
            // on magnetometer events.
            return;
        }

        if (type == Sensor.TYPE_ROTATION_VECTOR) {
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
        } else {
            if (accelerometerValues == null || magnetometerValues == null) return;
            // getRotationMatrix returns false when it cannot build a matrix from the readings, and
            // that event is dropped.
            if (!SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerValues, magnetometerValues)) return;
        }

        // display rotation remap
        int rotation = Surface.ROTATION_0;
        try {
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            // If this lookup throws, the rotation stays ROTATION_0 and no remap is applied.
            rotation = wm.getDefaultDisplay().getRotation();
        } catch (Exception ignore) { }

        int axisX = SensorManager.AXIS_X, axisY = SensorManager.AXIS_Y;
        switch (rotation) {
            // Swapping axes per screen rotation makes the azimuth follow the top of the screen,
            // not the device's natural top edge.
            case Surface.ROTATION_90:  axisX = SensorManager.AXIS_Y; axisY = SensorManager.AXIS_MINUS_X; break;
            case Surface.ROTATION_180: axisX = SensorManager.AXIS_MINUS_X; axisY = SensorManager.AXIS_MINUS_Y; break;
            case Surface.ROTATION_270: axisX = SensorManager.AXIS_MINUS_Y; axisY = SensorManager.AXIS_X; break;
        }
        SensorManager.remapCoordinateSystem(rotationMatrix, axisX, axisY, remappedRotation);
        SensorManager.getOrientation(remappedRotation, orientation);

        // azimuth relative to magnetic north → apply declination → true north
        double azimuth = Math.toDegrees(orientation[0]) + declination;

        // exponential smoothing via vector mean (handles the 359°→0° wrap)
        double alpha = 0.18;
        // Averaging unit vectors stops 359° and 1° from smoothing to 180°; they give about 0°.
        // Because the state starts at (0,0), the first sample's direction comes through exactly,
        // since atan2(0.18·sinθ, 0.18·cosθ) equals θ.
        smoothedX = smoothedX * (1 - alpha) + Math.cos(Math.toRadians(azimuth)) * alpha;
        smoothedY = smoothedY * (1 - alpha) + Math.sin(Math.toRadians(azimuth)) * alpha;
        double smoothed = Math.toDegrees(Math.atan2(smoothedY, smoothedX));

        long now = System.currentTimeMillis();
        // Smoothing runs on every event before this check, so throttling limits only how often
        // events are emitted, not the filter's input.
        if (now - last < 50) return;
        last = now;
        // atan2 yields -180..180; for example -86 becomes (-86 + 360) % 360 = 274.
        double heading = (smoothed + 360) % 360;

        JSObject out = new JSObject();
        out.put("heading", heading);
        out.put("accuracy", accuracy);
        notifyListeners("heading", out);
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Only magnetometer accuracy is tracked, matching the value read in onSensorChanged.
        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) this.accuracy = accuracy;
    }
}
