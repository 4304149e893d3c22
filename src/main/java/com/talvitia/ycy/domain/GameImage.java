/*
 * Holds one role image and passes it as a Parcelable, writing five fields in one order and reading
 * them back in the same order through CREATOR. name and imageUrl have setters but no getters, so
 * inside this class only the parcel code reads them.
 */
package com.talvitia.ycy.domain;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A role image of the face game; imageUrl2 is the template, transRect the head box.
 */
public class GameImage implements Parcelable {
	private int id;
	private String name;
	private String imageUrl;
	private String imageUrl2;
	private String transRect;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageUrl2() {
		return imageUrl2;
	}

	public void setImageUrl2(String imageUrl2) {
		this.imageUrl2 = imageUrl2;
	}

	public String getTransRect() {
		return transRect;
	}

	public void setTransRect(String transRect) {
		this.transRect = transRect;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * The order must match createFromParcel exactly: an int, then four strings.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		out.writeString(name);
		out.writeString(imageUrl);
		out.writeString(imageUrl2);
		out.writeString(transRect);
	}

	public static final Parcelable.Creator<GameImage> CREATOR = new Parcelable.Creator<GameImage>() {
		public GameImage createFromParcel(Parcel in) {
			// Fields are assigned directly, which the nested creator may do inside the class.
			GameImage o = new GameImage();
			o.id = in.readInt();
			o.name = in.readString();
			o.imageUrl = in.readString();
			o.imageUrl2 = in.readString();
			o.transRect = in.readString();
			return o;
		}

		public GameImage[] newArray(int size) {
			return new GameImage[size];
		}
	};
}
