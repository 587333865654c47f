/*
 * Pairs small and large image URLs with bitmaps held through SoftReference. The garbage collector
 * may clear a bitmap under memory pressure, after which the getter returns null. The URLs remain
 * available to fetch it again.
 */
package com.um.walking.data;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;

public class ThumbImage {

	private String smallUrl;
	private String largeUrl;
	private SoftReference<Bitmap> smallImage;
	private SoftReference<Bitmap> largeImage;

	public String getSmallUrl() {
		return smallUrl;
	}

	public void setSmallUrl(String smallUrl) {
		this.smallUrl = smallUrl;
	}

	public String getLargeUrl() {
		return largeUrl;
	}

	public void setLargeUrl(String largeUrl) {
		this.largeUrl = largeUrl;
	}

	/**
	 * Returns null both when no bitmap was set and when it has been collected.
	 */
	public Bitmap getSmallImage() {
		return smallImage != null ? smallImage.get() : null;
	}

	/**
	 * A null argument is ignored, so a cached bitmap cannot be cleared through this setter.
	 */
	public void setSmallImage(Bitmap smallImage) {
		if (smallImage != null)
			this.smallImage = new SoftReference<Bitmap>(smallImage);
	}

	public Bitmap getLargeImage() {
		return largeImage != null ? largeImage.get() : null;
	}

	public void setLargeImage(Bitmap largeImage) {
		if (largeImage != null)
			this.largeImage = new SoftReference<Bitmap>(largeImage);
	}
}
