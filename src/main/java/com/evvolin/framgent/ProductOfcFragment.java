/*
 * Loads projects off the UI thread and turns them into a clickable list. onCreateView starts
 * loadProducts with the host's id. The worker parses result_code, result_list and
 * result_page_count into an ApiResponse and sends it to loadHandler, whose handleProductList
 * builds ExtendedInfo items and a new InvestAdapter. An IOException shows a toast through
 * loadHandler if the fragment is still attached. A JSONException, such as a response without
 * result_list, is only printed, and the list gets no adapter.
 */
package com.evvolin.framgent;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.evvolin.R;
import com.evvolin.activity.InvestInformationActivity;
import com.evvolin.activity.OFCInformationActivity;
import com.evvolin.adapter.InvestAdapter;
import com.evvolin.api.OfcApi;
import com.evvolin.model.ApiResponse;
import com.evvolin.model.ExtendedInfo;
import com.evvolin.util.AppUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the projects for the id returned by the host OFCInformationActivity's getOfcId(). A tapped
 * row opens InvestInformationActivity only when the adapter allows it.
 */
public class ProductOfcFragment extends Fragment {

    private Context context;

    private ListView productList;

    /**
     * Replaced on each handleProductList call; the click listener reads it for the clickable check
     * and the project id.
     */
    private InvestAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fra_product_ofc_layout, container, false);

        productList = (ListView) view.findViewById(R.id.fra_product_ofc_lv);

        // Casts the host to OFCInformationActivity; the load starts as soon as the view is
        // created, before the view is returned.
        loadProducts(((OFCInformationActivity) getActivity()).getOfcId());

        return view;
    }

    /**
     * Maps each project object into ExtendedInfo.
     */
    private void handleProductList(ApiResponse response) throws JSONException {
        ArrayList<ExtendedInfo> extendedInfos = new ArrayList<>();

        // The try sits inside the loop, so a project with a missing key or a wrong type is skipped
        // and the others are still listed.
        for (int i = 0; i < response.getList().length(); i++) {
            try {
            ExtendedInfo extendedInfo = new ExtendedInfo();
            extendedInfo.setId(response.getList().getJSONObject(i).getInt("id"));
            extendedInfo.setName(response.getList().getJSONObject(i).getString("project_name"));
            extendedInfo.setProperty(response.getList().getJSONObject(i).getInt("project_property"));
            extendedInfo.setCategory(response.getList().getJSONObject(i).getInt("project_category"));
            extendedInfo.setType(response.getList().getJSONObject(i).getInt("project_type"));
            extendedInfo.setAmount(response.getList().getJSONObject(i).getString("project_amount"));
            extendedInfo.setRate(response.getList().getJSONObject(i).getString("project_rate"));
            extendedInfo.setRate2(response.getList().getJSONObject(i).getString("project_rate2"));
            extendedInfo.setDuration(response.getList().getJSONObject(i).getString("project_duration"));
            // Stores twice the credit level, truncated toward zero: 3.5 becomes 7 and 4.2 becomes
            // 8.
            extendedInfo.setCreditLevel((int) (response.getList().getJSONObject(i).getDouble("project_credit_level") * 2));
            extendedInfo.setProgress(response.getList().getJSONObject(i).getString("project_progress"));
            extendedInfo.setProgressBar(response.getList().getJSONObject(i).getInt("project_progress_bar"));
            extendedInfo.setGuarantee(response.getList().getJSONObject(i).getString("project_guarantee"));
            extendedInfo.setStatus(response.getList().getJSONObject(i).getInt("project_status"));
            extendedInfo.setPicUrl(response.getList().getJSONObject(i).getString("project_pic_url"));
            extendedInfo.setInvestLeader(response.getList().getJSONObject(i).getString("invest_leader"));
            extendedInfos.add(extendedInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        adapter = new InvestAdapter(getActivity(), extendedInfos);

        productList.setAdapter(adapter);

        productList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Whether a row opens depends only on InvestAdapter.isClickable. A clickable row
                // passes its project id under "id"; other rows show a toast saying the finished
                // project is no longer disclosed.
                if (adapter.isClickable(position)) {
                    Intent intent = new Intent(getActivity(), InvestInformationActivity.class);

                    Bundle bundle = new Bundle();
                    bundle.putInt("id", adapter.getProjectId(position));
                    intent.putExtras(bundle);

                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), "该项目已完成，因保护企业商业秘密和个人隐私不再公示。", Toast.LENGTH_SHORT).show();
                }
            }
        });

        AppUtils.setListViewHeightByChildren(productList);
    }

    /**
     * Created without a Looper argument, so it delivers on the looper of the thread that builds
     * the fragment, which keeps handleProductList off the worker thread. Errors thrown while
     * building the list are only printed.
     */
    private Handler loadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                handleProductList((ApiResponse) msg.obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    private void loadProducts(final String ofcId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String json = OfcApi.getOfcProjects(ofcId);

                    JSONObject object = new JSONObject(json);

                    Message msg = new Message();

                    // The ApiResponse is built with the list whatever result_code is, so a
                    // response without result_list or result_page_count throws JSONException here
                    // and nothing is sent.
                    msg.obj = new ApiResponse(
                            object.getInt("result_code"),
                            object.getJSONArray("result_list"),
                            object.getInt("result_page_count"));

                    loadHandler.sendMessage(msg);

                } catch (IOException e) {
                    e.printStackTrace();
                    // Posted to loadHandler so the toast runs on that thread; getActivity is
                    // checked because the fragment may be detached by the time the toast runs.
                    loadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), "加载失败，请稍后重试", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
