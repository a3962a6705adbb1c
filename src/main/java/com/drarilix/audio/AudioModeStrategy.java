/*
 * Describes one row of the AudioModePolicy table: audio mode, source type, phone type, amp type
 * and an optional list of sampling rates. Rows are created only through the nested Builder. Any
 * field the builder never sets stays 0, and the rate list stays null, which the policy's
 * comparisons treat as matching any request. No equals is overridden, so the policy finds rows by
 * identity.
 */
package com.drarilix.audio;

/**
 * AudioModeStrategy class represents the strategy for configuring audio settings
 * based on various attributes. It includes settings for audio mode, source type,
 * phone type, amp type, and sampling rates.
 */
class AudioModeStrategy {
    private int audioMode;
    private int sourceType;
    private int phoneType;
    private int ampType;
    /**
     * Null when the builder never set rates; the array reference is stored and returned as given,
     * not copied.
     */
    private int[] samplingRates;

    public int getAudioMode() { return this.audioMode; }
    public int getSourceType() { return this.sourceType; }
    public int getPhoneType() { return this.phoneType; }
    public int getAmpType() { return this.ampType; }
    public int[] getSamplingRates() { return this.samplingRates; }

    private AudioModeStrategy(Builder builder) {
        audioMode = builder.audioMode;
        sourceType = builder.sourceType;
        phoneType = builder.phoneType;
        ampType = builder.ampType;
        samplingRates = builder.samplingRates;
    }

    // =================================================================================================================
    //  Builder
    // =================================================================================================================
    static public class Builder {
        private int audioMode;
        private int sourceType;
        private int phoneType;
        private int ampType;
        private int[] samplingRates;

        public Builder() {
        }

        public Builder setAudioMode(int audioMode) {
            this.audioMode = audioMode;
            return this;
        }

        public Builder setSourceType(int sourceType) {
            this.sourceType = sourceType;
            return this;
        }

        public Builder setPhoneType(int phoneType) {
            this.phoneType = phoneType;
            return this;
        }

        public Builder setAmpType(int ampType) {
            this.ampType = ampType;
            return this;
        }

        public Builder setSamplingRates(int[] samplingRate) {
            this.samplingRates = samplingRate;
            return this;
        }

        /**
         * Builds a new row from the builder's current values; the rate array reference is shared
         * with the builder.
         */
        public AudioModeStrategy build() {
            return new AudioModeStrategy(this);
        }
    }
}
