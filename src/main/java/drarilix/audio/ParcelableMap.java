/*
 * Wraps a String-to-String map so that it can be sent through a Parcel; the map is written with
 * writeMap and read back into a new HashMap.
 */
package drarilix.audio;

import android.annotation.NonNull;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public final class ParcelableMap implements Parcelable {

    private final Map<String, String> mMap;

    public ParcelableMap(@NonNull Map<String, String> map) {
        // Keeps the caller's map itself, not a copy, so later changes to it show up in getMap and
        // in what is parceled.
        mMap = map;
    }

    public Map<String, String> getMap() {
        return mMap;
    }

    //====================================  Parcelable Override  ===========================================================

    private ParcelableMap(Parcel in) {
        mMap = new HashMap<>();
        // The received map is always a HashMap, whatever map type the sender held.
        in.readMap(mMap, String.class.getClassLoader(), String.class, String.class);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeMap(mMap);
    }

    public static final Parcelable.Creator<ParcelableMap> CREATOR
            = new Parcelable.Creator<ParcelableMap>() {

        @Override
        public ParcelableMap createFromParcel(Parcel in) {
            return new ParcelableMap(in);
        }

        @Override
        public ParcelableMap[] newArray(int size) {
            return new ParcelableMap[size];
        }
    };

    @NonNull
    @Override
    public String toString() {
        return "ParcelableMap" + mMap;
    }
}
