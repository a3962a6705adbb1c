/*
 * Holds one microphone configuration (a mic mode, a sampling rate, a bypass switch, a zone and a
 * flag) as a value that can cross process boundaries in a Parcel. Instances are assembled through
 * the nested Builder, which copies its fields onto a fresh object on each build; the outer class
 * exposes only getters. writeToParcel and the private Parcel constructor form a pair that must
 * keep the same five-int order. equals compares all five fields and toString prints them for
 * logging.
 */
package drarilix.audio;

import android.annotation.IntDef;
import android.annotation.NonNull;
import android.os.Parcel;
import android.os.Parcelable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class MicModeAttributes implements Parcelable {

    private static final String TAG = MicModeAttributes.class.getSimpleName();

    /**
     * Mode codes run consecutively from 0 to 8, with MIC_MODE_ALL_TURN_OFF set apart at 100; all
     * of them travel as raw ints through setMicMode and the Parcel.
     */
    public static final int MIC_MODE_DEFAULT = 0;
    public static final int MIC_MODE_VOICE_RECOGNITION = 1;
    public static final int MIC_MODE_DRIVER_VOICE = 2;
    public static final int MIC_MODE_BLUETOOTH_CALL = 3;
    public static final int MIC_MODE_CARPLAY_CALL = 4;
    public static final int MIC_MODE_MODEM_CALL = 5;
    public static final int MIC_MODE_VOICE_MEMO = 6;
    public static final int MIC_MODE_ANDROID_AUTO_CALL = 7;
    public static final int MIC_MODE_SIRI = 8;
    public static final int MIC_MODE_ALL_TURN_OFF = 100;

    public static final int ZONE_DEFAULT = 0;
    public static final int ZONE_FRONT_LEFT = 1;
    public static final int ZONE_FRONT_RIGHT = 2;
    /**
     * ZONE_FRONT is derived by OR: 1 | 2 = 3, and ZONE_ALL below evaluates to 3 | 6 = 7.
     */
    public static final int ZONE_FRONT = ZONE_FRONT_LEFT | ZONE_FRONT_RIGHT;
    public static final int ZONE_REAR_LEFT = 4;
    public static final int ZONE_REAR_RIGHT = 5;
    public static final int ZONE_REAR = 6;
    public static final int ZONE_ALL = ZONE_FRONT | ZONE_REAR;

    public static final int FLAG_DEFAULT = 0;
    public static final int FLAG_FRONT_CM_REAR_VR = 1;
    public static final int FLAG_FRONT_VR_REAR_CM = 2;
    public static final int FLAG_ICC_FRONT = 3;
    public static final int FLAG_BI_ICC = 4;

    /**
     * These IntDef annotations have SOURCE retention, so they only guide lint and IDE checks.
     * Nothing at run time keeps an out-of-set int out of a field, and the Builder setters take
     * plain ints without the annotation.
     */
    @IntDef({MIC_MODE_DEFAULT, MIC_MODE_VOICE_RECOGNITION, MIC_MODE_DRIVER_VOICE, MIC_MODE_BLUETOOTH_CALL, MIC_MODE_CARPLAY_CALL, MIC_MODE_MODEM_CALL, MIC_MODE_VOICE_MEMO, MIC_MODE_ANDROID_AUTO_CALL, MIC_MODE_SIRI, MIC_MODE_ALL_TURN_OFF})
    @Retention(RetentionPolicy.SOURCE)
    public @interface MicMode {
    }

    @IntDef({ZONE_DEFAULT, ZONE_FRONT_LEFT, ZONE_FRONT_RIGHT, ZONE_FRONT, ZONE_REAR_LEFT, ZONE_REAR_RIGHT, ZONE_REAR, ZONE_ALL})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ZonePosition {
    }

    @IntDef({FLAG_DEFAULT, FLAG_FRONT_CM_REAR_VR, FLAG_FRONT_VR_REAR_CM, FLAG_ICC_FRONT, FLAG_BI_ICC})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Flag {
    }

    @MicMode
    private int mMicMode = MIC_MODE_DEFAULT;
    private int mSamplingRate = 0;
    private boolean mIsBypassMode = false;
    /**
     * -1 is not among the ZonePosition values; a default instance reports -1 here until a Builder
     * sets a zone, and mFlag below behaves the same way.
     */
    @ZonePosition
    private int mZone = -1;
    @Flag
    private int mFlag = -1;

    public MicModeAttributes() {

    }

    @MicMode
    public int getMicMode() {
        return mMicMode;
    }

    public int getSamplingRate() {
        return mSamplingRate;
    }

    public boolean getBypassMode() {
        return mIsBypassMode;
    }

    @ZonePosition
    public int getZone() {
        return mZone;
    }

    @Flag
    public int getFlag() {
        return mFlag;
    }


    /**
     * Each setter stores its argument unchecked and returns this for chaining. build copies the
     * values onto a new instance rather than handing out its own state, so one Builder can produce
     * several independent objects, and later setter calls leave already built objects unchanged.
     */
    public static class Builder {

        @MicMode
        private int mMicMode;
        private int mSamplingRate;
        private boolean mIsBypassMode;
        @ZonePosition
        private int mZone;
        @Flag
        private int mFlag;

        public Builder() {
            mMicMode = MIC_MODE_DEFAULT;
            mSamplingRate = 0;
            mIsBypassMode = false;
            mZone = -1;
            mFlag = -1;
        }

        /**
         * Starts from an existing instance so a caller can change one value and keep the rest. For
         * example, new Builder(a).setZone(ZONE_FRONT).build() yields a copy of a with zone 3. The
         * nested class may read the private fields directly.
         */
        public Builder(@NonNull MicModeAttributes mma) {
            mMicMode = mma.mMicMode;
            mSamplingRate = mma.mSamplingRate;
            mIsBypassMode = mma.mIsBypassMode;
            mZone = mma.mZone;
            mFlag = mma.mFlag;
        }

        public MicModeAttributes build() {
            MicModeAttributes mma = new MicModeAttributes();
            mma.mMicMode = mMicMode;
            mma.mSamplingRate = mSamplingRate;
            mma.mIsBypassMode = mIsBypassMode;
            mma.mZone = mZone;
            mma.mFlag = mFlag;
            return mma;
        }

        public Builder setMicMode(int micMode) {
            this.mMicMode = micMode;
            return this;
        }

        /**
         * Any int, including the default 0 and negative values, is stored as given.
         */
        public Builder setSamplingRate(int hz) {
            this.mSamplingRate = hz;
            return this;
        }

        public Builder setBypassMode(boolean bypassMode) {
            this.mIsBypassMode = bypassMode;
            return this;
        }

        public Builder setZone(int zone) {
            this.mZone = zone;
            return this;
        }

        public Builder setFlag(int flag) {
            this.mFlag = flag;
            return this;
        }
    }


    //====================================  Parcelable Override  ===========================================================

    private MicModeAttributes(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them; reordering either side
        // shifts every later value. The boolean travels as an int, and only 1 reads back as true,
        // so any other value becomes false.
        mMicMode = in.readInt();
        mSamplingRate = in.readInt();
        int bypassFlag = in.readInt();
        mIsBypassMode = bypassFlag == 1;
        mZone = in.readInt();
        mFlag = in.readInt();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Every field goes out with writeInt, so bypass mode is encoded as 1 or 0 to match the
        // readInt on the other side.
        dest.writeInt(mMicMode);
        dest.writeInt(mSamplingRate);
        dest.writeInt(mIsBypassMode ? 1 : 0);
        dest.writeInt(mZone);
        dest.writeInt(mFlag);
    }

    /**
     * The Parcelable framework looks up this public static field by name to rebuild instances, and
     * it routes through the private Parcel constructor.
     */
    public static final Parcelable.Creator<MicModeAttributes> CREATOR
            = new Parcelable.Creator<MicModeAttributes>() {

        @Override
        public MicModeAttributes createFromParcel(Parcel in) {
            return new MicModeAttributes(in);
        }

        @Override
        public MicModeAttributes[] newArray(int size) {
            return new MicModeAttributes[size];
        }
    };


    @NonNull
    @Override
    public String toString() {
        return "MicModeAttributes{" +
                "mMicMode=" + mMicMode +
                ", mSamplingRate=" + mSamplingRate +
                ", mIsBypassMode=" + mIsBypassMode +
                ", mZone=" + mZone +
                ", mFlag=" + mFlag +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because the class is final, comparing getClass() accepts exactly the same objects as an
        // instanceof check would.
        if (o == null || getClass() != o.getClass()) return false;

        MicModeAttributes that = (MicModeAttributes) o;

        return mMicMode == that.mMicMode
                && mSamplingRate == that.mSamplingRate
                && mIsBypassMode == that.mIsBypassMode
                && mZone == that.mZone
                && mFlag == that.mFlag;
    }

    @Override
    public int hashCode() {
        // Four ints are mixed with the usual multiply-by-31 scheme. mIsBypassMode is not included,
        // so instances differing only in bypass mode share a hash, while equal instances still
        // hash alike.
        int result = 1;
        result = 31 * result + mMicMode;
        result = 31 * result + mSamplingRate;
        result = 31 * result + mZone;
        result = 31 * result + mFlag;
        return result;
    }

}
