/*
 * Holds one GNSS fix copied from the HAL's HalCommonGnssLocation into final fields, which getters
 * expose and a Parcel carries across binder. The HAL constructor and the Parcel constructor are
 * the only ways to build one, so every instance is fixed once built.
 */
package drarilix.location;

import android.annotation.NonNull;
import android.os.Parcel;
import android.os.Parcelable;

import common.android.location.HalCommonGnssLocation;

public final class CommonGnssLocation implements Parcelable {

    private final double mLatitude;
    private final double mLongitude;
    private final double mAltitude;
    private final float mSpeed;
    private final float mBearing;
    private final float mAccuracy;
    private final long mTime;

    public CommonGnssLocation(@NonNull HalCommonGnssLocation halLocation) {
        // Each value is copied as given, with no unit conversion or range check, so the units are
        // whatever the HAL struct uses.
        mLatitude = halLocation.latitude;
        mLongitude = halLocation.longitude;
        mAltitude = halLocation.altitude;
        mSpeed = halLocation.speed;
        mBearing = halLocation.bearing;
        mAccuracy = halLocation.accuracy;
        mTime = halLocation.time;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public double getAltitude() {
        return mAltitude;
    }

    public float getSpeed() {
        return mSpeed;
    }

    public float getBearing() {
        return mBearing;
    }

    public float getAccuracy() {
        return mAccuracy;
    }

    public long getTime() {
        return mTime;
    }

    //====================================  Parcelable Override  ===========================================================

    private CommonGnssLocation(Parcel in) {
        // Reads must follow writeToParcel's order exactly.
        mLatitude = in.readDouble();
        mLongitude = in.readDouble();
        mAltitude = in.readDouble();
        // Speed, bearing and accuracy are all floats, so reading two of them in swapped order
        // would give wrong values without any error.
        mSpeed = in.readFloat();
        mBearing = in.readFloat();
        mAccuracy = in.readFloat();
        mTime = in.readLong();
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes three doubles, three floats and one long, which is 3*8+3*4+8 = 44 bytes of
        // payload.
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
        dest.writeDouble(mAltitude);
        dest.writeFloat(mSpeed);
        dest.writeFloat(mBearing);
        dest.writeFloat(mAccuracy);
        dest.writeLong(mTime);
    }

    public static final Parcelable.Creator<CommonGnssLocation> CREATOR
            = new Parcelable.Creator<CommonGnssLocation>() {

        @Override
        public CommonGnssLocation createFromParcel(Parcel in) {
            // Each parcel read makes a new instance through the private constructor.
            return new CommonGnssLocation(in);
        }

        @Override
        public CommonGnssLocation[] newArray(int size) {
            return new CommonGnssLocation[size];
        }
    };

    @NonNull
    @Override
    public String toString() {
        // Includes all seven fields in declaration order.
        return "CommonGnssLocation{" +
                "mLatitude=" + mLatitude +
                ", mLongitude=" + mLongitude +
                ", mAltitude=" + mAltitude +
                ", mSpeed=" + mSpeed +
                ", mBearing=" + mBearing +
                ", mAccuracy=" + mAccuracy +
                ", mTime=" + mTime +
                '}';
    }
}
