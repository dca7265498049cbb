/*
 * Builds the home screen from one home-data request: a banner carousel, a project list, an OFC
 * list, two totals and a set of navigation tiles. A worker thread posts the parsed ApiResponse to
 * IndexDataHandler, which calls handleIndexData on the main thread to fill the views and stop the
 * pull-to-refresh spinner. Loading starts in onCreateView, on swipe refresh, and in onResume when
 * tab 0 is current. CarouselHandler advances the banner pager every delayMillis, and page-change
 * callbacks pause it, requeue it and keep its position in step. A token check runs the same way
 * through LoginHandler and updates the shared login state in AppUtils and the login icon. Tile
 * clicks reach the host activity through NavigationListener.
 */
package com.evvolin.framgent;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.adapter.InvestAdapter;
import com.evvolin.adapter.OfcAdapter;
import com.evvolin.activity.AboutEvvolinActivity;
import com.evvolin.activity.IndexActivity;
import com.evvolin.activity.InvestInformationActivity;
import com.evvolin.activity.NewsOrMediaDetailsActivity;
import com.evvolin.activity.OFCInformationActivity;
import com.evvolin.api.HomeApi;
import com.evvolin.api.UserApi;
import com.evvolin.base.BaseFragment;
import com.evvolin.model.ApiResponse;
import com.evvolin.model.ConfigInfo;
import com.evvolin.model.ExtendedInfo;
import com.evvolin.util.AppUtils;
import com.evvolin.util.StringUtils;
import com.evvolin.view.ListViewForScrollView;
import com.evvolin.view.ScrollViewForIndex;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment itself listens for banner page changes, pull-to-refresh and every tile click. The
 * host must be an IndexActivity, because handleIndexData and onResume cast getActivity() to it.
 */
public class IndexFragment extends BaseFragment implements ViewPager.OnPageChangeListener, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * Each instance has its own handlers, replaced on every onCreateView. Worker threads read them
     * at send time, so a result goes to this fragment's handler that is current then.
     */
    private IndexDataHandler indexDataHandler;
    /**
     * The page-change callbacks, handleIndexData and the handler itself all post through this
     * field rather than through a captured reference.
     */
    private CarouselHandler carouselHandler;
    /**
     * Receives the single token-check result from checkToken. Nothing is posted here when that
     * request fails.
     */
    private LoginHandler loginHandler;
    /**
     * Log tag used by loadIndexData, and with "checkToken" appended, by checkToken.
     */
    private String tag = "IndexFragment";
    private SwipeRefreshLayout refreshLayout;
    private RelativeLayout ofcTitleLayout;
    private TextView ofcTitleText;
    private RelativeLayout investLayout;
    private RelativeLayout transferLayout;
    private RelativeLayout loanLayout;
    private RelativeLayout rechargeLayout;
    private RelativeLayout noticeLayout;
    private RelativeLayout disclosureLayout;
    private RelativeLayout accountLayout;
    private RelativeLayout aboutLayout;
    private RelativeLayout nextToInvestLayout;
    private RelativeLayout nextToOfcLayout;
    private TextView totalInvestText;
    private TextView totalDebtText;
    private LinearLayout dataLayout;
    private TextView agreementText;
    private ImageView reportImage;
    private ImageView titleLeftImage;
    private ViewPager bannerPager;
    /**
     * dotViews and bannerImages are null until the first successful load. After that they are
     * always rebuilt together with one entry per banner. handleIndexData compares their length
     * with a new banner list to choose between reloading images and rebuilding the carousel.
     */
    private ImageView[] dotViews;
    private ImageView[] bannerImages;
    private ViewGroup dotContainer;
    private ListViewForScrollView investListView;
    private ListViewForScrollView ofcListView;
    /**
     * Replaced on every successful load. The item click listener reads this field at click time,
     * so it resolves positions against the newest adapter.
     */
    private InvestAdapter investAdapter;
    private OfcAdapter ofcAdapter;

    private ScrollViewForIndex scrollView;
    private ImageView loginImage;

    @Override
    public void onRefresh() {
        // The spinner started by the swipe is turned off only when the result is handled: in
        // either branch of handleIndexData, or in the exception path of IndexDataHandler.
        loadIndexData();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fra_index_layout, container, false);
        // The handlers must exist before loadIndexData and checkToken below, because their threads
        // send to these fields.
        indexDataHandler = new IndexDataHandler(this);
        carouselHandler = new CarouselHandler(new WeakReference<>(this));//轮播
        loginHandler = new LoginHandler(this);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.fra_index_swiperefresh);
        ofcTitleLayout = (RelativeLayout) rootView.findViewById(R.id.fra_index_ofc_title);
        // The OFC column title is a reused header layout, so its text view is looked up inside
        // ofcTitleLayout and not in the root view.
        ofcTitleText = (TextView) ofcTitleLayout.findViewById(R.id.item_blue_column_tv);
        ofcTitleText.setText("OFC");
        totalInvestText = (TextView) rootView.findViewById(R.id.fra_index_data_total_invest_amt);
        totalDebtText = (TextView) rootView.findViewById(R.id.fra_index_data_total_debt_amt);
        dataLayout = (LinearLayout) rootView.findViewById(R.id.fra_index_data_ll);
        agreementText = (TextView) rootView.findViewById(R.id.fra_index_agreement);
        reportImage = (ImageView) rootView.findViewById(R.id.fra_index_report);
        scrollView = (ScrollViewForIndex) rootView.findViewById(R.id.sv_first);
        loginImage = (ImageView) rootView.findViewById(R.id.fra_index_login_iv);
        loginImage.setOnClickListener(this);
        dotContainer = (ViewGroup) rootView.findViewById(R.id.viewGroup);//轮播点
        bannerPager = (ViewPager) rootView.findViewById(R.id.viewpager);//轮播
        investListView = (ListViewForScrollView) rootView.findViewById(R.id.lv_first_invest);
        ofcListView = (ListViewForScrollView) rootView.findViewById(R.id.lv_first_ofc);
        refreshLayout.setColorSchemeResources(R.color.blue_common);
        refreshLayout.setOnRefreshListener(this);
        titleLeftImage = (ImageView) rootView.findViewById(R.id.fra_index_title_left);
        // refreshLoginIcon needs loginImage, and bindClickListeners needs agreementText and
        // reportImage. Both calls must therefore stay after the lookups above.
        refreshLoginIcon();
        bindClickListeners(rootView);
        loadIndexData();
        // The token check runs only when AppUtils.splashState equals AppUtils.FLAG_ONE. Its
        // result arrives through loginHandler.
        if (AppUtils.splashState == AppUtils.FLAG_ONE) {
            String token = AppUtils.getToken(getActivity());
            checkToken(token);
        }

        // Blocking focus for descendants keeps a child, such as one of the list views, from taking
        // focus and scrolling the page away from the top.
        scrollView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        scrollToTop();
        return rootView;
    }

    /**
     * Each call starts a new thread and nothing cancels it. Overlapping calls, for example from
     * onCreateView and then onResume on tab 0, each deliver a result, and the handler applies them
     * in the order they arrive.
     */
    public void loadIndexData() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // The body must hold a result_code convertible to int and an object
                    // result_object. If either is missing or of the wrong kind, getInt or
                    // getJSONObject throws JSONException and the failure path below runs.
                    JSONObject jsonObject = new JSONObject(HomeApi.fetchIndex());
                    Log.e(tag, jsonObject.toString());
                    Message message = new Message();
                    message.obj = new ApiResponse(jsonObject.getInt("result_code"), jsonObject
                            .getJSONObject("result_object"));
                    // The field is read on the worker thread, so the result goes to whichever
                    // handler is current then. That handler's handleMessage runs on the main
                    // thread, where views may be touched.
                    indexDataHandler.sendMessage(message);
                } catch (IOException e) {
                    // Network and parse failures both send ApiResponse(1) with no data, so the
                    // handler still receives a response for every request that fails.
                    Message message = new Message();
                    message.obj = new ApiResponse(1);
                    indexDataHandler.sendMessage(message);
                    e.printStackTrace();
                } catch (JSONException e) {
                    Message message = new Message();
                    message.obj = new ApiResponse(1);
                    indexDataHandler.sendMessage(message);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Parallel to bannerImages by index. They are filled from each banner's pic_id and pic_type
     * and read by the banner click listener at click time, so a click uses the values of the
     * latest load.
     */
    private int[] bannerInvestIds = null;
    private int[] bannerTypes = null;

    /**
     * Fills, in order, the banners, the project list, the OFC list, the totals and the message
     * count. A JSONException from a required key stops it midway, leaves the sections already
     * filled in place, and propagates to IndexDataHandler. Any code other than STATUS_OK hides the
     * totals block.
     */
    private void handleIndexData(ApiResponse apiResponse) throws JSONException {
         /*设置投资list*/
        if (apiResponse.getCode() == AppUtils.STATUS_OK) {
            // index_pic_list is required. If it is missing, getJSONArray throws before any banner
            // changes.
            String[] imageUrls = new String[apiResponse.getData().getJSONArray("index_pic_list").length()];
            bannerInvestIds = new int[apiResponse.getData().getJSONArray("index_pic_list").length()];
            bannerTypes = new int[apiResponse.getData().getJSONArray("index_pic_list").length()];
            for (int i = 0; i < apiResponse.getData().getJSONArray("index_pic_list").length(); i++) {
                // A malformed banner entry is logged and skipped, and the loop goes on. The fields
                // not read before the failure keep their defaults: a null URL, and 0 for id and
                // type.
                try {
                    imageUrls[i] = apiResponse.getData().getJSONArray("index_pic_list").getJSONObject(i).getString
                            ("pic_url");
                    bannerInvestIds[i] = apiResponse.getData().getJSONArray("index_pic_list").getJSONObject(i).getInt
                            ("pic_id");
                    bannerTypes[i] = apiResponse.getData().getJSONArray("index_pic_list").getJSONObject(i).getInt
                            ("pic_type");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The banner count is unchanged, so only the images are reloaded, into the ImageViews
            // that the pager holds. The dots, the adapter and the running carousel are kept.
            if (dotViews != null && dotViews.length == imageUrls.length) {
                for (int i = 0; i < bannerImages.length; i++) {
                    Picasso.with(getActivity()).load(imageUrls[i]).placeholder(R.drawable.water_viewpager).error(R.drawable
                            .water_viewpager).into(bannerImages[i]);
                }
            }
            // Runs on the first load and whenever the banner count changes. The dots, the
            // ImageViews and the adapter are replaced together, so all three keep the same length.
            if (dotViews == null || dotViews.length != imageUrls.length) {
                dotContainer.removeAllViews();
                dotViews = new ImageView[imageUrls.length];
                for (int i = 0; i < imageUrls.length; i++) {
                    ImageView dotView = new ImageView(getActivity());
                    // Dots are 15 by 15 pixels, with side margins that grow with the count: 4
                    // banners give 8 pixels on each side.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(15, 15);
                    params.setMargins(imageUrls.length * 2, 15, imageUrls.length * 2, 10);
                    dotView.setLayoutParams(params);
                    dotViews[i] = dotView;
                    // Only the first dot starts blue. The others have no background until
                    // updateDots runs on a page selection.
                    if (i == 0) {
                        dotViews[i].setBackgroundResource(R.mipmap.dot_blue);
                    }
                    dotContainer.addView(dotView);
                }

                bannerImages = new ImageView[imageUrls.length];
                for (int i = 0; i < bannerImages.length; i++) {
                    bannerImages[i] = new ImageView(getActivity());
                    Picasso.with(getActivity()).load(imageUrls[i]).placeholder(R.drawable.water_viewpager).error(R.drawable
                            .water_viewpager).into(bannerImages[i]);
                }
                BannerPagerAdapter adapter = new BannerPagerAdapter();
                bannerPager.setAdapter(adapter);
                bannerPager.setOnPageChangeListener(this);
                // The start is far from 0 so the user can also swipe left. With 4 banners this is
                // item 400, and 400 % 4 = 0. Fewer than three banners have one page each and start
                // at 0.
                bannerPager.setCurrentItem(bannerImages.length < 3 ? 0 : bannerImages.length * 100);
                // Duplicates of this message collapse, because CarouselHandler removes every
                // queued nextPage message whenever it handles any message.
                carouselHandler.sendEmptyMessageDelayed(CarouselHandler.nextPageWhat, CarouselHandler.delayMillis);
            }
            // Each project needs an int id and a numeric project_credit_level, read with getInt
            // and getDouble, which throw when the value is missing. The other fields use opt
            // getters, which give an empty string or 0 when the value is absent.
            ArrayList<ExtendedInfo> investInfos = new ArrayList<ExtendedInfo>();
            for (int i = 0; i < apiResponse.getData().getJSONArray("project_list").length(); i++) {
                ExtendedInfo extendedInfo = new ExtendedInfo();
                extendedInfo.setId(apiResponse.getData().getJSONArray("project_list").getJSONObject(i).getInt("id"));
                extendedInfo.setName(apiResponse.getData().getJSONArray("project_list").getJSONObject(i).optString
                        ("project_name"));
                extendedInfo.setProperty(apiResponse.getData().getJSONArray("project_list").getJSONObject(i).optInt
                        ("project_property"));//项目属性
                extendedInfo.setCategory(apiResponse.getData().getJSONArray("project_list").getJSONObject(i).optInt
                        ("project_category"));//项目类别
                extendedInfo.setType(apiResponse.getData().getJSONArray("project_list").getJSONObject(i).optInt
                        ("project_type"));//项目类型
                extendedInfo.setAmount(apiResponse.getData().getJSONArray("project_list").getJSONObject(i).optString
                        ("project_amount"));//融资列表：投资金额
                extendedInfo.setRate(apiResponse.getData().getJSONArray("project_list").getJSONObject(i).optString
                        ("project_rate"));//融资列表：第一预期收益率
                extendedInfo.setRate2(apiResponse.getData().getJSONArray("project_list").getJSONObject(i).optString
                        ("project_rate2"));//融资列表：第二预期收益率
                extendedInfo.setDuration(apiResponse.getData().getJSONArray("project_list").getJSONObject(i).optString
                        ("project_duration"));//融资列表：投资期限
                // The credit level is doubled and truncated to an int: 3.5 becomes 7, and 3.7 also
                // becomes 7 (7.4 truncated).
                extendedInfo.setCreditLevel((int) (2 * apiResponse.getData().getJSONArray("project_list").getJSONObject(i).getDouble
                        ("project_credit_level")));//融资列表：信用等级
                extendedInfo.setProgress(apiResponse.getData().getJSONArray("project_list").getJSONObject(i).optString
                        ("project_progress"));//投资金额和进度
                extendedInfo.setProgressBar(apiResponse.getData().getJSONArray("project_list").getJSONObject(i).optInt
                        ("project_progress_bar"));//融资进度
                extendedInfo.setGuarantee(apiResponse.getData().getJSONArray("project_list").getJSONObject(i).optString
                        ("project_guarantee"));//担保信息
                extendedInfo.setStatus(apiResponse.getData().getJSONArray("project_list").getJSONObject(i).optInt
                        ("project_status"));
                extendedInfo.setPicUrl(apiResponse.getData().getJSONArray("project_list").getJSONObject(i).optString
                        ("project_pic_url"));
                extendedInfo.setInvestLeader(apiResponse.getData().getJSONArray("project_list").getJSONObject(i).optString
                        ("invest_leader"));

                investInfos.add(extendedInfo);
            }
                    /*投资list*/
            investAdapter = new InvestAdapter(getActivity(), investInfos);
            investListView.setAdapter(investAdapter);
            investListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent(getActivity(), InvestInformationActivity.class);

                    Bundle bundle = new Bundle();
                    // The project id comes from the adapter by position and is passed to
                    // InvestInformationActivity as the int extra "id".
                    bundle.putInt("id", investAdapter.getProjectId(position));
                    Log.e("", "" + investAdapter.getProjectId(position));
                    intent.putExtras(bundle);

                    startActivity(intent);
                }
            });
            // Every OFC field is read with a required getter. One entry that lacks a key, or has a
            // non-numeric ofc_phone or ofc_out, throws and ends handleIndexData before the totals
            // are shown.
            List<ConfigInfo> ofcLists = new ArrayList<ConfigInfo>();
            for (int i = 0; i < apiResponse.getData().getJSONArray("ofc_list").length(); i++) {
                ConfigInfo configInfo = new ConfigInfo();
                configInfo.setId(apiResponse.getData().getJSONArray("ofc_list").getJSONObject(i).getInt("ofc_id"));
                configInfo.setName(apiResponse.getData().getJSONArray("ofc_list").getJSONObject(i).getString("ofc_name"));
                configInfo.setUrl(apiResponse.getData().getJSONArray("ofc_list").getJSONObject(i).getString("ofc_pic_url"));
                configInfo.setCompanyName(apiResponse.getData().getJSONArray("ofc_list").getJSONObject(i).getString
                        ("ofc_company_name"));
                configInfo.setWorkTime(apiResponse.getData().getJSONArray("ofc_list").getJSONObject(i).getString("ofc_work_time"));
                configInfo.setGoodRate(apiResponse.getData().getJSONArray("ofc_list").getJSONObject(i).getString("ofc_good_rate"));
                configInfo.setPhone(apiResponse.getData().getJSONArray("ofc_list").getJSONObject(i).getInt("ofc_phone"));
                configInfo.setOut(apiResponse.getData().getJSONArray("ofc_list").getJSONObject(i).getInt("ofc_out"));

                ofcLists.add(configInfo);

            }
                /*OFClist*/
            ofcAdapter = new OfcAdapter(ofcListView, getActivity(), ofcLists);
            ofcListView.setAdapter(ofcAdapter);

            ofcListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent(getActivity(), OFCInformationActivity.class);
                    Bundle bundle = new Bundle();
                    // The ofc_id extra is the text shown in the row's item_ofc_num2 view, passed
                    // as a String, so it depends on OfcAdapter putting the id there.
                    bundle.putString("ofc_id", ((TextView) view.findViewById(R.id.item_ofc_num2)).getText().toString());
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });

            // The totals block becomes visible only after both lists are filled, so a parse
            // failure above leaves its visibility as it was.
            dataLayout.setVisibility(View.VISIBLE);
            // Both figures come from the required lq_data object: the invest figure shows
            // totalInvestment and the debt figure shows totalInvestAmt.
            totalInvestText.setText(apiResponse.getData().getJSONObject("lq_data").getString("totalInvestment"));
            totalDebtText.setText(apiResponse.getData().getJSONObject("lq_data").getString("totalInvestAmt"));
            Log.e(tag, "" + apiResponse.getData().getInt("push_message_count"));
            ((IndexActivity) getActivity()).setMessageCountVisibility(apiResponse.getData().getInt("push_message_count"));
            // When an earlier JSONException cuts this method short, IndexDataHandler stops the
            // spinner in place of this call.
            refreshLayout.setRefreshing(false);
            scrollToTop();
        } else {
            // Any other code hides the totals but leaves the banners and lists from the previous
            // load in place.
            dataLayout.setVisibility(View.GONE);
            refreshLayout.setRefreshing(false);
            scrollToTop();

        }

    }

    /**
     * Looks up the navigation tiles and attaches this fragment as the click listener for them and
     * for agreementText and reportImage, which must already be assigned. onClick then dispatches
     * on the view id.
     */
    private void bindClickListeners(View rootView) {
        investLayout = (RelativeLayout) rootView.findViewById(R.id.rl_invest);
        transferLayout = (RelativeLayout) rootView.findViewById(R.id.rl_transferofclaims);
        loanLayout = (RelativeLayout) rootView.findViewById(R.id.rl_loan);
        rechargeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_recharge);
        noticeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_notice);
        disclosureLayout = (RelativeLayout) rootView.findViewById(R.id.rl_information_disclosure);
        accountLayout = (RelativeLayout) rootView.findViewById(R.id.rl_account);
        aboutLayout = (RelativeLayout) rootView.findViewById(R.id.rl_aboutleqian);
        nextToInvestLayout = (RelativeLayout) rootView.findViewById(R.id.rl_next_firsttoinvest);
        nextToOfcLayout = (RelativeLayout) rootView.findViewById(R.id.rl_next_firsttoofc);
        investLayout.setOnClickListener(this);
        transferLayout.setOnClickListener(this);
        loanLayout.setOnClickListener(this);
        rechargeLayout.setOnClickListener(this);
        noticeLayout.setOnClickListener(this);
        disclosureLayout.setOnClickListener(this);
        accountLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
        nextToInvestLayout.setOnClickListener(this);
        nextToOfcLayout.setOnClickListener(this);
        agreementText.setOnClickListener(this);
        reportImage.setOnClickListener(this);
    }

    /**
     * Called at creation and after each handled load, so the page returns to the top once the list
     * views are refilled.
     */
    public void scrollToTop() {
        scrollView.smoothScrollTo(0, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The icon is re-read from AppUtils.loggedIn on each resume, so it matches the shared
        // state at that moment.
        refreshLoginIcon();
        // Reloads only when IndexActivity.getCurrentTab() returns 0.
        if (((IndexActivity) getActivity()).getCurrentTab() == 0) loadIndexData();


    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Dragging sends pauseWhat, which has no case in CarouselHandler, so its only effect is
        // clearing the queued nextPage messages. Going idle queues the next advance after
        // delayMillis.
        switch (state) {
            case ViewPager.SCROLL_STATE_IDLE:
                carouselHandler.sendEmptyMessageDelayed(CarouselHandler.nextPageWhat, CarouselHandler.delayMillis);
                break;
            case ViewPager.SCROLL_STATE_DRAGGING:
                carouselHandler.sendEmptyMessage(CarouselHandler.pauseWhat);
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Called repeatedly during any scroll, automatic ones included, and each call queues
        // another nextPage. The earliest one to fall due is handled, and handling it removes the
        // rest.
        carouselHandler.sendEmptyMessageDelayed(CarouselHandler.nextPageWhat, CarouselHandler.delayMillis);
    }

    @Override
    public void onPageSelected(int position) {
        // The modulo maps the virtual page to a banner: page 401 with 4 banners lights dot 1. The
        // page is then sent as setPositionWhat so that auto-advance continues from the page the
        // user chose; handling that message also clears queued advances.
        updateDots(position % bannerImages.length);
        carouselHandler.sendMessage(Message.obtain(carouselHandler, CarouselHandler.setPositionWhat, position, 0));
    }

    private void updateDots(int position) {
        // Exactly one dot, the one at the given index, is blue, and all the others are set white.
        for (int i = 0; i < dotViews.length; i++) {
            if (i == position) {
                dotViews[i].setBackgroundResource(R.mipmap.dot_blue);
            } else {
                dotViews[i].setBackgroundResource(R.mipmap.dot_white);
            }
        }
    }

    /**
     * Implemented by the host activity for navigation. onClick calls these methods only when the
     * activity implements the interface.
     */
    public interface NavigationListener {
        public void openInvest();

        public void openTransferOfClaims();

        public void openLoan();

        public void openRecharge();

        public void openNotice();

        public void openInformationDisclosure();

        public void openAccount();

        public void openAboutEvvolin();

        public void openNextToOfc();

        public void openLogin();

    }

    @Override
    public void onClick(View v) {
        // When the host does not implement NavigationListener, every click is ignored, including
        // the agreement link, which does not otherwise use the listener.
        if (getActivity() instanceof NavigationListener) {
            switch (v.getId()) {
                case R.id.rl_invest:
                    ((NavigationListener) getActivity()).openInvest();
                    break;
                case R.id.rl_transferofclaims:
                    ((NavigationListener) getActivity()).openTransferOfClaims();
                    break;
                case R.id.rl_loan:
                    ((NavigationListener) getActivity()).openLoan();
                    break;
                case R.id.rl_recharge:
                    ((NavigationListener) getActivity()).openRecharge();
                    break;
                case R.id.rl_notice:
                    ((NavigationListener) getActivity()).openNotice();
                    break;
                case R.id.rl_information_disclosure:
                    ((NavigationListener) getActivity()).openInformationDisclosure();
                    break;
                case R.id.rl_account:
                    ((NavigationListener) getActivity()).openAccount();
                    break;
                case R.id.rl_aboutleqian:
                    ((NavigationListener) getActivity()).openAboutEvvolin();
                    break;
                case R.id.rl_next_firsttoinvest:
                    ((NavigationListener) getActivity()).openInvest();
                    break;
                case R.id.rl_next_firsttoofc:
                    ((NavigationListener) getActivity()).openNextToOfc();
                    break;
                // Opens AboutEvvolinActivity with index 4.
                case R.id.fra_index_agreement:
                    // The agreement link opens its screen directly instead of going through
                    // NavigationListener, and passes the int extra "index".
                    Intent intent = new Intent(getActivity(), AboutEvvolinActivity.class);
                    Bundle bundle1 = new Bundle();
                    bundle1.putInt("index", 4);
                    intent.putExtras(bundle1);
                    startActivity(intent);
                    break;
                case R.id.fra_index_report:
                    break;
                case R.id.fra_index_login_iv:
                    ((NavigationListener) getActivity()).openLogin();
                    break;

                default:
                    break;
            }
        }
    }

    /*用于进行登陆未登陆的判断*/
    private void checkToken(final String token) {
        // Runs on its own thread and posts result_code, with result_message as the message, to
        // loginHandler. On an IO or JSON failure nothing is posted, so the stored token and
        // AppUtils.loggedIn stay unchanged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(UserApi.checkToken(token));
                    Log.e(tag + "checkToken", String.valueOf(jsonObject.optInt("result_code")));
                    Message message = new Message();
                    // result_message is required. Its value becomes the saved token when the code
                    // is STATUS_OK.
                    message.obj = new ApiResponse(jsonObject.getInt("result_code"), jsonObject.getString
                            ("result_message"));
                    loginHandler.sendMessage(message);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * AppUtils.STATUS_OK means valid: the returned result_message is stored as the token.
     * STATUS_UNAUTHORIZED, STATUS_BAD_REQUEST and FLAG_TWO clear the token and log out. Any other
     * code changes nothing.
     */
    private void handleLoginResult(ApiResponse apiResponse) {
        if (apiResponse.getCode() == AppUtils.STATUS_OK) {
            AppUtils.saveToken(getActivity(), apiResponse.getMessage());
            // AppUtils.token is re-read from storage after each save so it matches the
            // stored token.
            AppUtils.token = AppUtils.getToken(getActivity());
            AppUtils.loggedIn = true;
            // refreshLoginIcon reads AppUtils.loggedIn, so in every branch it must follow the
            // assignment to that flag.
            refreshLoginIcon();
        } else if (apiResponse.getCode() == AppUtils.STATUS_UNAUTHORIZED) {
            AppUtils.saveToken(getActivity(), "");
            AppUtils.token = AppUtils.getToken(getActivity());
            AppUtils.loggedIn = false;
            refreshLoginIcon();
        } else if (apiResponse.getCode() == AppUtils.STATUS_BAD_REQUEST) {
            AppUtils.saveToken(getActivity(), "");
            AppUtils.token = AppUtils.getToken(getActivity());
            AppUtils.loggedIn = false;
            refreshLoginIcon();
        } else if (apiResponse.getCode() == AppUtils.FLAG_TWO) {
            AppUtils.saveToken(getActivity(), "");
            AppUtils.token = AppUtils.getToken(getActivity());
            AppUtils.loggedIn = false;
            refreshLoginIcon();
        }

    }

    public void refreshLoginIcon() {
        // Chooses the icon only from the shared flag AppUtils.loggedIn. The flag is set by
        // handleLoginResult and read at creation, on resume and after each login result.
        if (AppUtils.loggedIn) {
            loginImage.setImageResource(R.mipmap.login);
        } else {
            loginImage.setImageResource(R.mipmap.index_unlogin);
        }
    }

    /**
     * This static class holds only a weak reference. A result that arrives after the fragment is
     * collected or detached is dropped. It was created in onCreateView, so handleMessage runs on
     * the main thread.
     */
    private static class LoginHandler extends Handler {

        WeakReference<IndexFragment> fragmentRef;

        LoginHandler(IndexFragment fragment) {
            this.fragmentRef = new WeakReference<IndexFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            IndexFragment theFragment = fragmentRef.get();
            // The activity check also guards the getActivity() calls that handleLoginResult makes
            // for token storage.
            if (theFragment == null || theFragment.getActivity() == null) {
                return;
            }
            theFragment.handleLoginResult((ApiResponse) msg.obj);
        }
    }

    /**
     * Same weak-reference pattern as LoginHandler. A JSONException from handleIndexData is logged
     * and ends the refresh here.
     */
    private static class IndexDataHandler extends Handler {

        WeakReference<IndexFragment> fragmentRef;

        IndexDataHandler(IndexFragment fragment) {
            this.fragmentRef = new WeakReference<IndexFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            IndexFragment theFragment = fragmentRef.get();
            if (theFragment == null || theFragment.getActivity() == null) {
                return;
            }
            try {
                theFragment.handleIndexData((ApiResponse) msg.obj);
            } catch (JSONException e) {
                // refreshLayout is reached directly on the fragment, because handleIndexData was
                // cut off before its own setRefreshing(false).
                theFragment.refreshLayout.setRefreshing(false);
                e.printStackTrace();
            }
        }
    }

    /**
     * Inner handler created on the main thread in onCreateView. It drives the pager through the
     * enclosing fragment's bannerPager and carouselHandler fields, and keeps its own copy of the
     * current page in position.
     */
    private class CarouselHandler extends Handler {

        protected static final int nextPageWhat = 1;
        protected static final int pauseWhat = 2;
        protected static final int resumeWhat = 3;
        protected static final int setPositionWhat = 4;
        /**
         * Five seconds: the wait between automatic advances and before the first advance after the
         * pager goes idle.
         */
        protected static final long delayMillis = 5000;
        /**
         * Virtual page index. It starts at 0 and is updated from onPageSelected through
         * setPositionWhat, and nextPage advances from it.
         */
        private int position = 0;
        private WeakReference<IndexFragment> fragmentRef;

        protected CarouselHandler(WeakReference<IndexFragment> fragmentRef) {
            this.fragmentRef = fragmentRef;
        }

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            Log.d("IndexFragment", "receive message" + msg.what);
            if (fragmentRef.get() == null) {
                return;
            }
            // Every handled message first clears all queued nextPage messages, so at most the one
            // queued during this handling remains. The resumeWhat and nextPageWhat cases queue a
            // new one, while setPositionWhat and other codes do not.
            if (carouselHandler.hasMessages(nextPageWhat)) {
                carouselHandler.removeMessages(nextPageWhat);
            }
            switch (msg.what) {
                case CarouselHandler.resumeWhat:
                    carouselHandler.sendEmptyMessageDelayed(CarouselHandler.nextPageWhat, CarouselHandler.delayMillis);
                    break;
                case CarouselHandler.nextPageWhat:
                    // Moves one item forward. Starting from len * 100 with an Integer.MAX_VALUE
                    // count, the end is never reached in practice. Fewer than three banners stay
                    // on their last page.
                    position++;
                    bannerPager.setCurrentItem(position);
                    carouselHandler.sendEmptyMessageDelayed(CarouselHandler.nextPageWhat, CarouselHandler.delayMillis);
                    break;
                case CarouselHandler.setPositionWhat:
                    // arg1 carries the page index sent by onPageSelected.
                    position = msg.arg1;
                    break;
            }
        }
    }

    /**
     * The page count is practically endless, and each position reuses the ImageView at position %
     * length. Views are matched by identity. The pager holds three pages at once, so fewer than
     * three banners would need one ImageView twice: they get one page each instead.
     */
    private class BannerPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return bannerImages.length < 3 ? bannerImages.length : Integer.MAX_VALUE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the shared ImageView for that banner: with 5 banners, pages 12 and 7 both
            // map to ImageView 2.
            container.removeView(bannerImages[position % bannerImages.length]);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Inserted at index 0 of the container, and the same instance is returned as the page
            // key that isViewFromObject compares by identity.
            container.addView(bannerImages[position % bannerImages.length], 0);
            // The listener is replaced each time the view is instantiated. It looks up type and id
            // at click time with the same index, so it uses the arrays of the latest load.
            bannerImages[position % bannerImages.length].setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Type 0 opens project details with the int extra "id". Types 1 and 2 open
                    // NewsOrMediaDetailsActivity with "_id", and with "NewsOrMedias" true or false
                    // respectively. Any other type does nothing.
                    switch (bannerTypes[position % bannerImages.length]) {
                        case 0:
                            Intent intent1 = new Intent(getActivity(), InvestInformationActivity.class);
                            Bundle bundle1 = new Bundle();
                            bundle1.putInt("id", bannerInvestIds[position % bannerImages.length]);
                            intent1.putExtras(bundle1);
                            startActivity(intent1);
                            break;
                        case 1:
                            Intent intent2 = new Intent(getActivity(), NewsOrMediaDetailsActivity.class);
                            Bundle bundle2 = new Bundle();
                            bundle2.putInt("_id", bannerInvestIds[position % bannerImages.length]);
                            bundle2.putBoolean("NewsOrMedias", true);
                            intent2.putExtras(bundle2);
                            startActivity(intent2);
                            break;
                        case 2:
                            Intent intent3 = new Intent(getActivity(), NewsOrMediaDetailsActivity.class);
                            Bundle bundle3 = new Bundle();
                            bundle3.putInt("_id", bannerInvestIds[position % bannerImages.length]);
                            bundle3.putBoolean("NewsOrMedias", false);
                            intent3.putExtras(bundle3);
                            startActivity(intent3);
                            break;
                    }
                }
            });
            return bannerImages[position % bannerImages.length];
        }
    }
}
