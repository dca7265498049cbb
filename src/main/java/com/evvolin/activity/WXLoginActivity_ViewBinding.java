/*
 * Connects WXLoginActivity's layout to its fields and click handlers. The constructor finds each
 * required view under the source view, casts it to the field's type and assigns it to the target.
 * Each of the six clickable views gets a DebouncingOnClickListener that forwards to one of the
 * target's onViewClicked methods. Each clickable view is also kept in a field here so unbind can
 * detach its listener. unbind clears the target's fields and these listeners, and it may run only
 * once per binding.
 */
package com.evvolin.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evvolin.R;
import com.evvolin.view.PasswordToggleEditText;

public class WXLoginActivity_ViewBinding implements Unbinder {
    /**
     * The activity being bound. It becomes null after unbind, which is how a second unbind is
     * detected.
     */
    private WXLoginActivity target;

    /**
     * These six are kept only so unbind can remove their listeners; the target's own fields are
     * cleared separately.
     */
    private View viewTitleBack;
    private View viewTitleHome;
    private View viewLoginButton;
    private View viewFindPassword;
    private View viewRegister;
    private View viewServicePhone;

    @UiThread
    public WXLoginActivity_ViewBinding(WXLoginActivity target) {
        // Uses the window's decor view as the search root, so any view in the activity's content
        // can be found.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public WXLoginActivity_ViewBinding(final WXLoginActivity target, View source) {
        this.target = target;

        View view;
        // findRequiredView throws when the id is absent and uses the description string in the
        // error. A layout missing any of these ids therefore fails at bind time rather than later
        // with a null field.
        view = Utils.findRequiredView(source, R.id.title_back_iB, "field 'titleBackIB' and method 'onViewClicked'");
        target.titleBackIB = Utils.castView(view, R.id.title_back_iB, "field 'titleBackIB'", ImageButton.class);
        viewTitleBack = view;
        // The debouncing listener suppresses clicks that arrive in quick succession, so a fast
        // double tap reaches onViewClicked only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        // Views with no click handler are looked up and cast in a single call and are not kept in
        // a field here.
        target.titleTv = Utils.findRequiredViewAsType(source, R.id.title_tv, "field 'titleTv'", TextView.class);
        view = Utils.findRequiredView(source, R.id.title_home_iB, "field 'titleHomeIB' and method 'onViewClicked'");
        target.titleHomeIB = Utils.castView(view, R.id.title_home_iB, "field 'titleHomeIB'", ImageButton.class);
        viewTitleHome = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        target.actWxLoginWxName = Utils.findRequiredViewAsType(source, R.id.act_wx_login_wx_name, "field 'actWxLoginWxName'", TextView.class);
        target.actWxLoginRegisterPhoneIv = Utils.findRequiredViewAsType(source, R.id.act_wx_login_register_phone_iv, "field 'actWxLoginRegisterPhoneIv'", ImageView.class);
        target.actWxLoginRegisterPhoneEt = Utils.findRequiredViewAsType(source, R.id.act_wx_login_register_phone_et, "field 'actWxLoginRegisterPhoneEt'", EditText.class);
        target.actWxLoginRegisterKeyIv = Utils.findRequiredViewAsType(source, R.id.act_wx_login_register_key_iv, "field 'actWxLoginRegisterKeyIv'", ImageView.class);
        target.actWxLoginRegisterKeyEt = Utils.findRequiredViewAsType(source, R.id.act_wx_login_register_key_et, "field 'actWxLoginRegisterKeyEt'", PasswordToggleEditText.class);
        // The login text acts as the submit button: its click reaches onViewClicked(View), which
        // calls login() for this id.
        view = Utils.findRequiredView(source, R.id.act_wx_login_tvbtn, "field 'actWxLoginTvbtn' and method 'onViewClicked'");
        target.actWxLoginTvbtn = Utils.castView(view, R.id.act_wx_login_tvbtn, "field 'actWxLoginTvbtn'", TextView.class);
        viewLoginButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.act_wx_login_find_password, "field 'actWxLoginFindPassword' and method 'onViewClicked'");
        target.actWxLoginFindPassword = Utils.castView(view, R.id.act_wx_login_find_password, "field 'actWxLoginFindPassword'", TextView.class);
        viewFindPassword = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.act_wx_login_register, "field 'actWxLoginRegister' and method 'onViewClicked'");
        target.actWxLoginRegister = Utils.castView(view, R.id.act_wx_login_register, "field 'actWxLoginRegister'", LinearLayout.class);
        viewRegister = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // The register row is the only view bound to the no-argument onViewClicked, which
                // opens LoginActivity with page 1.
                target.onViewClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.act_wx_login_servicephone, "field 'actWxLoginServicephone' and method 'onViewClicked'");
        target.actWxLoginServicephone = Utils.castView(view, R.id.act_wx_login_servicephone, "field 'actWxLoginServicephone'", TextView.class);
        viewServicePhone = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        WXLoginActivity target = this.target;
        // A second unbind throws, because the first one set target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling the target's fields lets the views be released even if the activity object lives
        // on. The activity must not use these fields after unbind.
        target.titleBackIB = null;
        target.titleTv = null;
        target.titleHomeIB = null;
        target.actWxLoginWxName = null;
        target.actWxLoginRegisterPhoneIv = null;
        target.actWxLoginRegisterPhoneEt = null;
        target.actWxLoginRegisterKeyIv = null;
        target.actWxLoginRegisterKeyEt = null;
        target.actWxLoginTvbtn = null;
        target.actWxLoginFindPassword = null;
        target.actWxLoginRegister = null;
        target.actWxLoginServicephone = null;

        // Each listener is an anonymous class holding the target activity, so it is removed before
        // the view reference is dropped.
        viewTitleBack.setOnClickListener(null);
        viewTitleBack = null;
        viewTitleHome.setOnClickListener(null);
        viewTitleHome = null;
        viewLoginButton.setOnClickListener(null);
        viewLoginButton = null;
        viewFindPassword.setOnClickListener(null);
        viewFindPassword = null;
        viewRegister.setOnClickListener(null);
        viewRegister = null;
        viewServicePhone.setOnClickListener(null);
        viewServicePhone = null;
    }
}
