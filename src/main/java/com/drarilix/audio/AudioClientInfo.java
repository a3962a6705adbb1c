/*
 * Holds one audio client's identity (piid, pid, uid, usage, bus address, volume group, stream
 * type) together with a replaceable AudioClientInfoExtra. The seven constructor fields are final,
 * and equals and hashCode use only those seven, so two instances that differ only in their extra
 * still compare equal. A freshly built instance with the same fields therefore matches an existing
 * one in equality-based lookups. toString formats the usage through VolumePolicy.usageToString.
 */
package com.drarilix.audio;

import java.util.Objects;

/**
 * AudioClientInfo contains information related to audio clients.
 */
public class AudioClientInfo {
    /**
     * Kind of stream the client entry stands for; DrivingSafety uses STREAM_EXTRA_ENFORCER and
     * STREAM_OUT for the two entries it adds.
     */
    public enum StreamType {
        STREAM_OUT,
        STREAM_IN,
        STREAM_PATCH,
        STREAM_PATCH_FOR_ROUTING,
        // for audio enforcer
        STREAM_EXTRA_ENFORCER
    }

    private final int piid;
    private final int pid;            // client pid
    private final int uid;            // client uid
    private final int usage;
    private final String busAddress;  // route
    private final int volumeGroupId;

    private final StreamType streamType;

    /**
     * Only non-final field: it starts as a builder-default extra (speaker channel 0, ducking mode
     * 0, beep type -1), setExtra can replace it, and equals, hashCode and toString all leave it
     * out.
     */
    private AudioClientInfoExtra extra;

    public int getPiid() {
        return this.piid;
    }

    public int getPid() {
        return this.pid;
    }

    public int getUid() {
        return this.uid;
    }

    public int getUsage() {
        return this.usage;
    }

    public String getBusAddress() {
        return this.busAddress;
    }

    public int getVolumeGroupId() {
        return this.volumeGroupId;
    }

    public StreamType getStreamType() {
        return streamType;
    }

    public void setExtra(AudioClientInfoExtra extra) {
        this.extra = extra;
    }

    public AudioClientInfoExtra getExtra() {
        return extra;
    }

    public AudioClientInfo(
        int piid, int pid, int uid, int usage, String busAddress, int volumeGroupId,
        StreamType streamType
    ) {
        this.piid = piid;
        this.pid = pid;
        this.uid = uid;
        this.usage = usage;
        this.busAddress = busAddress;
        this.volumeGroupId = volumeGroupId;
        this.streamType = streamType;
        this.extra = new AudioClientInfoExtra.Builder().build(); 
    }

    /**
     * Compares all seven constructor fields; the bus address goes through Objects.equals, so two
     * null addresses count as equal instead of throwing.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        AudioClientInfo that = (AudioClientInfo) obj;
        return piid == that.piid &&
                pid == that.pid &&
                uid == that.uid &&
                usage == that.usage &&
                volumeGroupId == that.volumeGroupId &&
                streamType == that.streamType &&
                Objects.equals(busAddress, that.busAddress);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal instances always hash alike.
        return Objects.hash(piid, pid, uid, usage, busAddress, volumeGroupId, streamType);
    }

    @Override
    public String toString() {
        // The bus address is printed twice, once as a leading label and once inside the
        // parentheses.
        return this.busAddress +
            " (PIID: " + this.piid +
            ", PID: " + this.pid +
            ", UID: " + this.uid +
            ", Usage: " + VolumePolicy.usageToString(this.usage) +
            ", Bus Address: " + this.busAddress +
            ", Volume Group Id: " + this.volumeGroupId +
            ", StreamType: " + this.streamType +
            ")";
    }
}
