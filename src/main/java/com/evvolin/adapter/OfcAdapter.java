/*
 * Shows ConfigInfo entries as OFC rows in item_ofc_layout, with name, id, company, work time, good
 * rate, phone and an icon. getView inflates a row only when none is recycled and keeps its views
 * in an OfcViewHolder on the row's tag. Each bind writes the text fields and starts a Picasso load
 * of the item's url into the icon.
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
 * OFC列表展示
 *
 */
public class OfcAdapter extends BaseAdapter{
    // 控件
    private ListView listView;
    // 数据源
    private List<ConfigInfo> items;
    // 页面显示
    private Context context;
    private LayoutInflater inflater;
    // viewholder
    OfcViewHolder holder = null;

    // 构造函数
    public OfcAdapter(ListView listView, Context context, List<ConfigInfo> items) {
        this.context = context;
        this.listView = listView;
        this.inflater = LayoutInflater.from(context);
        // The caller's list object is kept as is, so later changes to it appear on the next bind.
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
        if (convertView == null) {
            holder = new OfcViewHolder();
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

            // These are the same for every row, so they are set once when the row is inflated
            // rather than on each bind.
            holder.button1.setText("查看简介");
            holder.button2.setVisibility(View.INVISIBLE);

            row.setTag(holder);
        } else {
            holder = (OfcViewHolder) row.getTag();
        }

        // Concatenating with "" turns the number into text, so setText does not read it as a
        // string resource id; the phone below is handled the same way.
        holder.numText.setText("" + items.get(position).getId());
        holder.nameText.setText(items.get(position).getName());
        // An out value of exactly 1 shows the company name by itself. Any other value puts the company
        // label in front of it.
        if (items.get(position).getOut() == 1) {
            holder.companyText.setText(items.get(position).getCompanyName());
        }else {
            holder.companyText.setText("公司：" + items.get(position).getCompanyName());
        }
        holder.yearText.setText(items.get(position).getWorkTime());
        holder.goodText.setText(items.get(position).getGoodRate());
        holder.phone2Text.setText("" + items.get(position).getPhone());

        holder.iconImage.setTag(position);
        String url = items.get(position).getUrl();
        // Picasso loads the image off the main thread, and a new load into a recycled ImageView
        // replaces any earlier request for that view.
        Picasso.with(context).load(url).into(holder.iconImage);

        return row;
    }

    public final class OfcViewHolder {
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
}
