/*
 * Feeds a ListView with a header row followed by one row per LinkInfo record, showing its user
 * name, amount and time. Position 0 is the header, so each data position is shifted down by one to
 * index mRecord. The two view types keep header and content views from being recycled into each
 * other.
 */
package com.evvolin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.model.LinkInfo;

import java.util.List;

/**
 * 记录表adapter
 */
public class RecordAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Context con;
	private List<LinkInfo> mRecord;

	public RecordAdapter(Context con, List<LinkInfo> record) {
		super();
		this.con = con;
		inflater = LayoutInflater.from(con);
		mRecord = record;
	}

	// 第一行为表头，所以多一行
	@Override
	public int getCount() {
		// An empty list still yields 1, so the header is always shown.
		return mRecord.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// Rows map to records one below their position; for example, row 3 reads mRecord.get(2).
		return position == 0 ? null : mRecord.get(position - 1);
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
		// Together with getViewTypeCount returning 2, this lets getView rely on a recycled
		// convertView having the same layout as the row it is asked to fill.
		return position == 0 ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			ViewHolder holder = new ViewHolder();
			// The header's holder is tagged with all fields null. The recycled branch reads fields
			// only when position != 0, so those nulls are never dereferenced.
			if (position == 0) {
				convertView = inflater.inflate(
						R.layout.item_record_ofc_lv_title_layout, null);
			} else {
				convertView = inflater.inflate(
						R.layout.item_record_ofc_lv_content_layout, null);
				holder.firstText = (TextView) convertView
						.findViewById(R.id.item_record_ofc_lv_content_tv1);
				holder.thirdText = (TextView) convertView
						.findViewById(R.id.item_record_ofc_lv_content_tv3);
				holder.fourthText = (TextView) convertView
						.findViewById(R.id.item_record_ofc_lv_content_tv4);
				holder.firstText.setText(mRecord.get(position - 1).getUserName());
				holder.thirdText.setText(mRecord.get(position - 1).getAmount());
				holder.fourthText.setText(mRecord.get(position - 1).getTime());
			}

			convertView.setTag(holder);
		} else {
			ViewHolder holder = (ViewHolder) convertView.getTag();
			if (position != 0) {
				holder.firstText.setText(mRecord.get(position - 1).getUserName());
				holder.thirdText.setText(mRecord.get(position - 1).getAmount());
				holder.fourthText.setText(mRecord.get(position - 1).getTime());
			}
		}

		return convertView;
	}

	public final class ViewHolder {
		public TextView firstText;
		public TextView secondText;
		public TextView thirdText;
		public TextView fourthText;
	}
}
