/*
 * Binds the views of a repay-list screen to fields of BorrowerRepayActivity and routes clicks on
 * its back and home buttons to the activity's onViewClicked. The constructor looks up each view by
 * id under a root view, assigns it to the target's field and attaches debounced listeners. It
 * keeps the two clickable views so unbind can later clear the fields and detach those listeners.
 */
package com.evvolin.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evvolin.R;
import com.evvolin.view.PullListView;

public class BorrowerRepayActivity_ViewBinding implements Unbinder {
  private BorrowerRepayActivity target;

  /**
   * Kept only so unbind can remove this button's click listener. titleHomeView serves the same
   * purpose for the home button.
   */
  private View titleBackView;

  private View titleHomeView;

  @UiThread
  public BorrowerRepayActivity_ViewBinding(BorrowerRepayActivity target) {
    // Uses the window's decor view as the root, so ids are searched across the whole activity
    // layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public BorrowerRepayActivity_ViewBinding(final BorrowerRepayActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is absent, and the description string becomes part of
    // that error.
    view = Utils.findRequiredView(source, R.id.title_back_iB, "field 'titleBackIB' and method 'onViewClicked'");
    target.titleBackIB = Utils.castView(view, R.id.title_back_iB, "field 'titleBackIB'", ImageButton.class);
    titleBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        // Both buttons call the same method, which has to tell them apart by view id.
        target.onViewClicked(clickedView);
      }
    });
    target.titleTv = Utils.findRequiredViewAsType(source, R.id.title_tv, "field 'titleTv'", TextView.class);
    view = Utils.findRequiredView(source, R.id.title_home_iB, "field 'titleHomeIB' and method 'onViewClicked'");
    target.titleHomeIB = Utils.castView(view, R.id.title_home_iB, "field 'titleHomeIB'", ImageButton.class);
    titleHomeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
    // Besides being found, the view must be a PullListView, or the lookup throws.
    target.actBorrowerrepayLv = Utils.findRequiredViewAsType(source, R.id.act_borrowerrepay_lv, "field 'actBorrowerrepayLv'", PullListView.class);
    target.nomessageListBg = Utils.findRequiredViewAsType(source, R.id.nomessage_list_bg, "field 'nomessageListBg'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BorrowerRepayActivity target = this.target;
    // Bindings can be cleared only once. A second unbind throws instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleBackIB = null;
    target.titleTv = null;
    target.titleHomeIB = null;
    target.actBorrowerrepayLv = null;
    target.nomessageListBg = null;

    // Detaching the listeners drops the references to the activity that the anonymous listeners
    // hold.
    titleBackView.setOnClickListener(null);
    titleBackView = null;
    titleHomeView.setOnClickListener(null);
    titleHomeView = null;
  }
}
