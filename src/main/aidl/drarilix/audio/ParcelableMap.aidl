package drarilix.audio;

parcelable ParcelableMap;
