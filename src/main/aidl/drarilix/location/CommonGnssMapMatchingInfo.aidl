package drarilix.location;

parcelable CommonGnssMapMatchingInfo;
