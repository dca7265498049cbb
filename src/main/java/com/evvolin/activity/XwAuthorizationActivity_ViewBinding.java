/*
 * Connects an XwAuthorizationActivity to its layout. The constructor finds each required view
 * under a root view, casts it into the activity's fields, and gives the amount row, time row,
 * cancel text, submit text and title buttons debounced listeners that call the activity's click
 * methods. Those clickable views are also kept here so unbind can detach their listeners after
 * nulling the activity's fields. unbind works once; a second call throws IllegalStateException.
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

public class XwAuthorizationActivity_ViewBinding implements Unbinder {
  /**
   * Strong reference to the activity until unbind; a null value means the bindings were already
   * released.
   */
  private XwAuthorizationActivity target;

  /**
   * Each view field below mirrors a view that received a listener, so unbind can remove it without
   * reading the activity's cleared fields.
   */
  private View viewTitleBackIB;

  private View viewTitleHomeIB;

  private View viewActXwAuthorizationAmountRl;

  private View viewActXwAuthorizationTimeRl;

  private View viewActAuthorizationCancel;

  private View viewActAuthorizationTvbtn;

  /**
   * Searches from the window's decor view, so the activity's content view must be set before this
   * constructor runs.
   */
  @UiThread
  public XwAuthorizationActivity_ViewBinding(XwAuthorizationActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Any id missing under source, or any view of the wrong class, makes the Utils lookups throw
   * IllegalStateException. The activity's click methods are reached only through the listeners set
   * here.
   */
  @UiThread
  public XwAuthorizationActivity_ViewBinding(final XwAuthorizationActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.title_back_iB, "field 'titleBackIB' and method 'onTitleBackIBClicked'");
    target.titleBackIB = Utils.castView(view, R.id.title_back_iB, "field 'titleBackIB'", ImageButton.class);
    viewTitleBackIB = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onTitleBackIBClicked();
      }
    });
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
    target.actAuthorizationAmount = Utils.findRequiredViewAsType(source, R.id.act_authorization_amount, "field 'actAuthorizationAmount'", TextView.class);
    target.actAuthorizationAmountNext = Utils.findRequiredViewAsType(source, R.id.act_authorization_amount_next, "field 'actAuthorizationAmountNext'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.act_xw_authorization_amount_rl, "field 'actXwAuthorizationAmountRl' and method 'onActXwAuthorizationAmountRlClicked'");
    target.actXwAuthorizationAmountRl = Utils.castView(view, R.id.act_xw_authorization_amount_rl, "field 'actXwAuthorizationAmountRl'", RelativeLayout.class);
    viewActXwAuthorizationAmountRl = view;
    // The amount and time rows get listeners here, which marks them clickable. The activity's
    // updateEditState relies on this binding running first so that its setClickable calls take
    // effect.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onActXwAuthorizationAmountRlClicked();
      }
    });
    target.actAuthorizationTime = Utils.findRequiredViewAsType(source, R.id.act_authorization_time, "field 'actAuthorizationTime'", TextView.class);
    target.actAuthorizationTimeNext = Utils.findRequiredViewAsType(source, R.id.act_authorization_time_next, "field 'actAuthorizationTimeNext'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.act_xw_authorization_time_rl, "field 'actXwAuthorizationTimeRl' and method 'onActXwAuthorizationTimeRlClicked'");
    target.actXwAuthorizationTimeRl = Utils.castView(view, R.id.act_xw_authorization_time_rl, "field 'actXwAuthorizationTimeRl'", RelativeLayout.class);
    viewActXwAuthorizationTimeRl = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onActXwAuthorizationTimeRlClicked();
      }
    });
    // The cancel and submit controls are cast to TextView but receive click listeners just like
    // the buttons.
    view = Utils.findRequiredView(source, R.id.act_authorization_cancel, "field 'actAuthorizationCancel' and method 'onactAuthorizationCancelClicked'");
    target.actAuthorizationCancel = Utils.castView(view, R.id.act_authorization_cancel, "field 'actAuthorizationCancel'", TextView.class);
    viewActAuthorizationCancel = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onactAuthorizationCancelClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.act_authorization_tvbtn, "field 'actAuthorizationTvbtn' and method 'onActAuthorizationTvbtnClicked'");
    target.actAuthorizationTvbtn = Utils.castView(view, R.id.act_authorization_tvbtn, "field 'actAuthorizationTvbtn'", TextView.class);
    viewActAuthorizationTvbtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onActAuthorizationTvbtnClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // Nulling this.target before clearing anything makes a second unbind call fail fast instead of
    // dereferencing the already-cleared view fields.
    XwAuthorizationActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleBackIB = null;
    target.titleTv = null;
    target.titleHomeIB = null;
    target.actAuthorizationAmount = null;
    target.actAuthorizationAmountNext = null;
    target.actXwAuthorizationAmountRl = null;
    target.actAuthorizationTime = null;
    target.actAuthorizationTimeNext = null;
    target.actXwAuthorizationTimeRl = null;
    target.actAuthorizationCancel = null;
    target.actAuthorizationTvbtn = null;

    // Each removed listener captured the activity, so detaching them stops the views from keeping
    // the activity reachable after unbind.
    viewTitleBackIB.setOnClickListener(null);
    viewTitleBackIB = null;
    viewTitleHomeIB.setOnClickListener(null);
    viewTitleHomeIB = null;
    viewActXwAuthorizationAmountRl.setOnClickListener(null);
    viewActXwAuthorizationAmountRl = null;
    viewActXwAuthorizationTimeRl.setOnClickListener(null);
    viewActXwAuthorizationTimeRl = null;
    viewActAuthorizationCancel.setOnClickListener(null);
    viewActAuthorizationCancel = null;
    viewActAuthorizationTvbtn.setOnClickListener(null);
    viewActAuthorizationTvbtn = null;
  }
}
