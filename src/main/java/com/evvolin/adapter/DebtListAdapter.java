/*
 * Feeds an ArrayList of DetailInfo records to a list view, one transfer row per record. getView
 * inflates a row only when no recycled view is given and caches its child views in a ViewHolder
 * stored as the tag. It then binds a percentage progress bar with a colour band, the title,
 * duration, count and price with units, the subtitle, an action button chosen by status code, and
 * an icon loaded from a URL. The colour bands and the status switch each cover every possible
 * input, so every recycled row gets both values overwritten.
 */
package com.evvolin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.model.DetailInfo;
import com.evvolin.util.AppUtils;
import com.evvolin.view.SpringProgressView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * 债权列表适配器
 */
public class DebtListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * Shared across getView calls and reassigned at the start of each, so it only refers to the
	 * row currently being bound.
	 */
	ViewHolder holder = null;
	private Context context;
	private ArrayList<DetailInfo> items;
	private ListView listView;

	public DebtListAdapter(ListView listView, Context context, ArrayList<DetailInfo> items) {
		this.context = context;
		this.listView = listView;
		this.inflater = LayoutInflater.from(context);
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int i) {
		return items.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public int getViewTypeCount() {
		return 2;

	}

	public int getItemType(int position) {
		return items.get(position).getId();

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		getItemViewType(position);
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_debt_kll_list_layout, null);
			holder.firstView = (TextView) convertView.findViewById(R.id.item_invest_tv_1);
			holder.secondView = (TextView) convertView.findViewById(R.id.item_invest_tv_2);
			holder.thirdView = (TextView) convertView.findViewById(R.id.item_invest_tv_3);
			holder.timelineNameView = (TextView) convertView.findViewById(R.id.item_invest_tv_timeline_name);
			holder.timelineView = (TextView) convertView.findViewById(R.id.item_invest_tv_timeline);
			holder.moneyNameView = (TextView) convertView.findViewById(R.id.item_invest_tv_money_name);
			holder.moneyView = (TextView) convertView.findViewById(R.id.item_invest_tv_money);
			holder.priceView = (TextView) convertView.findViewById(R.id.item_invest_tv_price);
			holder.progressText = (TextView) convertView.findViewById(R.id.tv_progressbar);
			holder.iconView = (ImageView) convertView.findViewById(R.id.item_invest_iv);
			holder.actionView = (TextView) convertView.findViewById(R.id.item_invest_btn_now);
			holder.progressView =(SpringProgressView)convertView.findViewById(R.id.progressBar);
			holder.hiddenLayout = (LinearLayout) convertView.findViewById(R.id.item_invest_ll_hiddle);
			holder.caseOneView = (TextView) convertView.findViewById(R.id.tv_case21);
			holder.caseTwoView = (TextView) convertView.findViewById(R.id.tv_case22);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Progress bar is read as a percentage out of 100. For example, 60 fills 60 of 100 and
		// colours the text orange.
		holder.progressView.setMaxCount(100);
		holder.progressView.setCurrentCount(items.get(position).getProgressBar());
		holder.progressText.setText(items.get(position).getProgress());
		// The three bands together cover every integer: below 50 is red, 50 to 74 is orange, and
		// 75 and above is green. So a value of 49 turns red and 75 turns green.
		if (items.get(position).getProgressBar() < 50) {
			holder.progressText.setTextColor(AppUtils.COLOR_RED);
		} else if (items.get(position).getProgressBar() >= 50 & items.get(position).getProgressBar() < 75) {
			holder.progressText.setTextColor(AppUtils.COLOR_ORANGE);
		} else if (items.get(position).getProgressBar() >= 75) {
			holder.progressText.setTextColor(AppUtils.COLOR_GREEN);
		}

		// Every row gets the same fixed label 转 in the first view and has the second view hidden,
		// whatever its data.
		holder.firstView.setText("转");
		holder.secondView.setVisibility(View.GONE);
		holder.thirdView.setText(items.get(position).getTitle());
		holder.timelineView.setText(items.get(position).getDuration());
		// Count gets the unit 台 and price gets 元. For example, count 3 and price 500 show "3台"
		// and "500元".
		holder.moneyView.setText(items.get(position).getCount() + "台");
		holder.priceView.setText(items.get(position).getPrice() + "元");
		holder.progressText.setText(items.get(position).getProgress());
		holder.caseOneView.setText(items.get(position).getSubtitle());
		// Status 2 and any unlisted code clear the button text and background so the recycled row
		// shows nothing stale.
		switch (items.get(position).getStatus()) {
			// Status 0 shows 暂停交易 (trading paused) on grey, 1 shows 查看详情 (view details) on blue, 3
			// shows 转让成功 (transfer succeeded) on green, and 4 shows 已撤单 (withdrawn) on grey.
			case 0:
				holder.actionView.setText("暂停交易");
				holder.actionView.setBackgroundResource(R.color.black20);
				break;
			case 1:
				holder.actionView.setText("查看详情");
				holder.actionView.setBackgroundResource(R.color.blue_common);
				break;
			case 3:
				holder.actionView.setText("转让成功");
				holder.actionView.setBackgroundResource(R.color.progress_green);

				break;
			case 4:
				holder.actionView.setText("已撤单");
				holder.actionView.setBackgroundResource(R.color.black20);
				break;
			default:
				holder.actionView.setText("");
				holder.actionView.setBackgroundResource(0);
				break;
		}

		// Picasso loads the image from this URL asynchronously into the icon view, so the row is
		// returned before the picture arrives.
		String path = items.get(position).getUrl();
		Picasso.with(context).load(path).into(holder.iconView);

		return convertView;
	}

	/**
	 * Holds the looked-up child views of one row, so a recycled row skips repeated findViewById
	 * calls.
	 */
	public final class ViewHolder {
		public TextView firstView;
		public TextView secondView;
		public TextView thirdView;
		public TextView extraView;
		public TextView timelineNameView;
		public TextView timelineView;
		public TextView priceView;
		public TextView moneyNameView;
		public TextView moneyView;
		public ImageView iconView;
		public TextView progressText;
		public TextView caseOneView;
		public TextView caseTwoView;
		public TextView actionView;
		// 进度条
		public SpringProgressView progressView;
		// 隐藏布局
		public LinearLayout hiddenLayout;

	}

}
