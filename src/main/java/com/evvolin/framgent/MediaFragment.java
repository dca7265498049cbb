/*
 * Shows a paged, pull-to-refresh list of media items and opens a detail screen for the tapped row.
 * loadPage fetches one page on a new thread and sends an ApiResponse to MediaHandler, with the
 * page number in arg1. MediaHandler runs on the main thread, fills mediaItems through
 * handleResponse and refreshes the list. currentPage and totalPages are shared by the refresh
 * listener, the load-more listener and the handler, which rolls currentPage back when a load
 * fails.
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
 * 媒体动态列表
 */
public class MediaFragment extends BaseFragment{
    /**
     * Name reported to MobclickAgent in both onResume and onPause, so the start and end calls pair
     * up for the same page.
     */
    private String pageName = "动态列表";

    private PullListView listView;
    private LinearLayout loadingView;
    private NoticeAdapter adapter;

    /**
     * Each instance has its own, created in onCreateView. Responses from background threads go to
     * the fragment that started them.
     */
    private MediaHandler uiHandler;

    /**
     * Backing list handed to the adapter. handleResponse appends to it in place and clears it only
     * for page 1, so notifying the adapter is enough to show changes.
     */
    private ArrayList<Summary> mediaItems;

    private int currentPage = 1;//当前页码
    private int totalPages = 1;//总页数

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fra_news_layout, container, false);
        // The handler must exist before setupList runs, because setupList starts a load whose
        // thread sends to uiHandler.
        uiHandler = new MediaHandler(this);
        initViews(view);
        setupList();
        return  view;
    }

    private void initViews(View view){
        listView = (PullListView) view.findViewById(R.id.lv_news);
        loadingView = (LinearLayout) view.findViewById(R.id.loading_list_bg);
        loadingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the retry view restarts from page 1, so the reply replaces the list
                // contents.
                currentPage = 1;
                loadPage(currentPage);
            }
        });
    }

    private void setupList(){
        // The fetch starts before mediaItems and adapter are built. This works because the reply
        // is handled on the main thread only after this method has returned.
        loadPage(currentPage);
        mediaItems = new ArrayList<Summary>();
        adapter = new NoticeAdapter(getActivity(), mediaItems);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item id is read back from a TextView in the row, not from mediaItems.
                // parseInt throws NumberFormatException if that text is not an integer.
                String strId = ((TextView)view.findViewById(R.id.item_notice_id)).getText().toString();
                Intent intent = new Intent(getActivity(), NewsOrMediaDetailsActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("_id", Integer.parseInt(strId));
                bundle.putBoolean("NewsOrMedias", false);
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
                // The page advances before the bound check. With totalPages 3 and currentPage 3, a
                // load-more makes it 4, which fails the check, so only the toast shows and the
                // indicator stops.
                currentPage++;
                if(currentPage<=totalPages){
                    loadPage(currentPage);
                }else{
                    Toast.makeText(getActivity(), "没有更多内容", Toast.LENGTH_SHORT).show();
                    listView.onRefreshComplete();
                }
            }
        });
    }

    private void loadPage(final int page){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(InfoApi.fetchMedia(page));
                    Message msg = new Message();
                    // arg1 carries the requested page so the handler knows whether to replace or
                    // append. The failure messages below leave it at 0.
                    msg.arg1 = page;
                    int code = jsonObject.getInt("result_code");
                    // Only code 0 is read as a list reply with a page count. Any other code keeps
                    // just the server's result_message.
                    if(code == 0){
                        msg.obj = new ApiResponse(jsonObject.getInt("result_code"), jsonObject.getJSONArray("result_list"),jsonObject.getInt("result_page_count"));
                    }else{
                        msg.obj = new ApiResponse(jsonObject.getInt("result_code"), jsonObject.getString("result_message"));
                    }
                    uiHandler.sendMessage(msg);
                } catch (IOException e) {
                    Message msg = new Message();
                    // Code 100 is the value MediaHandler tests for a failed load. It is used for
                    // both network and parse errors.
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

    private void handleResponse(ApiResponse response, int page) throws JSONException {
        if (response.getCode() == AppUtils.STATUS_OK) {
            totalPages = response.getPage();
            if(page==1){
                mediaItems.clear();
            }
            // Each element of result_list becomes one Summary. A missing key throws JSONException
            // mid-loop, and the items added before it stay in the list.
            for (int i = 0; i < response.getList().length(); ++i) {
                Summary summary = new Summary(response.getList().getJSONObject(i).getInt("media_id"),
                        response.getList().getJSONObject(i).getString("media_title"),
                        response.getList().getJSONObject(i).getString("media_time"),
                        response.getList().getJSONObject(i).getString("media_source")
                );
                mediaItems.add(summary);
            }
        }else {
            // Non-OK replies go to the single-argument handleResponse overload and leave the list
            // unchanged.
            handleResponse(response);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(pageName); //手动统计页面
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(pageName);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Static, and holding the fragment only weakly, so queued messages do not keep a destroyed
     * fragment alive. Messages that arrive after the fragment is collected are dropped.
     */
    static class MediaHandler extends Handler {

        WeakReference<MediaFragment> fragmentRef;

        MediaHandler(MediaFragment fragment) {
            this.fragmentRef = new WeakReference<MediaFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final MediaFragment fragment = this.fragmentRef.get();
            if (fragment == null) {
                return;
            }
            try {
                ApiResponse response = (ApiResponse) msg.obj;
                // A failed load shows the tap-to-retry view, steps a load-more page back and ends
                // the refresh indicator, leaving the list as it is; any reply hides it again.
                if(response.getCode()==100){
                    // Example: a load-more for page 3 fails, so currentPage goes back from 3 to 2
                    // and the next load-more asks for page 3 again.
                    if(fragment.currentPage>1){
                        fragment.currentPage--;
                    }
                    fragment.loadingView.setVisibility(View.VISIBLE);
                    fragment.listView.onRefreshComplete();
                    return;
                }
                fragment.loadingView.setVisibility(View.GONE);
                fragment.handleResponse(response,msg.arg1);
                // The adapter is attached to the list only while on page 1. Later pages reuse the
                // attached adapter and just notify it.
                if(fragment.currentPage==1){
                    fragment.listView.setAdapter(fragment.adapter);
                }
                fragment.adapter.notifyDataSetChanged();
                fragment.listView.onRefreshComplete();
            } catch (JSONException e) {
                // On a parse error, the rows added before the failure are still shown and the
                // indicator is stopped.
                fragment.adapter.notifyDataSetChanged();
                fragment.listView.onRefreshComplete();
                e.printStackTrace();
            }
        }
    }

}
