/*
 * Asks OfcApi for the user's OFC application state on a worker thread and shows one of two
 * fragments in the frame layout according to the returned code. Code 0 stores the user and real
 * names in public fields and shows JoinOFCFragment. Code 2 stores the server message and shows
 * JoinOFCStatusFragment. Other codes go to BaseActivity.handleResponse. When the apply fragment
 * calls onFinish, the status is fetched again, so the screen can switch from form to status
 * without being recreated.
 */
package com.evvolin.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvolin.R;
import com.evvolin.api.OfcApi;
import com.evvolin.base.BaseActivity;
import com.evvolin.framgent.JoinOFCFragment;
import com.evvolin.framgent.JoinOFCStatusFragment;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.AppUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class JoinOFCActivity extends BaseActivity implements
        JoinOFCFragment.OnFinishListener {
    private String logTag = "JoinOFCActivity";
    private RelativeLayout titleLayout;
    private TextView titleTv;
    private ImageButton backButton, homeButton;
    private FrameLayout fragmentContainer;
    private JoinOFCFragment applyFragment;
    private JoinOFCStatusFragment statusFragment;
    FragmentManager fragmentManager;
    public static Bitmap sharedBitmap;
    /**
     * These fields are filled by handleResult just before showFragment is called, and they hold
     * empty strings until then.
     */
    public String userName = "";
    public String realName = "";
    public String statusMessage = "";

    /* result code for success or fail */
    public int resultCode = 0;
    public int pendingCode;

    /**
     * This handler is created during field initialisation on the main thread, so both replies and
     * showFetchError's posts run on the UI thread. Loading is hidden whether handleResult succeeds
     * or throws, for example when a code-0 reply lacks "user_name".
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ApiResponse data = (ApiResponse) msg.obj;
            try {
                handleResult(data);
                hideLoading();
            } catch (JSONException e) {
                hideLoading();
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout();
        initTitleBar();
        initFragments();
    }

    private void initLayout() {
        setContentView(R.layout.act_join_ofc_layout);
        checkNetwork();
    }

    private void initFragments() {
        // fragmentManager must be assigned before fetchStatus, because the reply calls
        // showFragment, which uses it.
        fragmentManager = getFragmentManager();
        fetchStatus();
    }

    private void fetchStatus() {
        showLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String raw = OfcApi.getOfcApplyStatus();
                    JSONObject jsonObject = new JSONObject(raw);
                    Log.e(logTag, jsonObject.toString());
                    Message message = new Message();
                    // Code STATUS_OK or 5 takes the three-argument form with a required
                    // result_object. getJSONObject throws if that key is absent, and the exception
                    // ends in the error toast.
                    if (jsonObject.getInt("result_code") == AppUtils.STATUS_OK || jsonObject.getInt("result_code") == 5) {
                        message.obj = new ApiResponse(jsonObject.getInt("result_code"),
                                jsonObject.getString("result_message"),
                                jsonObject.getJSONObject("result_object"));
                    } else {
                        message.obj = new ApiResponse(jsonObject.getInt("result_code"),
                                jsonObject.getString("result_message"));
                    }
                    handler.sendMessage(message);
                } catch (IOException e) {
                    // On any failure nothing is sent to handleResult, and the user gets a retry
                    // toast instead.
                    showFetchError();
                    e.printStackTrace();
                } catch (JSONException e) {
                    showFetchError();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void showFetchError() {
        // Posting to the main-thread handler lets the worker thread hide the loading state and
        // show the toast on the UI thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                Toast.makeText(JoinOFCActivity.this, "加载失败，请稍后重试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void handleResult(ApiResponse apiResponse) throws JSONException {
        resultCode = apiResponse.getCode();
        // Only codes 0 and 2 choose a fragment. For example, code 2 sets statusMessage from the
        // reply message and shows index 1.
        if (resultCode == 0) {
            userName = apiResponse.getData().getString("user_name");
            realName = apiResponse.getData().getString("real_name");
            showFragment(0);
        } else if (resultCode == 2) {
            statusMessage = apiResponse.getMessage();
            showFragment(1);
        } else {
            handleResponse(apiResponse);
        }
    }

    /**
     * The fragments are created once and reused on later refreshes. An index other than 0 or 1
     * commits an empty transaction. The state reply may come after the screen has saved its
     * state, so the commit allows that.
     */
    public void showFragment(int index) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        switch (index) {
            case 0:
                if (applyFragment == null) {
                    applyFragment = new JoinOFCFragment();
                }
                transaction.replace(R.id.act_join_ofc_framelayout, applyFragment);
                break;
            case 1:
                if (statusFragment == null) {
                    statusFragment = new JoinOFCStatusFragment();
                }
                transaction.replace(R.id.act_join_ofc_framelayout, statusFragment);
                break;
        }
        transaction.commitAllowingStateLoss();
    }

    private void initTitleBar() {
        titleLayout = (RelativeLayout) findViewById(R.id.act_join_ofc_title);
        titleTv = (TextView) titleLayout.findViewById(R.id.title_tv);
        backButton = (ImageButton) titleLayout.findViewById(R.id.title_back_iB);
        homeButton = (ImageButton) titleLayout.findViewById(R.id.title_home_iB);
        titleTv.setText("申请加入OFC");
        backButton.setVisibility(View.VISIBLE);
        homeButton.setVisibility(View.INVISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onFinish() {
        // Each call refetches the status and shows loading again. Because the fragments are
        // reused, the same instances are put back into the container.
        fetchStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
