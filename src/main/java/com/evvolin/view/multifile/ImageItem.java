/*
 * Holds one image's file path, set once at construction.
 */
package com.evvolin.view.multifile;

public class ImageItem {

	private String imagePath;

	public ImageItem(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getImagePath() {
		return imagePath;
	}
}
