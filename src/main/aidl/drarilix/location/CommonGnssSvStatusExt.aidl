package drarilix.location;

parcelable CommonGnssSvStatusExt;
