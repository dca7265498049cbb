/*
 * Shows the user's shipping addresses in a swipe-menu list, with a footer row that opens the add
 * screen. A worker thread fetches the list through AccountApi and posts the parsed ApiResponse to
 * loadHandler on the main thread. handleLoadResult then rebuilds addressList, the adapter and the
 * swipe menus from that response. Swiping a row offers edit, set-as-default and delete; the last
 * two run their own thread-and-handler pair and reload the whole list on success. The list is
 * fetched at the end of onCreate and again in every onResume, so returning from the add or edit
 * screen refreshes it.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.api.AccountApi;
import com.evvolin.base.BaseActivity;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.AppUtils;
import com.evvolin.util.StringUtils;
import com.evvolin.view.swipemenulistview.SwipeMenu;
import com.evvolin.view.swipemenulistview.SwipeMenuCreator;
import com.evvolin.view.swipemenulistview.SwipeMenuItem;
import com.evvolin.view.swipemenulistview.SwipeMenuListView;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的-收货地址Activity
 */
public class MymeansShippingaddressActivity extends BaseActivity {

    //收货地址列表
    private SwipeMenuListView addressListView;

    //收货地址添加按钮
    private LinearLayout addFooterView;

    //适配器
    private AddressAdapter adapter;

    //收货地址对象
    private ShippingAddress currentAddress;

    //收货地址列表
    private ArrayList<ShippingAddress> addressList;

    //标题栏
    private RelativeLayout titleLayout;

    //标题栏-标题
    private TextView titleText;

    //标题栏-返回按钮
    private ImageButton backButton;

    //标题栏-主页按钮
    private ImageButton homeButton;

    /**
     * Log tag under which every raw server response of this screen is written.
     */
    private String tag = MymeansShippingaddressActivity.class.getSimpleName();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews must run first because it calls setContentView; initTitleBar looks up views in
        // that layout, and initListeners needs the footer view that initViews creates.
        initViews();
        initTitleBar();
        initListeners();

    }

    /**
     * 初始化标题栏
     */
    private void initTitleBar() {
        titleLayout = (RelativeLayout) findViewById(R.id.act_mymeans_shippingaddress_title);
        titleText = (TextView) titleLayout.findViewById(R.id.title_tv);
        backButton = (ImageButton) titleLayout.findViewById(R.id.title_back_iB);
        homeButton = (ImageButton) titleLayout.findViewById(R.id.title_home_iB);
        titleText.setText("收货地址");
        backButton.setVisibility(View.VISIBLE);
        homeButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        homeButton.setBackgroundResource(R.mipmap.login);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns to IndexActivity with "index" 4. FLAG_ACTIVITY_CLEAR_TOP finishes any
                // activities above an existing IndexActivity in the task rather than stacking a
                // new copy on top.
                Intent intent = new Intent(MymeansShippingaddressActivity.this, IndexActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("index", 4);
                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
    }


    /**
     * 初始化布局
     */
    private void initViews() {
        setContentView(R.layout.act_mymeans_shippingaddress_layout);
        checkNetwork();
        addressListView = (SwipeMenuListView) findViewById(R.id.act_mymeans_shippingaddress_lv);
        // The footer is inflated without a parent and attached to the list, so it sits after the
        // last address and is not counted by AddressAdapter.getCount.
        addFooterView = (LinearLayout) View.inflate(this, R.layout.address_add_item, null);
        // The footer is added here, before handleLoadResult sets any adapter on the list.
        addressListView.addFooterView(addFooterView);
    }

    /**
     * 注册监听器
     */
    private void initListeners() {
        //添加收货地址按钮点击事件
        addFooterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MymeansShippingaddressActivity.this, MymeansShippingaddressAddActivity.class);
                startActivity(intent);
            }
        });
        // First fetch of the list, started once the footer listener is in place.
        loadAddressList();
    }


    /**
     * 加载地址列表
     */
    private void loadAddressList() {
        // The request runs off the main thread, and its result reaches the views only through
        // loadHandler. On an IOException or JSONException nothing is sent, so the list on screen
        // stays as it was.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject(AccountApi.getAddresses());
                    Log.e(tag, json.toString());
                    Message msg = new Message();
                    // A STATUS_OK response carries result_list and result_page_count; any other
                    // code carries only result_message for handleLoadResult to pass on.
                    if (json.getInt("result_code") == AppUtils.STATUS_OK) {
                        msg.obj = new ApiResponse(json.getInt("result_code"), json.getJSONArray("result_list"), json.getInt("result_page_count"));
                    } else {
                        msg.obj = new ApiResponse(json.getInt("result_code"), json.getString("result_message"));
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

    /**
     * Created during field initialisation on the main thread and without an explicit Looper, so it
     * runs handleMessage on the main thread, where views may be touched.
     */
    private Handler loadHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                // A row missing one of the expected keys throws here and aborts handleLoadResult
                // before the new adapter and menus are installed.
                handleLoadResult((ApiResponse) msg.obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 处理加载结果
     */
    private void handleLoadResult (final ApiResponse result) throws JSONException {
        if (result.getCode() == AppUtils.STATUS_OK) {
            // A new list replaces the old one on every successful load. AddressAdapter reads the
            // addressList field directly, so the field must hold the new rows before the new
            // adapter is attached.
            addressList = new ArrayList<ShippingAddress>();
            for (int i = 0; i< result.getList().length(); i++) {
                // currentAddress serves only as a scratch object for each parsed row; after the
                // loop it refers to the last row.
                currentAddress = new ShippingAddress();
                currentAddress.setName(result.getList().getJSONObject(i).getString("contact_name"));
                currentAddress.setPhone(result.getList().getJSONObject(i).getString("contact_phone"));
                // default_status is kept as an int; AddressAdapter treats exactly 1 as the default
                // address.
                currentAddress.setDefaultStatus(result.getList().getJSONObject(i).getInt("default_status"));
                currentAddress.setAddress(result.getList().getJSONObject(i).getString("contact_address"));
                currentAddress.setRemark(result.getList().getJSONObject(i).getString("contact_desc"));
                currentAddress.setId(result.getList().getJSONObject(i).getInt("id"));
                currentAddress.setPostCode(result.getList().getJSONObject(i).getString("contact_post_code"));
                addressList.add(currentAddress);
            }
            // The adapter, menu creator and menu-click listener are all rebuilt on each successful
            // load.
            adapter = new AddressAdapter();
            addressListView.setAdapter(adapter);

            SwipeMenuCreator creator = new SwipeMenuCreator() {
                @Override
                public void create(SwipeMenu menu) {
                    // The view type comes from AddressAdapter.getItemViewType. Type 0 (a
                    // non-default row) gets edit, set-default and delete; type 1 (the default row)
                    // gets only edit, so the default address can be neither re-set nor deleted
                    // from here.
                    switch (menu.getViewType()) {
                        case 0:
                            //添加完全滑动的菜单
                            addFullMenu(menu);
                            break;
                        case 1:
                            //添加只有编辑的菜单
                            addEditOnlyMenu(menu);
                            break;
                    }
                }

                /**
                 * 编辑、设为默认和删除的滑动菜单
                 */
                private void addFullMenu(SwipeMenu menu) {
                    //创建“编辑”菜单按钮
                    SwipeMenuItem openItem1 = new SwipeMenuItem(getApplicationContext());
                    openItem1.setBackground(new ColorDrawable(Color.rgb(0xD5, 0xD5,
                            0xD5)));
                    // Each button is 55 dp wide, converted to pixels for the current screen; at
                    // density 2.0 that is 110 px.
                    openItem1.setWidth(dpToPx(55));
                    openItem1.setTitle("编辑");
                    openItem1.setTitleColor(AppUtils.COLOR_WHITE);
                    openItem1.setTitleSize(12);
                    menu.addMenuItem(openItem1);
                    //创建“设为默认”菜单按钮
                    SwipeMenuItem openItem2 = new SwipeMenuItem(getApplicationContext());
                    openItem2.setBackground(new ColorDrawable(Color.rgb(0xFF, 0x6A,
                            0x00)));
                    openItem2.setWidth(dpToPx(55));
                    openItem2.setTitle("设为默认");
                    openItem2.setTitleColor(AppUtils.COLOR_WHITE);
                    openItem2.setTitleSize(12);
                    menu.addMenuItem(openItem2);
                    //创建“删除”菜单按钮
                    SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
                    deleteItem.setBackground(new ColorDrawable(Color.rgb(0xFF, 0x00,
                            0x00)));
                    deleteItem.setWidth(dpToPx(55));
                    deleteItem.setTitle("删除");
                    deleteItem.setTitleColor(AppUtils.COLOR_WHITE);
                    deleteItem.setTitleSize(12);
                    menu.addMenuItem(deleteItem);
                }

                /**
                 * 编辑滑动菜单
                 */
                private void addEditOnlyMenu(SwipeMenu menu) {
                    //创建“编辑”菜单按钮
                    SwipeMenuItem openItem1 = new SwipeMenuItem(getApplicationContext());
                    openItem1.setBackground(new ColorDrawable(Color.rgb(0xD5, 0xD5,
                            0xD5)));
                    openItem1.setWidth(dpToPx(55));
                    openItem1.setTitle("编辑");
                    openItem1.setTitleColor(AppUtils.COLOR_WHITE);
                    openItem1.setTitleSize(12);
                    menu.addMenuItem(openItem1);
                }
            };
            addressListView.setMenuCreator(creator);
            addressListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
                @Override
                public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                    // position indexes addressList, and index is the button's position inside that
                    // row's menu. A default row has a single button, so it can only produce index
                    // 0.
                    ShippingAddress item = addressList.get(position);
                    int id = addressList.get(position).getId();
                    switch (index) {
                        case 0:
                            // Opens the change screen and passes the row's id and fields under the
                            // same keys the server uses for them.
                            Intent intent = new Intent(MymeansShippingaddressActivity.this, MymeansShippingaddressChangeActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putInt("id", id);
                            bundle.putString("contact_name", item.getName());
                            bundle.putString("contact_phone", item.getPhone());
                            bundle.putString("contact_address", item.getAddress());
                            bundle.putString("contact_desc", item.getRemark());
                            bundle.putString("contact_post_code", item.getPostCode());
                            intent.putExtras(bundle);
                            startActivity(intent);
                            break;
                        case 1:
                            // setDefaultAddress only starts the request, so this notify redraws
                            // the unchanged rows; the visible change arrives when
                            // handleSetDefaultResult reloads the list.
                            setDefaultAddress(id);
                            adapter.notifyDataSetChanged();
                            break;
                        case 2:
                            // Deletion is likewise asynchronous; the row disappears only after
                            // handleDeleteResult reloads the list.
                            deleteAddress(id);
                            adapter.notifyDataSetChanged();
                            break;
                    }
                }
            });
        } else if (result.getCode() == AppUtils.STATUS_NOT_FOUND){
            // STATUS_NOT_FOUND is shown as an empty list, with the add footer made visible and
            // clickable. No swipe menu is installed, since there are no rows to swipe.
            addressList = new ArrayList<ShippingAddress>();
            adapter = new AddressAdapter();
            addressListView.setAdapter(adapter);
            addFooterView.setVisibility(View.VISIBLE);
            addFooterView.setEnabled(true);
        } else {
            // Any other code is handed to handleResponse together with the server's message.
            handleResponse(result);
        }
    }


    /**
     * 设为默认地址
     */
    private void setDefaultAddress(final int id) {
        // Sends only the address id. The response is reduced to its code and message; on an
        // exception nothing reaches setDefaultHandler, so the list is left unchanged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject(AccountApi.changeAddressStatus(id));
                    Log.e(tag, json.toString());
                    Message msg = new Message();
                    msg.obj = new ApiResponse(json.getInt("result_code"), json.getString("result_message"));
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
     * Bound to the main thread in the same way as loadHandler.
     */
    private Handler setDefaultHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            handleSetDefaultResult((ApiResponse) msg.obj);
        }
    };


    /**
     * 处理设为默认结果
     */
    private void handleSetDefaultResult(final ApiResponse response) {
        if (response.getCode() == AppUtils.STATUS_OK) {
            // On success the whole list is fetched again so that the default flag and the menu
            // types follow the server. The notify on the next line runs before that fetch
            // completes.
            loadAddressList();
            adapter.notifyDataSetChanged();
        } else {
            handleResponse(response);
        }
    }



    /**
     * 删除地址
     */
    private void deleteAddress(final int id) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Same pattern as setDefaultAddress, but calls deleteAddress with the row's id
                    // and replies to deleteHandler.
                    JSONObject json = new JSONObject(AccountApi.deleteAddress(id));
                    Log.e(tag, json.toString());
                    Message msg = new Message();
                    msg.obj = new ApiResponse(json.getInt("result_code"), json.getString("result_message"));
                    deleteHandler.sendMessage(msg);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private Handler deleteHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            handleDeleteResult((ApiResponse) msg.obj);
        }
    };

    /**
     * 处理刪除结果
     */
    private void handleDeleteResult(final ApiResponse response) {
        if (response.getCode() == AppUtils.STATUS_OK) {
            // On success the list is fetched again, which removes the deleted row; a failure goes
            // to handleResponse and leaves the list as it is.
            loadAddressList();
            adapter.notifyDataSetChanged();
        } else {
            handleResponse(response);
        }
    }

    /**
     * 收货地址实体对象
     */
    class ShippingAddress {

        //id
        public int id;

        //收货人
        public String name;

        //默认地址：1-是
        public int defaultStatus;

        //联系电话
        public String phone;

        //收货地址
        public String address;

        //备注
        public String remark;

        //邮政编码
        public String postCode;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        /**
         * 1 marks the default address; this value selects both the row's view type and whether the
         * default label is shown.
         */
        public int getDefaultStatus() {
            return defaultStatus;
        }

        public void setDefaultStatus(int defaultStatus) {
            this.defaultStatus = defaultStatus;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getRemark() {
            return remark;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public String getPostCode() {
            return postCode;
        }

        public void setPostCode(String postCode) {
            this.postCode = postCode;
        }
    }

    /**
     *收货地址适配器
     */
    class AddressAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Counts only the addresses; the add footer is handled by the ListView outside this
            // adapter.
            return addressList.size();
        }

        @Override
        public Object getItem(int position) {
            return addressList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item id is the row position, not the server id; code that needs the address id
            // reads it from addressList.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Must cover every value getItemViewType returns (0 and 1) so the ListView recycles
            // row views separately per type.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Only an exact 1 yields type 1; any other value, including 0 or an unexpected number,
            // yields type 0.
            if ((addressList.get(position).getDefaultStatus() == 1)) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A new row view is inflated only when there is none to recycle. The ViewHolder stores
            // itself in the view's tag so that a reused view skips the findViewById lookups.
            if (convertView == null) {
                convertView = View.inflate(getApplicationContext(), R.layout.item_act_mymeans_shippingaddress_layout, null);
                holder = new ViewHolder(convertView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.nameView.setText(addressList.get(position).getName());
            holder.phoneView.setText(addressList.get(position).getPhone());
            if (StringUtils.isEmpty(addressList.get(position).getPostCode())) {
                holder.addressView.setText(addressList.get(position).getAddress());
            } else {
                // The postcode follows the address after eight spaces; for example, address "A"
                // with postcode "100000" displays as "A        100000".
                holder.addressView.setText(addressList.get(position).getAddress() + "        " + addressList.get(position).getPostCode());
            }
            if (StringUtils.isEmpty(addressList.get(position).getRemark())) {
                holder.remarkView.setText("");
            } else {
                holder.remarkView.setText(addressList.get(position).getRemark());
            }
            // Default rows have their own view type, so a view shown here is recycled only for
            // other default rows.
            if (addressList.get(position).getDefaultStatus() == 1) {
                holder.defaultView.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        class ViewHolder {

            TextView nameView;

            TextView phoneView;

            TextView addressView;

            TextView remarkView;

            TextView defaultView;

            /**
             * Finds the five text views once, then tags itself onto the row view for later reuse
             * in getView.
             */
            public ViewHolder(View view) {
                nameView = (TextView) view.findViewById(R.id.item_act_mymeans_shippingaddress_name);
                phoneView = (TextView) view.findViewById(R.id.item_act_mymeans_shippingaddress_phone);
                defaultView = (TextView) view.findViewById(R.id.item_act_mymeans_shippingaddress_isDefault);
                addressView = (TextView) view.findViewById(R.id.item_act_mymeans_shippingaddress_address);
                remarkView = (TextView) view.findViewById(R.id.item_act_mymeans_shippingaddress_remark);
                view.setTag(this);
            }
        }
    }


    private int dpToPx (int dp) {
        // Converts dp to pixels for this display, truncating the fraction; 55 dp at density 1.5
        // gives 82.5, which becomes 82.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on each resume, which picks up additions or edits made on the add and change
        // screens.
        loadAddressList();
        // Umeng analytics session tracking; this call pairs with MobclickAgent.onPause in onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
