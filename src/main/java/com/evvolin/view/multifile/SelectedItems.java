package com.evvolin.view.multifile;

import java.util.ArrayList;

/**
 * The images picked so far; static, so a later pick starts from them.
 */
public class SelectedItems {

	public static ArrayList<ImageItem> items = new ArrayList<ImageItem>();
}
