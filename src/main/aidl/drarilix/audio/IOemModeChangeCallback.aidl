package drarilix.audio;

import drarilix.audio.AudioModeAttributes;
import drarilix.audio.MicModeAttributes;

oneway interface IOemModeChangeCallback {
    void onAudioModeChanged(in AudioModeAttributes ama);
    void onMicModeChanged(in MicModeAttributes mma);
}
