package com.drarilix.audio.hal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds one stream as reported by the HAL. Instances are made only through Builder, and no setters
 * exist after build().
 */
public class AudioHalStreamInfo {
    private final String channelName;
    private final int id;
    private final int type;
    private final List<String> upstreamBusAddresses;
    private final int channelCount;
    private final int samplingRate;
    private final String sinkDeviceBusAddress;

    /** The Channel name. */
    public String getChannelName() {
        return channelName;
    }

    /** Get the Stream ID. */
    public int getId() {
        return id;
    }
    /**
     * Get the Stream Type.
     *
     * @return One of {@link AudioHalContants.OEM_AUDIO_STREAM_TYPE_*}
     */
    public int getType() {
        return type;
    }

    /** Get the Bus address of a stream upstream. */
    public List<String> getUpstreamBusAddresses() {
        // This is a read-only view, not a copy. It shows the list object that was handed over from
        // the builder.
        return Collections.unmodifiableList(upstreamBusAddresses);
    }

    /** The number of channels in a stream. */
    public int getChannelCount() {
        return channelCount;
    }

    /** The Sample rate in a stream. */
    public int getSamplingRate() {
        return samplingRate;
    }

    /**
     * Get the Bus Address of a Sink device.
     *
     * @return The bus address, which may be null.
     */
    public String getSinkDeviceBusAddress() {
        return sinkDeviceBusAddress;
    }

    /**
     * Fields are taken from the builder when build() runs. Later scalar setter calls on the same
     * builder do not reach this instance.
     */
    private AudioHalStreamInfo(Builder builder) {
        this.channelName = builder.channelName;
        this.id = builder.id;
        this.type = builder.type;
        // The builder's list is copied, so a later setUpstreamBusAddresses on the same builder
        // leaves the instances already built from it unchanged.
        this.upstreamBusAddresses = new ArrayList<>(builder.upstreamBusAddresses);
        this.channelCount = builder.channelCount;
        this.samplingRate = builder.samplingRate;
        this.sinkDeviceBusAddress = builder.sinkDeviceBusAddress;
    }
    /** Builder class for {@link AudioHalStreamInfo}. */
    public static class Builder {
        private String channelName;
        private int id;
        /** Unset int fields stay 0; type starts as OEM_AUDIO_STREAM_TYPE_UNKNOWN. */
        private int type = AudioHalContants.OEM_AUDIO_STREAM_TYPE_UNKNOWN;
        private List<String> upstreamBusAddresses;
        private int channelCount;
        private int samplingRate;
        private String sinkDeviceBusAddress;

        public Builder() {
            // The list starts empty, so build() without setUpstreamBusAddresses gives an empty
            // list, never null.
            upstreamBusAddresses = new ArrayList<>();
        }

        /**
         * Set the Channel name.
         *
         * @param channelName A channelName string
         * @return The {@link Builder} itself
         */
        public Builder setChannelName(String channelName) {
            this.channelName = channelName;
            return this;
        }

        /**
         * Set the Stream ID.
         *
         * @param id The ID of a stream.
         * @return The {@link Builder} itself
         */
        public Builder setId(int id) {
            this.id = id;
            return this;
        }

        /**
         * Set the Stream Type.
         *
         * @param type One of {@link AudioHalContants.OEM_AUDIO_STREAM_TYPE_*}
         * @return The {@link Builder} itself
         */
        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        /**
         * Set the Bus addresses of a stream upstream.
         *
         * @param upstreamBusAddresses A list of upstream bus addresses.
         * @return The {@link Builder} itself
         */
        public Builder setUpstreamBusAddresses(List<String> upstreamBusAddresses) {
            // This replaces the contents rather than appending to them. The elements are copied
            // in, so later edits to the caller's list do not show up here. A null argument throws
            // NullPointerException from addAll, after the old contents have already been cleared.
            this.upstreamBusAddresses.clear();
            this.upstreamBusAddresses.addAll(upstreamBusAddresses);
            return this;
        }

        /**
         * Set number of channels in a stream.
         *
         * @param channelCount The number of channels in a stream.
         * @return The {@link Builder} itself
         */
        public Builder setChannelCount(int channelCount) {
            this.channelCount = channelCount;
            return this;
        }

        /**
         * Set the sample rate in a stream.
         *
         * @param samplingRate The Sample rate in a stream.
         * @return The {@link Builder} itself
         */
        public Builder setSamplingRate(int samplingRate) {
            this.samplingRate = samplingRate;
            return this;
        }

        /**
         * Set the Bus Address of a Sink.
         *
         * @param sinkDeviceBusAddress The bus address, which may be null.
         * @return The {@link Builder} itself
         */
        public Builder setSinkDeviceBusAddress(String sinkDeviceBusAddress) {
            this.sinkDeviceBusAddress = sinkDeviceBusAddress;
            return this;
        }

        /**
         * Build the {@link AudioHalStreamInfo}.
         *
         * @return A new {@link AudioHalStreamInfo} instance.
         */
        public AudioHalStreamInfo build() {
            return new AudioHalStreamInfo(this);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("AudioHalStreamInfo{");
        builder.append("Channel Name='").append(channelName).append('\'');
        builder.append(", ID=").append(id);
        builder.append(", Type=").append(type);
        builder.append(", UpstreamBusAddresses=").append(upstreamBusAddresses);
        builder.append(", ChannelCount=").append(channelCount);
        builder.append(", SamplingRate=").append(samplingRate);
        builder.append(", SinkDeviceBusAddress=")
                .append(sinkDeviceBusAddress != null ? sinkDeviceBusAddress : "null");
        builder.append('}');
        return builder.toString();
    }
}
