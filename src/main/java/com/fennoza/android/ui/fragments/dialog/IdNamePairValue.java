package com.fennoza.android.ui.fragments.dialog;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A row's id and name (an area, a context...), passed between the lists and the pickers. Two
 * values are equal when their ids are; an ArrayAdapter shows the name.
 */
public class IdNamePairValue implements Parcelable {

	private final int id;
	private final String name;

	public IdNamePairValue(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof IdNamePairValue && ((IdNamePairValue) o).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
	}

	public static final Parcelable.Creator<IdNamePairValue> CREATOR = new Parcelable.Creator<IdNamePairValue>() {
		@Override
		public IdNamePairValue createFromParcel(Parcel in) {
			return new IdNamePairValue(in.readInt(), in.readString());
		}

		@Override
		public IdNamePairValue[] newArray(int size) {
			return new IdNamePairValue[size];
		}
	};
}
