/*
 * Wires XwBorrowerActivity to its layout. The constructor finds each view by id under the source
 * root, checks its type and stores it in the activity's field. For six clickable views it also
 * installs a debouncing listener that forwards to the matching onViewClicked overload. Those six
 * views are kept so that unbind can detach their listeners. unbind then nulls every field, and a
 * second call throws.
 */
package com.evvolin.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evvolin.R;

public class XwBorrowerActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which is how a repeated unbind is detected.
   */
  private XwBorrowerActivity target;

  /**
   * Kept only so unbind can remove each listener; nothing else reads these.
   */
  private View viewSetPassword;
  private View viewSetBankcode;
  private View viewSetBankphone;
  private View viewWater;
  private View viewTvbtn;
  private View viewTitleBack;

  @UiThread
  public XwBorrowerActivity_ViewBinding(XwBorrowerActivity target) {
    // Uses the window's decor view as the root, so the lookup searches the whole window.
    // setContentView must already have run.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public XwBorrowerActivity_ViewBinding(final XwBorrowerActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails when the id is absent, and the text names the field and method for
    // that error. castView then checks that the view is an ImageButton.
    view = Utils.findRequiredView(source, R.id.title_back_iB, "field 'titleBackIB' and method 'onViewClicked'");
    target.titleBackIB = Utils.castView(view, R.id.title_back_iB, "field 'titleBackIB'", ImageButton.class);
    viewTitleBack = view;
    // A debouncing listener drops clicks that arrive before it re-enables on the main thread, so a
    // quick double tap starts one activity rather than two.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // Display-only views get no listener, so nothing is kept for them in unbind.
    target.titleTv = Utils.findRequiredViewAsType(source, R.id.title_tv, "field 'titleTv'", TextView.class);
    target.titleHomeIB = Utils.findRequiredViewAsType(source, R.id.title_home_iB, "field 'titleHomeIB'", ImageButton.class);
    target.actXwBorrowerBankcode = Utils.findRequiredViewAsType(source, R.id.act_xw_borrower_bankcode, "field 'actXwBorrowerBankcode'", TextView.class);
    target.actXwBorrowerBankicon = Utils.findRequiredViewAsType(source, R.id.act_xw_borrower_bankicon, "field 'actXwBorrowerBankicon'", ImageView.class);
    target.actXwBorrowerBankname = Utils.findRequiredViewAsType(source, R.id.act_xw_borrower_bankname, "field 'actXwBorrowerBankname'", TextView.class);
    target.actXwBorrowerBankphone = Utils.findRequiredViewAsType(source, R.id.act_xw_borrower_bankphone, "field 'actXwBorrowerBankphone'", TextView.class);
    view = Utils.findRequiredView(source, R.id.act_xw_borrower_set_password, "field 'actXwBorrowerSetPassword' and method 'onViewClicked'");
    target.actXwBorrowerSetPassword = Utils.castView(view, R.id.act_xw_borrower_set_password, "field 'actXwBorrowerSetPassword'", RelativeLayout.class);
    viewSetPassword = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.act_xw_borrower_set_bankcode, "field 'actXwBorrowerSetBankcode' and method 'onViewClicked'");
    target.actXwBorrowerSetBankcode = Utils.castView(view, R.id.act_xw_borrower_set_bankcode, "field 'actXwBorrowerSetBankcode'", RelativeLayout.class);
    viewSetBankcode = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.act_xw_borrower_set_bankphone, "field 'actXwBorrowerSetBankphone' and method 'onViewClicked'");
    target.actXwBorrowerSetBankphone = Utils.castView(view, R.id.act_xw_borrower_set_bankphone, "field 'actXwBorrowerSetBankphone'", RelativeLayout.class);
    viewSetBankphone = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.act_xw_borrower_water, "field 'actXwBorrowerWater' and method 'onViewClicked'");
    target.actXwBorrowerWater = Utils.castView(view, R.id.act_xw_borrower_water, "field 'actXwBorrowerWater'", RelativeLayout.class);
    viewWater = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // Looked up after the clickable rows; the order matters only in that every required id must be
    // present before the constructor returns.
    target.actXwBorrowerBalance = Utils.findRequiredViewAsType(source, R.id.act_xw_borrower_balance, "field 'actXwBorrowerBalance'", TextView.class);
    target.actXwBorrowerName = Utils.findRequiredViewAsType(source, R.id.act_xw_borrower_name, "field 'actXwBorrowerName'", TextView.class);
    target.actXwBorrowerVirtualCardNo = Utils.findRequiredViewAsType(source, R.id.act_xw_borrower_virtual_card_no, "field 'actXwBorrowerVirtualCardNo'", TextView.class);
    target.actXwBorrowerXwName = Utils.findRequiredViewAsType(source, R.id.act_xw_borrower_xw_name, "field 'actXwBorrowerXwName'", TextView.class);
    view = Utils.findRequiredView(source, R.id.act_xw_borrower_tvbtn, "field 'actXwBorrowerTvbtn' and method 'onViewClicked'");
    target.actXwBorrowerTvbtn = Utils.castView(view, R.id.act_xw_borrower_tvbtn, "field 'actXwBorrowerTvbtn'", TextView.class);
    viewTvbtn = view;
    // The repay button forwards to the no-argument onViewClicked, not to the View-taking overload
    // used by the other rows.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
    target.actXwBorrowerWxAddress = Utils.findRequiredViewAsType(source, R.id.act_xw_borrower_wx_address, "field 'actXwBorrowerWxAddress'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    XwBorrowerActivity target = this.target;
    // The first unbind sets target to null, so a second call reaches this throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the activity's fields drops its references to the views once the binding is
    // released.
    target.titleBackIB = null;
    target.titleTv = null;
    target.titleHomeIB = null;
    target.actXwBorrowerBankcode = null;
    target.actXwBorrowerBankicon = null;
    target.actXwBorrowerBankname = null;
    target.actXwBorrowerBankphone = null;
    target.actXwBorrowerSetPassword = null;
    target.actXwBorrowerSetBankcode = null;
    target.actXwBorrowerSetBankphone = null;
    target.actXwBorrowerWater = null;
    target.actXwBorrowerBalance = null;
    target.actXwBorrowerName = null;
    target.actXwBorrowerVirtualCardNo = null;
    target.actXwBorrowerXwName = null;
    target.actXwBorrowerTvbtn = null;
    target.actXwBorrowerWxAddress = null;

    // The anonymous listeners capture target, so removing them stops the views from holding the
    // activity after unbind.
    viewTitleBack.setOnClickListener(null);
    viewTitleBack = null;
    viewSetPassword.setOnClickListener(null);
    viewSetPassword = null;
    viewSetBankcode.setOnClickListener(null);
    viewSetBankcode = null;
    viewSetBankphone.setOnClickListener(null);
    viewSetBankphone = null;
    viewWater.setOnClickListener(null);
    viewWater = null;
    viewTvbtn.setOnClickListener(null);
    viewTvbtn = null;
  }
}
