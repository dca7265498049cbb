/*
 * Connects a LeadApplyActivity's view fields to the views of a layout and sends clicks on four of
 * those views to the activity's handler methods. The constructor looks up each view by id under a
 * root view and casts it to the field's type. It stores each view in its target field and attaches
 * a debouncing listener to the clickable ones. For those four, it also keeps the view in a field
 * of this binding. unbind reverses the constructor's work: it clears the fields, then detaches the
 * listeners. It can run only once per binding, and a second call throws.
 */
package com.evvolin.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evvolin.R;

public class LeadApplyActivity_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and cleared by unbind. It also serves as the flag that tells unbind
   * whether the bindings have already been cleared.
   */
  private LeadApplyActivity target;

  /**
   * Kept here, like the other three View fields, so that unbind can detach the click listener
   * after it has already nulled the matching field on the target.
   */
  private View titleBackIBView;

  private View titleHomeIBView;

  private View actLeadApplyFileView;

  private View actLeadApplyTvbtnView;

  @UiThread
  public LeadApplyActivity_ViewBinding(LeadApplyActivity target) {
    // Searches from the window's decor view, so any id in the activity's whole window can be
    // found.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LeadApplyActivity_ViewBinding(final LeadApplyActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails when the id is absent from the layout, and the description string
    // goes into that failure's message.
    view = Utils.findRequiredView(source, R.id.title_back_iB, "field 'titleBackIB' and method 'onTitleBackIBClicked'");
    // castView checks that the found view really is an ImageButton before the field is assigned.
    target.titleBackIB = Utils.castView(view, R.id.title_back_iB, "field 'titleBackIB'", ImageButton.class);
    titleBackIBView = view;
    // The debouncing listener drops rapid repeat taps, so a quick double tap reaches the handler
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // This calls the final constructor parameter, not this.target, so the listener keeps
        // working until unbind removes it.
        target.onTitleBackIBClicked();
      }
    });
    target.titleTv = Utils.findRequiredViewAsType(source, R.id.title_tv, "field 'titleTv'", TextView.class);
    view = Utils.findRequiredView(source, R.id.title_home_iB, "field 'titleHomeIB' and method 'onTitleHomeIBClicked'");
    target.titleHomeIB = Utils.castView(view, R.id.title_home_iB, "field 'titleHomeIB'", ImageButton.class);
    titleHomeIBView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onTitleHomeIBClicked();
      }
    });
    target.actLeadApplyRealName = Utils.findRequiredViewAsType(source, R.id.act_lead_apply_real_name, "field 'actLeadApplyRealName'", TextView.class);
    target.actLeadApplyPhone = Utils.findRequiredViewAsType(source, R.id.act_lead_apply_phone, "field 'actLeadApplyPhone'", TextView.class);
    view = Utils.findRequiredView(source, R.id.act_lead_apply_file, "field 'actLeadApplyFile' and method 'onactLeadApplyFileClicked'");
    target.actLeadApplyFile = Utils.castView(view, R.id.act_lead_apply_file, "field 'actLeadApplyFile'", TextView.class);
    actLeadApplyFileView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onactLeadApplyFileClicked();
      }
    });
    target.actLeadApplyProject = Utils.findRequiredViewAsType(source, R.id.act_lead_apply_project, "field 'actLeadApplyProject'", EditText.class);
    target.actLeadApplyAmount = Utils.findRequiredViewAsType(source, R.id.act_lead_apply_amount, "field 'actLeadApplyAmount'", EditText.class);
    target.actLeadApplyEmail = Utils.findRequiredViewAsType(source, R.id.act_lead_apply_email, "field 'actLeadApplyEmail'", EditText.class);
    target.actLeadApplyDesc = Utils.findRequiredViewAsType(source, R.id.act_lead_apply_desc, "field 'actLeadApplyDesc'", EditText.class);
    view = Utils.findRequiredView(source, R.id.act_lead_apply_tvbtn, "field 'actLeadApplyTvbtn' and method 'onactLeadApplyTvbtnClicked'");
    target.actLeadApplyTvbtn = Utils.castView(view, R.id.act_lead_apply_tvbtn, "field 'actLeadApplyTvbtn'", TextView.class);
    actLeadApplyTvbtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onactLeadApplyTvbtnClicked();
      }
    });
    target.actLeadApplyStatusTv = Utils.findRequiredViewAsType(source, R.id.act_lead_apply_status_tv, "field 'actLeadApplyStatusTv'", TextView.class);
    target.actLeadApplySv = Utils.findRequiredViewAsType(source, R.id.act_lead_apply_sv, "field 'actLeadApplySv'", ScrollView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LeadApplyActivity target = this.target;
    // A second call to unbind ends here, because the first call has already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every field drops the activity's references to the layout's views.
    target.titleBackIB = null;
    target.titleTv = null;
    target.titleHomeIB = null;
    target.actLeadApplyRealName = null;
    target.actLeadApplyPhone = null;
    target.actLeadApplyFile = null;
    target.actLeadApplyProject = null;
    target.actLeadApplyAmount = null;
    target.actLeadApplyEmail = null;
    target.actLeadApplyDesc = null;
    target.actLeadApplyTvbtn = null;
    target.actLeadApplyStatusTv = null;
    target.actLeadApplySv = null;

    // Detaching the listeners releases their references to the activity, since each listener holds
    // the target.
    titleBackIBView.setOnClickListener(null);
    titleBackIBView = null;
    titleHomeIBView.setOnClickListener(null);
    titleHomeIBView = null;
    actLeadApplyFileView.setOnClickListener(null);
    actLeadApplyFileView = null;
    actLeadApplyTvbtnView.setOnClickListener(null);
    actLeadApplyTvbtnView = null;
  }
}
