/*
 * Carries a map-matched position (latitude, longitude, heading and a matched flag) between
 * processes as a Parcel, and turns it into the HAL's HalCommonGnssMapMatchingInfo. Unlike the
 * other location classes here, it is built from plain values rather than from a HAL struct.
 */
package drarilix.location;

import android.annotation.NonNull;
import android.os.Parcel;
import android.os.Parcelable;

import common.android.location.HalCommonGnssMapMatchingInfo;

public final class CommonGnssMapMatchingInfo implements Parcelable {

    private final double mLatitude;
    private final double mLongitude;
    private final float mHeading;
    private final boolean mMatched;

    public CommonGnssMapMatchingInfo(double latitude, double longitude, float heading,
            boolean matched) {
        mLatitude = latitude;
        mLongitude = longitude;
        mHeading = heading;
        mMatched = matched;
    }

    public HalCommonGnssMapMatchingInfo convertToHalCommonGnssMapMatchingInfo() {
        // Makes a new HAL struct on each call, so changing one result affects neither this object
        // nor other results.
        HalCommonGnssMapMatchingInfo halInfo = new HalCommonGnssMapMatchingInfo();
        halInfo.latitude = mLatitude;
        halInfo.longitude = mLongitude;
        halInfo.heading = mHeading;
        halInfo.matched = mMatched;
        return halInfo;
    }

    //====================================  Parcelable Override  ===========================================================

    private CommonGnssMapMatchingInfo(Parcel in) {
        // Reads must follow writeToParcel's order exactly.
        mLatitude = in.readDouble();
        mLongitude = in.readDouble();
        // Heading is the only float; reading it before the doubles would shift every later value.
        mHeading = in.readFloat();
        // Only 1 reads as true; 0 or any other int gives false.
        mMatched = in.readInt() == 1;
    }

    @Override
    public int describeContents() {
        // Returns 0 since no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
        dest.writeFloat(mHeading);
        // The boolean goes as an int, 1 or 0, to match the reader's comparison with 1.
        dest.writeInt(mMatched ? 1 : 0);
    }

    public static final Parcelable.Creator<CommonGnssMapMatchingInfo> CREATOR
            = new Parcelable.Creator<CommonGnssMapMatchingInfo>() {

        @Override
        public CommonGnssMapMatchingInfo createFromParcel(Parcel in) {
            return new CommonGnssMapMatchingInfo(in);
        }

        @Override
        public CommonGnssMapMatchingInfo[] newArray(int size) {
            return new CommonGnssMapMatchingInfo[size];
        }
    };

    @NonNull
    @Override
    public String toString() {
        return "CommonGnssMapMatchingInfo{" +
                "mLatitude=" + mLatitude +
                ", mLongitude=" + mLongitude +
                ", mHeading=" + mHeading +
                ", mMatched=" + mMatched +
                '}';
    }
}
