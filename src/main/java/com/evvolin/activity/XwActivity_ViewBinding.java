/*
 * Connects an XwActivity instance to its inflated layout. The constructor looks up each required
 * view under a root view, casts it to the declared widget type and stores it in the activity's
 * fields. Views that have a click handler also get a debounced listener that calls the matching
 * activity method, and are kept in this object's own fields. unbind later uses those kept
 * references to remove the listeners, since it clears the activity's fields first. The binding
 * must be created after the layout is set, and unbind can run only once per instance.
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

/**
 * Held strongly until unbind sets it to null; that null is also the only marker that the bindings
 * were already released.
 */
public class XwActivity_ViewBinding implements Unbinder {
  private XwActivity target;

  /**
   * Each view field below mirrors one clickable view, so unbind can still reach it to remove its
   * listener after the matching activity field has been nulled.
   */
  private View viewTitleBackIB;

  private View viewTitleHomeIB;

  private View viewActXwSetPassword;

  private View viewActXwSetBankcode;

  private View viewActXwSetBankphone;

  private View viewActXwOpenBorrower;

  private View viewActXwAuthorization;

  /**
   * Uses the window's decor view as the search root, so setContentView must already have run or
   * every lookup below fails.
   */
  @UiThread
  public XwActivity_ViewBinding(XwActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * findRequiredView throws IllegalStateException when the id is absent under source, and its
   * message names the field and method. castView throws when the view is not of the declared
   * class. A layout missing any of these ids therefore fails during binding rather than at first
   * use.
   */
  @UiThread
  public XwActivity_ViewBinding(final XwActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.title_back_iB, "field 'titleBackIB' and method 'onTitleBackIBClicked'");
    target.titleBackIB = Utils.castView(view, R.id.title_back_iB, "field 'titleBackIB'", ImageButton.class);
    viewTitleBackIB = view;
    // The anonymous listener captures the final target parameter, so the view keeps the activity
    // reachable until unbind replaces the listener with null. The debouncing base class ignores a
    // click that arrives before the main thread has finished with the previous one.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onTitleBackIBClicked();
      }
    });
    // Views bound only as fields get no listener, so they need no entry in the listener cleanup
    // below.
    target.titleTv = Utils.findRequiredViewAsType(source, R.id.title_tv, "field 'titleTv'", TextView.class);
    view = Utils.findRequiredView(source, R.id.title_home_iB, "field 'titleHomeIB' and method 'onTitleHomeIBClicked'");
    target.titleHomeIB = Utils.castView(view, R.id.title_home_iB, "field 'titleHomeIB'", ImageButton.class);
    viewTitleHomeIB = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onTitleHomeIBClicked();
      }
    });
    target.actXwBankcode = Utils.findRequiredViewAsType(source, R.id.act_xw_bankcode, "field 'actXwBankcode'", TextView.class);
    target.actXwBankicon = Utils.findRequiredViewAsType(source, R.id.act_xw_bankicon, "field 'actXwBankicon'", ImageView.class);
    target.actXwBankname = Utils.findRequiredViewAsType(source, R.id.act_xw_bankname, "field 'actXwBankname'", TextView.class);
    target.actXwBankphone = Utils.findRequiredViewAsType(source, R.id.act_xw_bankphone, "field 'actXwBankphone'", TextView.class);
    view = Utils.findRequiredView(source, R.id.act_xw_set_password, "field 'actXwSetPassword' and method 'onActXwSetPasswordClicked'");
    target.actXwSetPassword = Utils.castView(view, R.id.act_xw_set_password, "field 'actXwSetPassword'", RelativeLayout.class);
    viewActXwSetPassword = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onActXwSetPasswordClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.act_xw_set_bankcode, "field 'actXwSetBankcode' and method 'onActXwSetBankcodeClicked'");
    target.actXwSetBankcode = Utils.castView(view, R.id.act_xw_set_bankcode, "field 'actXwSetBankcode'", RelativeLayout.class);
    viewActXwSetBankcode = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onActXwSetBankcodeClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.act_xw_set_bankphone, "field 'actXwSetBankphone' and method 'onActXwSetBankphoneClicked'");
    target.actXwSetBankphone = Utils.castView(view, R.id.act_xw_set_bankphone, "field 'actXwSetBankphone'", RelativeLayout.class);
    viewActXwSetBankphone = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onActXwSetBankphoneClicked();
      }
    });
    // These container views are stored as plain View with no cast and no click handler, so only
    // their activity field is cleared on unbind.
    view = Utils.findRequiredView(source, R.id.act_xw_open_borrower_view, "field 'actXwOpenBorrowerView'");
    target.actXwOpenBorrowerView = view;
    view = Utils.findRequiredView(source, R.id.act_xw_open_borrower, "field 'actXwOpenBorrower' and method 'onactXwOpenBorrowerClicked'");
    target.actXwOpenBorrower = Utils.castView(view, R.id.act_xw_open_borrower, "field 'actXwOpenBorrower'", RelativeLayout.class);
    viewActXwOpenBorrower = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onactXwOpenBorrowerClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.act_xw_set_bankcode_view, "field 'actXwSetBankcodeView'");
    target.actXwSetBankcodeView = view;
    view = Utils.findRequiredView(source, R.id.act_xw_set_bankphone_view, "field 'actXwSetBankphoneView'");
    target.actXwSetBankphoneView = view;
    view = Utils.findRequiredView(source, R.id.act_xw_authorization_view, "field 'actXwAuthorizationView'");
    target.actXwAuthorizationView = view;
    view = Utils.findRequiredView(source, R.id.act_xw_authorization, "field 'actXwAuthorization' and method 'onactXwAuthorizationClicked'");
    target.actXwAuthorization = Utils.castView(view, R.id.act_xw_authorization, "field 'actXwAuthorization'", RelativeLayout.class);
    viewActXwAuthorization = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onactXwAuthorizationClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // Copying target to a local and nulling the field before any clearing means a repeated unbind
    // call reaches the IllegalStateException check instead of clearing twice.
    XwActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleBackIB = null;
    target.titleTv = null;
    target.titleHomeIB = null;
    target.actXwBankcode = null;
    target.actXwBankicon = null;
    target.actXwBankname = null;
    target.actXwBankphone = null;
    target.actXwSetPassword = null;
    target.actXwSetBankcode = null;
    target.actXwSetBankphone = null;
    target.actXwOpenBorrowerView = null;
    target.actXwOpenBorrower = null;
    target.actXwSetBankcodeView = null;
    target.actXwSetBankphoneView = null;
    target.actXwAuthorizationView = null;
    target.actXwAuthorization = null;

    // Listeners are detached because each one holds the activity; leaving them in place would let
    // the views keep the activity alive after unbind.
    viewTitleBackIB.setOnClickListener(null);
    viewTitleBackIB = null;
    viewTitleHomeIB.setOnClickListener(null);
    viewTitleHomeIB = null;
    viewActXwSetPassword.setOnClickListener(null);
    viewActXwSetPassword = null;
    viewActXwSetBankcode.setOnClickListener(null);
    viewActXwSetBankcode = null;
    viewActXwSetBankphone.setOnClickListener(null);
    viewActXwSetBankphone = null;
    viewActXwOpenBorrower.setOnClickListener(null);
    viewActXwOpenBorrower = null;
    viewActXwAuthorization.setOnClickListener(null);
    viewActXwAuthorization = null;
  }
}
