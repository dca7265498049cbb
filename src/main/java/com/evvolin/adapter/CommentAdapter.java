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
 * Binds each ContactInfo to one row. The view names do not match the fields they show, so go by
 * the setText calls.
 */
public class CommentAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * This is shared across calls and reassigned at the start of every getView.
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
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// levelView shows the name, nameView shows the address and descView shows the phone.
		holder.levelView.setText(comments.get(position).getName());
		holder.nameView.setText(comments.get(position).getAddress());
		holder.descView.setText(comments.get(position).getPhone());

		// Email and company are joined by four spaces. Java string concatenation prints a null
		// part as "null".
		holder.sourceView.setText(comments.get(position).getEmail() + "    " + comments.get(position).getCompany());

		return convertView;
	}

	public final class ViewHolder {
		public TextView levelView;
		public TextView descView;
		public TextView nameView;
		public TextView sourceView;
	}

}
