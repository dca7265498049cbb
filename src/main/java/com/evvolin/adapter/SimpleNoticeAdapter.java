/*
 * Binds TokenInfo entries to the same notice row layout as NoticeAdapter, showing a title, the
 * publish time and the id. getView inflates a row only when no recycled row is given and keeps its
 * views in a SimpleNoticeViewHolder stored as the row's tag. Unlike NoticeAdapter, the time line
 * never includes a source.
 */
package com.evvolin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.model.TokenInfo;

import java.util.ArrayList;

public class SimpleNoticeAdapter extends BaseAdapter{
    // 数据源
    private ArrayList<TokenInfo> items;
    // 页面显示
    private Context context;
    private LayoutInflater inflater;
    /**
     * Holds the holder of the last row bound; every getView call reassigns it before use.
     */
    SimpleNoticeViewHolder holder = null;

    // 构造函数
    public SimpleNoticeAdapter(Context context, ArrayList<TokenInfo> items) {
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
        return position;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // Inflates and tags a holder only for a new row; a recycled row gets its holder back from
        // the tag.
        if (convertView == null) {
            holder = new SimpleNoticeViewHolder();
            row = inflater.inflate(R.layout.item_notice_layout, null);
            holder.titleText = (TextView) row.findViewById(R.id.item_notice_tv1);
            holder.timeText = (TextView) row.findViewById(R.id.item_notice_tv2);
            holder.noticeIdText = (TextView) row.findViewById(R.id.item_notice_id);
            row.setTag(holder);
        } else {
            holder = (SimpleNoticeViewHolder) row.getTag();
        }

        holder.titleText.setText(items.get(position).getTitle());
        // The time line always has the same label followed by the item's time.
        holder.timeText.setText("发布时间：" + items.get(position).getTime());
        // String.valueOf keeps setText from treating the numeric id as a string resource id.
        holder.noticeIdText.setText(String.valueOf(items.get(position).getId()));
        return row;
    }

    public final class SimpleNoticeViewHolder {
        public TextView titleText;
        public TextView timeText;
        public TextView noticeIdText;
    }
}
