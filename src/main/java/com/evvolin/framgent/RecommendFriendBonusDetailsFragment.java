/*
 * Shows a pull-to-refresh, paged list of bonus entries loaded from InvestApi.fetchRecommendBonus.
 * onCreateView creates the handler, binds the views and calls initList, which starts loading page
 * 1 and wires refresh and load-more to loadPage. loadPage fetches and parses JSON on a new thread
 * and sends an ApiResponse, with the page number in arg1, to FragmentHandler, which runs
 * handleResponse on the main thread. Network or parse failures go to postLoadFailed instead.
 * pageIndex and pageCount are read and written only on the main thread, through the listener
 * callbacks and handler-run code.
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

public class RecommendFriendBonusDetailsFragment extends BaseFragment {
    private String logTag = "RecommendFriendBonusDetailsFragment";
    private PullListView listView;
    /**
     * Last page asked for: reset to 1 by refresh, raised by load-more and stepped back by
     * postLoadFailed when that page fails.
     */
    private int pageIndex = 1;
    /**
     * Page total from the last OK response. Starting at 1 means a load-more before any data is
     * refused, since page 2 > 1.
     */
    private int pageCount = 1;
    /**
     * Each instance has its own, created in onCreateView.
     */
    private FragmentHandler handler;
    private BonusDetailAdapter adapter;
    private ArrayList<BonusDetailItem> items;
    /**
     * Scratch reference for the parse loop; each row gets a new object, so list entries are
     * distinct.
     */
    private BonusDetailItem currentItem;
    private LinearLayout noMessageLayout;
    private TextView noMessageJumpView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fra_recommend_friend_bonusdetails_layout, container, false);
        // Created before initList because the loader thread sends its result through this handler.
        handler = new FragmentHandler(this);
        bindViews(rootView);
        initList();
        return rootView;
    }

    private void bindViews(View rootView) {
        listView = (PullListView) rootView.findViewById(R.id.fra_recommend_friend_bonusdetails_lv);
        noMessageLayout = (LinearLayout) rootView.findViewById(R.id.nomessage_list_bg);
        noMessageJumpView = (TextView) rootView.findViewById(R.id.nomessage_jump);
    }

    private void initList() {
        // The request starts before items and adapter exist. This works because the handler is
        // bound to the main thread, so the result is processed only after onCreateView returns, by
        // which point both are set.
        loadPage(pageIndex);
        items = new ArrayList<>();
        // The adapter holds this same list, so the clears and adds in handleResponse, followed by
        // notifyDataSetChanged, are what change the rows.
        adapter = new BonusDetailAdapter(getActivity(), items);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(new PullListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pageIndex = 1;
                loadPage(pageIndex);
            }

            @Override
            public void onLoadMore() {
                // Example: with pageIndex 2 and pageCount 3, this asks for page 3. At pageIndex 3
                // it computes 4, which is more than 3, so it shows the toast instead.
                int page = ++pageIndex;
                if (page <= pageCount) {
                    loadPage(page);
                } else {
                    Toast.makeText(getActivity(), "没有更多内容", Toast.LENGTH_SHORT).show();
                    // No request is made on this path, so the load-more indicator has to be ended
                    // here.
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
                    // Runs off the main thread. A missing result_code, result_list,
                    // result_page_count or result_message key makes getInt, getJSONArray or
                    // getString throw JSONException, which goes to postLoadFailed.
                    JSONObject json = new JSONObject(InvestApi.fetchRecommendBonus(page));
                    Log.e(logTag, json.toString());
                    Message message = new Message();
                    // The page number travels in arg1 so handleResponse can tell a refresh (page
                    // 1) from an append.
                    message.arg1 = page;
                    if (json.getInt("result_code") == AppUtils.STATUS_OK) {
                        message.obj = new ApiResponse(json.getInt("result_code"), json.getJSONArray("result_list"), json.getInt("result_page_count"));
                    } else {
                        message.obj = new ApiResponse(json.getInt("result_code"), json.getString("result_message"));
                    }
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
        handler.post(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                listView.onRefreshComplete();
                // Example: if page 3 fails while pageIndex is 3, pageIndex drops to 2 so the next
                // load-more asks for page 3 again. If a refresh has reset pageIndex to 1 in the
                // meantime, it is left alone.
                if (page > 1 && pageIndex == page) {
                    pageIndex = page - 1;
                }
            }
        });
    }

    private void handleResponse(ApiResponse response, int page) throws JSONException {
        if (response.getCode() == AppUtils.STATUS_OK) {
            noMessageLayout.setVisibility(View.GONE);
            // Refreshed from every OK response, which moves the limit that onLoadMore checks.
            pageCount = response.getPage();
            if (page == 1) {
                // Page 1 replaces the list; later pages append to what is already there.
                items.clear();
            }
            for (int i = 0; i < response.getList().length(); i++) {
                currentItem = new BonusDetailItem();
                currentItem.setBonusAmount(response.getList().getJSONObject(i).getString("bonus_amount"));
                currentItem.setMemo(response.getList().getJSONObject(i).getString("memo"));
                currentItem.setRecommendTime(response.getList().getJSONObject(i).getString("recommend_time"));
                items.add(currentItem);
            }
            adapter.notifyDataSetChanged();
            listView.onRefreshComplete();
        } else if (response.getCode() == AppUtils.STATUS_NOT_FOUND) {
            // empty list: show the placeholder that jumps to the first page
            if (page == 1) {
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
            // Other codes leave the rows as they are and pass the response to the one-argument
            // handleResponse overload.
            handleResponse(response);
        }
    }

    class BonusDetailItem {
        private String bonusAmount;
        private String memo;
        private String recommendTime;

        public String getBonusAmount() {
            return bonusAmount;
        }

        public void setBonusAmount(String bonusAmount) {
            this.bonusAmount = bonusAmount;
        }

        public String getMemo() {
            return memo;
        }

        public void setMemo(String memo) {
            this.memo = memo;
        }

        public String getRecommendTime() {
            return recommendTime;
        }

        public void setRecommendTime(String recommendTime) {
            this.recommendTime = recommendTime;
        }
    }

    class BonusDetailAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        private List<BonusDetailItem> items;
        /**
         * Scratch slot reused by each getView call. The holder that belongs to a row lives in that
         * row view's tag.
         */
        ViewHolder holder = null;

        public BonusDetailAdapter(Context context, List<BonusDetailItem> items) {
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
                // A new row is inflated and its three text views are cached in a holder stored as
                // the tag, so recycled rows skip findViewById.
                convertView = inflater.inflate(R.layout.item_fra_recommend_friend_bonusdetails_layout, null);
                holder.bonusAmountView = (TextView) convertView.findViewById(R.id.item_fra_recommend_friend_bonusdetails_bonus_amount);
                holder.descView = (TextView) convertView.findViewById(R.id.item_fra_recommend_friend_bonusdetails_desc);
                holder.recommendTimeView = (TextView) convertView.findViewById(R.id.item_fra_recommend_friend_bonusdetails_recommend_time);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The amount is shown with a leading "+ " and the memo after a fixed label; the time
            // is shown as received.
            holder.bonusAmountView.setText("+ " + items.get(position).getBonusAmount());
            holder.descView.setText("备注：" + items.get(position).getMemo());
            holder.recommendTimeView.setText(items.get(position).getRecommendTime());
            return convertView;
        }

        public final class ViewHolder {
            public TextView bonusAmountView;
            public TextView descView;
            public TextView recommendTimeView;
        }
    }

    /**
     * Static, with only a WeakReference to the fragment, so queued messages do not keep the
     * fragment reachable.
     */
    static class FragmentHandler extends Handler {
        WeakReference<RecommendFriendBonusDetailsFragment> fragmentRef;

        FragmentHandler(RecommendFriendBonusDetailsFragment fragment) {
            fragmentRef = new WeakReference<RecommendFriendBonusDetailsFragment>(fragment);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            RecommendFriendBonusDetailsFragment fragment = fragmentRef.get();
            // The result is dropped if the fragment has been collected or detached, because
            // handleResponse and the activity casts need a live activity.
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }
            try {
                fragment.handleResponse((ApiResponse) message.obj, message.arg1);
                ((RecommendFriendActivity) fragment.getActivity()).hideLoading();
            } catch (JSONException e) {
                ((RecommendFriendActivity) fragment.getActivity()).hideLoading();
                // Rows parsed before the failing entry stay in the list. Notifying and ending the
                // refresh keeps the view in step with them.
                fragment.adapter.notifyDataSetChanged();
                fragment.listView.onRefreshComplete();
                e.printStackTrace();
            }

        }
    }
}
