/*
 * Shows a list of OFC entries loaded from the network, with links to joining, logging in and an
 * explanation screen. onCreateView builds the views and calls loadData, which asks the host to
 * show its loading indicator and starts a worker thread that calls OfcApi.listOfcs, parses the
 * reply into an ApiResponse and posts it to OfcHandler. The handler runs on the thread that
 * created it, here the UI thread, and passes the response to showList. showList either reveals the
 * tap-to-retry background or fills the ListView, and the handler then hides the loading indicator.
 * The host activity must be an IndexActivity that also implements OnBackListener.
 */
package com.evvolin.framgent;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.adapter.OfcAdapter;
import com.evvolin.activity.IndexActivity;
import com.evvolin.activity.JoinOFCActivity;
import com.evvolin.activity.LoginActivity;
import com.evvolin.activity.OFCInformationActivity;
import com.evvolin.activity.WhatIsOFCActivity;
import com.evvolin.api.OfcApi;
import com.evvolin.model.ApiResponse;
import com.evvolin.model.ConfigInfo;
import com.evvolin.util.AppUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OfcFragment extends Fragment {
    private TextView titleView;
    private TextView joinView;
    private ImageButton backButton;
    private ListView listView;
    private LinearLayout loadingBg;
    private RelativeLayout whatIsOfcLayout;
    private OfcAdapter adapter;
    /**
     * Each instance has its own, created in onCreateView and bound to that fragment.
     */
    private OfcHandler uiHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fra_ofc_layout, container, false);
        listView = (ListView) view.findViewById(R.id.lv_ofc);
        // Created before loadData starts its thread, because the worker reads this field to post
        // its result.
        uiHandler = new OfcHandler(this);
        initViews(view);
        // Always requests page "1"; the page count parsed into ApiResponse is not read in this
        // class.
        loadData("1");
        return view;
    }

    private void initViews(View view) {
        titleView = (TextView) view.findViewById(R.id.tv_ofc_title);
        backButton = (ImageButton) view.findViewById(R.id.iB_ofc_back);
        joinView = (TextView) view.findViewById(R.id.tv_ofc_join);

        titleView.setText("OFC");
        // The cast throws ClassCastException unless the host activity implements OnBackListener.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OnBackListener) getActivity()).openDrawer();
            }
        });
        joinView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                // Login state is read on each tap, so signing in between taps sends the next tap
                // to JoinOFCActivity instead of LoginActivity.
                if (AppUtils.loggedIn) {
                    intent = new Intent(getActivity(), JoinOFCActivity.class);
                    startActivity(intent);
                } else {
                    intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                }
            }
        });
        whatIsOfcLayout = (RelativeLayout) view.findViewById(R.id.rl_whatisofc);
        whatIsOfcLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent;
                intent = new Intent(getActivity(), WhatIsOFCActivity.class);
                startActivity(intent);
            }
        });
        loadingBg = (LinearLayout) view.findViewById(R.id.loading_list_bg);
        // This background is shown only after a failed load (code 100), and tapping it reruns the
        // same first-page request.
        loadingBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadData("1");
            }
        });
    }


    /**
     * Runs on the UI thread through OfcHandler, so it may touch views directly.
     */
    private void showList(ApiResponse apiResponse) throws JSONException {

        // 100 marks a failed request: show the background that retries on tap
        if (apiResponse.getCode() == 100) {
            loadingBg.setVisibility(View.VISIBLE);
            return;
        }
        // Hidden before parsing, so a later JSONException leaves neither the retry background nor
        // a new list on screen.
        loadingBg.setVisibility(View.GONE);
        ArrayList<ConfigInfo> configInfoList = new ArrayList<>();

        for (int i = 0; i < apiResponse.getList().length(); i++) {
            ConfigInfo configInfo = new ConfigInfo();
            // A missing key throws JSONException and discards the whole page.
            configInfo.setId(apiResponse.getList().getJSONObject(i).getInt("ofc_id"));
            configInfo.setName(apiResponse.getList().getJSONObject(i).getString("ofc_name"));
            configInfo.setUrl(apiResponse.getList().getJSONObject(i).getString("ofc_pic_url"));
            configInfo.setCompanyName(apiResponse.getList().getJSONObject(i).getString("ofc_company_name"));
            configInfo.setWorkTime(apiResponse.getList().getJSONObject(i).getString("ofc_work_time"));
            configInfo.setGoodRate(apiResponse.getList().getJSONObject(i).getString("ofc_good_rate"));
            // getInt accepts a number or numeric text; any other phone value throws and drops the
            // whole page.
            configInfo.setPhone(apiResponse.getList().getJSONObject(i).getInt("ofc_phone"));
            configInfo.setOut(apiResponse.getList().getJSONObject(i).getInt("ofc_out"));
            configInfoList.add(configInfo);
        }
        // A new adapter replaces the previous rows on every successful load rather than appending
        // to them.
        adapter = new OfcAdapter(listView, getActivity(), configInfoList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(getActivity(), OFCInformationActivity.class);
                Bundle bundle = new Bundle();
                // The id sent on is the text shown in the tapped row's item_ofc_num2 view, not a
                // value taken from configInfoList.
                bundle.putString("ofc_id", ((TextView) view.findViewById(R.id.item_ofc_num2)).getText().toString());
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        // Called after setAdapter so that it works from the new rows.
        AppUtils.setListViewHeightByChildren(listView);
    }


    /**
     * Static, and holds the fragment only weakly, so a message still queued after the fragment is
     * gone does not keep it in memory.
     */
    static class OfcHandler extends Handler {
        WeakReference<OfcFragment> fragmentRef;


        OfcHandler(OfcFragment ofcFragment) {
            fragmentRef = new WeakReference<>(ofcFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            OfcFragment fragment = fragmentRef.get();
            // Drops the result if the fragment was collected or detached, because showList and the
            // IndexActivity cast both need the activity.
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }
            try {

                // loadData always puts an ApiResponse in obj, including the failure case with code
                // 100.
                fragment.showList((ApiResponse) msg.obj);
                ((IndexActivity) fragment.getActivity()).hideLoading();
            } catch (JSONException e) {
                ((IndexActivity) fragment.getActivity()).hideLoading();
                // The indicator is hidden on both paths so that a parse error does not leave it
                // spinning.
                e.printStackTrace();
            }
        }
    }

    /**
     * Implemented by the host activity so the back button can open its drawer.
     */
    public interface OnBackListener {
        void openDrawer();
    }

    /**
     * Shows the loading indicator on the caller's thread, then does the request on a new thread,
     * since Android forbids network calls on the main thread.
     */
    private void loadData(final String page) {
        ((IndexActivity) getActivity()).showLoading();
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(OfcApi.listOfcs(page));
                    Message msg = new Message();
                    // A reply missing result_code, result_list or result_page_count throws
                    // JSONException and is handled below like a network error.
                    msg.obj = new ApiResponse(jsonObject.getInt("result_code"),
                            jsonObject.getJSONArray("result_list"), jsonObject.getInt("result_page_count"));
                    uiHandler.sendMessage(msg);
                } catch (IOException e) {
                    Message msg = new Message();
                    msg.obj = new ApiResponse(100);
                    uiHandler.sendMessage(msg);
                    e.printStackTrace();
                } catch (JSONException e) {
                    Message msg = new Message();
                    msg.obj = new ApiResponse(100);
                    uiHandler.sendMessage(msg);
                    e.printStackTrace();
                }
            }
        })).start();
    }
}
