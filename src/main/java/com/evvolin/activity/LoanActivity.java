/*
 * Shows the user's loan screen. A background thread fetches the loan application state and posts
 * the reply to a main-thread Handler. Based on the reply's result code, one of three fragments is
 * swapped into a frame layout. The public fields keep the values taken from the last reply. The
 * two fragment callbacks either show the loan form directly or request the state again.
 */
package com.evvolin.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.api.LoanApi;
import com.evvolin.base.BaseActivity;
import com.evvolin.framgent.LoanChooseFileFragment;
import com.evvolin.framgent.LoanLoanFragment;
import com.evvolin.framgent.LoanStatusFragment;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.AppUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoanActivity extends BaseActivity implements LoanLoanFragment.OnLoanSuccessListener,LoanStatusFragment.OnUserInfoListener {
    private LoanLoanFragment loanFragment;
    private LoanStatusFragment statusFragment;
    private LoanChooseFileFragment chooseFileFragment;
    private FrameLayout fragmentLayout;
    private RelativeLayout titleLayout;
    private TextView titleTv;
    private ImageButton titleBackIB,titleHomeIB;
    FragmentManager fragmentManager;
    private String tag="LoanActivity";
    /**
     * Built while the activity is constructed on the main thread, so handleMessage runs there and
     * can safely commit fragment transactions.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                handleResult((ApiResponse)msg.obj);
                // The loading indicator is hidden after a handled reply and also in the catch. A
                // reply missing a needed key, such as user_name, leaves the current fragment in
                // place.
                hideLoading();
            } catch (JSONException e) {
                hideLoading();
                e.printStackTrace();
            }

        }
    };
    /**
     * loanId stays 0 until a reply with code 3 or 4 supplies loan_id.
     */
    public String userName="",realName="";
    public String resultMessage="";
    public int resultCode=0,loanId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout();
        // 管理fragment
        initFragmentManager();
        // 标题栏
        initTitle();
    }
    private void initLayout(){
        setContentView(R.layout.act_loan_layout);
        checkNetwork();
    }
    private void initFragmentManager(){
        fragmentManager = getFragmentManager();
        // fragmentManager must be set before the request starts, because the reply calls
        // showFragment.
        loadLoanState();
    }
    private void initTitle(){
        titleLayout=(RelativeLayout)findViewById(R.id.act_loan_title);
        titleTv=(TextView)titleLayout.findViewById(R.id.title_tv);
        titleBackIB=(ImageButton)titleLayout.findViewById(R.id.title_back_iB);
        titleHomeIB=(ImageButton)titleLayout.findViewById(R.id.title_home_iB);
        titleTv.setText("我要借款");
        titleBackIB.setVisibility(View.VISIBLE);
        titleHomeIB.setVisibility(View.INVISIBLE);
        titleBackIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    private void loadLoanState(){
        showLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The network call runs off the main thread, and the reply text is parsed as a
                    // JSON object.
                    JSONObject jsonObject=new JSONObject(LoanApi.getLoanApply());
                    Log.e(tag,jsonObject.toString());
                    Message message=new Message();
                    // Only these four codes are read with a result_object. Any other code builds a
                    // response with just the code and message, so handleResult must not call
                    // getData for it.
                    if (jsonObject.getInt("result_code")==AppUtils.STATUS_OK||jsonObject.getInt("result_code")==3||jsonObject.getInt("result_code")==4||jsonObject.getInt("result_code")==5) {
                        message.obj=new ApiResponse(jsonObject.getInt("result_code"),jsonObject.getString("result_message"),jsonObject.getJSONObject("result_object"));
                    }else{
                        message.obj=new ApiResponse(jsonObject.getInt("result_code"),jsonObject.getString("result_message"));
                    }
                    handler.sendMessage(message);
                } catch (IOException e) {
                    // If the network or parsing fails, no message is posted and the screen keeps
                    // its current content.
                    hideLoading();
                    e.printStackTrace();
                } catch (JSONException e) {
                    hideLoading();
                    e.printStackTrace();
                }
            }
        }).start();
    }
    private void handleResult(ApiResponse apiResponse)throws JSONException{
        // The code is stored before branching, so it is also kept when handleResponse handles the
        // reply.
        this.resultCode=apiResponse.getCode();
        // Code 0 opens the loan form with the user names. Codes 2, 3 and 4 open the status page,
        // and 3 and 4 also store loan_id. Code 5 and all other codes go to handleResponse.
        if (resultCode==0) {
            userName=apiResponse.getData().getString("user_name");
            realName=apiResponse.getData().getString("real_name");
            showFragment(0);
        }
        else if (resultCode==2) {
            resultMessage=apiResponse.getMessage();
            showFragment(1);
        }else if (resultCode==3) {
            resultMessage=apiResponse.getMessage();
            // Example: a code 3 reply whose result_object holds loan_id 12 sets loanId to 12,
            // stores the message and shows the status page.
            loanId=apiResponse.getData().getInt("loan_id");
            showFragment(1);
        }else if (resultCode==4) {
            resultMessage=apiResponse.getMessage();
            loanId=apiResponse.getData().getInt("loan_id");
            showFragment(1);
        }
        else{
            // No fragment is swapped in on this path.
            handleResponse(apiResponse);
        }
    }
    /**
     * Page 0 is the loan form, 1 the status page and 2 the file chooser. Each fragment is created
     * once and reused on every replace. Any other page value still commits an empty transaction.
     * The state reply may come after the screen has saved its state, so the commit allows that.
     */
    public void showFragment(int page){
        // A new transaction is started for every call, and each one replaces the frame's content.
        FragmentTransaction trasation = fragmentManager.beginTransaction();
        switch (page) {
            case 0:
                if (loanFragment==null) {
                    loanFragment=new LoanLoanFragment();
                }
                trasation.replace(R.id.act_loan_framelayout, loanFragment);
                break;
            case 1:
                if (statusFragment==null) {
                    statusFragment=new LoanStatusFragment();
                }
                trasation.replace(R.id.act_loan_framelayout, statusFragment);
                break;
            case 2:
                if (chooseFileFragment==null) {
                    chooseFileFragment=new LoanChooseFileFragment();
                }
                trasation.replace(R.id.act_loan_framelayout, chooseFileFragment);
                break;
            default:
                break;
        }
        trasation.commitAllowingStateLoss();
    }

    @Override
    public void onUserInfoSaved( String name,String user) {
        realName=name;
        userName=user;
        resultCode=0;
        showFragment(0);
    }

    @Override
    public void onFinish() {
        // Requests the state again, which shows loading and then picks the fragment for the new
        // result code.
        loadLoanState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page-level start and end use the tag, and session-level resume and pause use the
        // activity; each pair must match.
        MobclickAgent.onPageStart(tag);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(tag);
        MobclickAgent.onPause(this);
    }
}
