package com.evvolin.view.multifile;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the device's images from the media store, grouped by folder, newest first, on every load.
 * The image items are kept, so an image already read comes back as the same ImageItem object
 * until a refresh.
 */
public class AlbumManager {

	private static AlbumManager instance;
	private Context context;
	private Map<String, ImageItem> items = new HashMap<String, ImageItem>();

	public static AlbumManager getInstance() {
		if (instance == null) {
			instance = new AlbumManager();
		}
		return instance;
	}

	public void init(Context context) {
		this.context = context;
	}

	public List<Album> loadAlbums(boolean refresh) {
		if (refresh) {
			items.clear();
		}
		Map<String, Album> folders = new LinkedHashMap<String, Album>();
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_ID}, null, null,
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				Album album = folders.get(cursor.getString(1));
				if (album == null) {
					album = new Album();
					folders.put(cursor.getString(1), album);
				}
				ImageItem item = items.get(cursor.getString(0));
				if (item == null) {
					item = new ImageItem(cursor.getString(0));
					items.put(cursor.getString(0), item);
				}
				album.images.add(item);
			}
			cursor.close();
		}
		return new ArrayList<Album>(folders.values());
	}
}
