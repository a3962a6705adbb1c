/*
 * Bundles three per-client integers (speaker channel, ducking mode, beep type) that
 * AudioClientInfo carries as its extra. Instances are immutable and can only be made through the
 * nested Builder. Unset builder values are 0, 0 and -1, which is exactly what every
 * AudioClientInfo holds until setExtra is called.
 */
package com.drarilix.audio;

import java.util.Objects;

class AudioClientInfoExtra {

    private final int speakerChannel; // speaker channel
    private final int duckingMode;    // duckingMode
    private final int beepType;

    private AudioClientInfoExtra(Builder builder) {
        this.speakerChannel = builder.speakerChannel;
        this.duckingMode = builder.duckingMode;
        this.beepType = builder.beepType;
    }

    public int getSpeakerChannel() {
        return this.speakerChannel;
    }

    public int getDuckingMode() {
        return this.duckingMode;
    }

    public int getBeepType() {
        return this.beepType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AudioClientInfoExtra that = (AudioClientInfoExtra) o;
        return speakerChannel == that.speakerChannel &&
            duckingMode == that.duckingMode &&
            beepType == that.beepType;
    }

    /**
     * Leaves beepType out, so extras that differ only in beep type share a hash; this still agrees
     * with equals, because equal objects always have equal speaker channel and ducking mode.
     */
    @Override
    public int hashCode() {
        return Objects.hash(speakerChannel, duckingMode);
    }

    @Override
    public String toString() {
        return "AudioClientExtra{" +
            "speakerChannel=" + speakerChannel +
            ", duckingMode=" + duckingMode +
            ", beepType=" + beepType +
            '}';
    }

    // ===================================================================================
    // Builder
    // ===================================================================================
    public static class Builder {
        private int speakerChannel = 0x0;
        private int duckingMode = 0;
        /**
         * Beep type defaults to -1 rather than 0, unlike the other two fields.
         */
        private int beepType = -1;

        /**
         * set speaker channel
         *
         * @param speakerChannel integer
         *
         * @return Builder
         */
        public Builder setSpeakerChannel(int speakerChannel) {
            this.speakerChannel = speakerChannel;
            return this;
        }

        /**
         * set ducking mode
         *
         * @param duckingMode integer
         *
         * @return Builder
         */
        public Builder setDuckingMode(int duckingMode) {
            this.duckingMode = duckingMode;
            return this;
        }

        public Builder setBeepType(int beepType) {
            this.beepType = beepType;
            return this;
        }

        /**
         * build object AudioClientInfoExtra
         *
         * @return AudioClientInfoExtra
         */
        public AudioClientInfoExtra build() {
            // Copies the builder's current values, so the same builder can be changed and built
            // again without touching earlier results.
            return new AudioClientInfoExtra(this);
        }
    }
}
