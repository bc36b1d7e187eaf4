package pl.garrevo.mlibro.input.bluetooth;

/**
 * Told by SensorUpdater each time the sensor values should be shown again.
 */
public interface SensorListener
{
   void onUpdate();
}
