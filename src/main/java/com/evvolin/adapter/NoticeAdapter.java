/*
 * Binds Summary entries to notice rows that show a title, a line with the publish time, and the
 * notice id. getView inflates item_notice_layout only when no recycled row is given and keeps the
 * found views in a NoticeViewHolder stored as the row's tag. When the source is present it is
 * added to the time line.
 */
package com.evvolin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.model.Summary;

import java.util.ArrayList;

/**
 * 公告表显示
 */
public class NoticeAdapter extends BaseAdapter{
    // 数据源
    private ArrayList<Summary> items;
    // 页面显示
    private Context context;
    private LayoutInflater inflater;
    /**
     * Holds the holder of the last row bound; every getView call reassigns it before use.
     */
    NoticeViewHolder holder = null;

    // 构造函数
    public NoticeAdapter(Context context, ArrayList<Summary> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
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
        // The position serves as the id; the notice's own id is written into noticeIdText instead.
        return position;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // Inflates and stores the holder on the row only for a new row; a recycled row gets its
        // holder back from the tag.
        if (convertView == null) {
            holder = new NoticeViewHolder();
            row = inflater.inflate(R.layout.item_notice_layout, null);
            holder.titleText = (TextView) row.findViewById(R.id.item_notice_tv1);
            holder.timeSourceText = (TextView) row.findViewById(R.id.item_notice_tv2);
            holder.noticeIdText = (TextView) row.findViewById(R.id.item_notice_id);
            row.setTag(holder);
        } else {
            holder = (NoticeViewHolder) row.getTag();
        }
        holder.titleText.setText(items.get(position).getTitle());
        // A source that is null, empty or the literal text "null" counts as absent and only the
        // time is shown; any other source follows the time after a gap and a source label.
        if (items.get(position).getSource() == null || items.get(position).getSource().equals("") || items.get(position).getSource().equals("null")) {
            holder.timeSourceText.setText("发布时间：" + items.get(position).getTime());
        } else {
            holder.timeSourceText.setText("发布时间：" + items.get(position).getTime() + "    来源：" + items.get(position).getSource());
        }
        // String.valueOf keeps setText from treating the numeric id as a string resource id.
        holder.noticeIdText.setText(String.valueOf(items.get(position).getId()));
        return row;
    }

    public final class NoticeViewHolder {
        public TextView titleText;
        public TextView timeSourceText;
        public TextView noticeIdText;
    }
}
