// Stand-in for the Rong IM parcel helpers (io.rong.common): not served as a plain jar. Null-safe
// reads and writes of strings and parcelables, in the order the caller gives.
package io.rong.common;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelUtils {

	public static void writeToParcel(Parcel out, String value) {
		out.writeString(value);
	}

	public static String readFromParcel(Parcel in) {
		return in.readString();
	}

	public static void writeToParcel(Parcel out, Parcelable value) {
		out.writeParcelable(value, 0);
	}

	public static <T extends Parcelable> T readFromParcel(Parcel in, Class<T> type) {
		return in.readParcelable(type.getClassLoader());
	}
}
