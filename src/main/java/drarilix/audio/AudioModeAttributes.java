/*
 * Carries four ints that describe an audio mode (mode, source type, phone type and sampling rate)
 * across binder calls. Instances are made through Builder, written to and read from a Parcel in
 * one fixed order, and compared and hashed over all four fields. The class itself has no setters,
 * so a change means Builder(ama), then a setter, then build().
 */
package drarilix.audio;

import android.annotation.NonNull;
import android.os.Parcel;
import android.os.Parcelable;

public final class AudioModeAttributes implements Parcelable {

    public static final int AUDIO_MODE_DEFAULT = 9;
    public static final int AUDIO_MODE_BLUETOOTH = 15;
    public static final int AUDIO_MODE_TMU = 16;

    public static final int SOURCE_TYPE_NONE = 0;
    public static final int SOURCE_TYPE_BLUETOOTH_CALL = 1;
    public static final int SOURCE_TYPE_TMU_CALL = 2;
    public static final int SOURCE_TYPE_RINGTONE = 3;

    public static final int PHONE_TYPE_NONE = 0;
    public static final int PHONE_TYPE_GALAXY = 1;
    public static final int PHONE_TYPE_IPHONE = 2;

    /**
     * The default mode, 0, is none of the AUDIO_MODE_ constants above.
     */
    private int mAudioMode = 0;
    private int mSourceType = SOURCE_TYPE_NONE;
    private int mPhoneType = PHONE_TYPE_NONE;
    private int mSamplingRate = 0;

    /**
     * Leaves every field at its initializer: mode and rate are 0, and source and phone are NONE.
     */
    public AudioModeAttributes() {

    }

    public int getAudioMode() {
        return mAudioMode;
    }

    public int getSourceType() {
        return mSourceType;
    }

    public int getPhoneType() {
        return mPhoneType;
    }

    public int getSamplingRate() {
        return mSamplingRate;
    }


    public static class Builder {

        private int mAudioMode;
        private int mSourceType;
        private int mPhoneType;
        private int mSamplingRate;

        /**
         * These defaults match the field initializers so that new Builder().build() equals
         * new AudioModeAttributes().
         */
        public Builder() {
            mAudioMode = 0;
            mSourceType = SOURCE_TYPE_NONE;
            mPhoneType = PHONE_TYPE_NONE;
            mSamplingRate = 0;
        }

        /**
         * Starts from an existing instance's four values, so one field can be changed and a new
         * instance built while ama itself stays as it was.
         */
        public Builder(@NonNull AudioModeAttributes ama) {
            mAudioMode = ama.mAudioMode;
            mSourceType = ama.mSourceType;
            mPhoneType = ama.mPhoneType;
            mSamplingRate = ama.mSamplingRate;
        }

        public AudioModeAttributes build() {
            // Each build makes a fresh instance, so a Builder can be reused and later setters do
            // not touch earlier results.
            AudioModeAttributes ama = new AudioModeAttributes();
            ama.mAudioMode = mAudioMode;
            ama.mSourceType = mSourceType;
            ama.mPhoneType = mPhoneType;
            ama.mSamplingRate = mSamplingRate;
            return ama;
        }

        /**
         * The setters store any int as given; nothing ties them to the constants above.
         */
        public Builder setAudioMode(int audioMode) {
            this.mAudioMode = audioMode;
            return this;
        }

        public Builder setSourceType(int sourceType) {
            this.mSourceType = sourceType;
            return this;
        }

        public Builder setPhoneType(int phoneType) {
            this.mPhoneType = phoneType;
            return this;
        }

        public Builder setSamplingRate(int hz) {
            this.mSamplingRate = hz;
            return this;
        }
    }


    //====================================  Parcelable Override  ===========================================================

    private AudioModeAttributes(Parcel in) {
        // Reads must follow writeToParcel's order exactly: mode, source, phone, rate.
        mAudioMode = in.readInt();
        mSourceType = in.readInt();
        mPhoneType = in.readInt();
        mSamplingRate = in.readInt();
    }

    @Override
    public int describeContents() {
        // Returns 0 because only plain ints are written, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Swapping any two writes here without swapping the reads would silently swap those
        // values, since all four are ints and no read fails.
        dest.writeInt(mAudioMode);
        dest.writeInt(mSourceType);
        dest.writeInt(mPhoneType);
        dest.writeInt(mSamplingRate);
    }

    public static final Parcelable.Creator<AudioModeAttributes> CREATOR
            = new Parcelable.Creator<AudioModeAttributes>() {

        @Override
        public AudioModeAttributes createFromParcel(Parcel in) {
            return new AudioModeAttributes(in);
        }

        @Override
        public AudioModeAttributes[] newArray(int size) {
            return new AudioModeAttributes[size];
        }
    };


    @NonNull
    @Override
    public String toString() {
        return "AudioModeAttributes{" +
                "mAudioMode=" + mAudioMode +
                ", mSourceType=" + mSourceType +
                ", mPhoneType=" + mPhoneType +
                ", mSamplingRate=" + mSamplingRate +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof; the class is final, so this matters only for null
        // and for objects of other types.
        if (o == null || getClass() != o.getClass()) return false;

        AudioModeAttributes that = (AudioModeAttributes) o;

        return mAudioMode == that.mAudioMode
                && mSourceType == that.mSourceType
                && mPhoneType == that.mPhoneType
                && mSamplingRate == that.mSamplingRate;
    }

    @Override
    public int hashCode() {
        // Starts from a seed of 1 and multiplies by 31 per field. For example, mode 15, source 1,
        // phone 2 and rate 48000 give 31+15=46, 46*31+1=1427, 1427*31+2=44239 and
        // 44239*31+48000=1419409; int overflow wraps.
        int result = 1;
        result = 31 * result + mAudioMode;
        result = 31 * result + mSourceType;
        result = 31 * result + mPhoneType;
        result = 31 * result + mSamplingRate;
        return result;
    }

}
