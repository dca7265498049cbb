/*
 * Runs the post-payment screen: it shows a 180-second countdown, loads a recommended OFC list and
 * promo data in the background, and lets the user name an OFC for the investment or skip that
 * step. Each network call runs on its own worker thread and posts an ApiResponse to a Handler,
 * whose handleMessage updates the views. Setting or skipping an OFC sends the same set-OFC
 * request, and an OK reply opens IndexActivity with index 4. If the countdown ends first,
 * MyProjectInformationActivity opens with the same investId. The share fields are filled by the
 * promo reply and read later by the share click handlers.
 */
package com.evvolin.framgent;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.activity.IndexActivity;
import com.evvolin.activity.MyProjectInformationActivity;
import com.evvolin.activity.OFCInformationActivity;
import com.evvolin.activity.PayFinishActivity;
import com.evvolin.api.OfcApi;
import com.evvolin.api.ProjectApi;
import com.evvolin.base.BaseFragment;
import com.evvolin.model.ApiResponse;
import com.evvolin.model.ConfigInfo;
import com.evvolin.util.AppUtils;
import com.evvolin.util.CountDownTimerBase;
import com.evvolin.util.ShareHelper;
import com.evvolin.util.StringUtils;
import com.squareup.picasso.Picasso;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the click listener for the OFC buttons, the amount link and, after a promo reply
 * with promo_status 1, the five share rows.
 */
public class PayFinishFragment extends BaseFragment implements
        View.OnClickListener {
    /**
     * Rewritten on every tick of the countdown timer.
     */
    private TextView timerText;
    /**
     * Static, so one timer is shared by every instance of this fragment. Each setupViews call
     * replaces it with a new one, and each timer's onTick cancels that timer itself.
     */
    private static PayCountDownTimer countDownTimer;
    private RelativeLayout setOfcBar;
    private RelativeLayout ofcListBar;
    private TextView setOfcLabel;
    private TextView ofcListLabel;
    private EditText ofcInput;
    private TextView setOfcButton;
    private TextView passOfcButton;
    private TextView toAmountText;
    private ListView ofcListView;
    private RelativeLayout weixinLayout;
    private RelativeLayout qqLayout;
    private RelativeLayout friendsLayout;
    private RelativeLayout qzoneLayout;
    private RelativeLayout weiboLayout;
    private String logTag = "PayFinishFragment";
    /**
     * Replaced with a new adapter every time an OK list reply arrives.
     */
    private OfcListAdapter ofcAdapter;
    private View footerView;
    /**
     * These share fields stay null until a promo reply with promo_status 1 arrives. The share
     * cases in onClick pass them through without checking.
     */
    private String shareContent;
    private String shareLink;
    private String sharePicUrl;
    private String shareTitle;
    private String shareRecommendUrl;
    private RelativeLayout shareSectionLayout;
    private ScrollView scrollView;
    private LinearLayout bagHideLayout;
    private ImageView promoImage;
    private TextView promoTitleText;
    private LinearLayout bagContainer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bindViews has to run before setupViews, because setupViews and the handlers it triggers
        // write into the bound views.
        View v = inflater.inflate(R.layout.fra_pay_finish_layout, container, false);
        bindViews(v);
        setupViews();
        scrollToTop();
        return v;
    }

    private void bindViews(View v) {
        scrollView = (ScrollView) v.findViewById(R.id.fra_pay_finish_sv);
        timerText = (TextView) v.findViewById(R.id.fra_pay_finish_timer);
        toAmountText = (TextView) v.findViewById(R.id.fra_pay_finish_to_amount);
        bagHideLayout = (LinearLayout) v.findViewById(R.id.fra_pay_finish_bag_hide);
        setOfcBar = (RelativeLayout) v.findViewById(R.id.fra_pay_finish_blue_setOFC);
        ofcListBar = (RelativeLayout) v.findViewById(R.id.fra_pay_finish_blue_OFClist);
        // Both bars contain a child with the id item_blue_column_tv, so each label is found inside
        // its own bar rather than in the root view.
        setOfcLabel = (TextView) setOfcBar.findViewById(R.id.item_blue_column_tv);
        ofcListLabel = (TextView) ofcListBar.findViewById(R.id.item_blue_column_tv);
        ofcInput = (EditText) v.findViewById(R.id.fra_pay_finish_ofc_et);
        setOfcButton = (TextView) v.findViewById(R.id.fra_pay_finish_setOFC_tvbtn);
        passOfcButton = (TextView) v.findViewById(R.id.fra_pay_finish_passOFC_tvbtn);
        ofcListView = (ListView) v.findViewById(R.id.fra_pay_finish_lv);
        weixinLayout = (RelativeLayout) v.findViewById(R.id.fra_pay_relative_weixin);
        qqLayout = (RelativeLayout) v.findViewById(R.id.fra_pay_relative_qq);
        friendsLayout = (RelativeLayout) v.findViewById(R.id.fra_pay_relative_pengyou);
        qzoneLayout = (RelativeLayout) v.findViewById(R.id.fra_pay_relative_qzone);
        weiboLayout = (RelativeLayout) v.findViewById(R.id.fra_pay_relative_weibo);
        promoImage = (ImageView) v.findViewById(R.id.fra_pay_finish_promo_iv);
        promoTitleText = (TextView) v.findViewById(R.id.fra_pay_finish_promo_title);
    }

    /**
     * Starts the list request, the promo request and the timer in that order. The two replies come
     * back on separate threads, so they can reach their handlers in either order.
     */
    private void setupViews() {
        setOfcLabel.setText("指定OFC");
        ofcListLabel.setText("OFC推荐");
        setOfcButton.setOnClickListener(this);
        passOfcButton.setOnClickListener(this);
        toAmountText.setOnClickListener(this);
        // Only the first page is requested here. result_page_count from the reply is stored in the
        // ApiResponse.
        requestOfcList("1"); // 第一页
        // Reads investId from the host, so this fragment must sit in a PayFinishActivity. Any
        // other host makes this cast throw ClassCastException.
        requestPromo(((PayFinishActivity)getActivity()).investId);

        // 180 * 1000 = 180000 ms in total, with a tick interval of 1000 ms.
        countDownTimer = new PayCountDownTimer(180 * 1000, 1 * 1000);
        countDownTimer.start();
    }

    /**
     * On an IOException or JSONException only the stack trace is printed and no message is posted.
     * The promo area then keeps its layout defaults.
     */
    private void requestPromo(final String investId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject(ProjectApi.confirmInvestSuccess(investId));
                    Message msg = new Message();
                    if (json.getInt("result_code") == AppUtils.STATUS_OK) {
                        // An OK reply carries result_object as the data payload. Any other code
                        // keeps only the message.
                        msg.obj = new ApiResponse(json.getInt("result_code"), json.getString("result_message"), json.getJSONObject("result_object"));
                    } else {
                        msg.obj = new ApiResponse(json.getInt("result_code"), json.getString("result_message"));
                    }
                    promoHandler.sendMessage(msg);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Created with the no-argument Handler constructor, so it handles messages on the looper of
     * the thread that builds the fragment.
     */
    private Handler promoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                ApiResponse apiResponse = (ApiResponse) msg.obj;
                handlePromoResult(apiResponse);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * On an OK reply, result_message is placed in the OFC input box, which pre-fills the id that
     * the set button will send.
     */
    private void handlePromoResult(ApiResponse apiResponse) throws JSONException {
        if (apiResponse.getCode() == AppUtils.STATUS_OK) {
            if (!StringUtils.isEmpty(apiResponse.getMessage())) {
                ofcInput.setText(apiResponse.getMessage());
            } else {
                // An empty or null message clears the box, so no text from an earlier reply is
                // left behind.
                ofcInput.setText("");
            }

            // promo_status 1 turns on the share section. Any other value hides bagHideLayout and
            // scrolls back up, because the content height has changed.
            if (apiResponse.getData().getInt("promo_status") == 1) {
                shareTitle = apiResponse.getData().getString("promo_share_title");
                shareLink = apiResponse.getData().getString("promo_share_recommendUrl");
                shareContent = apiResponse.getData().getString("promo_share_content");
                // Share calls use shareRecommendUrl as the link.
                shareRecommendUrl = apiResponse.getData().getString("promo_share_recommendUrl");
                sharePicUrl = apiResponse.getData().getString("promo_share_picUrl");

                promoTitleText.setText(apiResponse.getData().getString("promo_title"));
                Picasso.with(getActivity()).load(apiResponse.getData().getString("promo_picUrl")).into(promoImage);

                // Share rows only get listeners here, so taps on them do nothing until a promo
                // reply with status 1 has arrived.
                weixinLayout.setOnClickListener(this);
                qqLayout.setOnClickListener(this);
                friendsLayout.setOnClickListener(this);
                qzoneLayout.setOnClickListener(this);
                weiboLayout.setOnClickListener(this);
            } else {
                AppUtils.setLinearChildrenVisibility(bagHideLayout, 0);
                bagHideLayout.setVisibility(View.GONE);
                scrollToTop();
            }
        } else {
            // Non-OK codes go to the base class's handleResponse.
            handleResponse(apiResponse);
        }
    }

    /**
     * Mirrors requestPromo. An OK reply keeps result_list and result_page_count, and any other
     * code keeps result_message.
     */
    private void requestOfcList(final String pageNum) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject(OfcApi.listOfcs(pageNum));
                    Message msg = new Message();
                    // Logs the full reply at error level on each call.
                    Log.e("json.toString()", json.toString());
                    if (json.getInt("result_code") == AppUtils.STATUS_OK) {
                        msg.obj = new ApiResponse(json.getInt("result_code"), json.getJSONArray("result_list"), json.getInt("result_page_count"));
                    } else {
                        msg.obj = new ApiResponse(json.getInt("result_code"), json.getString("result_message"));
                    }
                    ofcListHandler.sendMessage(msg);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private Handler ofcListHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                ApiResponse apiResponse = (ApiResponse) msg.obj;
                handleOfcListResult(apiResponse);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    private void handleOfcListResult(ApiResponse apiResponse) throws JSONException {
        // The reply can arrive after the fragment has been detached. Returning early avoids
        // building views with a null Context.
        if (getActivity() == null) {
            return;
        }
        if (apiResponse.getCode() == AppUtils.STATUS_OK) {
            ArrayList<ConfigInfo> ofcs = new ArrayList<ConfigInfo>();
            // If any element lacks one of these keys, getInt or getString throws partway through
            // the loop. No adapter is set, and the handler catches the exception.
            for (int i = 0; i < apiResponse.getList().length(); i++) {
                ConfigInfo ofc = new ConfigInfo();
                ofc.setId(apiResponse.getList().getJSONObject(i).getInt("ofc_id"));
                ofc.setName(apiResponse.getList().getJSONObject(i).getString("ofc_name"));
                ofc.setUrl(apiResponse.getList().getJSONObject(i).getString("ofc_pic_url"));
                ofc.setCompanyName(apiResponse.getList().getJSONObject(i).getString("ofc_company_name"));
                ofc.setWorkTime(apiResponse.getList().getJSONObject(i).getString("ofc_work_time"));
                ofc.setGoodRate(apiResponse.getList().getJSONObject(i).getString("ofc_good_rate"));
                // ofc_phone is read as an int, so a phone value given as a string that is not a
                // plain number throws JSONException.
                ofc.setPhone(apiResponse.getList().getJSONObject(i).getInt("ofc_phone"));
                ofc.setOut(apiResponse.getList().getJSONObject(i).getInt("ofc_out"));
                ofcs.add(ofc);
            }
            // The adapter receives the Activity as its Context for inflation and image loading.
            ofcAdapter = new OfcListAdapter(ofcListView, getActivity(), ofcs);
            ofcListView.setAdapter(ofcAdapter);
            ofcListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Intent intent = new Intent(getActivity(), OFCInformationActivity.class);
                    Bundle bundle = new Bundle();
                    // Reads the id back from the row's numberText, which getView fills with
                    // getId(), and passes it on as a string extra.
                    bundle.putString("ofc_id", ((TextView) view.findViewById(R.id.item_ofc_num2)).getText().toString());
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
            // Called after setAdapter so that it measures the new rows.
            AppUtils.setListViewHeightByChildren(ofcListView);
            scrollToTop();
        } else {
            handleResponse(apiResponse);
        }
    }

    private void submitOfcInput() {
        // Sends the box text as typed, with no trimming or checking. An empty box sends the same
        // request as the pass button.
        String ofcId = ofcInput.getText().toString();
        String invest_id = ((PayFinishActivity) getActivity()).investId;
        requestSetOfc(invest_id, ofcId);
    }

    /**
     * Called from a list row's "设为OFC" button with that row's id.
     */
    private void submitOfc(String ofcId) {
        String invest_id = ((PayFinishActivity) getActivity()).investId;
        requestSetOfc(invest_id, ofcId);
    }

    /**
     * The "pass" button sends this same request with an empty OFC id. Only result_code is kept
     * from the reply.
     */
    private void requestSetOfc(final String investId, final String ofcId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Uses the same worker-thread pattern as the other requests. On an exception
                    // nothing is posted, so the screen stays as it is.
                    JSONObject json = new JSONObject(ProjectApi.setInvestOfc(investId, ofcId));
                    Log.e(logTag, json.toString());
                    Message msg = new Message();
                    msg.obj = new ApiResponse(json.getInt("result_code"));
                    setOfcHandler.sendMessage(msg);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * There is no try block here because handleSetOfcResult declares no checked exceptions.
     */
    private Handler setOfcHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ApiResponse apiResponse = (ApiResponse) msg.obj;
            handleSetOfcResult(apiResponse);
        }
    };

    /**
     * Only an OK code does anything. Any other code is ignored and the user stays on this screen
     * while the countdown keeps running.
     */
    private void handleSetOfcResult(ApiResponse apiResponse) {
        if (getActivity() == null) {
            return;
        }
        if (apiResponse.getCode() == AppUtils.STATUS_OK) {
            Intent intent = new Intent(getActivity(), IndexActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("index", 4);
            intent.putExtras(bundle);
            // FLAG_ACTIVITY_CLEAR_TOP brings an existing IndexActivity forward and removes the
            // activities above it. The following finish() also closes the host activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            getActivity().finish();
        }
    }

    @Override
    public void onClick(View v) {
        // ShareHelper.init runs on every click, including clicks that are not shares, because it
        // sits before the switch.
        ShareHelper.init(getActivity());
        switch (v.getId()) {
            // Performs the same navigation as a successful set-OFC reply, but without sending any
            // request.
            case R.id.fra_pay_finish_to_amount:
                Intent intent3 = new Intent(getActivity(), IndexActivity.class);
                Bundle bundle1 = new Bundle();
                bundle1.putInt("index", 4);
                intent3.putExtras(bundle1);
                intent3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent3);
                getActivity().finish();
                break;
            case R.id.fra_pay_finish_setOFC_tvbtn:
                submitOfcInput();
                break;
            case R.id.fra_pay_finish_passOFC_tvbtn:
                // "Pass" sends an empty OFC id for this investment.
                requestSetOfc(((PayFinishActivity) getActivity()).investId, "");
                break;
            case R.id.fra_pay_relative_weixin:
                ShareHelper.shareWebPage(SHARE_MEDIA.WEIXIN, shareContent, sharePicUrl, shareTitle, shareRecommendUrl);
                break;
            case R.id.fra_pay_relative_qq:
                ShareHelper.shareWebPage(SHARE_MEDIA.QQ, shareContent, sharePicUrl, shareTitle, shareRecommendUrl);
                break;
            case R.id.fra_pay_relative_pengyou:
                ShareHelper.shareWebPage(SHARE_MEDIA.WEIXIN_CIRCLE, shareContent, sharePicUrl, shareTitle, shareRecommendUrl);
                break;
            case R.id.fra_pay_relative_qzone:
                ShareHelper.shareWebPage(SHARE_MEDIA.QZONE, shareContent, sharePicUrl, shareTitle, shareRecommendUrl);
                break;
            case R.id.fra_pay_relative_weibo:
                // This share target goes through a runtime-permission check first, while the other
                // four targets share directly.
                shareWithPermissions();
                break;
        }
    }

    private void shareWithPermissions() {
        // Runtime permissions apply from API 23 onwards. Earlier versions share straight away.
        if (Build.VERSION.SDK_INT >= 23) {
            String[] mPermission = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE,
                    Manifest.permission.READ_LOGS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.SET_DEBUG_APP, Manifest.permission.SYSTEM_ALERT_WINDOW, Manifest.permission.GET_ACCOUNTS};

            ArrayList<String> permissionList = new ArrayList<String>();
            for (int i = 0; i < mPermission.length; i++) {
                // Collects only the permissions that are not yet granted. For example, if two of
                // the eight are missing, only those two are requested.
                if (ContextCompat.checkSelfPermission(getActivity(), mPermission[i]) != PackageManager.PERMISSION_GRANTED) {
                    permissionList.add(mPermission[i]);
                }
            }

            if (!permissionList.isEmpty()) {    //还有未授予的权限，先申请
                String[] requestPermissions = new String[permissionList.size()];
                for (int i = 0; i < permissionList.size(); i++) {
                    requestPermissions[i] = permissionList.get(i);
                }
                // Requested through the Activity with request code 100, so the result goes to the
                // activity's onRequestPermissionsResult. No share happens on this path.
                ActivityCompat.requestPermissions(getActivity(), requestPermissions, 100);
            } else {
                ShareHelper.shareSinaWebPage(shareContent, sharePicUrl, shareTitle, shareRecommendUrl);
            }
        } else {
            ShareHelper.shareSinaWebPage(shareContent, sharePicUrl, shareTitle, shareRecommendUrl);
        }
    }

    /**
     * A public entry that makes the same share call as the fully granted branch of
     * shareWithPermissions.
     */
    public void shareToWeibo() {
        ShareHelper.shareSinaWebPage(shareContent, sharePicUrl, shareTitle, shareRecommendUrl);
    }

    private void scrollToTop() {
        // Called after the list or the promo area changes size, so the view returns to the top of
        // the screen.
        scrollView.smoothScrollTo(0, 0);
    }

    class OfcListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<ConfigInfo> ofcList;
        private ListView listView;
        private Context context;
        /**
         * This single holder field is reassigned on every getView call. It always refers to the
         * row currently being bound.
         */
        OfcViewHolder viewHolder = null;

        public OfcListAdapter(ListView listView, Context context, List<ConfigInfo> ofcList) {
            super();
            this.context = context;
            this.listView = listView;
            inflater = LayoutInflater.from(context);
            this.ofcList = ofcList;
        }

        @Override
        public int getCount() {
            return ofcList.size();
        }

        @Override
        public Object getItem(int position) {
            return ofcList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each row view is inflated once and keeps its holder in its tag. Recycled views only
            // rebind their data.
            if (convertView == null) {
                viewHolder = new OfcViewHolder();
                convertView = inflater.inflate(R.layout.item_ofc_layout, null);
                viewHolder.nameText = (TextView) convertView.findViewById(R.id.item_ofc_name);
                viewHolder.numberText = (TextView) convertView.findViewById(R.id.item_ofc_num2);
                viewHolder.yearText = (TextView) convertView.findViewById(R.id.item_ofc_year2);
                viewHolder.companyText = (TextView) convertView.findViewById(R.id.item_ofc_company);
                viewHolder.goodRateText = (TextView) convertView.findViewById(R.id.item_ofc_good2);
                viewHolder.phone1Text = (TextView) convertView.findViewById(R.id.item_ofc_phonenumber1);
                viewHolder.phone2Text = (TextView) convertView.findViewById(R.id.item_ofc_phonenumber2);
                viewHolder.setAsOfcButton = (TextView) convertView.findViewById(R.id.item_ofc_btn1);
                viewHolder.viewIntroButton = (TextView) convertView.findViewById(R.id.item_ofc_btn2);
                viewHolder.ofcImage = (ImageView) convertView.findViewById(R.id.item_ofc_iv);
                viewHolder.vipImage = (ImageView) convertView.findViewById(R.id.item_ofc_v);
                // Fixed button labels are set once, at inflation, because they do not depend on
                // the position.
                viewHolder.setAsOfcButton.setText("设为OFC");
                viewHolder.viewIntroButton.setText("查看简介");
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (OfcViewHolder) convertView.getTag();
            }

            // Captured per call, so the listener set below sends this row's id even after the view
            // has been recycled for another position.
            final String ofcId = String.valueOf(ofcList.get(position).getId());
            viewHolder.numberText.setText("" + ofcList.get(position).getId());
            viewHolder.nameText.setText(ofcList.get(position).getName());
            // When getOut() is 1 the text is shown as it is. Otherwise it gets the "公司："
            // prefix.
            if (ofcList.get(position).getOut() == 1) {
                viewHolder.companyText.setText(ofcList.get(position).getCompanyName());
            } else {
                viewHolder.companyText.setText("公司：" + ofcList.get(position).getCompanyName());
            }
            viewHolder.yearText.setText(ofcList.get(position).getWorkTime());
            viewHolder.goodRateText.setText(ofcList.get(position).getGoodRate());
            // Converts the int phone to text by string concatenation. phone1Text is left as the
            // layout sets it.
            viewHolder.phone2Text.setText("" + ofcList.get(position).getPhone());
            // A new listener replaces the old one on every bind, so a recycled row never keeps a
            // previous row's id.
            viewHolder.setAsOfcButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitOfc(ofcId);
                }
            });
            viewHolder.ofcImage.setTag(position);
            String imageUrl = ofcList.get(position).getUrl();
            // Picasso tracks requests per target ImageView, so loading into a recycled view
            // replaces that view's earlier request.
            Picasso.with(context).load(imageUrl).into(viewHolder.ofcImage);
            return convertView;
        }

        public final class OfcViewHolder {
            public TextView nameText;
            public TextView numberText;
            public TextView yearText;
            public TextView companyText;
            public TextView goodRateText;
            public TextView phone1Text;
            public TextView phone2Text;
            public TextView setAsOfcButton; //设为OFC按钮
            public TextView viewIntroButton;
            public ImageView ofcImage;
            public ImageView vipImage;
        }
    }

    /**
     * Ticks update timerText, and the finish opens the investment detail screen.
     */
    class PayCountDownTimer extends CountDownTimerBase{
        public PayCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Once the fragment is detached, getActivity() returns null and the timer cancels
            // itself instead of touching views.
            if (getActivity() == null) {
                cancel();
            } else {
                // Integer division truncates the value. For example, 179400 ms left shows as 179.
                timerText.setText("(" + millisUntilFinished / 1000 + "秒后自动跳转到我的账户，");
            }
        }

        @Override
        public void onFinish() {
            // The null check skips navigation if the fragment was detached before time ran out.
            if (getActivity() == null) {
                return;
            }
            Intent intent = new Intent(getActivity(), MyProjectInformationActivity.class);
            Bundle bundle = new Bundle();
            // Passes the host's investId under "invest_id" and then closes the host activity.
            bundle.putString("invest_id", ((PayFinishActivity) getActivity()).investId);
            intent.putExtras(bundle);
            startActivity(intent);
            getActivity().finish();
        }
    }
}
