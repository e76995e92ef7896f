/*
 * Holds one gallery entry: its file name, thumbnail bitmap, type string and an int value, all
 * fixed at construction.
 */
package az.elbey.ireporter.adapter;

import android.graphics.Bitmap;

public class GalleryAdapterItem {

	private String name;
	private int value;
	private Bitmap thumbnail;
	private String type;

	public GalleryAdapterItem(String name, int value, Bitmap thumbnail,
			String type) {
		this.name = name;
		this.value = value;
		this.thumbnail = thumbnail;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public Bitmap getThumbnail() {
		return thumbnail;
	}

	public String getType() {
		return type;
	}
}
