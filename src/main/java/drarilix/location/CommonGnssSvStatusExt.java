/*
 * Holds one satellite's status copied from the HAL's HalCommonGnssSvStatusExt: its id, signal
 * strength, elevation, azimuth and whether it took part in the fix. The fields are final and read
 * through getters. A Parcel carries them in one fixed order: an int, three floats, then an int for
 * the flag.
 */
package drarilix.location;

import android.annotation.NonNull;
import android.os.Parcel;
import android.os.Parcelable;

import common.android.location.HalCommonGnssSvStatusExt;

public final class CommonGnssSvStatusExt implements Parcelable {

    private final int mSvid;
    private final float mCn0DbHz;
    private final float mElevation;
    private final float mAzimuth;
    private final boolean mUsedInFix;

    public CommonGnssSvStatusExt(@NonNull HalCommonGnssSvStatusExt halSvStatus) {
        // Values are copied as the HAL gives them, with no range check on svid or on the angles.
        mSvid = halSvStatus.svid;
        mCn0DbHz = halSvStatus.cn0DbHz;
        mElevation = halSvStatus.elevation;
        mAzimuth = halSvStatus.azimuth;
        mUsedInFix = halSvStatus.usedInFix;
    }

    public int getSvid() {
        return mSvid;
    }

    public float getCn0DbHz() {
        return mCn0DbHz;
    }

    public float getElevation() {
        return mElevation;
    }

    public float getAzimuth() {
        return mAzimuth;
    }

    public boolean isUsedInFix() {
        return mUsedInFix;
    }

    //====================================  Parcelable Override  ===========================================================

    private CommonGnssSvStatusExt(Parcel in) {
        // Reads must follow writeToParcel's order exactly.
        mSvid = in.readInt();
        // Signal, elevation and azimuth are all floats, so changing the order here or in
        // writeToParcel swaps them with no error.
        mCn0DbHz = in.readFloat();
        mElevation = in.readFloat();
        mAzimuth = in.readFloat();
        // Only 1 reads as true; any other int gives false.
        mUsedInFix = in.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mSvid);
        dest.writeFloat(mCn0DbHz);
        dest.writeFloat(mElevation);
        dest.writeFloat(mAzimuth);
        // Writes the flag as an int, 1 or 0, for a payload of 4+3*4+4 = 20 bytes.
        dest.writeInt(mUsedInFix ? 1 : 0);
    }

    public static final Parcelable.Creator<CommonGnssSvStatusExt> CREATOR
            = new Parcelable.Creator<CommonGnssSvStatusExt>() {

        @Override
        public CommonGnssSvStatusExt createFromParcel(Parcel in) {
            return new CommonGnssSvStatusExt(in);
        }

        @Override
        public CommonGnssSvStatusExt[] newArray(int size) {
            return new CommonGnssSvStatusExt[size];
        }
    };

    @NonNull
    @Override
    public String toString() {
        return "CommonGnssSvStatusExt{" +
                "mSvid=" + mSvid +
                ", mCn0DbHz=" + mCn0DbHz +
                ", mElevation=" + mElevation +
                ", mAzimuth=" + mAzimuth +
                ", mUsedInFix=" + mUsedInFix +
                '}';
    }
}
