/*
 * Feeds a ListView with debt rows built from a list of ItemInfo, using one of two row layouts per
 * item. getItemViewType picks the layout and getView inflates it only when no recycled row is
 * supplied, keeping the found views in a DebtViewHolder stored as the row's tag. Each bind then
 * fills the progress bar, labels, amounts and credit stars, and sets a fresh click handler on the
 * debt icon. That handler passes the row position to the OnItemClickListener given through
 * setListener, and getDebtId or isGuaranteed turn that position back into item data.
 */
package com.evvolin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.model.ItemInfo;
import com.evvolin.util.AppUtils;
import com.evvolin.util.StringUtils;
import com.evvolin.view.SpringProgressView;

import java.util.ArrayList;

/**
 * Binds ItemInfo entries to debt rows. An item with an empty guarantee gets the compact layout
 * and any other item gets the standard one. Taps on a row's debt icon go to the
 * OnItemClickListener.
 */
public class DebtAdapter extends BaseAdapter{
    // 界面控件
    private ListView listView;
    // 数据源
    private ArrayList<ItemInfo> items;
    // 页面显示
    private Context context;
    /**
     * Created once from the constructor's context and used to inflate rows of both layouts.
     */
    private LayoutInflater inflater;
    // 列表项的两种布局类型
    private final int standardMode = 0;
    private final int compactMode = 1;
    /**
     * Stays null until setListener is called, and the debt icon's click handler calls it directly.
     */
    private OnItemClickListener listener;

    // 构造函数
    public DebtAdapter(ListView listView, Context context, ArrayList<ItemInfo> items) {
        // The caller's list object is kept as is, so getCount and getView always read its current
        // contents.
        this.context = context;
        this.listView = listView;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        // Row count follows the list size, so an empty list shows no rows.
        return items.size();
    }
    @Override
    public Object getItem(int position) {
        return items.get(position);
    }
    /**
     * Returns the item's id. Position must lie in 0..getCount()-1, or the list throws
     * IndexOutOfBoundsException.
     */
    public int getDebtId(int position) {
        return items.get(position).getId();
    }
    /**
     * Only a noGuarantee of exactly 1 gives false; every other value, including 0 and negatives,
     * gives true.
     */
    public Boolean isGuaranteed(int position) {
        if (items.get(position).getNoGuarantee() == 1) {
            return false;
        }
        return true;
    }
    @Override
    public long getItemId(int position) {
        // The row id is the position, not ItemInfo's id; use getDebtId(position) for the item id.
        return position;
    }
    @Override
    public int getViewTypeCount() {
        // One type each for standardMode and compactMode.
        return 2;
    }
    /**
     * An item whose guarantee StringUtils.isEmpty reports as empty gets the compact layout,
     * which has no label4.
     */
    @Override
    public int getItemViewType(int position) {
        // Every item starts as standard and switches to compact only when its guarantee text is
        // empty.
        int type = standardMode;
        if (StringUtils.isEmpty(items.get(position).getGuarantee())) {
            type = compactMode;
        }
        return type;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        DebtViewHolder holder = new DebtViewHolder();
        // The type is computed once and used twice: to choose the layout when inflating and to
        // decide below whether label4 exists.
        int type = getItemViewType(position);

        // ListView hands back only rows of the same view type, so a recycled convertView already
        // has the right layout and a holder in its tag.
        if (convertView == null) {
            switch (type) {
                case standardMode:
                    row = inflater.inflate(R.layout.item_debt_layout, null);
                    holder.label1 = (TextView) row.findViewById(R.id.item_invest_tv_1);
                    holder.label2 = (TextView) row.findViewById(R.id.item_invest_tv_2);
                    holder.label3 = (TextView) row.findViewById(R.id.item_invest_tv_3);
                    holder.label4 = (TextView) row.findViewById(R.id.item_invest_tv_4);
                    holder.moneyNameText = (TextView) row.findViewById(R.id.item_invest_tv_money_name);
                    holder.moneyText = (TextView) row.findViewById(R.id.item_invest_tv_money);
                    holder.case21Text = (TextView) row.findViewById(R.id.tv_case21);
                    holder.case22Text = (TextView) row.findViewById(R.id.tv_case22);
                    holder.timelineNameText = (TextView) row.findViewById(R.id.item_invest_tv_timeline_name);
                    holder.timelineText = (TextView) row.findViewById(R.id.item_invest_tv_timeline);
                    holder.convertNameText = (TextView) row.findViewById(R.id.item_invest_tv_convert_name);
                    holder.convertText = (TextView) row.findViewById(R.id.item_invest_tv_convert);
                    holder.convertRateNameText = (TextView) row.findViewById(R.id.item_invest_tv_convertrate_name);
                    holder.convertRateText = (TextView) row.findViewById(R.id.item_invest_tv_convertrate);
                    holder.progressText = (TextView) row.findViewById(R.id.tv_progressbar);
                    holder.progressBar = (SpringProgressView) row.findViewById(R.id.progressBar);
                    holder.star1 = (TextView) row.findViewById(R.id.star_1);
                    holder.star2 = (TextView) row.findViewById(R.id.star_2);
                    holder.star3 = (TextView) row.findViewById(R.id.star_3);
                    holder.star4 = (TextView) row.findViewById(R.id.star_4);
                    holder.star5 = (TextView) row.findViewById(R.id.star_5);
                    holder.debtIcon = (LinearLayout) row.findViewById(R.id.item_invest_debt_icon);
                    holder.rightBottom = (LinearLayout) row.findViewById(R.id.rl_right_bottom);
                    // Caps the name label at 20 ems in both layouts.
                    holder.label3.setMaxEms(20);

                    // Storing the holder on the row lets later binds of a recycled row skip every
                    // findViewById call.
                    row.setTag(holder);
                    break;
                case compactMode:
                    // The compact layout is read with the same ids except item_invest_tv_4, so
                    // holder.label4 stays null for compact rows.
                    row = inflater.inflate(R.layout.item_debt_noguarantee_layout, null);
                    holder.label1 = (TextView) row.findViewById(R.id.item_invest_tv_1);
                    holder.label2 = (TextView) row.findViewById(R.id.item_invest_tv_2);
                    holder.label3 = (TextView) row.findViewById(R.id.item_invest_tv_3);
                    holder.moneyNameText = (TextView) row.findViewById(R.id.item_invest_tv_money_name);
                    holder.moneyText = (TextView) row.findViewById(R.id.item_invest_tv_money);
                    holder.case21Text = (TextView) row.findViewById(R.id.tv_case21);
                    holder.case22Text = (TextView) row.findViewById(R.id.tv_case22);
                    holder.timelineNameText = (TextView) row.findViewById(R.id.item_invest_tv_timeline_name);
                    holder.timelineText = (TextView) row.findViewById(R.id.item_invest_tv_timeline);
                    holder.convertNameText = (TextView) row.findViewById(R.id.item_invest_tv_convert_name);
                    holder.convertText = (TextView) row.findViewById(R.id.item_invest_tv_convert);
                    holder.convertRateNameText = (TextView) row.findViewById(R.id.item_invest_tv_convertrate_name);
                    holder.convertRateText = (TextView) row.findViewById(R.id.item_invest_tv_convertrate);
                    holder.progressText = (TextView) row.findViewById(R.id.tv_progressbar);
                    holder.progressBar = (SpringProgressView) row.findViewById(R.id.progressBar);
                    holder.star1 = (TextView) row.findViewById(R.id.star_1);
                    holder.star2 = (TextView) row.findViewById(R.id.star_2);
                    holder.star3 = (TextView) row.findViewById(R.id.star_3);
                    holder.star4 = (TextView) row.findViewById(R.id.star_4);
                    holder.star5 = (TextView) row.findViewById(R.id.star_5);
                    holder.debtIcon = (LinearLayout) row.findViewById(R.id.item_invest_debt_icon);
                    holder.rightBottom = (LinearLayout) row.findViewById(R.id.rl_right_bottom);
                    holder.label3.setMaxEms(20);

                    row.setTag(holder);
                    break;
                default:
                    break;
            }
        }
        // New and recycled rows both take their holder from the tag, so the holder created above
        // is used only while inflating.
        holder = (DebtViewHolder) row.getTag();

        // The bar runs from 0 to 100, so progressBar works as a percentage. For example, 62
        // fills 62% of the bar and colours the text orange.
        holder.progressBar.setMaxCount(100.0f);
        holder.progressBar.setCurrentCount(items.get(position).getProgressBar());
        holder.progressText.setText(items.get(position).getProgress());
        // The colour follows the same percentage: below 50 is red, 50 up to just under 75 is
        // orange, and 75 or more is green, so 30 shows red and 80 shows green.
        if (items.get(position).getProgressBar() < 50) {
            holder.progressText.setTextColor(AppUtils.COLOR_RED);
        } else if (items.get(position).getProgressBar() >= 50 & items.get(position).getProgressBar() < 75) {
            holder.progressText.setTextColor(AppUtils.COLOR_ORANGE);
        } else if (items.get(position).getProgressBar() >= 75) {
            holder.progressText.setTextColor(AppUtils.COLOR_GREEN);
        }

        // Every row shows the same first label and hides label2, whatever the item.
        holder.label1.setText("转");
        holder.label2.setVisibility(View.GONE);
        holder.label3.setText(items.get(position).getName());
        // Only standard rows have a label4; in a compact row the holder's label4 is null.
        if(type == standardMode) {
            holder.label4.setText(items.get(position).getGuarantee());
        }
        holder.moneyText.setText(items.get(position).getAmount());

        // 设置textview的样式
        applyTextStyle(holder, 2);
        holder.case21Text.setText(items.get(position).getRate());
        holder.convertText.setText(items.get(position).getConvert());
        holder.convertRateText.setText(items.get(position).getConvertRate());
        holder.timelineText.setText(items.get(position).getDuration());

        // Credit level is 0–10 in half-star steps. Each pair of points lights one star, an odd
        // value adds one star_middle, and the remaining stars are star_night. For example, 7 gives
        // three lit stars, one half star and one dark star. A value outside 0..10 changes no star,
        // so a recycled row keeps its previous stars.
        switch (items.get(position).getCreditLevel()) {
            case 0:
                holder.star1.setBackgroundResource(R.mipmap.star_night);
                holder.star2.setBackgroundResource(R.mipmap.star_night);
                holder.star3.setBackgroundResource(R.mipmap.star_night);
                holder.star4.setBackgroundResource(R.mipmap.star_night);
                holder.star5.setBackgroundResource(R.mipmap.star_night);
                break;
            case 1:
                holder.star1.setBackgroundResource(R.mipmap.star_middle);
                holder.star2.setBackgroundResource(R.mipmap.star_night);
                holder.star3.setBackgroundResource(R.mipmap.star_night);
                holder.star4.setBackgroundResource(R.mipmap.star_night);
                holder.star5.setBackgroundResource(R.mipmap.star_night);
                break;
            case 2:
                holder.star1.setBackgroundResource(R.mipmap.star_light);
                holder.star2.setBackgroundResource(R.mipmap.star_night);
                holder.star3.setBackgroundResource(R.mipmap.star_night);
                holder.star4.setBackgroundResource(R.mipmap.star_night);
                holder.star5.setBackgroundResource(R.mipmap.star_night);
                break;
            case 3:
                holder.star1.setBackgroundResource(R.mipmap.star_light);
                holder.star2.setBackgroundResource(R.mipmap.star_middle);
                holder.star3.setBackgroundResource(R.mipmap.star_night);
                holder.star4.setBackgroundResource(R.mipmap.star_night);
                holder.star5.setBackgroundResource(R.mipmap.star_night);
                break;
            case 4:
                holder.star1.setBackgroundResource(R.mipmap.star_light);
                holder.star2.setBackgroundResource(R.mipmap.star_light);
                holder.star3.setBackgroundResource(R.mipmap.star_night);
                holder.star4.setBackgroundResource(R.mipmap.star_night);
                holder.star5.setBackgroundResource(R.mipmap.star_night);
                break;
            case 5:
                holder.star1.setBackgroundResource(R.mipmap.star_light);
                holder.star2.setBackgroundResource(R.mipmap.star_light);
                holder.star3.setBackgroundResource(R.mipmap.star_middle);
                holder.star4.setBackgroundResource(R.mipmap.star_night);
                holder.star5.setBackgroundResource(R.mipmap.star_night);
                break;
            case 6:
                holder.star1.setBackgroundResource(R.mipmap.star_light);
                holder.star2.setBackgroundResource(R.mipmap.star_light);
                holder.star3.setBackgroundResource(R.mipmap.star_light);
                holder.star4.setBackgroundResource(R.mipmap.star_night);
                holder.star5.setBackgroundResource(R.mipmap.star_night);
                break;
            case 7:
                holder.star1.setBackgroundResource(R.mipmap.star_light);
                holder.star2.setBackgroundResource(R.mipmap.star_light);
                holder.star3.setBackgroundResource(R.mipmap.star_light);
                holder.star4.setBackgroundResource(R.mipmap.star_middle);
                holder.star5.setBackgroundResource(R.mipmap.star_night);
                break;
            case 8:
                holder.star1.setBackgroundResource(R.mipmap.star_light);
                holder.star2.setBackgroundResource(R.mipmap.star_light);
                holder.star3.setBackgroundResource(R.mipmap.star_light);
                holder.star4.setBackgroundResource(R.mipmap.star_light);
                holder.star5.setBackgroundResource(R.mipmap.star_night);
                break;
            case 9:
                holder.star1.setBackgroundResource(R.mipmap.star_light);
                holder.star2.setBackgroundResource(R.mipmap.star_light);
                holder.star3.setBackgroundResource(R.mipmap.star_light);
                holder.star4.setBackgroundResource(R.mipmap.star_light);
                holder.star5.setBackgroundResource(R.mipmap.star_middle);
                break;
            case 10:
                holder.star1.setBackgroundResource(R.mipmap.star_light);
                holder.star2.setBackgroundResource(R.mipmap.star_light);
                holder.star3.setBackgroundResource(R.mipmap.star_light);
                holder.star4.setBackgroundResource(R.mipmap.star_light);
                holder.star5.setBackgroundResource(R.mipmap.star_light);
                break;
            default:
                break;
        }
        holder.progressText.setText(items.get(position).getProgress());
        // A new handler is set on every bind and replaces the one from the row's previous item, so
        // a tap on a recycled row reports the position bound last.
        holder.debtIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is the final parameter of this getView call, captured when the handler
                // was created.
                listener.onItemClick(position);
            }
        });
        return row;
    }

    /**
     * 设置Text的样式
     * @param holder
     * @param type
     */
    public void applyTextStyle(DebtViewHolder holder, int type) {
        // Type 1 sets case21Text to 16 and type 2 sets it to 11, both in the scaled units that
        // setTextSize(float) uses. Both types make case21Text and case22Text visible, and any
        // other type changes nothing.
        if (type == 1) {
            holder.case21Text.setVisibility(View.VISIBLE);
            holder.case21Text.setTextSize(16);
            holder.case22Text.setVisibility(View.VISIBLE);
        } else if (type == 2) {
            holder.case21Text.setVisibility(View.VISIBLE);
            holder.case21Text.setTextSize(11);
            holder.case22Text.setVisibility(View.VISIBLE);
        }
    }

    /**
     * viewholder信息存储器
     */
    public final class DebtViewHolder {
        public TextView label1;
        public TextView label2;
        public TextView label3;
        /**
         * Null in rows built from the compact layout.
         */
        public TextView label4;
        public TextView moneyNameText;
        public TextView moneyText;
        public TextView case21Text;
        public TextView case22Text;
        public TextView timelineNameText;
        public TextView timelineText;
        public TextView convertNameText;
        public TextView convertText;
        public TextView convertRateNameText;
        public TextView convertRateText;
        /**
         * star1 to star5 take the lit, half or dark backgrounds in the order set by the
         * credit-level switch in getView.
         */
        public TextView star1;
        public TextView star2;
        public TextView star3;
        public TextView star4;
        public TextView star5;
        public TextView progressText;
        /**
         * Its maximum is reset to 100 on every bind before the current value is set.
         */
        public SpringProgressView progressBar;
        public LinearLayout debtIcon;
        public LinearLayout rightBottom;
    }

    /**
     * Replaces any earlier listener; the adapter keeps only one at a time.
     */
    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the list position of the row whose debt icon was tapped, not the item's id.
     */
    public interface OnItemClickListener {
        public void onItemClick(int position);
    }
}
