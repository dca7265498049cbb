/*
 * Shows the signed-in user's bank cards in a swipe-menu list, lets the user set a card as default
 * or delete it, and opens XwWebActivity from a footer row to add one. Each server call runs on a
 * new background thread and posts an ApiResponse to a Handler made on the main thread. There
 * loadHandler hands it to handleLoadResult, which rebuilds the card list, adapter and swipe menus,
 * while setDefaultHandler and deleteHandler reload the whole list after a successful change. The
 * activity's bankcards field is shared by the adapter, the swipe menus and the click listener, so
 * all three read whichever list the latest load installed.
 */
package com.evvolin.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.api.AccountApi;
import com.evvolin.base.BaseActivity;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.AppUtils;
import com.evvolin.view.swipemenulistview.SwipeMenu;
import com.evvolin.view.swipemenulistview.SwipeMenuCreator;
import com.evvolin.view.swipemenulistview.SwipeMenuItem;
import com.evvolin.view.swipemenulistview.SwipeMenuListView;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MymeansBankcardActivity extends BaseActivity {
    private String logTag = "MymeansBankcardActivity";
    private RelativeLayout titleLayout;
    private TextView titleText;
    private ImageButton backButton;
    private ImageButton homeButton;
    private SwipeMenuListView listView;
    private LinearLayout footerView;
    /**
     * Recomputed on every successful load; true when any card reports bank_card_type 3, and then
     * the add-card footer is hidden.
     */
    private boolean hasSpecialCard = false;
    private ArrayList<BankcardInfo> bankcards;
    private BankcardInfo currentBankcard;
    private BankcardAdapter adapter;
    private View placeholderView2;
    private String resultMessage = "";

    /**
     * Built while the activity is constructed on the main thread, so handleMessage and everything
     * it calls run on that thread and may touch views; a JSONException while parsing leaves the
     * previous list on screen.
     */
    private Handler loadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ApiResponse response = (ApiResponse)msg.obj;
            try {
                handleLoadResult(response);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initView must come first: it sets the layout that initTitle searches and creates the
        // footerView that bindListeners attaches a listener to.
        initView();

        initTitle();

        bindListeners();
    }

    private void initTitle(){
        titleLayout = (RelativeLayout)findViewById(R.id.act_mymeans_bankcard_title);
        titleText = (TextView)titleLayout.findViewById(R.id.title_tv);
        backButton = (ImageButton)titleLayout.findViewById(R.id.title_back_iB);
        homeButton = (ImageButton)titleLayout.findViewById(R.id.title_home_iB);
        titleText.setText("管理银行卡");
        backButton.setVisibility(View.VISIBLE);
        homeButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        homeButton.setBackgroundResource(R.mipmap.login);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(MymeansBankcardActivity.this,IndexActivity.class);
                Bundle bundle=new Bundle();
                bundle.putInt("index",4);
                intent.putExtras(bundle);
                // With CLEAR_TOP, an IndexActivity already in the back stack is brought forward
                // and every activity above it, this one included, is finished.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
    }

    private void initView(){
        setContentView(R.layout.act_mymeans_bankcard_layout);
        checkNetwork();
        listView = (SwipeMenuListView)findViewById(R.id.act_mymeans_bankcard_lv);
        // The footer is added as a real list row, so it sits at position bankcards.size() below
        // the cards and stays there across reloads because only the adapter is replaced.
        footerView = (LinearLayout)View.inflate(this,R.layout.bankcard_add_item,null);
        listView.addFooterView(footerView);
    }

    private void bindListeners(){
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MymeansBankcardActivity.this, XwWebActivity.class);
                intent.putExtra("input", 6);
                startActivity(intent);
            }
        });
        // The first fetch starts here; onResume fetches again right after, and whichever response
        // arrives last decides what the list shows.
        loadBankcards();
    }

    private void loadBankcards(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs off the main thread because AccountApi does network I/O; on an
                    // IOException or malformed JSON nothing is posted and the screen stays as it
                    // was.
                    JSONObject resultJson = new JSONObject(AccountApi.getBanks());
                    // the response holds card numbers, so only the result code is logged
                    Log.e(logTag, "result_code: " + resultJson.optInt("result_code"));
                    Message msg = new Message();
                    // Only a success response is expected to carry result_list and
                    // result_page_count; if either is missing, getJSONArray or getInt throws and
                    // no message is sent.
                    if (resultJson.getInt("result_code") == AppUtils.STATUS_OK) {
                        msg.obj = new ApiResponse(resultJson.getInt("result_code"),
                                resultJson.getString("result_message"),
                                resultJson.getJSONArray("result_list"),
                                resultJson.getInt("result_page_count"));
                    } else {
                        msg.obj = new ApiResponse(resultJson.getInt("result_code"),
                                resultJson.getString("result_message"));
                    }
                    loadHandler.sendMessage(msg);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void handleLoadResult(ApiResponse response) throws JSONException {
        resultMessage = response.getMessage();
        if(response.getCode() == AppUtils.STATUS_OK){
            // Cards are collected into a fresh list and swapped into bankcards only after every
            // entry parsed, so a bad entry that throws midway leaves the old list in place.
            ArrayList<BankcardInfo> newCards = new ArrayList<BankcardInfo>();
            // Reset first so that a type-3 card removed since the last load no longer keeps the
            // footer hidden.
            hasSpecialCard = false;
            // Every field is read with get* rather than opt*, so one entry missing any key aborts
            // the whole load through the JSONException.
            for(int i = 0;i<response.getList().length();i++){
                currentBankcard = new BankcardInfo();
                currentBankcard.setBankName(response.getList().getJSONObject(i).getString("bank_name"));

                currentBankcard.setAddress(response.getList().getJSONObject(i).getString("bank_address"));

                currentBankcard.setCardId(response.getList().getJSONObject(i).getInt("bank_card_id"));

                currentBankcard.setCity(response.getList().getJSONObject(i).getString("bank_city"));

                currentBankcard.setPicUrl(response.getList().getJSONObject(i).getString("bank_pic_url"));

                currentBankcard.setCardType(response.getList().getJSONObject(i).getInt("bank_card_type"));

                if(response.getList().getJSONObject(i).getInt("bank_card_type") == 3){
                    hasSpecialCard = true;
                }

                currentBankcard.setDefaultFlag(response.getList().getJSONObject(i).getInt("bank_default"));

                currentBankcard.setProvince(response.getList().getJSONObject(i).getString("bank_prov"));

                currentBankcard.setCardCode(response.getList().getJSONObject(i).getString("bank_card_code"));

                newCards.add(currentBankcard);
            }
            bankcards = newCards;
            // Example: cards of types 1 and 3 set the flag, so the footer is hidden and disabled;
            // cards of types 1 and 2 leave it visible and clickable.
            if(hasSpecialCard){
                footerView.setEnabled(false);
                footerView.setVisibility(View.INVISIBLE);
            }else{
                footerView.setEnabled(true);
                footerView.setVisibility(View.VISIBLE);
            }
            // A new adapter is made on each load instead of notifying the old one, so ListView
            // rebuilds its rows and recycled views from scratch.
            adapter = new BankcardAdapter();
            listView.setAdapter(adapter);
            SwipeMenuCreator creator = new SwipeMenuCreator() {
                @Override
                public void create(SwipeMenu menu) {
                    // The view type comes from BankcardAdapter.getItemViewType: 0 for a
                    // non-default card, which gets both buttons, and 1 for the default card, which
                    // gets no swipe buttons, since it cannot be set default again.
                    switch (menu.getViewType()){
                        case 0:
                            addButtons(menu);
                            break;
                        case 1:
                            addNothing(menu);
                            break;
                    }
                }

                private void addButtons(SwipeMenu menu){
                    // create "setdefault" item
                    SwipeMenuItem setDefaultItem = new SwipeMenuItem(
                            getApplicationContext());

                    setDefaultItem.setBackground(new ColorDrawable(
                            Color.rgb(255, 106, 0)));

                    // 55 dp becomes 110 px at density 2.0; both items use the same width.
                    setDefaultItem.setWidth(dpToPx(55));

                    setDefaultItem.setTitle("设为默认");
                    setDefaultItem.setTitleColor(AppUtils.COLOR_WHITE);
                    setDefaultItem.setTitleSize(12);

                    // The order of addMenuItem sets the index passed to onMenuItemClick: this item
                    // is 0 and the delete item is 1.
                    menu.addMenuItem(setDefaultItem);

                    // create "delete" item
                    SwipeMenuItem deleteItem = new SwipeMenuItem(
                            getApplicationContext());

                    deleteItem.setBackground(new ColorDrawable(
                            Color.rgb(255, 0, 0)));

                    deleteItem.setWidth(dpToPx(55));

                    deleteItem.setTitle("删除");
                    deleteItem.setTitleColor(AppUtils.COLOR_WHITE);
                    deleteItem.setTitleSize(12);

                    menu.addMenuItem(deleteItem);
                }

                private void addNothing(SwipeMenu menu){

                }
            };
            // The creator and click listener are installed again on every successful load,
            // replacing the previous ones.
            listView.setMenuCreator(creator);
            listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
                @Override
                public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                    BankcardInfo item = bankcards.get(position);
                    switch (index) {
                        case 0:
                            setDefault(bankcards.get(position).getCardId());
                            // setDefault has only started a background request at this point; the
                            // list changes once handleSetDefaultResult reloads it.
                            adapter.notifyDataSetChanged();
                            break;
                        case 1:
                            deleteBankcard(bankcards.get(position).getCardId());
                            adapter.notifyDataSetChanged();
                            break;
                    }
                }
            });
        }else if(response.getCode() == AppUtils.STATUS_NOT_FOUND){
            bankcards = new ArrayList<BankcardInfo>();
            adapter = new BankcardAdapter();
            listView.setAdapter(adapter);
            footerView.setVisibility(View.VISIBLE);
            footerView.setEnabled(true);
        }else{
            // Any other result code is passed to BaseActivity.handleResponse, and the current list
            // is left unchanged.
            handleResponse(response);
        }
    }

    private Handler setDefaultHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            handleSetDefaultResult((ApiResponse) msg.obj);
        }
    };

    /**
     * Same thread-then-Handler pattern as loadBankcards, but only result_code and result_message
     * are read from the reply.
     */
    private void setDefault(final int cardId){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject resultJson = new JSONObject(AccountApi.setDefaultBank(cardId));
                    Log.e(logTag,resultJson.toString());
                    Message msg = new Message();
                    msg.obj = new ApiResponse(resultJson.getInt("result_code"),
                            resultJson.getString("result_message"));
                    setDefaultHandler.sendMessage(msg);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * On success the whole list is fetched again instead of editing flags locally, so default
     * flags and view types always come from the server's reply.
     */
    private void handleSetDefaultResult(ApiResponse response){
        if(response.getCode() == AppUtils.STATUS_OK){
            loadBankcards();
            adapter.notifyDataSetChanged();
        }else{
            handleResponse(response);
        }
    }

    private Handler deleteHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            handleDeleteResult((ApiResponse) msg.obj);
        }
    };

    private void deleteBankcard(final int cardId){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject resultJson = new JSONObject(AccountApi.deleteBank(cardId));
                    Log.e(logTag,resultJson.toString());
                    Message msg = new Message();
                    msg.obj = new ApiResponse(resultJson.getInt("result_code"),
                            resultJson.getString("result_message"));
                    deleteHandler.sendMessage(msg);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Mirrors handleSetDefaultResult: a successful delete triggers a full reload, and the removed
     * row disappears when that reload's response arrives.
     */
    private void handleDeleteResult(ApiResponse response){
        if(response.getCode() == AppUtils.STATUS_OK){
            loadBankcards();
            adapter.notifyDataSetChanged();
        }else{
            handleResponse(response);
        }
    }

    /**
     * Holds one card as parsed from the list response; defaultFlag 1 marks the default card, which
     * both the adapter and the swipe menus rely on.
     */
    class BankcardInfo{
        public int cardId;
        public int defaultFlag;
        public String cardCode;
        public String bankName;
        public String picUrl;
        public String address;
        public String province;
        public String city;
        public int cardType;

        public int getCardId() {
            return cardId;
        }

        public void setCardId(int cardId) {
            this.cardId = cardId;
        }

        public int getDefaultFlag() {
            return defaultFlag;
        }

        public void setDefaultFlag(int defaultFlag) {
            this.defaultFlag = defaultFlag;
        }

        public String getCardCode() {
            return cardCode;
        }

        public void setCardCode(String cardCode) {
            this.cardCode = cardCode;
        }

        public String getBankName() {
            return bankName;
        }

        public void setBankName(String bankName) {
            this.bankName = bankName;
        }

        public String getPicUrl() {
            return picUrl;
        }

        public void setPicUrl(String picUrl) {
            this.picUrl = picUrl;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getProvince() {
            return province;
        }

        public void setProvince(String province) {
            this.province = province;
        }

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public int getCardType() {
            return cardType;
        }

        public void setCardType(int cardType) {
            this.cardType = cardType;
        }

    }

    /**
     * Reads the activity's bankcards field on every call instead of keeping its own copy, so it
     * always reflects the list handleLoadResult installed last.
     */
    class BankcardAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return bankcards.size();
        }

        @Override
        public Object getItem(int position) {
            return bankcards.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Example: flags [0, 1, 0] give types [0, 1, 0]; ListView recycles rows only within a
         * type, and the swipe list uses the same value to choose which menu to build.
         */
        @Override
        public int getItemViewType(int position) {
            if(bankcards.get(position).getDefaultFlag() == 1){
                return 1;
            }else{
                return 0;
            }
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated only when there is no recycled view; the ViewHolder stores
            // itself as that row's tag, which the getTag cast below depends on.
            if(convertView == null){
                convertView = View.inflate(getApplicationContext(), R.layout.item_act_mymeans_bankcard_layout,null);
                // the holder attaches itself to the view as its tag
                ViewHolder viewHolder = new ViewHolder(convertView);
            }
            ViewHolder holder = (ViewHolder)convertView.getTag();

            holder.bankNameView.setText(bankcards.get(position).getBankName());
            holder.bankCardView.setText(bankcards.get(position).getCardCode());
            // The label is only ever made visible here; since a default card has its own view
            // type, a row shown here is recycled only for another default card.
            if(bankcards.get(position).getDefaultFlag() == 1){
                holder.defaultView.setVisibility(View.VISIBLE);
            }
            holder.picView.setTag(position);

            String url = bankcards.get(position).getPicUrl();
            // Picasso loads the image asynchronously and replaces any earlier request for the same
            // ImageView, so a recycled row ends up with its own card's picture.
            Picasso.with(getApplicationContext()).load(url).into(holder.picView);

            return convertView;
        }

        class ViewHolder{
            TextView bankNameView;
            TextView bankCardView;
            TextView defaultView;
            ImageView picView;

            public ViewHolder(View view){
                bankNameView = (TextView)view.findViewById(R.id.item_act_mymeans_bankcard_bank_name);
                bankCardView = (TextView)view.findViewById(R.id.item_act_mymeans_bankcard_bank_card);
                defaultView = (TextView)view.findViewById(R.id.item_act_mymeans_bankcard_default);
                picView = (ImageView)view.findViewById(R.id.item_act_mymeans_bankcard_iv);
                view.setTag(this);
            }
        }
    }

    /**
     * The float result is truncated: 55 dp at density 1.5 is 82.5 and becomes 82 px.
     */
    private int dpToPx(int dp){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp,getResources().getDisplayMetrics());
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Refetching on every resume picks up a card added in XwWebActivity once the user returns
        // to this screen.
        loadBankcards();
        // Umeng analytics session tracking; each onResume call is matched by MobclickAgent.onPause
        // in onPause below.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
