package com.drarilix.audio.hal;

import java.util.List;

/**
 * A wrapper interface around the IAudioHal
 *
 * <p>Surrounds the IAudioHal AIDL interface with a java wrapper for convenience and make it testable
 */

public interface AudioHalWrapper {
    /**
     * Set the Audio Mode
     *
     * @param audioMode The audio mode
     * @param sourceId  The source ID
     */
    void setAudioMode(int audioMode, int sourceId);

    /**
     * Set the Stream Volume
     *
     * @param busAddress The bus address you want to transmit to the HAL
     * @param volume     The volume value of the bus
     */
    void setVolume(String busAddress, int volume);

    /**
     * Set the Stream Volume with a fade.
     *
     * @param busAddress The bus address you want to transmit to the HAL
     * @param targetVol  The target volume value of the bus
     * @param durationMs The fade duration in milliseconds
     */
    void setVolumeFade(String busAddress, int targetVol, int durationMs);

    /**
     * Start the stream on the bus address with the given speaker channel.
     *
     * @param busAddress     The bus address you want to transmit to the HAL
     * @param volume         The volume value of the bus
     * @param speakerChannel The speaker channel
     */
    void start(String busAddress, int volume, int speakerChannel);

    /**
     * Start the stream on the bus address with the default speaker channel.
     *
     * @param busAddress The bus address you want to transmit to the HAL
     * @param volume     The volume value of the bus
     */
    void start(String busAddress, int volume);

    /**
     * Stop the stream on the bus address
     *
     * @param busAddress The bus address you want to transmit to the HAL
     */
    void stop(String busAddress);

    /**
     * Set the speaker channel of the bus address.
     *
     * @param busAddress     The bus address you want to transmit to the HAL
     * @param speakerChannel The speaker channel
     */
    void setSpeakerChannel(String busAddress, int speakerChannel);

    /**
     * Set the Ducking Mode to the bus address.
     *
     * @param busAddress  The bus address you want to transmit to the HAL
     * @param duckingMode The Ducking Mode value
     */
    void setDuckingMode(String busAddress, int duckingMode);

    /**
     * Set the power state.
     *
     * @param state The power state
     */
    void setPowerState(int state);

    /**
     * Set the Audio Control Setting value to the specific setting.
     *
     * @param setting A control setting address
     * @param value   The value to set
     */
    void setSoundSetting(String setting, int value);

    /**
     * Get the Audio Control Setting value with a specific setting.
     *
     * @param setting A control setting address
     * @return -1, if error occurs. Otherwise, the control setting value.
     */
    int getSoundSetting(String setting);

    /**
     * Mutes a stream which corresponds to the busAddress
     *
     * @param busAddress The bus address you want to transmit to the HAL
     * @param mute       If this value is set, the stream is muted.
     */
    void setMute(String busAddress, boolean mute);

    /**
     * Mutes a speaker channel
     *
     * @param speakerChannel The speaker channel
     * @param mute           If this value is set, the speaker channel is muted.
     */
    void setMuteSpeakerChannel(int speakerChannel, boolean mute);

    /**
     * Mutes a stream which corresponds to the busAddress with a fade.
     *
     * @param busAddress The bus address you want to transmit to the HAL
     * @param mute       If this value is set, the stream is muted.
     * @param durationMs The fade duration in milliseconds
     */
    void setMuteFade(String busAddress, boolean mute, int durationMs);

    /**
     * Get version information of tuning values.
     *
     * @param componentName The component name
     * @return A string for the version of the tuning values. Otherwise, an empty string is set.
     */
    String getTuningVersionInfo(String componentName);

    /**
     * Set the Microphone Mode
     *
     * @param micMode The microphone mode
     */
    void setMicMode(int micMode);

    /**
     * Set the Microphone Volume
     *
     * @param micVolume The microphone volume value
     */
    void setMicVolume(int micVolume);

    /** Start recording from microphone */
    void micStart();

    /** Stop recording from microphone */
    void micStop();

    /**
     * Play a beep (tone) sound.
     *
     * @param volume The volume of the beep.
     * @param beepType The type of beep to play. See {@link AudioHalContants} for the list of
     *     available beep types.
     */
    void playBeep(int volume, int beepType);

    /**
     * Get Audio Stream Information
     *
     * @return A list of Stream Information.
     */
    List<AudioHalStreamInfo> getAudioHalStreamInfos();

    /**
     * Registers a death notification for oem audio service. This will make sure the {@code
     * deathRecipient#serviceDied} will be triggered when binder is dead.
     *
     * @param deathRecipient The callback function of service died.
     */
    void linkToDeath(AudioHalDeathRecipient deathRecipient);

    /**
     * Unlinks a death notification for oem audio service. After unlink death notification, {@code
     * deathRecipient} will no longer be called when binder is dead.
     */
    void unlinkToDeath();

    /** Monitors the death of OEM AudioHAL. */
    interface AudioHalDeathRecipient {
        /**
         * AudioHalWrapperAidl calls this from binderDied only after it has fetched the new HAL
         * binder and linked this recipient to it. Calls made from here therefore go to the
         * restarted service. Volumes, mutes, modes and other settings sent to the old instance are
         * not replayed by the wrapper. This runs on a binder thread, not the thread that
         * registered the recipient.
         */
        void serviceDied();
    }
}
