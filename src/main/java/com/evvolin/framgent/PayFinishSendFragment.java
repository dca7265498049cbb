/*
 * Lets the user choose whether delivery is needed, pick one shipping address and add a message,
 * then saves these for the host's investment. Each onResume runs loadAddresses on a worker thread,
 * and its parsed response goes through listHandler to handleAddressList, which rebuilds entries
 * and the list. Tapping a row makes that entry the only one with defaultStatus 1. submit reads
 * needStatus and that entry's id, calls the API on another worker thread, and hands the result
 * through submitHandler to handleSubmitResult. The host must be a PayFinishActivity, which
 * supplies investId, and must implement SubmitCallback, which a successful submit calls.
 */
package com.evvolin.framgent;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.activity.MymeansShippingaddressAddActivity;
import com.evvolin.activity.PayFinishActivity;
import com.evvolin.api.AccountApi;
import com.evvolin.api.ProjectApi;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.AppUtils;
import com.evvolin.util.StringUtils;
import com.evvolin.view.OneButtonDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PayFinishSendFragment extends Fragment {

    private AddressAdapter adapter;
    private TextView needText, addAddressView, submitButton;
    private CheckBox needCheckBox;
    private ListView addressList;
    private LinearLayout sendHideLayout;
    private EditText messageInput;
    private AddressEntry currentEntry;
    /**
     * Null until the first successful address load, and submit checks for that; each load assigns
     * a new list rather than editing the old one.
     */
    private ArrayList<AddressEntry> entries;
    private String logTag = "PayFinishSendFragment";
    /**
     * 1 while the need box is checked, else 0; the checkbox listener keeps it in step, and submit
     * sends it as the need value.
     */
    private int needStatus = 0;
    private TextView hintText;
    /**
     * Set the first time a failed address load opens the add-address screen and never cleared, so
     * that screen opens at most once per fragment instance.
     */
    private boolean addScreenShown = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the Fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fra_pay_send_layout, container, false);

        initViews(view);

        bindListeners();

        return view;
    }

    private void initViews(View view) {

        needText = (TextView) view.findViewById(R.id.fra_pay_send_need_tv);

        addAddressView = (TextView) view.findViewById(R.id.fra_pay_send_addaddress);

        submitButton = (TextView) view.findViewById(R.id.fra_pay_send_tvbtn);

        messageInput = (EditText) view.findViewById(R.id.fra_pay_send_message);

        addressList = (ListView) view.findViewById(R.id.fra_pay_send_lv);

        needCheckBox = (CheckBox) view.findViewById(R.id.fra_pay_send_need_iB);

        sendHideLayout = (LinearLayout) view.findViewById(R.id.fra_pay_send_send_hide_ll);

        // Keeps needText, the visibility of the address and message section, and needStatus in
        // step with the box.
        needCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                if (checked) {
                    needText.setText("需要");
                    sendHideLayout.setVisibility(View.VISIBLE);
                    needStatus = 1;
                } else {
                    needText.setText("不需要");
                    sendHideLayout.setVisibility(View.GONE);
                    needStatus = 0;
                }
            }
        });

        // Called after the listener is attached so the change runs it: if the box starts
        // unchecked, this sets the text, shows the layout and sets needStatus to 1.
        needCheckBox.setChecked(true);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    /**
     * Reads all input on the UI thread and copies it into final locals, because the worker
     * Runnable can only capture final values and must not touch views.
     */
    private void submit() {
        String message = "";

        int addressId = 0;

        int needValue = needStatus;

        // When delivery is needed, send the id of the selected address
        if (needValue == 1 && entries != null) {
            // Takes the id of the entry with defaultStatus 1; if several have it the last one
            // wins, and if none does or delivery is off, 0 is sent. Example: entries with ids 5
            // and 9 where only the second is marked send 9.
            for (int i = 0; i < entries.size(); i++) {
                if (entries.get(i).getDefaultStatus() == 1) {
                    addressId = entries.get(i).getId();
                }
            }
        }

        message = messageInput.getText().toString();

        final String finalMessage = message;
        final int finalAddressId = addressId;

        final int finalNeedValue = needValue;

        // The network call runs off the UI thread, and its outcome reaches the UI only through
        // submitHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Casts the host to PayFinishActivity to read investId; any other host throws
                    // ClassCastException here, on the worker thread.
                    String json = ProjectApi.saveInvestAddress(((PayFinishActivity) getActivity()).investId,
                            finalAddressId, finalMessage, finalNeedValue);

                    JSONObject object = new JSONObject(json);

                    Log.e(logTag, object.toString());

                    // what stays 0, as in the error messages below; submitHandler only reads obj.
                    Message msg = new Message();

                    // Both success and a server-side failure go to handleSubmitResult, which tells
                    // them apart by result_code.
                    msg.obj = new ApiResponse(
                            object.getInt("result_code"),
                            object.getString("result_message"));

                    submitHandler.sendMessage(msg);

                } catch (IOException e) {
                    e.printStackTrace();
                    // Network and parse failures become code -1 with a fixed network-error
                    // message, so the user sees them in the same dialog as a server error.
                    submitHandler.sendMessage(submitHandler.obtainMessage(0, new ApiResponse(-1, "网络异常，请稍后重试")));
                } catch (JSONException e) {
                    e.printStackTrace();
                    submitHandler.sendMessage(submitHandler.obtainMessage(0, new ApiResponse(-1, "网络异常，请稍后重试")));
                }
            }
        }).start();
    }

    /**
     * Runs on submitHandler's thread. STATUS_OK hands control to the host through SubmitCallback;
     * any other code, including -1 from failures, shows the response message in a one-button
     * dialog whose button only dismisses it.
     */
    private void handleSubmitResult(ApiResponse response) {
        if (response.getCode() == AppUtils.STATUS_OK) {

            ((SubmitCallback) getActivity()).onSubmitSuccess();

        } else {
            OneButtonDialog.Builder builder = new OneButtonDialog.Builder(getActivity());
            builder.setMessage(response.getMessage());
            builder.setTitle("温馨提示");
            builder.setPositiveButton("确定",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        }
    }

    private void bindListeners() {

        // Opens the add-address screen; a newly added address appears when onResume reloads the
        // list on return.
        addAddressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MymeansShippingaddressAddActivity.class);

                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The one load: it runs every time the fragment resumes, which picks up addresses added
        // in MymeansShippingaddressAddActivity.
        loadAddresses();
    }

    /**
     * An IOException or JSONException is only printed, so no message is sent and the list keeps
     * what it showed before.
     */
    private void loadAddresses() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String json = AccountApi.getAddresses();

                    JSONObject object = new JSONObject(json);

                    Log.e(logTag, object.toString());

                    Message msg = new Message();

                    // Only a successful code carries result_list and result_page_count; other
                    // codes are wrapped with result_message, and handleAddressList reads only
                    // their code.
                    if (object.getInt("result_code") == AppUtils.STATUS_OK) {
                        msg.obj = new ApiResponse(
                                object.getInt("result_code"),
                                object.getJSONArray("result_list"),
                                object.getInt("result_page_count"));
                    } else {
                        msg.obj = new ApiResponse(
                                object.getInt("result_code"),
                                object.getString("result_message"));
                    }

                    listHandler.sendMessage(msg);

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Runs through listHandler. Replaces entries and the adapter as a whole. A non-zero code opens
     * the add-address screen instead of showing a list, once per fragment, so backing out of it
     * does not open it again when this fragment resumes.
     */
    private void handleAddressList(ApiResponse response) throws JSONException {

        if (response.getCode() == AppUtils.STATUS_OK) {

            entries = new ArrayList<>();

            for (int i = 0; i < response.getList().length(); i++) {

                // currentEntry is a field, but it only holds the entry being built in this loop.
                currentEntry = new AddressEntry();
                currentEntry.setName(response.getList().getJSONObject(i).getString("contact_name"));
                currentEntry.setPhone(response.getList().getJSONObject(i).getString("contact_phone"));
                currentEntry.setDefaultStatus(response.getList().getJSONObject(i).getInt("default_status"));
                currentEntry.setAddress(response.getList().getJSONObject(i).getString("contact_address"));
                currentEntry.setDesc(response.getList().getJSONObject(i).getString("contact_desc"));
                currentEntry.setId(response.getList().getJSONObject(i).getInt("id"));
                currentEntry.setPostCode(response.getList().getJSONObject(i).getString("contact_post_code"));

                // Entries keep the server's order, and each one's defaultStatus decides which row
                // starts checked.
                entries.add(currentEntry);
            }

            adapter = new AddressAdapter(getActivity(), entries);

            addressList.setAdapter(adapter);

            // Set again after each load, so the listener always works on the current entries and
            // adapter.
            addressList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Only the clicked address stays selected
                    for (int i = 0; i < adapter.getCount(); i++) {
                        // adapter.getCount equals the size of entries, because the adapter wraps
                        // that same list.
                        entries.get(i).defaultStatus = 0;
                    }
                    entries.get(position).defaultStatus = 1;
                    adapter.notifyDataSetChanged();
                    addressList.setAdapter(adapter);
                }
            });

            AppUtils.setListViewHeightByChildren(addressList);
        } else {

            if (!addScreenShown) {
                addScreenShown = true;
                Intent intent = new Intent(getActivity(), MymeansShippingaddressAddActivity.class);
                startActivity(intent);
            }

        }
    }


    /**
     * Mutable holder for one address from result_list. defaultStatus 1 marks the selected address,
     * and the item click listener writes that field directly instead of through the setter.
     */
    class AddressEntry {
        public int id;
        public String name;
        public String phone;
        public int defaultStatus;
        public String address;
        public String desc;
        public String postCode;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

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

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public String getPostCode() {
            return postCode;
        }

        public void setPostCode(String postCode) {
            this.postCode = postCode;
        }
    }

    /**
     * One row per entry in the list it was given; getItemId returns the position, not the address
     * id.
     */
    class AddressAdapter extends BaseAdapter {
        private Context context;
        private List<AddressEntry> entries;
        private LayoutInflater inflater;

        public AddressAdapter(Context context, List<AddressEntry> entries) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.entries = entries;
        }

        @Override
        public int getCount() {
            return this.entries.size();
        }

        @Override
        public Object getItem(int position) {
            return this.entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AddressViewHolder holder;
            // A new row is inflated only when no recycled view is passed. The AddressViewHolder
            // constructor stores itself as the view's tag, so the getTag below finds a holder for
            // new and recycled rows alike.
            if (convertView == null) {
                convertView = View.inflate(
                        getActivity().getApplicationContext(),
                        R.layout.item_act_invest_send_layout,
                        null);
                holder = new AddressViewHolder(convertView);
            }

            holder = (AddressViewHolder) convertView.getTag();
            holder.nameView.setText(this.entries.get(position).getName());
            holder.phoneView.setText(this.entries.get(position).getPhone());

            // When StringUtils.isEmpty reports the post code empty, only the address is shown.
            // Otherwise the address, eight spaces and the post code are shown, so "Road 1" and
            // "100000" give "Road 1        100000".
            if (StringUtils.isEmpty(PayFinishSendFragment.this.entries.get(position).getPostCode())) {
                holder.addressView.setText(this.entries.get(position).getAddress());
            } else {
                holder.addressView.setText(this.entries.get(position).getAddress()
                        + "        " + PayFinishSendFragment.this.entries.get(position).getPostCode());
            }

            holder.remarkView.setText(this.entries.get(position).getDesc());

            // The checkbox is set on every call, to false as well as true, because a recycled row
            // may still show an earlier row's state.
            if (this.entries.get(position).getDefaultStatus() == 1) {
                holder.selectBox.setChecked(true);
            } else {
                holder.selectBox.setChecked(false);
            }

            return convertView;
        }

        /**
         * Caches the five child views of one row; its constructor must run before getView reads
         * the tag.
         */
        class AddressViewHolder {
            public TextView nameView;
            public TextView phoneView;
            public TextView addressView;
            public TextView remarkView;
            public CheckBox selectBox;

            public AddressViewHolder(View view) {
                this.nameView = (TextView) view.findViewById(R.id.item_act_invest_send_name);
                this.phoneView = (TextView) view.findViewById(R.id.item_act_invest_send_phone);
                this.addressView = (TextView) view.findViewById(R.id.item_act_invest_send_address);
                this.remarkView = (TextView) view.findViewById(R.id.item_act_invest_send_remark);
                this.selectBox = (CheckBox) view.findViewById(R.id.item_act_invest_send_check);
                view.setTag(this);
            }
        }
    }


    /**
     * The host activity must implement this, because handleSubmitResult casts to it without a
     * check and any other host throws ClassCastException on success.
     */
    public interface SubmitCallback {
        void onSubmitSuccess();
    }


    /**
     * A Handler made without a Looper argument uses the looper of the thread that creates the
     * fragment, so handleAddressList runs there and not on the worker thread. A JSONException
     * while reading entries is only printed.
     */
    private Handler listHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                handleAddressList((ApiResponse) msg.obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Same threading as listHandler; each message carries an ApiResponse in obj.
     */
    private Handler submitHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            handleSubmitResult((ApiResponse) msg.obj);

        }
    };
}
