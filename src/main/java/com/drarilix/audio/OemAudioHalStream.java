/*
 * Keeps the list of clients playing on one HAL output stream and turns each add or remove into HAL
 * calls for start, stop, volume, ducking mode, speaker channel or beep. addClientInfo and
 * removeClientInfo post their work to a handler, so start and stop run in posting order on one
 * looper. That looper is either a thread owned by the stream or one thread shared by all streams.
 * The static fields hold the managers, the HAL wrapper, the volume policy, all streams and their
 * patches for every instance, and initCheck makes start and stop do nothing until they are set. A
 * patch links a source bus to a sink bus and connects once both ends have a started client.
 */
package com.drarilix.audio;

import android.car.media.CarAudioManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.drarilix.audio.AudioClientInfo.StreamType;
import com.drarilix.audio.hal.AudioHalWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Tracks the audio clients of one HAL output stream and applies volume,
// ducking mode and speaker channel settings for them to the HAL.
public class OemAudioHalStream {
    public static final String TAG = OemAudioHalStream.class.getSimpleName();
    
    /**
     * Means no value for beep type, ducking mode and speaker channel; each real setting is
     * compared against it.
     */
    private static final int UNSET = -1;
    
    /**
     * Shared looper for every stream built without its own handler; it is created once when the
     * class loads.
     */
    private static Handler mHandlerStatic;
    /**
     * Filled from outside; getHalStreamByBusAddress and createOemAudioHalStreamPatches iterate it,
     * so it must be set before either runs.
     */
    public static List<OemAudioHalStream> mOemAudioHalStreams;
    /**
     * Built by createOemAudioHalStreamPatches; the patch lookups read it, so it must exist before
     * any STREAM_PATCH or STREAM_PATCH_FOR_ROUTING client starts or stops.
     */
    public static List<OemAudioHalStreamPatch> mOemAudioHalStreamPatches;
    /**
     * These collaborators stay null until assigned from outside, and initCheck makes start and
     * stop return while any of them is null.
     */
    public static AudioHalWrapper mOemAudioHal;
    public static AudioManager mAudioManager;
    public static CarAudioManager mCarAudioManager;
    public static VolumePolicy mVolumePolicy;

    static {
        // The shared thread is started at class load and is not quit here, so its looper serves
        // all sharing streams for the life of the class.
        HandlerThread handlerThreadStatic = new HandlerThread("OemAudioHalStreamThread");
        handlerThreadStatic.start();
        mHandlerStatic = new Handler(handlerThreadStatic.getLooper());

        mOemAudioHal = null;
        mAudioManager = null;
        mCarAudioManager = null;
        mVolumePolicy = null;
    }

    private final String mName;
    private final int mType;
    private final List<String> mUpstreamBusAddresses;
    private final String mSinkDeviceBusAddress;
    private final Handler mHandler;
    /**
     * Kept in insertion order; the latest-added lookups scan it from the end, so this order
     * decides which client counts as the newest.
     */
    private List<AudioClientInfo> mClientInfos = Collections.synchronizedList(new ArrayList<AudioClientInfo>());

    public String getName() {
        return mName;
    }

    public int getType() {
        return mType;
    }

    public List<String> getUpstreamBusAddresses() {
        return Collections.unmodifiableList(mUpstreamBusAddresses);
    }

    public String getSinkDeviceBusAddress() {
        return mSinkDeviceBusAddress;
    }

    public List<AudioClientInfo> getClientInfos() {
        // Read-only view that still shows later adds and removes.
        return Collections.unmodifiableList(mClientInfos);
    }

    /**
     * Ranks the modes 2, 1, 0 by their index in the list, where a lower index wins and modes
     * outside the list are ignored. Example: enforcers asking 1 then 2 give index 1, then 0, so 2
     * is returned. A winning 0 is turned into UNSET, and no enforcer also gives UNSET.
     */
    private int getEnforceDuckingMode() {
        int enforceDuckingMode = UNSET;

        // Priority: 2 > 1 > 0
        ArrayList<Integer> duckingModePriority = new ArrayList<>();
        duckingModePriority.add(2);
        duckingModePriority.add(1);
        duckingModePriority.add(0);
        // Starts one past the last index, so the first listed mode found always wins over the
        // start value.
        int highestPriorityIndex = duckingModePriority.size();

        List<AudioClientInfo> allClients = getClientInfos();
        for (AudioClientInfo client: allClients) {
            if (client.getStreamType() == StreamType.STREAM_EXTRA_ENFORCER) {
                int duckingModeExtra = client.getExtra().getDuckingMode();
                int idx = duckingModePriority.indexOf(duckingModeExtra);

                if (idx >= 0 && idx < highestPriorityIndex) {
                    highestPriorityIndex = idx;
                    enforceDuckingMode = duckingModeExtra;
                }
            }
        }

        if (enforceDuckingMode == 0) {
            enforceDuckingMode = UNSET; // Unduck is default value. So, Unduck is same with no set. 
        }
        return enforceDuckingMode;
    }

    /**
     * Unlike the ducking mode there is no ranking: each enforcer overwrites the result, so the
     * last enforcer in list order decides, and a channel of 0 from it gives UNSET even if an
     * earlier enforcer set one.
     */
    private int getEnforceSpeakerChannel() {
        int enforceSpeakerChannel = UNSET;

        List<AudioClientInfo> allClients = getClientInfos();
        for (AudioClientInfo client: allClients) {
            if (client.getStreamType() == StreamType.STREAM_EXTRA_ENFORCER) {
                int speakerChannelExtra = client.getExtra().getSpeakerChannel();
                enforceSpeakerChannel = speakerChannelExtra == 0 ? UNSET : client.getExtra().getSpeakerChannel();
            }
        }

        return enforceSpeakerChannel;
    }

    /**
     * Output and patch clients use the volume of the group the policy selects, then play a beep,
     * start their bus when they are its only client, or else only update channel and volume on the
     * running bus. Enforcer clients restart the newest client of the selected group when the usage
     * matches, so the enforced values reach the HAL. Routing-patch clients start their bus with
     * their own group's volume and, when the sink side is waiting, start the sink client as well.
     */
    public void start(AudioClientInfo info) {
        if (initCheck() == false) {
            return;
        }

        if (info.getStreamType() == StreamType.STREAM_OUT 
            || info.getStreamType() == StreamType.STREAM_PATCH) {
            int volGroupId = getHighestPriorityVolumeGroupId();
            // Only logged: the policy's group, not the client's own, still sets the volume read
            // below.
            if (info.getVolumeGroupId() != volGroupId) {
                Log.w(TAG, getLogHeader() + "Different volume group priority: Expected " + info.getVolumeGroupId() + ", but got " + volGroupId);
            }

            int volume = mCarAudioManager.getGroupVolume(volGroupId);

            // Individual Control - BeepPlayer
            if (info.getExtra().getBeepType() != UNSET) {
                // A beep client returns here, so it skips the patch, ducking and bus-start steps.
                mOemAudioHal.playBeep(volume, info.getExtra().getBeepType());
                return;
            }

            // Connect Patch Stream if Sink Stream corresponds to this info
            if (info.getStreamType() == StreamType.STREAM_PATCH) {
                OemAudioHalStreamPatch patch = getPatchBySinkAddress(info.getBusAddress());
                // A connected patch means the sink is already running; returning skips ducking and
                // bus start for this client.
                if (patch.isConnected()) {
                    Log.w(TAG, "Patch Stream is already connected. sink bus address" + info.getBusAddress());
                    return;
                } else {
                    patch.setSinkAudioClient(info);
                    // With both ends known the patch connects now; otherwise it waits until the
                    // routing client of the source bus starts and restarts this sink client.
                    if (patch.isPrepare()) {
                        patch.connect();
                        Log.d(TAG, "Started Patch Stream for sink bus address: " + info.getBusAddress());
                    } else {
                        Log.w(TAG, "Patch Stream is not connected. Source stream is not prepared. sink bus address" + info.getBusAddress());
                    }
                }
            }
            
            // Apply the ducking mode of this client (or the enforced one) to its bus.
            setDuckingModeHal(info);

            // addClientInfo adds the client before calling start, so a count of 1 means this
            // client is the first on its bus; an enforced channel replaces the client's own.
            if (countClientsWithBusAddress(info.getBusAddress()) == 1) {
                mOemAudioHal.start(info.getBusAddress(), volume, getEnforceSpeakerChannel() != UNSET
                        ? getEnforceSpeakerChannel() : info.getExtra().getSpeakerChannel());
            } 
            else if (countClientsWithBusAddress(info.getBusAddress()) > 1) {
                // The speaker channel follows the client that is started last.
                setSpeakerChannelHal(info);
 
                // The bus is already started by another client, so only the current volume is resent.
                mOemAudioHal.setVolume(info.getBusAddress(), volume);
                Log.d(TAG, getLogHeader() + " has been already started. Set volume only");
                return;
            } 

        } else if (info.getStreamType() == StreamType.STREAM_EXTRA_ENFORCER) {
            int volGroupId = getHighestPriorityVolumeGroupId();
            // This lookup skips enforcers, so head is a playback client.
            AudioClientInfo head = getLatestAddedClientByVolumeGroupId(volGroupId);
            if (head != null && head != info) {
                if (head.getUsage() != info.getUsage()) 
                    return;
                // Re-running start for head takes the output path, where the enforced ducking mode
                // and channel now include this enforcer.
                start(head);
            }
        } else if (info.getStreamType() == StreamType.STREAM_PATCH_FOR_ROUTING) {
            Log.d(TAG, "Started Patch Stream for handle bus address: " + info.getBusAddress());
            // Uses the client's own volume group, not the one the policy selects.
            int volume = mCarAudioManager.getGroupVolume(info.getVolumeGroupId());
            mOemAudioHal.start(info.getBusAddress(), volume, info.getExtra().getSpeakerChannel());

            // connect Patch Stream if Source Stream corresponds to this info
            OemAudioHalStreamPatch patch = getPatchBySourceAddress(info.getBusAddress());
            // If the sink client is already set, starting it again reaches the connect step in the
            // sink stream's own start.
            if (patch.isConnected() == false) {
                patch.setSourceAudioClient(info);
                if (patch.isPrepare()) {                
                    // Called directly on the current thread, not posted to the sink stream's
                    // handler.
                    patch.getSinkHalStream().start(patch.getSinkAudioClientInfo());
                }
            }
        }
    }

    /**
     * removeClientInfo drops the client from the list before calling this, and the count and
     * lookups below rely on that.
     */
    public void stop(AudioClientInfo info) {
        if (initCheck() == false) {
            return;
        }

        if (info.getStreamType() == StreamType.STREAM_OUT 
            || info.getStreamType() == StreamType.STREAM_PATCH) {
            // Disconnect Patch Stream if Sink Stream corresponds to this info
            if (info.getStreamType() == StreamType.STREAM_PATCH) {
                OemAudioHalStreamPatch patch = getPatchBySinkAddress(info.getBusAddress());
                // An unconnected patch still lets the bus stop and the remaining clients restart.
                if (patch.isConnected() == false) {
                    Log.w(TAG, "Stop() error. Patch Stream was not connected. Sink address: " + info.getBusAddress());
                } else {
                    patch.disconnect();
                }
            }

            // Zero means the removed client was the last one on its bus.
            if (countClientsWithBusAddress(info.getBusAddress()) == 0) {
                mOemAudioHal.stop(info.getBusAddress());
            }

            // Restarts the newest client of the selected group so its volume, ducking mode and
            // channel apply again; a beep client is not played again.
            int volGroupId = getHighestPriorityVolumeGroupId();
            AudioClientInfo head = getLatestAddedClientByVolumeGroupId(volGroupId);
            if (head != null && head.getExtra().getBeepType() == UNSET) {
                start(head);
            }
        } else if (info.getStreamType() == StreamType.STREAM_EXTRA_ENFORCER) {
            int volGroupId = getHighestPriorityVolumeGroupId();
            AudioClientInfo head = getLatestAddedClientByVolumeGroupId(volGroupId);
            if (head != null && head != info) {
                // Restore only a client with the same usage as the released enforcer.
                if (head.getUsage() != info.getUsage()) 
                    return;
                start(head);
            }
        } else if (info.getStreamType() == StreamType.STREAM_PATCH_FOR_ROUTING) {
            // Stops the routing bus without touching the patch; the patch is only disconnected
            // when its sink client stops.
            mOemAudioHal.stop(info.getBusAddress());
        }
    }

    /**
     * An enforced ducking mode, when one is set, replaces the client's own mode on the client's
     * bus.
     */
    private void setDuckingModeHal(AudioClientInfo info) {
        //setDuckingMode
        if (getEnforceDuckingMode() != UNSET 
            && info.getUsage() == info.getUsage()) {
            mOemAudioHal.setDuckingMode(info.getBusAddress(), getEnforceDuckingMode());
            Log.d(TAG, getName() + ": Apply enforceDuckingMode. getEnforceDuckingMode() : " + getEnforceDuckingMode());
        } else {
            mOemAudioHal.setDuckingMode(info.getBusAddress(), info.getExtra().getDuckingMode());
        }
    }

    /**
     * An enforced speaker channel, when one is set, replaces the client's own channel on the
     * client's bus.
     */
    private void setSpeakerChannelHal(AudioClientInfo info) {
        //setSpeakerChannel
        if (getEnforceSpeakerChannel() != UNSET 
            && info.getUsage() == info.getUsage() ) {
            mOemAudioHal.setSpeakerChannel(info.getBusAddress(), getEnforceSpeakerChannel());
            Log.d(TAG, getName() + ": Apply EnforceSpeakerChannel. getEnforceSpeakerChannel() : " + getEnforceSpeakerChannel());
        } else {
            mOemAudioHal.setSpeakerChannel(info.getBusAddress(), info.getExtra().getSpeakerChannel());
        }
    }
    
    /**
     * With useOwnHandler each stream starts a thread named after itself; otherwise all such
     * streams share the class thread, so their add and remove work runs one after another.
     */
    public OemAudioHalStream(String name, int type, List<String> upstreamBusAddresses, String sinkAddress, boolean useOwnHandler) {
        mName = name;
        mType = type;
        mUpstreamBusAddresses = upstreamBusAddresses;
        mSinkDeviceBusAddress = sinkAddress;
        if (useOwnHandler) {
            HandlerThread handlerThread = new HandlerThread("OemAudioHalStreamThread." + name);
            handlerThread.start();
            mHandler = new Handler(handlerThread.getLooper());
        } else {
            mHandler = mHandlerStatic;
        }
    }

    /**
     * One entry per client in list order, with enforcers and duplicates included.
     */
    public List < Integer > getAllVolumeGroupIds() {
        List < Integer > volumeGroupIds = new ArrayList < > ();
        for (AudioClientInfo client: mClientInfos) {
            volumeGroupIds.add(client.getVolumeGroupId());
        }
        return volumeGroupIds;
    }

    public void addClientInfo(AudioClientInfo info) {
        mHandler.post(() -> {
            // Adding a client already in the list by equals does nothing, so start runs once per
            // added client.
            if (!mClientInfos.contains(info)) {
                writeLogInfo("addClientInfo", info);
                mClientInfos.add(info);
                start(info);
            }
        });
    }

    public void removeClientInfo(AudioClientInfo info) {
        mHandler.post(() -> {
            // stop runs only when the client was actually in the list.
            if (mClientInfos.remove(info)) {
                writeLogInfo("removeClientInfo", info);
                stop(info);
            }
        });
    }

    private void writeLogInfo(String traceTitle, AudioClientInfo info) {
        boolean isBeepPlayer = info.getExtra().getBeepType() != UNSET;
        
        if (!isBeepPlayer) {
            Log.d(TAG, traceTitle + " info: " + info.toString());
            // The extra is logged only when it differs from a default-built one.
            if (!info.getExtra().equals(new AudioClientInfoExtra.Builder().build())) {
                Log.d(TAG, traceTitle + " extra: " + info.getExtra().toString());
            }
        }
    }

    public int countClientsWithBusAddress(String busAddress) {
        int count = 0;
        for (AudioClientInfo client: mClientInfos) {
            // Counts clients of every stream type, enforcers included, whose address matches by
            // equals.
            if (client.getBusAddress().equals(busAddress)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Checks the configured upstream addresses, not the addresses of current clients.
     */
    public boolean containsBusAddress(String busAddr) {
        return mUpstreamBusAddresses.contains(busAddr);
    }

    /**
     * Scans backwards so the most recently added match wins; enforcers never match, and null means
     * none.
     */
    public AudioClientInfo getLatestAddedClientByVolumeGroupId(int volumeGroupId) {
        for (int i = mClientInfos.size() - 1; i >= 0; i--) {
            AudioClientInfo client = mClientInfos.get(i);
            if (client.getVolumeGroupId() == volumeGroupId && client.getStreamType() != StreamType.STREAM_EXTRA_ENFORCER) {
                return client;
            }
        }
        return null;
    }

    public AudioClientInfo getLatestAddedClientByUsage(int usage) {
        for (int i = mClientInfos.size() - 1; i >= 0; i--) {
            AudioClientInfo client = mClientInfos.get(i);
            if (client.getUsage() == usage && client.getStreamType() != StreamType.STREAM_EXTRA_ENFORCER) {
               return client;
            }
        }
        return null;
    }

    /**
     * Unlike the two lookups above, enforcer clients can match here.
     */
    public AudioClientInfo getLatestAddedClientByStreamType(StreamType streamType) {
        for (int i = mClientInfos.size() - 1; i >= 0; i--) {
            AudioClientInfo client = mClientInfos.get(i);
            if (client.getStreamType() == streamType) {
                return client;
            }
        }
        return null;
    }

    /**
     * Enforcers add no group, so they cannot change which group the policy selects.
     */
    private List < Integer > getValidVolumeGroupIds() {
        List < Integer > volumeGroupIdsbyType = new ArrayList < > ();
        for (AudioClientInfo info: mClientInfos) {
            if (info.getStreamType() != StreamType.STREAM_EXTRA_ENFORCER) {
                volumeGroupIdsbyType.add(info.getVolumeGroupId());
            }
        }
        return volumeGroupIdsbyType;
    }

    public int getHighestPriorityVolumeGroupId() {
        List < Integer > compareToVolGroupIds = getValidVolumeGroupIds();

        // The policy picks from this candidate list, which may be empty or hold duplicates.
        return mVolumePolicy.getSelectedVolumeGroupId(compareToVolGroupIds);
    }

    public static OemAudioHalStream getHalStreamByBusAddress(String busAddress) {
        // The first stream listing the address wins; null when no stream lists it.
        for (OemAudioHalStream halStream: mOemAudioHalStreams) {
            for (String addr: halStream.getUpstreamBusAddresses()) {
                if (addr.equals(busAddress)) {
                    return halStream;
                }
            }
        }
        return null;
    }

    /*
     * Creates a patch for every stream that has a sink device bus address,
     * from the stream's first upstream bus address to that sink address.
     */
    public static void createOemAudioHalStreamPatches() {
        mOemAudioHalStreamPatches = new ArrayList<OemAudioHalStreamPatch>();
        for (OemAudioHalStream h : mOemAudioHalStreams) {
            String sinkAddress = h.getSinkDeviceBusAddress();
            if (sinkAddress == null || sinkAddress.isEmpty()) {
                continue;
            }
            // The patch constructor looks up both streams at once, so every stream must already be
            // in mOemAudioHalStreams, and each stream with a sink needs at least one upstream
            // address.
            OemAudioHalStreamPatch patch = new OemAudioHalStreamPatch(h.getUpstreamBusAddresses().get(0), sinkAddress);
            mOemAudioHalStreamPatches.add(patch);

            Log.d(TAG, "Created OemAudioHalStreamPatch. Source: " + h.getUpstreamBusAddresses().get(0) + ", Sink: " + sinkAddress);
        }
    }

    public OemAudioHalStreamPatch getPatchBySinkAddress(String sinkAddress) {
        // First patch whose sink matches by equals; null when none does.
        for (OemAudioHalStreamPatch p : mOemAudioHalStreamPatches) {
            if (p.getSinkAddress().equals(sinkAddress)) {
                return p;
            }
        }
        return null;
    }

    public OemAudioHalStreamPatch getPatchBySourceAddress(String sourceAddress) {
        for (OemAudioHalStreamPatch p : mOemAudioHalStreamPatches) {
            if (p.getSourceAddress().equals(sourceAddress)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Posts one start per client instead of starting inline, so each runs on the handler after any
     * add or remove already queued; the list lock only covers the iteration.
     */
    public void reset() {
        // Re-apply the HAL settings of every client
        synchronized (mClientInfos) {
            for (AudioClientInfo client : mClientInfos) {
                mHandler.post(() -> {
                    start(client);
                });
            }
        }
    }

    /**
     * Checks every dependency before returning, so each missing one is logged and not just the
     * first.
     */
    public boolean initCheck() {
        boolean res = true;
        if (mHandler == null) {
            Log.e(TAG, "initCheck() failed - mHandler is null. Stream Name : " + getName());
            res = false;
        }
        if (mAudioManager == null) {
            Log.e(TAG, "initCheck() failed - mAudioManager is null. Stream Name : " + getName());
            res = false;
        }
        if (mCarAudioManager == null) {
            Log.e(TAG, "initCheck() failed - mCarAudioManager is null. Stream Name : " + getName());
            res = false;
        }
        if (mOemAudioHal == null) {
            Log.e(TAG, "initCheck() failed - mOemAudioHal is null. Stream Name : " + getName());
            res = false;
        }
        if (mVolumePolicy == null) {
            Log.e(TAG, "initCheck() failed - mVolumePolicy is null. Stream Name : " + getName());
            res = false;
        }
        return res;
    }

    private String getLogHeader() {
        // Log prefix with the stream name in brackets, such as "(name) ".
        return "(" + getName() + ") ";
    }
}
