/*
 * Shows ConfigInfo entries in the same OFC row layout as the plain list, with button1 used to set
 * or clear an OFC choice. getView inflates a row only when none is recycled, keeps its views in an
 * OfcSettingViewHolder on the row's tag, and rebinds text, icon and button label on every call. A
 * tap on button1 sends the clicked view, the item's id as text and the position to the
 * OnOfcActionListener given to the constructor.
 */
package com.evvolin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.model.ConfigInfo;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * OFC选择列表
 *
 */
public class OfcSettingAdapter extends BaseAdapter{
    // 控件
    private ListView listView;
    // 数据源
    private List<ConfigInfo> items;
    // 页面显示
    private Context context;
    private LayoutInflater inflater;
    /**
     * Given once in the constructor and called on every button1 tap.
     */
    private OnOfcActionListener listener;
    // viewholder
    OfcSettingViewHolder holder = null;

    // 构造函数
    public OfcSettingAdapter(ListView listView, Context context, List<ConfigInfo> items, OnOfcActionListener listener) {
        this.context = context;
        this.listView = listView;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.listener = listener;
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
        if (convertView == null) {
            holder = new OfcSettingViewHolder();
            row = inflater.inflate(R.layout.item_ofc_layout, null);
            holder.nameText = (TextView) row.findViewById(R.id.item_ofc_name);
            holder.numText = (TextView) row.findViewById(R.id.item_ofc_num2);
            holder.yearText = (TextView) row.findViewById(R.id.item_ofc_year2);
            holder.companyText = (TextView) row.findViewById(R.id.item_ofc_company);
            holder.goodText = (TextView) row.findViewById(R.id.item_ofc_good2);
            holder.phone1Text = (TextView) row.findViewById(R.id.item_ofc_phonenumber1);
            holder.phone2Text = (TextView) row.findViewById(R.id.item_ofc_phonenumber2);
            holder.button1 = (TextView) row.findViewById(R.id.item_ofc_btn1);
            holder.button2 = (TextView) row.findViewById(R.id.item_ofc_btn2);
            holder.iconImage = (ImageView) row.findViewById(R.id.item_ofc_iv);
            holder.vIcon = (ImageView) row.findViewById(R.id.item_ofc_v);

            holder.button1.setTag(position);

            row.setTag(holder);
        } else {
            holder = (OfcSettingViewHolder) row.getTag();
        }
        // Captured as a final String so the click handler reports this row's OFC id as text.
        final String num = String.valueOf(items.get(position).getId());
        // The id is shown as text and the same string is passed to the listener on a tap.
        holder.numText.setText(num);
        holder.nameText.setText(items.get(position).getName());
        // An out of exactly 1 shows the company name alone; any other value puts the company label
        // in front of it.
        if (items.get(position).getOut() == 1) {
            holder.companyText.setText(items.get(position).getCompanyName());
        }else {
            holder.companyText.setText("公司：" + items.get(position).getCompanyName());
        }
        holder.yearText.setText(items.get(position).getWorkTime());
        holder.goodText.setText(items.get(position).getGoodRate());
        // Concatenating with "" turns the phone number into text before setText.
        holder.phone2Text.setText("" + items.get(position).getPhone());
        String url = items.get(position).getUrl();
        // Picasso loads the icon asynchronously, and a new load into a recycled ImageView replaces
        // any earlier request for that view.
        Picasso.with(context).load(url).into(holder.iconImage);

        // The label follows getSelected on every bind, so a recycled row cannot keep the previous
        // item's label.
        if (items.get(position).getSelected()) {
            holder.button1.setText("取消设置");
        } else {
            holder.button1.setText("设为OFC");
        }

        // A new handler is set on every bind, so a recycled row's button reports this item's id
        // and position rather than those of the row's previous item.
        holder.button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onButtonClick(v, num, position);
            }
        });

        return row;
    }

    public final class OfcSettingViewHolder {
        public TextView nameText;
        public TextView numText;
        public TextView yearText;
        public TextView companyText;
        public TextView goodText;
        public TextView phone1Text;
        public TextView phone2Text;
        public TextView button1;
        public TextView button2;
        public ImageView iconImage;
        public ImageView vIcon;
    }

    /**
     * id receives the item's OFC id as a string, not its list position.
     */
    public interface OnOfcActionListener {
        public void onButtonClick(View view, String id, int position);
    }
}
