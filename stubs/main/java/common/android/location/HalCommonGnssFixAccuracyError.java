/*
 * Stand-in for the GNSS HAL vendor extension's fix accuracy error (a device type): the estimated
 * horizontal position error, in meters.
 */
package common.android.location;

public class HalCommonGnssFixAccuracyError {
    public float ehpe;
}
