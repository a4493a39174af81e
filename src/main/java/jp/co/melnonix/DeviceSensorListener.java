package jp.co.melnonix;

/**
 * Told each heading of the phone's compass (degrees) while a search runs.
 */
public interface DeviceSensorListener {

    void deviceSensorEvent(float value);
}
