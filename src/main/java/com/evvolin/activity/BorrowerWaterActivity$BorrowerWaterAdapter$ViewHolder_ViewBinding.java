/*
 * Fills the four TextView fields of one list-row holder of BorrowerWaterActivity from a row view,
 * and clears them again on unbind. Each lookup is by id under the row view given to the
 * constructor. No click listeners are attached, so unbind only has to null the fields.
 */
package com.evvolin.activity;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evvolin.R;

public final class BorrowerWaterActivity$BorrowerWaterAdapter$ViewHolder_ViewBinding implements Unbinder {
  private BorrowerWaterActivity.BorrowerWaterAdapter.ViewHolder target;

  @UiThread
  public BorrowerWaterActivity$BorrowerWaterAdapter$ViewHolder_ViewBinding(BorrowerWaterActivity.BorrowerWaterAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // Each findRequiredViewAsType call throws if the id is missing from the row or the view is not
    // a TextView.
    target.itemFraMycapitalFundrunningwaterAmount = Utils.findRequiredViewAsType(source, R.id.item_fra_mycapital_fundrunningwater_amount, "field 'itemFraMycapitalFundrunningwaterAmount'", TextView.class);
    target.itemFraMycapitalFundrunningwaterPayType = Utils.findRequiredViewAsType(source, R.id.item_fra_mycapital_fundrunningwater_pay_type, "field 'itemFraMycapitalFundrunningwaterPayType'", TextView.class);
    target.itemFraMycapitalFundrunningwaterFinishTime = Utils.findRequiredViewAsType(source, R.id.item_fra_mycapital_fundrunningwater_finish_time, "field 'itemFraMycapitalFundrunningwaterFinishTime'", TextView.class);
    target.itemFraMycapitalFundrunningwaterSource = Utils.findRequiredViewAsType(source, R.id.item_fra_mycapital_fundrunningwater_source, "field 'itemFraMycapitalFundrunningwaterSource'", TextView.class);
  }

  @Override
  public void unbind() {
    BorrowerWaterActivity.BorrowerWaterAdapter.ViewHolder target = this.target;
    // The binding can be cleared only once; any later call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields releases the row's text views from the holder.
    target.itemFraMycapitalFundrunningwaterAmount = null;
    target.itemFraMycapitalFundrunningwaterPayType = null;
    target.itemFraMycapitalFundrunningwaterFinishTime = null;
    target.itemFraMycapitalFundrunningwaterSource = null;
  }
}
