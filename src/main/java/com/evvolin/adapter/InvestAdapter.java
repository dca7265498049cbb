/*
 * Binds a list of ExtendedInfo project records to list rows, using one of three row layouts per
 * record. getItemViewType picks the layout from the record's type and from whether its guarantee
 * and leader texts are empty. getView inflates that layout only when no recycled row is offered,
 * caches its child views in a ViewHolder stored as the row's tag, and then fills the holder from
 * the record on every call. The list passed to the constructor is kept by reference and read on
 * each call. Because rows are recycled, any view a branch leaves unset keeps what it showed for
 * the row's previous record.
 */
package com.evvolin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.model.ExtendedInfo;
import com.evvolin.util.AppUtils;
import com.evvolin.util.StringUtils;
import com.evvolin.view.SpringProgressView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class InvestAdapter extends BaseAdapter {
	/**
	 * View type codes returned by getItemViewType. They are private final ints with constant
	 * initialisers, so Java treats them as constants and getView can use them as case labels. They
	 * must stay within 0 to getViewTypeCount() - 1.
	 */
	private final int typeInvest = 0;
	private final int typeCrowdfunding = 1;
	private final int typeNoGuarantee = 2;
	/**
	 * Holds the child views of one inflated row so each bind skips the findViewById lookups. Each
	 * layout fills only some fields and leaves the rest null. remark, leaderLayout and leaderText
	 * are set only for the invest layout. The stars and bottomLayout are not set for the
	 * crowdfunding layout. The label fields and price are set only for the crowdfunding layout.
	 * Binding code must touch only the fields that its own layout sets.
	 */
	class ViewHolder {
		public TextView badge;
		public TextView category; // 项目类目
		public TextView projectName; // 项目名字
		public TextView remark; // 备注
		public TextView timelineLabel; // 期限标签
		public TextView timeline;
		public TextView moneyLabel; // 金额标签
		public TextView priceLabel; // 价格标签
		public TextView money; // 金额
		public TextView price;
		public TextView progressText; // 进度条里面的文字
		public TextView star1;
		public TextView star2;
		public TextView star3;
		public TextView star4;
		public TextView star5;
		public TextView primaryLine;
		public TextView secondaryLine;
		public ImageView icon;
		public TextView actionButton;
		public SpringProgressView progressBar;
		public LinearLayout hiddenLayout;
		public LinearLayout bottomLayout;
		public LinearLayout leaderLayout;
		public TextView leaderText;
	}

	/**
	 * Created once from the constructor's context and reused for every inflate in getView.
	 */
	private LayoutInflater inflater;
	/**
	 * Not copied: getCount, getItem and getView read this same list, so changes to it appear once
	 * the host list view asks for rows again. It must not be null, since getCount calls size() on
	 * it.
	 */
	private ArrayList<ExtendedInfo> items;
	/**
	 * Kept only to hand to Picasso when loading each row's icon.
	 */
	private Context context;

	/**
	 * The context supplies both the inflater and the Picasso instance, so it must outlive the
	 * adapter's use.
	 */
	public InvestAdapter(Context context, ArrayList<ExtendedInfo> items) {
		super();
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
		// position must be within 0 to getCount() - 1, or ArrayList.get throws
		// IndexOutOfBoundsException.
		return items.get(position);
	}

	/**
	 * Returns the record's own id, unlike getItemId, which returns the position. Same range rule
	 * as getItem.
	 */
	public int getProjectId(int position){
		return items.get(position).getId();
	}
	/**
	 * A row is not clickable when its status is 9 or its type is 3. Type 3 is the same
	 * test that gives the crowdfunding view type.
	 */
	public Boolean isClickable(int position){
        if(items.get(position).getStatus() == 9 || items.get(position).getType() == 3){
            return false;
        }
        return true;
    }
	
	@Override
	public int getItemViewType(int pos) {
		// The checks run in this order. Type 3 picks the crowdfunding layout even when guarantee
		// and leader are both empty. Only otherwise do two empty strings pick the no-guarantee
		// layout.
		if(items.get(pos).getType() == 3){
			return typeCrowdfunding;
		}else if(StringUtils.isEmpty(items.get(pos).getGuarantee()) &&StringUtils.isEmpty(items.get(pos).getInvestLeader())){
			return typeNoGuarantee;
		}else{
			return typeInvest;
		}
	}

	/**
	 * Must match the three codes above. The list view keeps one recycle pool per type, so any
	 * convertView passed back to getView was built for the same type. That is what lets getView
	 * trust the fields of the holder it reads from the tag.
	 */
	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when items are inserted or removed;
		// getProjectId gives the record's id instead.
		return position;
	}

	/**
	 * Works in two phases. It first builds a row and its holder if convertView is null. It then
	 * binds the record: view-type-specific parts first, then parts shared by all three layouts
	 * (rate, progress, badge, category, name, duration, amount, button, icon).
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// Computed once and used both to choose the layout and, later, to choose the bind branch
		// and the crowdfunding wording on the button.
		int type = getItemViewType(position);
		// A non-null convertView comes from this type's recycle pool and already carries a holder
		// in its tag, so nothing is inflated or looked up.
		if (convertView == null) {
			switch (type) {
			case typeInvest:
				// Passing parent with false lets the row take layout params from the parent
				// without being attached; the list view attaches it itself.
				convertView = inflater.inflate(R.layout.item_invest_layout, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.badge = (TextView) convertView.findViewById(R.id.item_invest_tv_1);
				viewHolder.category = (TextView) convertView.findViewById(R.id.item_invest_tv_2);
				viewHolder.projectName = (TextView) convertView.findViewById(R.id.item_invest_tv_3);
				viewHolder.remark = (TextView) convertView.findViewById(R.id.item_invest_tv_4);
				viewHolder.timeline = (TextView) convertView.findViewById(R.id.item_invest_tv_timeline);
				viewHolder.money = (TextView) convertView.findViewById(R.id.item_invest_tv_money);
				viewHolder.progressText = (TextView) convertView.findViewById(R.id.tv_progressbar);
		
				viewHolder.star1 = (TextView) convertView.findViewById(R.id.star_1);
				viewHolder.star2 = (TextView) convertView.findViewById(R.id.star_2);
				viewHolder.star3 = (TextView) convertView.findViewById(R.id.star_3);
				viewHolder.star4 = (TextView) convertView.findViewById(R.id.star_4);
				viewHolder.star5 = (TextView) convertView.findViewById(R.id.star_5);
				viewHolder.icon = (ImageView) convertView.findViewById(R.id.item_invest_iv);
				viewHolder.actionButton = (TextView) convertView.findViewById(R.id.item_invest_btn_now);
				viewHolder.progressBar = (SpringProgressView) convertView.findViewById(R.id.progressBar);
				viewHolder.hiddenLayout = (LinearLayout) convertView.findViewById(R.id.item_invest_ll_hiddle);
				viewHolder.bottomLayout = (LinearLayout) convertView.findViewById(R.id.rl_right_bottom);
				viewHolder.leaderLayout = (LinearLayout)convertView.findViewById(R.id.item_invest_ll_leader);
				viewHolder.leaderText = (TextView)convertView.findViewById(R.id.item_invest_tv_leader);
				viewHolder.primaryLine = (TextView) convertView.findViewById(R.id.tv_case21);
				viewHolder.secondaryLine = (TextView) convertView.findViewById(R.id.tv_case22);
				// Stores the holder on the row so the tag read after the switch finds it, both now
				// and when this row is recycled.
				convertView.setTag(viewHolder);
				break;
			case typeNoGuarantee:
				convertView = inflater.inflate(R.layout.item_invest_noguarantee_layout, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.badge = (TextView) convertView.findViewById(R.id.item_invest_tv_1);
				viewHolder.category = (TextView) convertView.findViewById(R.id.item_invest_tv_2);
				viewHolder.projectName = (TextView) convertView.findViewById(R.id.item_invest_tv_3);
				viewHolder.timeline = (TextView) convertView.findViewById(R.id.item_invest_tv_timeline);
				viewHolder.money = (TextView) convertView.findViewById(R.id.item_invest_tv_money);
				viewHolder.progressText = (TextView) convertView.findViewById(R.id.tv_progressbar);				
				viewHolder.star1 = (TextView) convertView.findViewById(R.id.star_1);
				viewHolder.star2 = (TextView) convertView.findViewById(R.id.star_2);
				viewHolder.star3 = (TextView) convertView.findViewById(R.id.star_3);
				viewHolder.star4 = (TextView) convertView.findViewById(R.id.star_4);
				viewHolder.star5 = (TextView) convertView.findViewById(R.id.star_5);
				viewHolder.icon = (ImageView) convertView.findViewById(R.id.item_invest_iv);
				viewHolder.actionButton = (TextView) convertView.findViewById(R.id.item_invest_btn_now);
				viewHolder.progressBar = (SpringProgressView) convertView.findViewById(R.id.progressBar);
				viewHolder.hiddenLayout = (LinearLayout) convertView.findViewById(R.id.item_invest_ll_hiddle);
				viewHolder.bottomLayout = (LinearLayout) convertView.findViewById(R.id.rl_right_bottom);
				viewHolder.primaryLine = (TextView) convertView.findViewById(R.id.tv_case21);
				viewHolder.secondaryLine = (TextView) convertView.findViewById(R.id.tv_case22);
				convertView.setTag(viewHolder);
				break;
			case typeCrowdfunding:
				convertView = inflater.inflate(R.layout.item_invest_kll_list_layout, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.badge = (TextView) convertView.findViewById(R.id.item_invest_tv_1);
				viewHolder.category = (TextView) convertView.findViewById(R.id.item_invest_tv_2);
				viewHolder.projectName = (TextView) convertView.findViewById(R.id.item_invest_tv_3);
				viewHolder.timeline = (TextView) convertView.findViewById(R.id.item_invest_tv_timeline);
				viewHolder.money = (TextView) convertView.findViewById(R.id.item_invest_tv_money);				
				viewHolder.progressText = (TextView) convertView.findViewById(R.id.tv_progressbar);
				viewHolder.progressBar = (SpringProgressView) convertView.findViewById(R.id.progressBar);
				viewHolder.icon = (ImageView) convertView.findViewById(R.id.item_invest_iv);
				viewHolder.actionButton = (TextView) convertView.findViewById(R.id.item_invest_btn_now);
				viewHolder.hiddenLayout = (LinearLayout) convertView.findViewById(R.id.item_invest_ll_hiddle);
				viewHolder.primaryLine = (TextView) convertView.findViewById(R.id.tv_case21);
				viewHolder.secondaryLine = (TextView) convertView.findViewById(R.id.tv_case22);
				viewHolder.timelineLabel = (TextView) convertView.findViewById(R.id.item_invest_tv_timeline_name);
				viewHolder.moneyLabel = (TextView) convertView.findViewById(R.id.item_invest_tv_money_name);
				viewHolder.priceLabel = (TextView) convertView.findViewById(R.id.item_invest_tv_price_name);
				viewHolder.price = (TextView) convertView.findViewById(R.id.item_invest_tv_price);
				// These two labels are fixed text, so they are set once at inflate time and
				// survive recycling. The bind phase never touches them.
				viewHolder.timelineLabel.setText("项目存续期");
				viewHolder.moneyLabel.setText("众筹金额");

				convertView.setTag(viewHolder);
				break;

			}
		}
		// Runs on both paths. For a freshly inflated row it returns the holder stored just above,
		// and for a recycled row the one stored when the row was first built.
		viewHolder = (ViewHolder) convertView.getTag();
		// Leader text for this record. Only the invest branch reads it, to show or hide the leader
		// layout.
		String remindString = items.get(position).getInvestLeader();
		
		switch (type) {
		case typeInvest:
			// Style 1 sets the primary line to 16 and makes both lines visible.
			applyTextStyle(viewHolder, 1);
			// Reaching type 0 already means type is not 3 and that guarantee and leader are not both
			// empty. Either one may still be empty, so each is checked on its own.
			if (StringUtils.isEmpty(remindString)) {
				// GONE rather than INVISIBLE, so the empty leader block takes no space in the row.
				viewHolder.leaderLayout.setVisibility(View.GONE);
			}else{
				//有标语显示标语
				viewHolder.leaderLayout.setVisibility(View.VISIBLE);
				viewHolder.leaderText.setText(items.get(position).getInvestLeader());
				
			}
			if(StringUtils.isEmpty(items.get(position).getGuarantee())){
				// The guarantee text is shown in the remark view. The remark view exists only in
				// the invest layout, which is why the no-guarantee branch skips this step.
				viewHolder.remark.setVisibility(View.GONE);
			}else{
				viewHolder.remark.setVisibility(View.VISIBLE);
				viewHolder.remark.setText(items.get(position).getGuarantee());
			}
			
			// Credit level is in half stars from 0 to 10. A full star is 2 and a half star is 1, so 7
			// lights three stars, half-lights the fourth and leaves the fifth dark. A value
			// outside 0 to 10 sets nothing, and a recycled row keeps the stars it showed before.
			switch (items.get(position).getCreditLevel()) {
				case 0:
					viewHolder.star1.setBackgroundResource(R.mipmap.star_night);
					viewHolder.star2.setBackgroundResource(R.mipmap.star_night);
					viewHolder.star3.setBackgroundResource(R.mipmap.star_night);
					viewHolder.star4.setBackgroundResource(R.mipmap.star_night);
					viewHolder.star5.setBackgroundResource(R.mipmap.star_night);
					break;
				case 1:
					viewHolder.star1.setBackgroundResource(R.mipmap.star_middle);
					viewHolder.star2.setBackgroundResource(R.mipmap.star_night);
					viewHolder.star3.setBackgroundResource(R.mipmap.star_night);
					viewHolder.star4.setBackgroundResource(R.mipmap.star_night);
					viewHolder.star5.setBackgroundResource(R.mipmap.star_night);
					break;
					
				case 2:
					viewHolder.star1.setBackgroundResource(R.mipmap.star_light);
					viewHolder.star2.setBackgroundResource(R.mipmap.star_night);
					viewHolder.star3.setBackgroundResource(R.mipmap.star_night);
					viewHolder.star4.setBackgroundResource(R.mipmap.star_night);
					viewHolder.star5.setBackgroundResource(R.mipmap.star_night);
					break;
					
				case 3:
					viewHolder.star1.setBackgroundResource(R.mipmap.star_light);
					viewHolder.star2.setBackgroundResource(R.mipmap.star_middle);
					viewHolder.star3.setBackgroundResource(R.mipmap.star_night);
					viewHolder.star4.setBackgroundResource(R.mipmap.star_night);
					viewHolder.star5.setBackgroundResource(R.mipmap.star_night);
					break;
					
				case 4:
					viewHolder.star1.setBackgroundResource(R.mipmap.star_light);
					viewHolder.star2.setBackgroundResource(R.mipmap.star_light);
					viewHolder.star3.setBackgroundResource(R.mipmap.star_night);
					viewHolder.star4.setBackgroundResource(R.mipmap.star_night);
					viewHolder.star5.setBackgroundResource(R.mipmap.star_night);
					break;
					
				case 5:
					viewHolder.star1.setBackgroundResource(R.mipmap.star_light);
					viewHolder.star2.setBackgroundResource(R.mipmap.star_light);
					viewHolder.star3.setBackgroundResource(R.mipmap.star_middle);
					viewHolder.star4.setBackgroundResource(R.mipmap.star_night);
					viewHolder.star5.setBackgroundResource(R.mipmap.star_night);
					break;
					
				case 6:
					viewHolder.star1.setBackgroundResource(R.mipmap.star_light);
					viewHolder.star2.setBackgroundResource(R.mipmap.star_light);
					viewHolder.star3.setBackgroundResource(R.mipmap.star_light);
					viewHolder.star4.setBackgroundResource(R.mipmap.star_night);
					viewHolder.star5.setBackgroundResource(R.mipmap.star_night);
					break;
					
				case 7:
					viewHolder.star1.setBackgroundResource(R.mipmap.star_light);
					viewHolder.star2.setBackgroundResource(R.mipmap.star_light);
					viewHolder.star3.setBackgroundResource(R.mipmap.star_light);
					viewHolder.star4.setBackgroundResource(R.mipmap.star_middle);
					viewHolder.star5.setBackgroundResource(R.mipmap.star_night);
					break;
				case 8:
					viewHolder.star1.setBackgroundResource(R.mipmap.star_light);
					viewHolder.star2.setBackgroundResource(R.mipmap.star_light);
					viewHolder.star3.setBackgroundResource(R.mipmap.star_light);
					viewHolder.star4.setBackgroundResource(R.mipmap.star_light);
					viewHolder.star5.setBackgroundResource(R.mipmap.star_night);
					break;
				
				case 9:
					viewHolder.star1.setBackgroundResource(R.mipmap.star_light);
					viewHolder.star2.setBackgroundResource(R.mipmap.star_light);
					viewHolder.star3.setBackgroundResource(R.mipmap.star_light);
					viewHolder.star4.setBackgroundResource(R.mipmap.star_light);
					viewHolder.star5.setBackgroundResource(R.mipmap.star_middle);
					break;
				
				case 10:
					viewHolder.star1.setBackgroundResource(R.mipmap.star_light);
					viewHolder.star2.setBackgroundResource(R.mipmap.star_light);
					viewHolder.star3.setBackgroundResource(R.mipmap.star_light);
					viewHolder.star4.setBackgroundResource(R.mipmap.star_light);
					viewHolder.star5.setBackgroundResource(R.mipmap.star_light);
					break;
			
			}
			break;
		// The crowdfunding layout has no star views, so this branch only applies text style 2,
		// which sets the primary line to 11.
		case typeCrowdfunding:
			applyTextStyle(viewHolder, 2);
			break;
		case typeNoGuarantee:
			// Same text style as the invest rows. The star mapping below is identical to the
			// invest branch, including leaving the stars unchanged for a level outside 0 to 10.
			applyTextStyle(viewHolder, 1);

			switch (items.get(position).getCreditLevel()) {
			case 0:
				viewHolder.star1.setBackgroundResource(R.mipmap.star_night);
				viewHolder.star2.setBackgroundResource(R.mipmap.star_night);
				viewHolder.star3.setBackgroundResource(R.mipmap.star_night);
				viewHolder.star4.setBackgroundResource(R.mipmap.star_night);
				viewHolder.star5.setBackgroundResource(R.mipmap.star_night);
				break;
			case 1:
				viewHolder.star1.setBackgroundResource(R.mipmap.star_middle);
				viewHolder.star2.setBackgroundResource(R.mipmap.star_night);
				viewHolder.star3.setBackgroundResource(R.mipmap.star_night);
				viewHolder.star4.setBackgroundResource(R.mipmap.star_night);
				viewHolder.star5.setBackgroundResource(R.mipmap.star_night);
				break;
				
			case 2:
				viewHolder.star1.setBackgroundResource(R.mipmap.star_light);
				viewHolder.star2.setBackgroundResource(R.mipmap.star_night);
				viewHolder.star3.setBackgroundResource(R.mipmap.star_night);
				viewHolder.star4.setBackgroundResource(R.mipmap.star_night);
				viewHolder.star5.setBackgroundResource(R.mipmap.star_night);
				break;
				
			case 3:
				viewHolder.star1.setBackgroundResource(R.mipmap.star_light);
				viewHolder.star2.setBackgroundResource(R.mipmap.star_middle);
				viewHolder.star3.setBackgroundResource(R.mipmap.star_night);
				viewHolder.star4.setBackgroundResource(R.mipmap.star_night);
				viewHolder.star5.setBackgroundResource(R.mipmap.star_night);
				break;
				
			case 4:
				viewHolder.star1.setBackgroundResource(R.mipmap.star_light);
				viewHolder.star2.setBackgroundResource(R.mipmap.star_light);
				viewHolder.star3.setBackgroundResource(R.mipmap.star_night);
				viewHolder.star4.setBackgroundResource(R.mipmap.star_night);
				viewHolder.star5.setBackgroundResource(R.mipmap.star_night);
				break;
				
			case 5:
				viewHolder.star1.setBackgroundResource(R.mipmap.star_light);
				viewHolder.star2.setBackgroundResource(R.mipmap.star_light);
				viewHolder.star3.setBackgroundResource(R.mipmap.star_middle);
				viewHolder.star4.setBackgroundResource(R.mipmap.star_night);
				viewHolder.star5.setBackgroundResource(R.mipmap.star_night);
				break;
				
			case 6:
				viewHolder.star1.setBackgroundResource(R.mipmap.star_light);
				viewHolder.star2.setBackgroundResource(R.mipmap.star_light);
				viewHolder.star3.setBackgroundResource(R.mipmap.star_light);
				viewHolder.star4.setBackgroundResource(R.mipmap.star_night);
				viewHolder.star5.setBackgroundResource(R.mipmap.star_night);
				break;
				
			case 7:
				viewHolder.star1.setBackgroundResource(R.mipmap.star_light);
				viewHolder.star2.setBackgroundResource(R.mipmap.star_light);
				viewHolder.star3.setBackgroundResource(R.mipmap.star_light);
				viewHolder.star4.setBackgroundResource(R.mipmap.star_middle);
				viewHolder.star5.setBackgroundResource(R.mipmap.star_night);
				break;
			case 8:
				viewHolder.star1.setBackgroundResource(R.mipmap.star_light);
				viewHolder.star2.setBackgroundResource(R.mipmap.star_light);
				viewHolder.star3.setBackgroundResource(R.mipmap.star_light);
				viewHolder.star4.setBackgroundResource(R.mipmap.star_light);
				viewHolder.star5.setBackgroundResource(R.mipmap.star_night);
				break;
			
			case 9:
				viewHolder.star1.setBackgroundResource(R.mipmap.star_light);
				viewHolder.star2.setBackgroundResource(R.mipmap.star_light);
				viewHolder.star3.setBackgroundResource(R.mipmap.star_light);
				viewHolder.star4.setBackgroundResource(R.mipmap.star_light);
				viewHolder.star5.setBackgroundResource(R.mipmap.star_middle);
				break;
			
			case 10:
				viewHolder.star1.setBackgroundResource(R.mipmap.star_light);
				viewHolder.star2.setBackgroundResource(R.mipmap.star_light);
				viewHolder.star3.setBackgroundResource(R.mipmap.star_light);
				viewHolder.star4.setBackgroundResource(R.mipmap.star_light);
				viewHolder.star5.setBackgroundResource(R.mipmap.star_light);
				break;
			}
			break;
		}
		
		// Every layout shows the rate in the primary line. The secondary line is only made visible
		// by applyTextStyle and gets no text here.
		viewHolder.primaryLine.setText(items.get(position).getRate());
		
		// The bar runs on a 0 to 100 scale, so progressBar is a percentage. The text over it
		// comes from the progress field and is not derived from progressBar.
		viewHolder.progressBar.setMaxCount(100f);
		// With the maximum fixed at 100 above, a value of 60 fills 60% of the bar. The text below
		// comes from a separate string field.
		viewHolder.progressBar.setCurrentCount(items.get(position).getProgressBar());
		viewHolder.progressText.setText(items.get(position).getProgress());
		// Colour bands follow progressBar: below 50 is red, 50 up to below 75 is orange (60 gives
		// orange), and 75 and above is green.
		if (items.get(position).getProgressBar() < 50) {
			viewHolder.progressText.setTextColor(AppUtils.COLOR_RED);
		} else if (items.get(position).getProgressBar() >= 50 & items.get(position).getProgressBar() < 75) {
			viewHolder.progressText.setTextColor(AppUtils.COLOR_ORANGE);
		} else if (items.get(position).getProgressBar() >= 75) {
			viewHolder.progressText.setTextColor(AppUtils.COLOR_GREEN);
		}

		// Properties 1 to 8 map to a one-character badge. Any other property leaves whatever text the
		// recycled row had.
		switch (items.get(position).getProperty()) {
		case 1:
			viewHolder.badge.setText("保");
			break;
		case 2:
			viewHolder.badge.setText("净");
			break;
		case 3:
			viewHolder.badge.setText("押");
			break;
		case 4:
			viewHolder.badge.setText("供");
			break;
		case 5:
			viewHolder.badge.setText("理");
			break;
		case 6:
			viewHolder.badge.setText("筹");
			break;
		case 7:
			viewHolder.badge.setText("租");
			break;
		case 8:
			viewHolder.badge.setText("信");
			break;
		}
		
		// Categories 1 to 15 set both a label and a matching background drawable. Any other value
		// clears the text but sets no background, so a recycled row keeps its earlier background
		// colour.
		switch (items.get(position).getCategory()) {
		case 1:
			viewHolder.category.setText("乐农业");
			viewHolder.category.setBackgroundResource(R.drawable.item_textview_geoponics);
			break;
		case 2:
			viewHolder.category.setText("乐建材");
			viewHolder.category.setBackgroundResource(R.drawable.item_textview_building);
			break;
		case 3:
			viewHolder.category.setText("乐文创");
			viewHolder.category.setBackgroundResource(R.drawable.item_textview_winchance);
			break;
		case 4:
			viewHolder.category.setText("乐房产");
			viewHolder.category.setBackgroundResource(R.drawable.item_textview_house);
			break;
		case 5:
			viewHolder.category.setText("乐能源");
			viewHolder.category.setBackgroundResource(R.drawable.item_textview_energy);
			break;
		case 6:
			viewHolder.category.setText("乐餐饮");
			viewHolder.category.setBackgroundResource(R.drawable.item_textview_food);
			break;
		case 7:
			viewHolder.category.setText("乐金融");
			viewHolder.category.setBackgroundResource(R.drawable.item_textview_banking);
			break;
		case 8:
			viewHolder.category.setText("乐商业");
			viewHolder.category.setBackgroundResource(R.drawable.item_textview_business);
			break;
		case 9:
			viewHolder.category.setText("乐保理");
			viewHolder.category.setBackgroundResource(R.drawable.item_textview_factoring);
			break;
		case 10:
			viewHolder.category.setText("乐众筹");
			viewHolder.category.setBackgroundResource(R.drawable.item_textview_allchips);
			break;
		case 11:
			viewHolder.category.setText("乐工贸");
			viewHolder.category.setBackgroundResource(R.drawable.item_textview_industryandtrade);
			break;
		case 12: 
			viewHolder.category.setText("乐融租");
			viewHolder.category.setBackgroundResource(R.drawable.item_textview_financial_lease);
			break;
		case 13:
            viewHolder.category.setText("新乐贷");
            viewHolder.category.setBackgroundResource(R.drawable.item_textview_credit);
			break;
		case 14:
			viewHolder.category.setText("乐消费");
			viewHolder.category.setBackgroundResource(R.drawable.item_textview_consumption);
			break;
		case 15:
			viewHolder.category.setText("乐汽车");
			viewHolder.category.setBackgroundResource(R.drawable.item_textview_car);
			break;

		default:
			viewHolder.category.setText("");
			break;
		}
		// These three are set for every record with no condition, so recycled rows always show
		// fresh values here.
		viewHolder.projectName.setText(items.get(position).getName());
		viewHolder.timeline.setText(items.get(position).getDuration());
		viewHolder.money.setText(items.get(position).getAmount());
		// Status picks the button text and colour. For statuses 3 to 5 the wording changes when
		// the row is a crowdfunding row (type 1). Status 10 sets only the text. A status outside
		// 1 to 14 sets nothing, so in those cases the button keeps what the recycled row had.
		// Status 9 is also one of the cases isClickable reports as not clickable.
		switch (items.get(position).getStatus()) {
		case 1:
			viewHolder.actionButton.setText("即将开始");
			viewHolder.actionButton.setBackgroundResource(R.color.progress_orange);
			break;
		case 2:
			viewHolder.actionButton.setText("立即出借");
			viewHolder.actionButton.setBackgroundResource(R.color.blue_common);
			break;
		case 3:
			viewHolder.actionButton.setText("融资复核");
			// type is the view type, so this holds exactly when the record's getType() is 3. The
			// same holds for statuses 4 and 5 below.
			if(type == typeCrowdfunding){
				viewHolder.actionButton.setText("众筹复核");
			}
			viewHolder.actionButton.setBackgroundResource(R.color.progress_orange);
			break;
		case 4:
			viewHolder.actionButton.setText("融资取消");
			if(type == typeCrowdfunding){
				viewHolder.actionButton.setText("众筹取消");
			}
			viewHolder.actionButton.setBackgroundResource(R.color.black20);
			break;
		case 5:
			viewHolder.actionButton.setText("融资成功");
			if(type == typeCrowdfunding){
				viewHolder.actionButton.setText("众筹成功");
			}
			viewHolder.actionButton.setBackgroundResource(R.color.progress_green);
			break;
		case 6:
			viewHolder.actionButton.setText("逾期处理");
			viewHolder.actionButton.setBackgroundResource(R.color.black20);
			break;
		case 7:
			viewHolder.actionButton.setText("逾期处理，部分还款");
			viewHolder.actionButton.setBackgroundResource(R.color.black20);
			break;
		case 8:
			viewHolder.actionButton.setText("风险预警");
			viewHolder.actionButton.setBackgroundResource(R.color.warning_red);
			break;
		case 9:
			viewHolder.actionButton.setText("项目完成");
			viewHolder.actionButton.setBackgroundResource(R.color.progress_green);
			break;
		case 10:
			viewHolder.actionButton.setText("立即受让");
			break;
		case 11:
			viewHolder.actionButton.setText("预约已满");
			viewHolder.actionButton.setBackgroundResource(R.color.progress_green);
			break;
		case 12:
			viewHolder.actionButton.setText("预约出借");
			viewHolder.actionButton.setBackgroundResource(R.color.blue_common);
			break;
		case 13:
			viewHolder.actionButton.setText("已出借");
			viewHolder.actionButton.setBackgroundResource(R.color.progress_green);
			break;
		case 14:
			viewHolder.actionButton.setText("展期中");
			viewHolder.actionButton.setBackgroundResource(R.color.progress_green);
			break;
		}

		// Picasso loads asynchronously into the icon. Using the recycled ImageView as the target
		// means a newer load for the same view replaces the pending one, so a late image for a
		// previous record does not land in this row.
		String imageUrl = items.get(position).getPicUrl();
		Picasso.with(context).load(imageUrl).into(viewHolder.icon);
		return convertView;
	}

	/**
	 * Sets the primary line's size, in scaled pixels since setTextSize(float) uses SP units, and
	 * makes both lines visible. Invest and no-guarantee rows pass 1 (16) and crowdfunding rows
	 * pass 2 (11). Any other value changes nothing. Visibility is set again on every bind, so a
	 * row is made visible again even if its lines were hidden elsewhere.
	 */
	public void applyTextStyle(ViewHolder v, int type) {
		if (type == 1) {
			v.primaryLine.setVisibility(View.VISIBLE);
			v.primaryLine.setTextSize(16f);
			v.secondaryLine.setVisibility(View.VISIBLE);
		} else if (type == 2) {
			v.primaryLine.setVisibility(View.VISIBLE);
			v.primaryLine.setTextSize(11f);
			v.secondaryLine.setVisibility(View.VISIBLE);
		}
	}

}
