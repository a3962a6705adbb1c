/*
 * Models one link from a source bus to a sink bus, holding the client started on each end and
 * whether the link is connected. OemAudioHalStream sets the ends as clients start, calls connect
 * once both are set, and calls disconnect when the sink client stops, which clears both ends.
 */
package com.drarilix.audio;

import android.util.Log;

class OemAudioHalStreamPatch {
    private final String TAG = OemAudioHalStreamPatch.class.getSimpleName();

    private final String sourceAddress;
    private final String sinkAddress;
    /**
     * Resolved once at construction, so each stays null if no stream listed its address at that
     * time.
     */
    private final OemAudioHalStream sourceHalStream;
    private final OemAudioHalStream sinkHalStream;
    
    private AudioClientInfo sinkAudioClient; 
    private AudioClientInfo sourceAudioClient;

    private boolean isConnected;

    public OemAudioHalStreamPatch(String srcAddress, String sinkAddress) {
        this.sourceAddress = srcAddress;
        this.sinkAddress = sinkAddress;

        this.sourceHalStream = OemAudioHalStream.getHalStreamByBusAddress(srcAddress);
        this.sinkHalStream = OemAudioHalStream.getHalStreamByBusAddress(sinkAddress);
    }

    // Called when source stream is started.
    public synchronized void setSourceAudioClient(AudioClientInfo info) {
        this.sourceAudioClient = info;
    }

    // Called when sink stream is started.
    public synchronized void setSinkAudioClient(AudioClientInfo info) {
        this.sinkAudioClient = info;
    }

    public synchronized AudioClientInfo getSinkAudioClientInfo() {
        return this.sinkAudioClient;
    }

    /**
     * Connects only when both clients are set; otherwise the failure is only logged and the flag
     * stays unchanged.
     */
    public synchronized void connect() {
        if (isPrepare()) {
            isConnected = true;
            Log.d(TAG, "Patch connected. Sink: " + getSinkAddress() + ", Source: " + getSourceAddress());
        } else {
            Log.e(TAG, "connect failed. Not prepared");
        }
    }

    /**
     * Clears both ends, so a later connect needs the source and sink clients set again.
     */
    public synchronized void disconnect() {
        Log.d(TAG, "Patch disconnected. Sink: " + getSinkAddress() + ", Source: " + getSourceAddress());
        sourceAudioClient = null;
        sinkAudioClient = null;
        isConnected = false;
    }

    /**
     * Shares the object lock with the setters, so this check and the connected flag are read under
     * the same lock from any stream thread.
     */
    public synchronized boolean isPrepare() {
        return sourceAudioClient != null && sinkAudioClient != null;
    }

    public OemAudioHalStream getSourceHalStream() {
        return sourceHalStream;
    }

    public OemAudioHalStream getSinkHalStream() {
        return sinkHalStream;
    }

    public synchronized boolean isConnected() {
        return this.isConnected;
    }

    public String getSourceAddress() {
        return this.sourceAddress;
    }

    public String getSinkAddress() {
        return this.sinkAddress;
    }
}
