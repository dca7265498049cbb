package com.evvolin.view.multifile;

import java.util.ArrayList;
import java.util.List;

/**
 * The images of one folder of the device's media store.
 */
public class Album {

	public List<ImageItem> images = new ArrayList<ImageItem>();
}
