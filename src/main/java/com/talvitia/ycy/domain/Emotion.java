/*
 * Holds one emotion and moves it between components as a Parcelable. writeToParcel writes the six
 * fields in a fixed order, and CREATOR reads them back in that same order into a fresh instance.
 * Adding or reordering a field means changing both sequences together, or values land in the wrong
 * fields.
 */
package com.talvitia.ycy.domain;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One emotion of a pack; imageUrl2 is the template for making one from a photo, frames the JSON
 * frames of an animated template.
 */
public class Emotion implements Parcelable {
	private int id;
	private String imageUrl;
	private String imageUrl2;
	private String transRect;
	private int frameRate;
	private String frames;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getImageUrl() {
		return imageUrl;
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

	public int getFrameRate() {
		return frameRate;
	}

	public void setFrameRate(int frameRate) {
		this.frameRate = frameRate;
	}

	public String getFrames() {
		return frames;
	}

	public void setFrames(String frames) {
		this.frames = frames;
	}

	/**
	 * Requires imageUrl to be set. Only the lowercase .gif suffix matches.
	 */
	public boolean isGif() {
		return imageUrl.endsWith(".gif");
	}

	/**
	 * Zero, as no file descriptors are written into the parcel.
	 */
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		out.writeString(imageUrl);
		out.writeString(imageUrl2);
		out.writeString(transRect);
		out.writeInt(frameRate);
		out.writeString(frames);
	}

	/**
	 * Android unmarshals through a public static field with exactly this name.
	 */
	public static final Parcelable.Creator<Emotion> CREATOR = new Parcelable.Creator<Emotion>() {
		public Emotion createFromParcel(Parcel in) {
			Emotion o = new Emotion();
			o.id = in.readInt();
			o.imageUrl = in.readString();
			o.imageUrl2 = in.readString();
			o.transRect = in.readString();
			o.frameRate = in.readInt();
			o.frames = in.readString();
			return o;
		}

		// The new array holds only nulls.
		public Emotion[] newArray(int size) {
			return new Emotion[size];
		}
	};
}
