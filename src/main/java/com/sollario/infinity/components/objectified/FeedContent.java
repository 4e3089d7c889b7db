package com.sollario.infinity.components.objectified;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * One item of a feed: its values as strings, keyed by field name. Parcelable (and deliberately not
 * Serializable) so it travels in intents and bundles.
 */
public class FeedContent implements Parcelable {
	public HashMap<String, String> strings = new HashMap<String, String>();

	public FeedContent() { }

	/**
	 * Reads a count, then key and value pairs, in the order writeToParcel writes them. Both must
	 * stay in step.
	 */
	protected FeedContent(Parcel in) {
		int size = in.readInt();
		for(int i=0;i<size;++i){
			String key = in.readString();
			String value = in.readString();
			strings.put(key, value);
		}
	}

	/**
	 * Never null: a missing key or value gives "".
	 */
	public String get(String key) {
		// strings is public and may have been set to null.
		if(strings != null){
			String value = strings.get(key);
			if(value != null){
				return value;
			}
		}
		return "";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A null map is written as size zero, so reading it back gives an empty map, not null.
		if(strings == null){
			dest.writeInt(0);
			return;
		}
		dest.writeInt(strings.size());
		// HashMap order is arbitrary, but each key is written next to its value, so pairs stay
		// matched.
		for(Map.Entry<String, String> entry : strings.entrySet()){
			dest.writeString(entry.getKey());
			dest.writeString(entry.getValue());
		}
	}

	public static final Parcelable.Creator<FeedContent> CREATOR = new Parcelable.Creator<FeedContent>() {
		@Override
		public FeedContent createFromParcel(Parcel in) {
			return new FeedContent(in);
		}

		@Override
		public FeedContent[] newArray(int size) {
			return new FeedContent[size];
		}
	};
}
