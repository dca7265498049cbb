/*
 * Lists expired coupons in a pull-to-refresh list, loading one server page at a time. onCreateView
 * resets paging and creates a UiHandler, and initList then requests page 1 and attaches a
 * CouponAdapter. loadPage fetches on a new thread and posts an ApiResponse, tagged with its page
 * in arg1, to UiHandler. UiHandler calls handleResponse on the UI thread to fill the shared
 * coupons list, while fetch or parse failures go through postLoadFailed instead. currentPage and
 * pageCount are the shared paging state: a refresh goes back to page 1, and load-more advances
 * until pageCount is passed.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvolin.R;
import com.evvolin.activity.MyCapitalCouponActivity;
import com.evvolin.api.CapitalApi;
import com.evvolin.base.BaseFragment;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.AppUtils;
import com.evvolin.view.PullListView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MyCouponOverdueFragment extends BaseFragment {

    private CouponAdapter adapter;
    /**
     * This is the same ArrayList instance the adapter reads. handleResponse only clears it and
     * appends to it; reassigning it would leave the adapter showing the old list.
     */
    private ArrayList<Coupon> coupons;
    private Coupon coupon;
    private PullListView pullListView;
    private String TAG = "MyCouponOverdueFragment";
    /**
     * currentPage is the last page requested. pageCount is the total from the last successful
     * response and starts at 1, so load-more is refused until a response raises it.
     */
    private int currentPage = 1, pageCount = 1;
    private LinearLayout emptyLayout;
    private TextView emptyJumpText;
    /**
     * Each instance has its own handler. Every onCreateView replaces it, and worker threads post
     * to whichever handler is current when they finish.
     */
    private UiHandler uiHandler;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fra_mycoupon_layout, container, false);
        currentPage = 1;
        // Created on the main thread, so its messages and posted runnables run on the UI thread,
        // where the list views may be touched.
        uiHandler = new UiHandler(MyCouponOverdueFragment.this);
        bindViews(v);
        initList();
        return v;
    }

    private void bindViews(View view) {
        pullListView = (PullListView) view.findViewById(R.id.fra_mydebts_lv);
        emptyLayout = (LinearLayout) view.findViewById(R.id.nomessage_list_bg);
        emptyJumpText = (TextView) view.findViewById(R.id.nomessage_jump);
    }

    private void initList() {
        coupons = new ArrayList<>();
        // The request starts before the adapter exists. This works because the result arrives
        // through uiHandler on the main thread, which cannot run it until this method and
        // onCreateView have returned.
        loadPage(currentPage);
        adapter = new CouponAdapter(getActivity(), coupons);
        pullListView.setAdapter(adapter);
        pullListView.setOnRefreshListener(new PullListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh always asks for page 1, which handleResponse treats as a replace
                // rather than an append.
                currentPage = 1;
                loadPage(currentPage);
            }

            @Override
            public void onLoadMore() {
                // The counter is advanced first and checked afterwards. For example, with
                // pageCount 3 and currentPage 3 it becomes 4, no request is sent, and the toast
                // and onRefreshComplete end the gesture.
                currentPage++;
                if (currentPage <= pageCount) {
                    loadPage(currentPage);
                } else {
                    Toast.makeText(getActivity(),"没有更多内容",Toast.LENGTH_SHORT).show();
                    pullListView.onRefreshComplete();
                }
            }
        });
    }

    /**
     * Shows the host activity's loading indicator, then fetches one page off the main thread. The
     * cast requires the host to be MyCapitalCouponActivity.
     */
    private void loadPage(final int page) {
        ((MyCapitalCouponActivity) getActivity()).showLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject=new JSONObject(CapitalApi.fetchCoupons(page, 3));
                    Log.e(TAG, jsonObject.toString());
                    Message message = new Message();
                    // arg1 carries the requested page, so the handler can decide between replace
                    // and append even if currentPage has changed since the request.
                    message.arg1 = page;
                    // Only a successful result_code reads result_list and result_page_count; any
                    // other code is wrapped without data. A missing key throws JSONException,
                    // which is handled in the catch below.
                    if(jsonObject.getInt("result_code") == AppUtils.STATUS_OK)
                    {
                        message.obj = new ApiResponse(jsonObject.getInt("result_code"), jsonObject.getJSONArray("result_list"), jsonObject.getInt("result_page_count"));
                    }else {
                        message.obj = new ApiResponse(jsonObject.getInt("result_code"));
                    }
                    uiHandler.sendMessage(message);
                } catch (IOException e) {
                    // A network or parse failure posts no message; postLoadFailed does the cleanup
                    // instead.
                    postLoadFailed(page);
                    e.printStackTrace();
                } catch (JSONException e) {
                    postLoadFailed(page);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Ends the gesture and undoes a failed load-more. If page 3 fails while currentPage is still
     * 3, currentPage drops to 2, so the next load-more asks for page 3 again. A failed page 1
     * leaves currentPage at 1, and a page that is no longer current is left alone.
     */
    private void postLoadFailed(final int page) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                pullListView.onRefreshComplete();
                if (page > 1 && currentPage == page) {
                    currentPage = page - 1;
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Reads the list passed in at construction, which is the fragment's coupons, so calling
     * notifyDataSetChanged after editing that list refreshes the rows.
     */
    class CouponAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<Coupon> coupons;
        private LayoutInflater inflater;
        ViewHolder holder = null;

        public CouponAdapter(Context context, ArrayList<Coupon> coupons) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.coupons = coupons;
        }

        @Override
        public int getCount() {
            return coupons.size();
        }

        @Override
        public Object getItem(int position) {
            return coupons.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when no recycled view is passed in. Its children are cached
            // in a ViewHolder stored as the view's tag, and recycled rows read the holder back
            // instead of calling findViewById again.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_mycoupon_layout, null);
                holder.icon = (ImageView) convertView.findViewById(R.id.item_mycoupon_iv);
                holder.amountText = (TextView) convertView.findViewById(R.id.item_mycoupon_amount);
                holder.limitAmountText = (TextView) convertView.findViewById(R.id.item_mycoupon_limit_amount);
                holder.validTimeText = (TextView) convertView.findViewById(R.id.item_mycoupon_valid_time);
                holder.button = (TextView) convertView.findViewById(R.id.item_mycoupon_btn);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Every row gets the same icon, button text and grey background whatever the coupon's
            // valid flag; only amount, limit amount and valid time differ.
            holder.icon.setImageResource(R.mipmap.coupon_used);
            holder.amountText.setText(coupons.get(position).getAmount());
            holder.limitAmountText.setText(coupons.get(position).getLimitAmount());
            holder.validTimeText.setText(coupons.get(position).getValidTime());
            holder.button.setText("已过期");
            holder.button.setBackgroundResource(R.drawable.button_bolder_grey);
            return convertView;
        }

        class ViewHolder {
            public ImageView icon;
            public TextView amountText, limitAmountText, validTimeText, button;
        }
    }

    /**
     * One coupon parsed from result_list; gap, couponId and valid are filled in but never
     * displayed by the adapter.
     */
    class Coupon {
        private String amount, gap,limitAmount,validTime;
        private int couponId, valid;

        public String getAmount() {
            return amount;
        }

        public void setAmount(String amount) {
            this.amount = amount;
        }

        public String getGap() {
            return gap;
        }

        public void setGap(String gap) {
            this.gap = gap;
        }

        public int getCouponId() {
            return couponId;
        }

        public void setCouponId(int couponId) {
            this.couponId = couponId;
        }

        public int getValid() {
            return valid;
        }

        public void setValid(int valid) {
            this.valid = valid;
        }

        public String getLimitAmount() {
            return limitAmount;
        }

        public void setLimitAmount(String limitAmount) {
            this.limitAmount = limitAmount;
        }

        public String getValidTime() {
            return validTime;
        }

        public void setValidTime(String validTime) {
            this.validTime = validTime;
        }
    }

    /**
     * page is the page number from msg.arg1. Page 1 clears the list so a refresh replaces it, and
     * later pages append.
     */
    private void handleResponse(ApiResponse response, int page) throws JSONException {
        // If an item lacks a key, getInt or getString throws after the earlier items were already
        // added, and UiHandler's catch then shows that partial list.
        if (response.getCode() == AppUtils.STATUS_OK) {
            emptyLayout.setVisibility(View.GONE);
            pageCount = response.getPage();
            if (page == 1) {
                coupons.clear();
            }
            for (int i = 0; i < response.getList().length(); i++) {
                coupon = new Coupon();
                coupon.setCouponId(response.getList().getJSONObject(i).getInt("id"));
                coupon.setAmount(response.getList().getJSONObject(i).getString("amount"));
                coupon.setLimitAmount(response.getList().getJSONObject(i).getString("limit_amount"));
                coupon.setValidTime(response.getList().getJSONObject(i).getString("valid_time"));
                coupon.setGap(response.getList().getJSONObject(i).getString("gap"));
                coupon.setValid(response.getList().getJSONObject(i).getInt("is_valid"));
                coupons.add(coupon);
            }
            adapter.notifyDataSetChanged();
            pullListView.onRefreshComplete();
        } else if (response.getCode() == AppUtils.STATUS_NOT_FOUND) {
            emptyLayout.setVisibility(View.VISIBLE);
            if (page == 1) {
                coupons.clear();
            }
            adapter.notifyDataSetChanged();
            pullListView.onRefreshComplete();
            // The empty view's link switches the host activity to tab 3. Each not-found response
            // sets the listener again, replacing the previous one.
            emptyJumpText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MyCapitalCouponActivity) getActivity()).setCurrentTab(3);
                }
            });
        } else {
            // Any other code still ends the gesture, then hands the response to the one-argument
            // handleResponse inherited from BaseFragment.
            adapter.notifyDataSetChanged();
            pullListView.onRefreshComplete();
            handleResponse(response);
        }
    }

    /**
     * Static, and holds the fragment only through a WeakReference, so a queued message does not
     * keep the fragment alive.
     */
    static class UiHandler extends Handler {
        WeakReference<MyCouponOverdueFragment> fragmentRef;

        UiHandler(MyCouponOverdueFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MyCouponOverdueFragment fragment = fragmentRef.get();
            // The message is dropped if the fragment was collected or is detached, because
            // handleResponse and hideLoading both need the host activity.
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }
            try {
                fragment.handleResponse((ApiResponse) msg.obj, msg.arg1);
                ((MyCapitalCouponActivity) fragment.getActivity()).hideLoading();
            } catch (JSONException e) {
                ((MyCapitalCouponActivity) fragment.getActivity()).hideLoading();
                // On a parse failure the partly filled list is still shown, and the pull gesture
                // is ended so the list does not stay in its loading state.
                fragment.adapter.notifyDataSetChanged();
                fragment.pullListView.onRefreshComplete();
                e.printStackTrace();
            }
        }
    }
}
