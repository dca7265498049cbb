/*
 * Binds each grid cell to one ImageItem, taking its checked state from the shared selected list at
 * bind time. A tap on a cell's toggle goes to the listener with the row the cell now shows and the
 * cell's mark. The adapter never changes selectedItems itself, so the listener must update that
 * list for later binds to show the same state.
 */
package com.evvolin.view.multifile;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.evvolin.R;
import com.evvolin.activity.MultiUploadActivity;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

/**
 * Grid cells of thumbnails. A tap flips the cell's toggle and reports it; the listener decides
 * whether the pick stands and shows or hides the cell's selected mark.
 */
public class ImageGridAdapter extends BaseAdapter {

	public interface OnItemToggleListener {
		void onItemToggle(ToggleButton toggle, int position, boolean isChecked, Button selectedMark);
	}

	private Context context;
	private ArrayList<ImageItem> items;
	/**
	 * Checked with contains, and ImageItem keeps Object's equals, so a cell shows as picked only
	 * when this list holds the very same ImageItem object.
	 */
	private ArrayList<ImageItem> selectedItems;
	private OnItemToggleListener toggleListener;

	public ImageGridAdapter(Context context, ArrayList<ImageItem> items, ArrayList<ImageItem> selectedItems) {
		this.context = context;
		this.items = items;
		this.selectedItems = selectedItems;
	}

	public void setOnItemToggleListener(OnItemToggleListener toggleListener) {
		this.toggleListener = toggleListener;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_multifile_grid, parent, false);
			// The click listener is attached once per inflated cell and captures that cell's own
			// toggle and mark. It reads the row from the tag, so a recycled cell reports the row
			// it is bound to now.
			final ToggleButton toggle = (ToggleButton) convertView.findViewById(R.id.item_multifile_toggle);
			final Button mark = (Button) convertView.findViewById(R.id.item_multifile_mark);
			toggle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (toggleListener != null) {
						// isChecked already reflects the flip caused by the tap.
						toggleListener.onItemToggle(toggle, (Integer) toggle.getTag(), toggle.isChecked(), mark);
					}
				}
			});
		}
		ToggleButton toggle = (ToggleButton) convertView.findViewById(R.id.item_multifile_toggle);
		boolean selected = selectedItems.contains(items.get(position));
		// The tag is refreshed on every bind, which keeps a recycled cell's clicks pointing at its
		// new row.
		toggle.setTag(position);
		toggle.setChecked(selected);
		convertView.findViewById(R.id.item_multifile_mark).setVisibility(selected ? View.VISIBLE : View.GONE);
		// Loads the file with the default bitmap as placeholder and crops to fill the cell; fit
		// waits until the image view is measured.
		Picasso.with(context).load(new File(items.get(position).getImagePath()))
				.placeholder(new BitmapDrawable(context.getResources(), MultiUploadActivity.defaultBitmap))
				.fit().centerCrop().into((ImageView) convertView.findViewById(R.id.item_multifile_image));
		return convertView;
	}
}
