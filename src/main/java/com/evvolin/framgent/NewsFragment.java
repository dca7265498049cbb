/*
 * Shows the paged notice list with pull-to-refresh and load-more. loadPage runs InfoApi.fetchNews
 * on a new thread and posts an ApiResponse, tagged with its page in arg1, to NewsHandler.
 * NewsHandler holds the fragment weakly and does all view work on the main thread. currentPage and
 * totalPages are shared by the refresh callbacks and the handler. A failed request steps
 * currentPage back and shows the retry panel, and a tap on that panel reloads from page 1. Tapping
 * a row opens the detail screen with the notice id read from the row's id text view.
 */
package com.evvolin.framgent;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvolin.R;
import com.evvolin.activity.NewsOrMediaDetailsActivity;
import com.evvolin.adapter.NoticeAdapter;
import com.evvolin.api.InfoApi;
import com.evvolin.base.BaseFragment;
import com.evvolin.model.ApiResponse;
import com.evvolin.model.Summary;
import com.evvolin.view.PullListView;
import com.evvolin.util.AppUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公告列表
 */
public class NewsFragment extends BaseFragment {
    private String pageName = "公告列表";

    private PullListView listView;
    private LinearLayout loadingView;
    private NoticeAdapter adapter;
    private NewsHandler uiHandler;
    private ArrayList<Summary> newsItems;

    private int currentPage = 1;//当前页码
    private int totalPages = 1;//总页数

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fra_news_layout, container, false);
        // Created before setupList starts the first request, because the worker thread posts its
        // reply here.
        uiHandler = new NewsHandler(this);
        listView = (PullListView) view.findViewById(R.id.lv_news);
        loadingView = (LinearLayout) view.findViewById(R.id.loading_list_bg);
        loadingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentPage = 1;
                loadPage(currentPage);
            }
        });
        setupList();
        return view;
    }

    private void setupList() {
        // The request starts before newsItems and the adapter exist, but its reply is handled on
        // the main thread only after onCreateView returns, so both are set by then.
        loadPage(currentPage);
        newsItems = new ArrayList<Summary>();
        adapter = new NoticeAdapter(getActivity(), newsItems);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id comes from the row's text view, not from the adapter, so item_notice_id
                // must hold a number; parseInt throws otherwise.
                String strId = ((TextView) view.findViewById(R.id.item_notice_id)).getText().toString();
                Intent intent = new Intent(getActivity(), NewsOrMediaDetailsActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("_id", Integer.parseInt(strId));
                bundle.putBoolean("NewsOrMedias", true);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        listView.setOnRefreshListener(new PullListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                currentPage = 1;
                loadPage(currentPage);
            }

            @Override
            public void onLoadMore() {
                // currentPage moves before the check: with totalPages 2, a third load-more sets it
                // to 3, shows the toast and sends no request.
                currentPage++;
                if (currentPage <= totalPages) {
                    loadPage(currentPage);
                } else {
                    Toast.makeText(getActivity(), "没有更多内容", Toast.LENGTH_SHORT).show();
                    listView.onRefreshComplete();
                }
            }
        });
    }

    private void loadPage(final int page) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(InfoApi.fetchNews(page));
                    Message msg = new Message();
                    // arg1 lets handleResponse decide between replacing and appending for the page
                    // actually requested.
                    msg.arg1 = page;
                    if (jsonObject.getInt("result_code") == AppUtils.STATUS_OK) {
                        msg.obj = new ApiResponse(0, jsonObject.getJSONArray("result_list"), jsonObject.getInt("result_page_count"));
                    } else {
                        msg.obj = new ApiResponse(jsonObject.getInt("result_code"), jsonObject.getString("result_message"));
                    }
                    uiHandler.sendMessage(msg);
                } catch (IOException e) {
                    Message msg = new Message();
                    // Failure replies set no arg1; the handler returns on code 100 before it reads
                    // arg1.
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
        }).start();
    }

    /**
     * Overloads BaseFragment.handleResponse; the one-argument call below sends non-OK codes to the
     * host activity.
     */
    private void handleResponse(ApiResponse response, int page) throws JSONException {
        if (response.getCode() == AppUtils.STATUS_OK) {
            totalPages = response.getPage();
            // Page 1 replaces the list, so a refresh does not duplicate notices.
            if (page == 1) {
                newsItems.clear();
            }
            for (int i = 0; i < response.getList().length(); ++i) {
                JSONObject item = response.getList().getJSONObject(i);
                // A missing news_source does not fail the row, unlike the other three fields.
                newsItems.add(new Summary(item.getInt("news_id"), item.getString("news_title"),
                        item.getString("news_time"), item.optString("news_source")));
            }
        } else {
            handleResponse(response);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page timing for analytics, paired with onPageEnd in onPause.
        MobclickAgent.onPageStart(pageName);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(pageName);
    }

    static class NewsHandler extends Handler {
        /**
         * Held weakly so a pending reply does not keep a destroyed fragment alive.
         */
        WeakReference<NewsFragment> fragmentRef;

        NewsHandler(NewsFragment fragment) {
            this.fragmentRef = new WeakReference<NewsFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            NewsFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            try {
                ApiResponse response = (ApiResponse) msg.obj;
                // 100 is the marker loadPage uses for connection and parse failures.
                if (response.getCode() == 100) {
                    // A failed load-more steps back so the next pull asks for the same page again:
                    // a failure on page 3 leaves currentPage at 2. Page 1 is never stepped below.
                    if (fragment.currentPage > 1) {
                        fragment.currentPage--;
                    }
                    fragment.loadingView.setVisibility(View.VISIBLE);
                    fragment.listView.onRefreshComplete();
                    return;
                }
                fragment.loadingView.setVisibility(View.GONE);
                fragment.handleResponse(response, msg.arg1);
                if (fragment.currentPage == 1) {
                    // The adapter is attached only while currentPage is 1, which covers the first
                    // reply and refreshes; later pages only notify.
                    fragment.listView.setAdapter(fragment.adapter);
                }
                fragment.adapter.notifyDataSetChanged();
                fragment.listView.onRefreshComplete();
            } catch (JSONException e) {
                // A bad field ends the fill part way; the rows already added are still shown.
                fragment.adapter.notifyDataSetChanged();
                fragment.listView.onRefreshComplete();
                e.printStackTrace();
            }
        }
    }
}
