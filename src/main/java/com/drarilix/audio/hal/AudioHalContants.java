package com.drarilix.audio.hal;

/** Constants in the Audio HAL. */
public final class AudioHalContants {

    /**
     * The Stream Type is initialized to {@link #OEM_AUDIO_STREAM_TYPE_UNKNOWN}.
     */
    public static final int OEM_AUDIO_STREAM_TYPE_UNKNOWN = -1;

    /** A Stream Type for the media. */
    public static final int OEM_AUDIO_STREAM_TYPE_OUT_MEDIA = 0;

    /** A Stream Type for navigation. */
    public static final int OEM_AUDIO_STREAM_TYPE_OUT_NAVI = 1;

    /** A Stream Type for the navigation warning. */
    public static final int OEM_AUDIO_STREAM_TYPE_OUT_NAV_WARNING = 2;

    /** A Stream Type for the beep. */
    public static final int OEM_AUDIO_STREAM_TYPE_OUT_BEEP = 3;

    /** A Stream Type for phone calls. */
    public static final int OEM_AUDIO_STREAM_TYPE_OUT_PHONE = 4;

    /** A Stream Type for the siri. */
    public static final int OEM_AUDIO_STREAM_TYPE_OUT_SIRI = 5;

    /** A Stream Type for RSE talking. */
    public static final int OEM_AUDIO_STREAM_TYPE_OUT_RSE_TALKING = 6;

    /** A Stream Type for the primary microphone input. */
    public static final int OEM_AUDIO_STREAM_TYPE_IN_PRIMARY_MIC = 100;

    /** A Stream Type for driver voice. */
    public static final int OEM_AUDIO_STREAM_TYPE_PATCH_DRIVER_VOICE = 200;

    /** A Stream Type for external tuners. */
    public static final int OEM_AUDIO_STREAM_TYPE_PATCH_EXTERNAL_TUNER = 201;

    /** A Stream Type for the Bluetooth call. */
    public static final int OEM_AUDIO_STREAM_TYPE_PATCH_BLUETOOTH_CALL = 202;

    /** Beep type: Default */
    public static final int OEM_AUDIO_BEEP_TYPE_DEFAULT = 0;

    /** Beep type: IME */
    public static final int OEM_AUDIO_BEEP_TYPE_IME = 1;
}
