/*
 * Feeds a ListView of transfer rows from maps keyed by the row layout's view id names. Row 0 uses
 * a title layout; every other row shows three text values and a yes/no status image. Unlike
 * RecordAdapter, positions index items directly, so the entry at index 0 stands in for the header
 * and is never read.
 */
package com.evvolin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvolin.R;

import java.util.List;
import java.util.Map;

/**
 * 转让表格Adapter
 */
public class TransferAdapter extends BaseAdapter {

	private Context con;
	private LayoutInflater inflater;
	private List<Map<String, Object>> items;

	public TransferAdapter(Context con, List<Map<String, Object>> items) {
		super();
		this.con = con;
		inflater = LayoutInflater.from(con);
		this.items = items;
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
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Two view types keep the title view from being recycled into a data row, so the holder
		// fetched below has its views set whenever position != 0.
		return position == 0 ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			ViewHolder holder = new ViewHolder();
			if (position == 0) {
				convertView = inflater.inflate(
						R.layout.item_transfer_information_lv_title_layout,
						null);
			} else {
				convertView = inflater.inflate(
						R.layout.item_transfer_information_lv_content_layout,
						null);
				holder.nameText = (TextView) convertView
						.findViewById(R.id.item_transfer_information_lv_content_tv1);
				holder.valueText = (TextView) convertView
						.findViewById(R.id.item_transfer_information_lv_content_tv2);
				holder.dateText = (TextView) convertView
						.findViewById(R.id.item_transfer_information_lv_content_tv3);
				holder.statusImage = (ImageView) convertView
						.findViewById(R.id.item_transfer_information_lv_content_tv4);
			}

			convertView.setTag(holder);
		}
		// Fresh and recycled views both reach this point, so one block binds the data for both.
		ViewHolder holder = (ViewHolder) convertView.getTag();
		if (position != 0) {
				// Each value goes through toString, so every map after index 0 needs all four keys
				// with non-null values, or a NullPointerException follows.
				holder.nameText
						.setText(items
								.get(position)
								.get("item_transfer_information_lv_content_tv1")
								.toString());
				holder.valueText
						.setText(items
								.get(position)
								.get("item_transfer_information_lv_content_tv2")
								.toString());
				holder.dateText
						.setText(items
								.get(position)
								.get("item_transfer_information_lv_content_tv3")
								.toString());
				// Only the exact string "yes" selects the yes image; any other value, including
				// "Yes", shows the no image.
				if (items.get(position)
						.get("item_transfer_information_lv_content_tv4")
						.toString().equals("yes")) {
					holder.statusImage
							.setImageResource(R.mipmap.item_transfer_information_table_yes);
				} else {
					holder.statusImage
							.setImageResource(R.mipmap.item_transfer_information_table_no);
				}
		}

		return convertView;
	}

	public final class ViewHolder {
		public TextView nameText;
		public TextView valueText;
		public TextView dateText;
		public ImageView statusImage;
	}

}
