package drarilix.audio;

parcelable AudioModeAttributes;
