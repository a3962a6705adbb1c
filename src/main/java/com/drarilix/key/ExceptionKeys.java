/*
 * Carries a device string and up to three key-code arrays across processes as an Android
 * Parcelable. writeToParcel and the Parcel constructor share one field order: device, keys, long
 * keys, passible-view keys, with each array preceded by its count. CREATOR routes unparcelling to
 * that constructor.
 */
package com.drarilix.key;

import android.os.Parcel;
import android.os.Parcelable;

public class ExceptionKeys implements Parcelable {

	private static final String TAG = "ExceptionKeys";

	public String device;
	public int[] keys;
	public int[] longKeys;
	public int[] passibleViewKeys;
	public ExceptionKeys() {

	}

	public ExceptionKeys(String device, int[] keys) {
		this.device = device;
		this.keys = keys;
	}
	
	public ExceptionKeys(String device, int[] keys, int[] longKeys) {
		this.device = device;
		this.keys = keys;
		this.longKeys = longKeys;
	}

	public ExceptionKeys(String device, int[] keys, int[] longKeys, int[] passibleViewKeys) {
		this.device = device;
		this.keys = keys;
		this.longKeys = longKeys;
		this.passibleViewKeys = passibleViewKeys;
	}

	public ExceptionKeys(Parcel in) {
		device = in.readString();

		int keysCnt = in.readInt();
		keys = new int[keysCnt];
		in.readIntArray(keys);
		
		int longKeysCnt = in.readInt();
		// A zero count means the writer had a null or empty array, so it reads back as null, never
		// as an empty array. For example, a longKeys of length 0 is written as 0 and restored as
		// null.
		if(longKeysCnt != 0) {
			longKeys = new int[longKeysCnt];
			in.readIntArray(longKeys);
		} else {
			longKeys = null;
		}

		int passibleViewCnt = in.readInt();
		if(passibleViewCnt != 0) {
			passibleViewKeys = new int[passibleViewCnt];
			in.readIntArray(passibleViewKeys);
		} else {
			passibleViewKeys = null;
		}
	}

	public static final Creator<ExceptionKeys> CREATOR = new Creator<ExceptionKeys>() {
		@Override
		public ExceptionKeys createFromParcel(Parcel in) {
			return new ExceptionKeys(in);
		}

		@Override
		public ExceptionKeys[] newArray(int size) {
			return new ExceptionKeys[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(device);
		// The count goes ahead of the array so the reader can allocate an array of the right size
		// before readIntArray fills it; keys must be non-null here.
		out.writeInt(keys.length);
		out.writeIntArray(keys);
		if(longKeys == null || longKeys.length == 0) {
			out.writeInt(0);
		} else {
			out.writeInt(longKeys.length);
			out.writeIntArray(longKeys);
		}
		
		if(passibleViewKeys == null || passibleViewKeys.length == 0) {
			out.writeInt(0);
		} else {
			out.writeInt(passibleViewKeys.length);
			out.writeIntArray(passibleViewKeys);
		}
	}

	/**
	 * Reads only device and keys and leaves longKeys and passibleViewKeys null; anything written
	 * after keys stays unread in the parcel.
	 */
	public static ExceptionKeys newFromParcel(Parcel in) {
		ExceptionKeys except = new ExceptionKeys();
		except.device = in.readString();

		int keysCnt = in.readInt();
		except.keys = new int[keysCnt];

		in.readIntArray(except.keys);

		return except;
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("ExceptionKeysList : ");
		result.append(("device = " + device));
		result.append(" keys = ");
		for (int key : keys) {
			result.append(key + " ");
		}
		return result.toString();
	}
}
