/*
 * Shows a pull-to-refresh, paged list of recommended users, each with a real name, phone and
 * recommend time, loaded from InvestApi.fetchRecommendUsers. onCreateView builds DoneHandler,
 * binds views and calls initList, which loads page 1 and connects refresh and load-more to
 * loadPage. loadPage runs the request and JSON parsing on a new thread and hands the ApiResponse
 * and page number to DoneHandler. DoneHandler then calls handleResponse on the main thread to fill
 * or extend the list. pageIndex holds the last requested page and pageCount the server total; both
 * change only on the main thread.
 */
package com.evvolin.framgent;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvolin.R;
import com.evvolin.activity.RecommendFriendActivity;
import com.evvolin.api.InvestApi;
import com.evvolin.base.BaseFragment;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.AppUtils;
import com.evvolin.view.PullListView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RecommendFriendDoneFragment extends BaseFragment {
    private String logTag = "RecommendFriendDoneFragment";
    private PullListView listView;
    /**
     * Set to 1 by refresh, incremented by load-more, and decremented by postLoadFailed when the
     * page it points at fails.
     */
    private int pageIndex = 1;
    /**
     * Server page total, replaced on every OK response. With the initial 1, load-more is refused
     * until a response reports more pages.
     */
    private int pageCount = 1;
    /**
     * Each instance has its own, created in onCreateView.
     */
    private DoneHandler handler;
    private RecommendedFriendAdapter adapter;
    private ArrayList<RecommendedFriendItem> items;
    /**
     * Reused per row while parsing; a fresh object is assigned before each add.
     */
    private RecommendedFriendItem currentItem;
    private LinearLayout noMessageLayout;
    private TextView noMessageJumpView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fra_recommend_friend_done_layout, container, false);
        // Must exist before initList, since the loader thread posts to it.
        handler = new DoneHandler(this);
        bindViews(rootView);
        initList();
        return rootView;
    }

    private void bindViews(View rootView) {
        listView = (PullListView) rootView.findViewById(R.id.fra_recommend_friend_done_lv);
        noMessageLayout = (LinearLayout) rootView.findViewById(R.id.nomessage_list_bg);
        noMessageJumpView = (TextView) rootView.findViewById(R.id.nomessage_jump);
    }

    private void initList() {
        // Starting the load before items and adapter are built is fine here. The handler runs on
        // the main thread, so the response cannot be handled until this onCreateView call has
        // finished.
        loadPage(pageIndex);
        items = new ArrayList<>();
        // The adapter and the fragment share one list instance, so later changes only need
        // notifyDataSetChanged.
        adapter = new RecommendedFriendAdapter(getActivity(), items);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(new PullListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pageIndex = 1;
                loadPage(pageIndex);
            }

            @Override
            public void onLoadMore() {
                // pageIndex is raised before the check. Example: pageCount 2 and pageIndex 2 give
                // page 3, which is more than 2, so no request is sent and the toast appears.
                int page = ++pageIndex;
                if (page <= pageCount) {
                    loadPage(page);
                } else {
                    Toast.makeText(getActivity(), "没有更多内容", Toast.LENGTH_SHORT).show();
                    // Ends the load-more animation, since no response will arrive to end it.
                    listView.onRefreshComplete();
                }
            }
        });
    }

    private void loadPage(final int page) {
        ((RecommendFriendActivity) getActivity()).showLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Network and parsing stay on this thread. Any IOException or JSONException,
                    // including a missing expected key, becomes a postLoadFailed call.
                    JSONObject json = new JSONObject(InvestApi.fetchRecommendUsers(page));
                    Log.e(logTag, json.toString());
                    Message message = new Message();
                    // arg1 carries the requested page to handleResponse.
                    message.arg1 = page;
                    if (json.getInt("result_code") == AppUtils.STATUS_OK) {
                        message.obj = new ApiResponse(json.getInt("result_code"), json.getJSONArray("result_list"), json.getInt("result_page_count"));
                    } else {
                        message.obj = new ApiResponse(json.getInt("result_code"), json.getString("result_message"));
                    }
                    // Hands the parsed response to the main thread; handleResponse must not run on
                    // this thread because it touches views.
                    handler.sendMessage(message);
                } catch (IOException e) {
                    postLoadFailed(page);
                    e.printStackTrace();
                } catch (JSONException e) {
                    postLoadFailed(page);
                    e.printStackTrace();
                }

            }
        }).start();
    }

    private void postLoadFailed(final int page) {
        // Posted rather than run directly because this is called from the loader thread and
        // touches views and pageIndex.
        handler.post(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                listView.onRefreshComplete();
                // Example: a failed page 4 with pageIndex 4 restores pageIndex to 3, so retrying
                // load-more asks for page 4 again. Page 1 never steps back, and a pageIndex
                // changed by a newer request is kept.
                if (page > 1 && pageIndex == page) {
                    pageIndex = page - 1;
                }
            }
        });
    }

    private void handleResponse(ApiResponse response, int page) throws JSONException {
        // Rows are added only when the code equals AppUtils.STATUS_OK. Page 1 clears the list first;
        // later pages append to it.
        if (response.getCode() == AppUtils.STATUS_OK) {
            noMessageLayout.setVisibility(View.GONE);
            // Updates the upper bound used by onLoadMore.
            pageCount = response.getPage();
            if (page == 1) {
                items.clear();
            }
            for (int i = 0; i < response.getList().length(); i++) {
                currentItem = new RecommendedFriendItem();
                // getString throws JSONException if an entry lacks real_name, phone or
                // recommend_time; DoneHandler catches that.
                currentItem.setRealName(response.getList().getJSONObject(i).getString("real_name"));
                currentItem.setPhone(response.getList().getJSONObject(i).getString("phone"));
                currentItem.setRecommendTime(response.getList().getJSONObject(i).getString("recommend_time"));
                items.add(currentItem);
            }
            adapter.notifyDataSetChanged();
            listView.onRefreshComplete();
        } else if (response.getCode() == AppUtils.STATUS_NOT_FOUND) {
            // empty list: show the placeholder that jumps to the first page
            if (page == 1) {
                // Only a page-1 not-found empties the list; for a later page the loaded rows are
                // kept.
                items.clear();
            }
            adapter.notifyDataSetChanged();
            listView.onRefreshComplete();
            noMessageLayout.setVisibility(View.VISIBLE);
            noMessageJumpView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((RecommendFriendActivity) getActivity()).selectPage(0);
                }
            });
        } else {
            adapter.notifyDataSetChanged();
            listView.onRefreshComplete();
            // Any other code leaves items untouched and passes the response to the one-argument
            // handleResponse overload.
            handleResponse(response);
        }
    }

    class RecommendedFriendItem {
        /**
         * Public fields, so callers inside the fragment can read them directly as well as through
         * the getters.
         */
        public String realName;
        public String phone;
        public String recommendTime;

        public String getRealName() {
            return realName;
        }

        public void setRealName(String realName) {
            this.realName = realName;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public String getRecommendTime() {
            return recommendTime;
        }

        public void setRecommendTime(String recommendTime) {
            this.recommendTime = recommendTime;
        }
    }

    class RecommendedFriendAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        private List<RecommendedFriendItem> items;
        /**
         * Shared scratch field; each row's own holder is kept in its tag.
         */
        ViewHolder holder = null;

        public RecommendedFriendAdapter(Context context, List<RecommendedFriendItem> items) {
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
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                holder = new ViewHolder();
                // Only rows without a recycled view are inflated; their text views are looked up
                // once and cached in the tag.
                convertView = inflater.inflate(R.layout.item_fra_recommend_friend_done_layout, null);
                holder.realNameView = (TextView) convertView.findViewById(R.id.item_fra_recommend_friend_bonusdetails_real_name);
                holder.phoneView = (TextView) convertView.findViewById(R.id.item_fra_recommend_friend_bonusdetails_phone);
                holder.recommendTimeView = (TextView) convertView.findViewById(R.id.item_fra_recommend_friend_bonusdetails_recommend_time);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Name, phone and time are shown exactly as received from the server.
            holder.realNameView.setText(items.get(position).getRealName());
            holder.phoneView.setText(items.get(position).getPhone());
            holder.recommendTimeView.setText(items.get(position).getRecommendTime());
            return convertView;
        }

        public final class ViewHolder {
            public TextView realNameView;
            public TextView phoneView;
            public TextView recommendTimeView;
        }
    }

    /**
     * Holds the fragment weakly so pending messages do not keep it alive after it is gone.
     */
    static class DoneHandler extends Handler {
        WeakReference<RecommendFriendDoneFragment> fragmentRef;

        DoneHandler(RecommendFriendDoneFragment fragment) {
            fragmentRef = new WeakReference<RecommendFriendDoneFragment>(fragment);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            RecommendFriendDoneFragment fragment = fragmentRef.get();
            // A collected or detached fragment ignores the result, because the code below casts
            // getActivity().
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }
            try {
                fragment.handleResponse((ApiResponse) message.obj, message.arg1);
                ((RecommendFriendActivity) fragment.getActivity()).hideLoading();
            } catch (JSONException e) {
                ((RecommendFriendActivity) fragment.getActivity()).hideLoading();
                // After a parse error partway through a page, any rows already added remain. The
                // list is redrawn and the refresh indicator stopped.
                fragment.adapter.notifyDataSetChanged();
                fragment.listView.onRefreshComplete();
                e.printStackTrace();
            }

        }
    }
}
