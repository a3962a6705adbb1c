/*
 * Stand-in for the GNSS HAL vendor extension's map-matching feedback (a device type): its plain
 * fields.
 */
package common.android.location;

public class HalCommonGnssMapMatchingInfo {
    public double latitude;
    public double longitude;
    public float heading;
    public boolean matched;
}
