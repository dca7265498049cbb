/*
 * Shows four entry rows for risk assessment, personal information, digital certificate and
 * shipping address, and opens a screen when one is tapped. Three rows open their activity
 * directly. The risk-assessment row first fetches the risk info on a worker thread and wraps the
 * reply in an ApiResponse. The reply is passed through MeansHandler back to handleRiskAssessment,
 * which opens one of two screens depending on the result code. MeansHandler holds the fragment
 * only weakly and drops a reply once the fragment is no longer added.
 */
package com.evvolin.framgent;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.activity.CertifyActivity;
import com.evvolin.activity.MyInformationActivity;
import com.evvolin.activity.MyMeansActivity;
import com.evvolin.activity.MymeansRiskassessmentActivity;
import com.evvolin.activity.MymeansShippingaddressActivity;
import com.evvolin.api.AccountApi;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.AppUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overview：我的资料：风险测评、个人信息、数字证书、收货地址入口
 *
 */
public class MyMeansFragment extends Fragment implements View.OnClickListener{

    /**
     * Log tag for the raw risk-info JSON printed in requestRiskAssessment.
     */
    private String tag = "MyMeansFragment";

    /**
     * 风险测评、个人信息、数字证书、收货地址布局
     */
    private RelativeLayout riskAssessmentLayout,personalInfoLayout,
            certifyLayout,shippingAddressLayout;

    /**
     * 风险测评、个人信息、数字证书、收货地址布局显示内容
     */
    private TextView riskAssessmentText,personalInfoText,certifyText,shippingAddressText;
    
    /**
     * Each instance has its own handler. onCreateView replaces it, and a worker thread posts to
     * whichever handler is current when its reply is ready.
     */
    private MeansHandler handler;
    
    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fra_my_means_layout, container, false);

        handler = new MeansHandler(this);
        // bindViews must run before initViews, because initViews sets text and listeners on the
        // fields that bindViews fills.
        bindViews(view);
        initViews();
        return view;
    }

    /**
     * 绑定布局
     */
    private void bindViews(View view) {
        riskAssessmentLayout = (RelativeLayout) view.findViewById(R.id.fra_means_riskassessment_rl);
        personalInfoLayout = (RelativeLayout) view.findViewById(R.id.fra_means_personalinformation_rl);
        certifyLayout = (RelativeLayout) view.findViewById(R.id.fra_means_certify_rl);
        shippingAddressLayout = (RelativeLayout) view.findViewById(R.id.fra_means_shippingaddress_rl);

        // Every row contains a child with the same id item_account_list_tv, so each lookup is
        // scoped to its own row layout; searching from the root view would return the first match
        // for all four.
        riskAssessmentText = (TextView) riskAssessmentLayout.findViewById(R.id.item_account_list_tv);
        personalInfoText = (TextView) personalInfoLayout.findViewById(R.id.item_account_list_tv);
        certifyText = (TextView) certifyLayout.findViewById(R.id.item_account_list_tv);
        shippingAddressText = (TextView) shippingAddressLayout.findViewById(R.id.item_account_list_tv);
    }

    /**
     * 初始化布局，添加点击事件
     */
    private void initViews() {
        riskAssessmentText.setText("风险测评");
        personalInfoText.setText("个人信息");
        certifyText.setText("数字证书");
        shippingAddressText.setText("收货地址");

        // All four rows share this fragment as listener, and onClick tells them apart by view id.
        riskAssessmentLayout.setOnClickListener(this);
        personalInfoLayout.setOnClickListener(this);
        shippingAddressLayout.setOnClickListener(this);
        certifyLayout.setOnClickListener(this);
    }

    /**
     * 请求风险测评
     */
    private void requestRiskAssessment() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // getRiskInfo can throw IOException, so it is called on this worker thread
                    // rather than in the click handler.
                    JSONObject resultJSON = new JSONObject(AccountApi.getRiskInfo());

                    Log.e(tag, resultJSON.toString() + "");

                    Message message = new Message();

                    // A success reply carries result_object as the data, and any other code
                    // carries result_message instead; handleRiskAssessment relies on this split.
                    if (resultJSON.getInt("result_code") == AppUtils.STATUS_OK) {
                        message.obj = new ApiResponse(resultJSON.getInt("result_code"),
                                resultJSON.getJSONObject("result_object"));

                    } else {
                        message.obj = new ApiResponse(resultJSON.getInt("result_code"),
                                resultJSON.getString("result_message"));
                    }

                    handler.sendMessage(message);
                } catch (IOException e) {
                    // On either exception no message is sent, so the tap opens no screen.
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * 风险测评、个人信息、数字证书、收货地址布局点击事件
     */
    @Override
    public void onClick(View v) {
        Bundle bundle = null;
        Intent intent = null;
        switch (v.getId()){
            case R.id.fra_means_riskassessment_rl:
                //风险测评，请求
                requestRiskAssessment();
                break;
            case R.id.fra_means_certify_rl:
                //数字证书
                Intent intent1 = new Intent(getActivity(),CertifyActivity.class);
                startActivity(intent1);
                break;
            case R.id.fra_means_shippingaddress_rl:
                //收货地址
                Intent intent2 = new Intent(getActivity(),MymeansShippingaddressActivity.class);
                startActivity(intent2);
                break;
            case R.id.fra_means_personalinformation_rl:
                //个人信息，传递 isAccount 值为 0
                intent = new Intent(getActivity(),MyInformationActivity.class);
                bundle = new Bundle();
                bundle.putInt("isAccount",0);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
        }
    }

    /**
     * 处理风险测评
     */
    private void handleRiskAssessment(ApiResponse apiResponse) throws JSONException {
        Intent intent = null;
        Bundle bundle = null;
        // If the lookup succeeds, the stored result is shown; any other code sends the user to the
        // assessment screen to take the test.
        if(apiResponse.getCode() == AppUtils.STATUS_OK){
            //查询成功，带上测评结果跳转
            intent = new Intent(getActivity(), MyMeansActivity.class);
            bundle = new Bundle();
            // getString throws JSONException if risk_scores, risk_type or show_url is missing;
            // MeansHandler then only prints the trace and no screen opens.
            bundle.putString("risk_scores",apiResponse.getData().getString("risk_scores"));
            bundle.putString("risk_type",apiResponse.getData().getString("risk_type"));
            bundle.putString("show_url",apiResponse.getData().getString("show_url"));
            bundle.putInt("index", 2);
            intent.putExtras(bundle);
            startActivity(intent);

        }else {
            //查询失败，去风险测评界面
            intent = new Intent(getActivity(), MymeansRiskassessmentActivity.class);
            bundle = new Bundle();
            bundle.putBoolean("isFirstTime",true);
            intent.putExtras(bundle);
            startActivity(intent);
        }

    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
       }
    
    static class MeansHandler extends Handler{

    	/**
    	 * A weak reference lets the fragment be collected while a request is still in flight.
    	 */
    	WeakReference<MyMeansFragment> fragmentRef;
    	
    	MeansHandler(MyMeansFragment fragment){
    		fragmentRef = new WeakReference<MyMeansFragment>(fragment);
    	}
    	
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            
            MyMeansFragment fragment = fragmentRef.get();
            // A null reference or a fragment that is not added means the reply is dropped, because
            // startActivity in handleRiskAssessment needs an attached fragment.
            if (fragment == null || !fragment.isAdded()) {
                return;
            }

            try {
                // requestRiskAssessment is the only sender, and it always puts an ApiResponse in
                // obj, so the cast holds.
                fragment.handleRiskAssessment((ApiResponse) msg.obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
