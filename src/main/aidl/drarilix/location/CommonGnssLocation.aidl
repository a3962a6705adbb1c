package drarilix.location;

parcelable CommonGnssLocation;
