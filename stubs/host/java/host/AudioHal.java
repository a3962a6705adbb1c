/*
 * Host stand-in: the audio HAL (a device), served and declared as
 * vendor.mobis.audiohal.IAudioHal/default. A plain head unit's streams with their bus addresses,
 * the sound settings it is given, its tuning versions, and a printed line for each call.
 */
package host;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vendor.mobis.audiohal.IAudioHal;
import vendor.mobis.audiohal.StreamInfo;

/**
 * Plays and routes nothing: getStreamInfoList builds the same five streams on each call, each two
 * channels at 48 kHz, and only TUNER has a sink bus. Every other setter only prints, except
 * setSoundSetting. Sound settings are the only state kept, and a setting never set reads -1.
 */
class AudioHal extends IAudioHal.Stub {
    private final Map<String, Integer> mSoundSettings = new HashMap<>();

    private static void print(String call) {
        HeadUnit.println("audiohal: " + call);
    }

    private static StreamInfo stream(int id, String name, int type, String sink,
            String... upstreamBusAddresses) {
        StreamInfo info = new StreamInfo();
        info.id = id;
        info.channelName = name;
        info.type = type;
        info.upstreamBusAddresses = List.of(upstreamBusAddresses);
        info.channelCount = 2;
        info.samplingRate = 48000;
        info.sinkDeviceBusAddress = sink;
        return info;
    }

    @Override
    public StreamInfo[] getStreamInfoList() {
        return new StreamInfo[] {
                stream(0, "MEDIA", 0, null, "BUS00_MEDIA"),
                stream(1, "NAVI", 1, null, "BUS01_NAVI", "BUS02_ASSISTANT"),
                stream(2, "BEEP", 3, null, "BUS03_SYSTEM"),
                stream(3, "PHONE", 4, null, "BUS04_PHONE"),
                stream(4, "TUNER", 201, "BUS00_MEDIA", "BUS100_TUNER")};
    }

    @Override
    public void setAudioMode(int audioMode, int sourceId) {
        print("setAudioMode " + audioMode + " " + sourceId);
    }

    @Override
    public void setVolume(String busAddress, int volume) {
        print("setVolume " + busAddress + " " + volume);
    }

    @Override
    public void setVolumeFade(String busAddress, int targetVol, int durationMs) {
        print("setVolumeFade " + busAddress + " " + targetVol + " " + durationMs);
    }

    @Override
    public void start(String busAddress, int volume, int speakerChannel) {
        print("start " + busAddress + " " + volume + " " + speakerChannel);
    }

    @Override
    public void stop(String busAddress) {
        print("stop " + busAddress);
    }

    @Override
    public void setSpeakerChannel(String busAddress, int speakerChannel) {
        print("setSpeakerChannel " + busAddress + " " + speakerChannel);
    }

    @Override
    public void setDuckingMode(String busAddress, int duckingMode) {
        print("setDuckingMode " + busAddress + " " + duckingMode);
    }

    @Override
    public void setMicMode(int micMode) {
        print("setMicMode " + micMode);
    }

    @Override
    public void setMicVolume(int micVolume) {
        print("setMicVolume " + micVolume);
    }

    @Override
    public void micStart() {
        print("micStart");
    }

    @Override
    public void micStop() {
        print("micStop");
    }

    @Override
    public void setPowerState(int state) {
        print("setPowerState " + state);
    }

    @Override
    public void setSoundSetting(String setting, int value) {
        print("setSoundSetting " + setting + " " + value);
        mSoundSettings.put(setting, value);
    }

    @Override
    public int getSoundSetting(String setting) {
        return mSoundSettings.getOrDefault(setting, -1);
    }

    @Override
    public void setMute(String busAddress, boolean mute) {
        print("setMute " + busAddress + " " + mute);
    }

    @Override
    public void setMuteSpeakerChannel(int speakerChannel, boolean mute) {
        print("setMuteSpeakerChannel " + speakerChannel + " " + mute);
    }

    @Override
    public void setMuteFade(String busAddress, boolean mute, int durationMs) {
        print("setMuteFade " + busAddress + " " + mute + " " + durationMs);
    }

    @Override
    public String getTuningVersionInfo(String componentName) {
        return switch (componentName) {
            case "AUDIO_DSP_AUDIO" -> "SW.AUDIO.012.261201";
            case "AUDIO_DSP_HF" -> "SW.HF.007.261115";
            default -> "";
        };
    }

    @Override
    public void playBeep(int volume, int beepType) {
        print("playBeep " + volume + " " + beepType);
    }
}
