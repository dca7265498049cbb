/*
 * Hosts the security-center screens one at a time in a single frame: changing the login password,
 * setting password-protection questions, setting them again, and changing the phone number. The
 * screen to open comes from the "index" extra; for index 3, three question strings also come from
 * the extras into public fields. onCreate reads the extras, initView binds the title bar, and
 * initListeners wires the buttons and shows the first fragment through showFragment. When the
 * index-3 fragment reports through onQuestionsSaved, the frame switches to the index-1 screen.
 */
package com.evvolin.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.base.BaseActivity;
import com.evvolin.framgent.MysafecenterKeyChangeFragment;
import com.evvolin.framgent.MysafecenterPhoneChangeFragment;
import com.evvolin.framgent.MysafecenterSetQuestionAgainFragment;
import com.evvolin.framgent.MysafecenterSetQuestionFragment;
import com.umeng.analytics.MobclickAgent;

public class MySafeCenterActivity extends BaseActivity implements MysafecenterSetQuestionAgainFragment.QuestionSaveCallback {
	//自定义FramgeLayout布局
	private FrameLayout contentFrame;
	//Fragment宿主Activity标识，由Bundle携带过来
	private int index;
	public int getIndex(){
		return index;
		
	}
	public void setIndex(int index){
		this.index=index;
	}
	//自定义Fragment，分别是设置安全问题、再次设置安全问题、修改登录密码、修改手机号
	private MysafecenterSetQuestionFragment setQuestionFragment;
	private MysafecenterSetQuestionAgainFragment setQuestionAgainFragment;
	private MysafecenterKeyChangeFragment keyChangeFragment;
	private MysafecenterPhoneChangeFragment phoneChangeFragment;
	FragmentManager fragmentManager;
	
	//标题栏
	private RelativeLayout titleBar;
	//标题
	private TextView titleText;
	//返回
	private ImageButton backButton;
	//替换成“首页”按钮
	private ImageButton homeButton;
	//用户提交的三个安全问题
	public String question1,question2,question3;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		setIndex(bundle.getInt("index"));
		if(index==3){
			question1=bundle.getString("q1");
			question2=bundle.getString("q2");
			question3=bundle.getString("q3");
		}
		initView();
		initListeners();
		
	}
	

	//初始化布局
	private void initView() {
		setContentView(R.layout.act_mysafecenter_layout);
		checkNetwork();
		titleBar = (RelativeLayout) findViewById(R.id.act_mysafecenter_title);
		titleText = (TextView) titleBar.findViewById(R.id.title_tv);
		backButton = (ImageButton) titleBar.findViewById(R.id.title_back_iB);
		homeButton = (ImageButton) titleBar.findViewById(R.id.title_home_iB);
	}

	//初始化事件监听，并获得默认要显示的Fragment的索引
	private void initListeners() {
		homeButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		homeButton.setBackgroundResource(R.mipmap.login);
		homeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MySafeCenterActivity.this,
						IndexActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("index", 4);
				intent.putExtras(bundle);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				MySafeCenterActivity.this.startActivity(intent);
				// Finishes itself after launching IndexActivity with index 4 and CLEAR_TOP, so
				// back from the home screen does not return here.
				MySafeCenterActivity.this.finish();
			}
		});
		// Must be assigned before showFragment, which begins its transaction on this manager.
		fragmentManager=getFragmentManager();
		showFragment(getIndex());
	}
	
	//设置需要显示的Fragment对象
	public void showFragment(int index){
		// Each call sets the title and replaces whatever is in act_mysafecenter_framelayout.
		// Fragments are created on first use and kept in fields, so showing the same index again
		// reuses the same instance. Cases 1 and 3 set the same title.
		FragmentTransaction transaction=fragmentManager.beginTransaction();
		switch(index){
		case 0:
			titleText.setText("修改登录密码");
			if(keyChangeFragment==null){
				keyChangeFragment=new MysafecenterKeyChangeFragment();
			}
			transaction.replace(R.id.act_mysafecenter_framelayout, keyChangeFragment);
			break;
		case 1:
			titleText.setText("设置密码保护问题");
			if(setQuestionFragment==null){
				setQuestionFragment=new MysafecenterSetQuestionFragment();
			}
			transaction.replace(R.id.act_mysafecenter_framelayout, setQuestionFragment);
			break;
		case 2:
			titleText.setText("修改手机号码");
			if(phoneChangeFragment==null){
				phoneChangeFragment=new MysafecenterPhoneChangeFragment();
			}
			transaction.replace(R.id.act_mysafecenter_framelayout, phoneChangeFragment);
			break;
		case 3:
			titleText.setText("设置密码保护问题");
			if(setQuestionAgainFragment==null){
				setQuestionAgainFragment=new MysafecenterSetQuestionAgainFragment();
			}
			transaction.replace(R.id.act_mysafecenter_framelayout, setQuestionAgainFragment);
			break;
		// An unknown index commits an empty transaction, so the frame and title keep their current
		// content.
		default:break;
		}
		transaction.commit();
	}
	
	
	//另一个Fragment完成事务的回调函数
	@Override
	public void onQuestionsSaved() {
		// Replaces the index-3 fragment with the index-1 fragment, which is created at this point
		// if it was not shown before.
		showFragment(1);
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
