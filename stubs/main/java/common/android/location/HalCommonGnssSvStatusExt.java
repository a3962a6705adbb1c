/*
 * Stand-in for the GNSS HAL vendor extension's satellite status (a device type): its plain fields.
 */
package common.android.location;

public class HalCommonGnssSvStatusExt {
    public int svid;
    public float cn0DbHz;
    public float elevation;
    public float azimuth;
    public boolean usedInFix;
}
