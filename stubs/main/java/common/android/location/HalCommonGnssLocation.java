/*
 * Stand-in for the GNSS HAL vendor extension's location (a device type): its plain fields.
 */
package common.android.location;

public class HalCommonGnssLocation {
    public double latitude;
    public double longitude;
    public double altitude;
    public float speed;
    public float bearing;
    public float accuracy;
    public long time;
}
