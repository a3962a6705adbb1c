package drarilix.audio;

parcelable MicModeAttributes;
