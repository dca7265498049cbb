/*
 * Hosts the login and register fragments in one frame and switches between them with a link in the
 * title bar. Whichever page is shown sets the title text, the link label and isRegisterMode. The
 * starting page comes from the intent's "page" extra and defaults to login. A click on the link
 * reads isRegisterMode to open the other page.
 */
package com.evvolin.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.base.BaseActivity;
import com.evvolin.framgent.LoginFragment;
import com.evvolin.framgent.RegisterFragment;
import com.umeng.analytics.MobclickAgent;

public class LoginActivity extends BaseActivity implements View.OnClickListener{
    private TextView titleTv,jumpTv;
    private ImageButton titleBackIB;
    FragmentManager fragmentManager;
    private LoginFragment loginFragment;
    private RegisterFragment registerFragment;
    /**
     * The link click reads it to open the other page.
     */
    private Boolean isRegisterMode=true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras are null when the starting intent carries none, which is why the null case is
        // handled below.
        Bundle bundle=getIntent().getExtras();
        setContentView(R.layout.act_user_login_layout);
        checkNetwork();
        initView();
        // This must be assigned before showFragment, which begins a transaction with it.
        fragmentManager=getFragmentManager();
        if (bundle!=null) {
            // A bundle without "page" gives 0, the login page, and 1 opens the register page.
            showFragment(bundle.getInt("page",0));
        }else{
            showFragment(0);
        }
    }
    private void initView(){
        titleTv=(TextView)findViewById(R.id.title_login_tv);
        titleBackIB=(ImageButton)findViewById(R.id.title_login_iBback);
        jumpTv=(TextView)findViewById(R.id.title_login_jump);
        titleBackIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // 切换监听
        jumpTv.setOnClickListener(this);
    }
    /**
     * An unknown page value leaves the title and isRegisterMode unchanged and commits an empty
     * transaction.
     */
    public void showFragment(int page){
        FragmentTransaction transation = fragmentManager.beginTransaction();
        switch (page) {
            case 0:
                titleTv.setText("立即登录");
                jumpTv.setText("注册");
                isRegisterMode=false;
                if (loginFragment==null) {
                    loginFragment=new LoginFragment();
                }
                transation.replace(R.id.act_user_login_framelayout, loginFragment);
                break;
            case 1:
                titleTv.setText("免费注册");
                jumpTv.setText("登录");
                isRegisterMode=true;
                if (registerFragment==null) {
                    registerFragment=new RegisterFragment();
                }
                transation.replace(R.id.act_user_login_framelayout, registerFragment);
                break;
            default:
                break;
        }
        // A plain commit throws if it runs after the activity has saved its state. Here it runs
        // from onCreate and from clicks.
        transation.commit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_login_jump:
                // Example: on the login page isRegisterMode is false, so the second branch runs
                // and shows page 1.
                if (isRegisterMode==true) {
                    showFragment(0);
                    return;
                }
                if (isRegisterMode==false) {
                    showFragment(1);
                    return;
                }
            default:
                break;
        }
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
