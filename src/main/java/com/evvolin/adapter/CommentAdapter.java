/*
 * Supplies a list view with one row per ContactInfo, showing level, user name, description and a
 * line joining time and source. getView inflates the row layout only when no recycled view is
 * passed. It looks up the four TextViews once into a ViewHolder kept as the view's tag, then fills
 * them from the record at that position. The list is kept as passed, not copied.
 */
package com.evvolin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.model.ContactInfo;

import java.util.List;

/**
 * Binds each ContactInfo to one row.
 */
public class CommentAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * Shared across getView calls and reassigned at the start of each, so it only ever points at
	 * the row being bound right now.
	 */
	ViewHolder holder = null;
	private Context context;
	private List<ContactInfo> comments;

	public CommentAdapter(Context context, List<ContactInfo> comments) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.comments = comments;
	}

	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public Object getItem(int i) {
		return comments.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The id is the position itself, so it changes whenever items move in the list.
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_comment_layout, null);
			holder.levelView = (TextView) convertView
					.findViewById(R.id.item_comment_ofc_level_tv);
			holder.descView = (TextView) convertView
					.findViewById(R.id.item_comment_ofc_desc_tv);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.item_comment_ofc_name_tv);
			holder.sourceView = (TextView) convertView
					.findViewById(R.id.item_comment_ofc_source_tv);
			// Keeping the holder on the view lets the else branch skip the findViewById lookups
			// when the row is reused.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.levelView.setText(comments.get(position).getLevel());
		holder.nameView.setText(comments.get(position).getUserName());
		holder.descView.setText(comments.get(position).getDesc());

		// Time and source are joined by four spaces. Java string concatenation prints a null
		// part as "null".
		holder.sourceView.setText(comments.get(position).getTime() + "    " + comments.get(position).getSource());

		return convertView;
	}

	public final class ViewHolder {
		public TextView levelView;
		public TextView descView;
		public TextView nameView;
		public TextView sourceView;
	}

}
