/*
 * Binds the title bar, fund flow list and empty-state views of BorrowerWaterActivity to its
 * fields, and forwards clicks on the back and home buttons to its onViewClicked. Lookups run by id
 * under the given root view. The two clickable views are kept so unbind can detach their listeners
 * after nulling the activity's fields.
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

public class BorrowerWaterActivity_ViewBinding implements Unbinder {
  private BorrowerWaterActivity target;

  /**
   * Stored so unbind can detach its listener, as is titleHomeView.
   */
  private View titleBackView;

  private View titleHomeView;

  @UiThread
  public BorrowerWaterActivity_ViewBinding(BorrowerWaterActivity target) {
    // The one-argument form searches from the window's decor view, which covers the whole content
    // layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public BorrowerWaterActivity_ViewBinding(final BorrowerWaterActivity target, View source) {
    this.target = target;

    View view;
    // Throws if the id is absent, and the description names the field and method in the error.
    view = Utils.findRequiredView(source, R.id.title_back_iB, "field 'titleBackIB' and method 'onViewClicked'");
    target.titleBackIB = Utils.castView(view, R.id.title_back_iB, "field 'titleBackIB'", ImageButton.class);
    titleBackView = view;
    // Debounced, so a second tap in quick succession does not run onViewClicked twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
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
    // Must be a PullListView, or the lookup throws.
    target.actBorrowerWaterLv = Utils.findRequiredViewAsType(source, R.id.act_borrower_water_lv, "field 'actBorrowerWaterLv'", PullListView.class);
    target.nomessageListBg = Utils.findRequiredViewAsType(source, R.id.nomessage_list_bg, "field 'nomessageListBg'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BorrowerWaterActivity target = this.target;
    // Fails loudly on a second unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleBackIB = null;
    target.titleTv = null;
    target.titleHomeIB = null;
    target.actBorrowerWaterLv = null;
    target.nomessageListBg = null;

    // Removing the listeners ends the hold that the anonymous listener classes keep on the
    // activity.
    titleBackView.setOnClickListener(null);
    titleBackView = null;
    titleHomeView.setOnClickListener(null);
    titleHomeView = null;
  }
}
