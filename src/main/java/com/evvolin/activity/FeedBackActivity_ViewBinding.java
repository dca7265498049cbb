/*
 * Connects FeedBackActivity's annotated fields and click methods to its views, and later detaches
 * them. The constructor finds each view in the given root, assigns it to the activity's field and
 * keeps its own reference. It then attaches a debouncing listener that calls the matching
 * on...Clicked method. unbind reverses this by clearing the fields and removing those listeners;
 * it works once per binding, since it clears target and throws when it finds target already
 * cleared.
 */
package com.evvolin.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evvolin.R;

public class FeedBackActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; clearing it marks the binding as released.
   */
  private FeedBackActivity target;

  /**
   * These are kept so unbind can still reach the views to remove their listeners after the
   * activity's own fields have been set to null.
   */
  private View tvbtnView;
  private View phoneView;
  private View weixin1View;
  private View weixin2View;
  private View weixin3View;
  private View qq1View;
  private View qq2View;
  private View qq3View;

  @UiThread
  public FeedBackActivity_ViewBinding(FeedBackActivity target) {
    // Uses the window's decor view as the root, so the activity's layout must already be set or
    // every lookup below fails.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public FeedBackActivity_ViewBinding(final FeedBackActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView and findRequiredViewAsType throw with the quoted description when an id is
    // absent, and castView throws when a view is not a TextView. A layout change that drops or
    // retypes one of these ids therefore fails here, at bind time.
    target.actFeedbackMessage = Utils.findRequiredViewAsType(source, R.id.act_feedback_message, "field 'actFeedbackMessage'", EditText.class);
    view = Utils.findRequiredView(source, R.id.act_feedback_tvbtn, "field 'actFeedbackTvbtn' and method 'onActFeedbackTvbtnClicked'");
    target.actFeedbackTvbtn = Utils.castView(view, R.id.act_feedback_tvbtn, "field 'actFeedbackTvbtn'", TextView.class);
    tvbtnView = view;
    // DebouncingOnClickListener filters rapid repeat clicks before calling doClick, so a fast
    // double tap on submit normally reaches onActFeedbackTvbtnClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onActFeedbackTvbtnClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.act_feedback_phone, "field 'actFeedbackPhone' and method 'onActFeedbackPhoneClicked'");
    target.actFeedbackPhone = Utils.castView(view, R.id.act_feedback_phone, "field 'actFeedbackPhone'", TextView.class);
    phoneView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onActFeedbackPhoneClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.act_feedback_weixin1, "field 'actFeedbackWeixin1' and method 'onActFeedbackWeixin1Clicked'");
    target.actFeedbackWeixin1 = Utils.castView(view, R.id.act_feedback_weixin1, "field 'actFeedbackWeixin1'", TextView.class);
    weixin1View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onActFeedbackWeixin1Clicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.act_feedback_weixin2, "field 'actFeedbackWeixin2' and method 'onActFeedbackWeixin2Clicked'");
    target.actFeedbackWeixin2 = Utils.castView(view, R.id.act_feedback_weixin2, "field 'actFeedbackWeixin2'", TextView.class);
    weixin2View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onActFeedbackWeixin2Clicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.act_feedback_weixin3, "field 'actFeedbackWeixin3' and method 'onActFeedbackWeixin3Clicked'");
    target.actFeedbackWeixin3 = Utils.castView(view, R.id.act_feedback_weixin3, "field 'actFeedbackWeixin3'", TextView.class);
    weixin3View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onActFeedbackWeixin3Clicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.act_feedback_qq1, "field 'actFeedbackQq1' and method 'onActFeedbackQq1Clicked'");
    target.actFeedbackQq1 = Utils.castView(view, R.id.act_feedback_qq1, "field 'actFeedbackQq1'", TextView.class);
    qq1View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onActFeedbackQq1Clicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.act_feedback_qq2, "field 'actFeedbackQq2' and method 'onActFeedbackQq2Clicked'");
    target.actFeedbackQq2 = Utils.castView(view, R.id.act_feedback_qq2, "field 'actFeedbackQq2'", TextView.class);
    qq2View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onActFeedbackQq2Clicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.act_feedback_qq3, "field 'actFeedbackQq3' and method 'onActFeedbackQq3Clicked'");
    target.actFeedbackQq3 = Utils.castView(view, R.id.act_feedback_qq3, "field 'actFeedbackQq3'", TextView.class);
    qq3View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onActFeedbackQq3Clicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    FeedBackActivity target = this.target;
    // A second unbind fails here instead of touching views that were already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this, any use of these fields in FeedBackActivity would throw NullPointerException.
    target.actFeedbackMessage = null;
    target.actFeedbackTvbtn = null;
    target.actFeedbackPhone = null;
    target.actFeedbackWeixin1 = null;
    target.actFeedbackWeixin2 = null;
    target.actFeedbackWeixin3 = null;
    target.actFeedbackQq1 = null;
    target.actFeedbackQq2 = null;
    target.actFeedbackQq3 = null;

    // Each anonymous listener captured target, so removing them leaves the views with no path back
    // to the activity.
    tvbtnView.setOnClickListener(null);
    tvbtnView = null;
    phoneView.setOnClickListener(null);
    phoneView = null;
    weixin1View.setOnClickListener(null);
    weixin1View = null;
    weixin2View.setOnClickListener(null);
    weixin2View = null;
    weixin3View.setOnClickListener(null);
    weixin3View = null;
    qq1View.setOnClickListener(null);
    qq1View = null;
    qq2View.setOnClickListener(null);
    qq2View = null;
    qq3View.setOnClickListener(null);
    qq3View = null;
  }
}
