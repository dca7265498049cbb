/*
 * Binds the five widgets of an installment content row, four TextViews and the status ImageView,
 * to a BorrowerRepayAdapter.ViewHolderContent, and nulls them on unbind. ViewHolderContent's
 * constructor reaches this class through ButterKnife.bind, so the row must come from a layout that
 * holds every content id.
 */
package com.evvolin.activity;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evvolin.R;

public final class BorrowerRepayActivity$BorrowerRepayAdapter$ViewHolderContent_ViewBinding implements Unbinder {
    private BorrowerRepayActivity.BorrowerRepayAdapter.ViewHolderContent target;

    @UiThread
    public BorrowerRepayActivity$BorrowerRepayAdapter$ViewHolderContent_ViewBinding(BorrowerRepayActivity.BorrowerRepayAdapter.ViewHolderContent target, View source) {
        this.target = target;

        target.itemActBorrowerrepayTime = Utils.findRequiredViewAsType(source, R.id.item_act_borrowerrepay_content_time, "field 'itemActBorrowerrepayTime'", TextView.class);
        // The status id must resolve to an ImageView, since the adapter sets an image resource on
        // it; the title row's status is a TextView instead.
        target.itemActBorrowerrepayStatus = Utils.findRequiredViewAsType(source, R.id.item_act_borrowerrepay_content_status, "field 'itemActBorrowerrepayStatus'", ImageView.class);
        target.itemActBorrowerrepayTotal = Utils.findRequiredViewAsType(source, R.id.item_act_borrowerrepay_content_total, "field 'itemActBorrowerrepayTotal'", TextView.class);
        target.itemActBorrowerrepayPrincipal = Utils.findRequiredViewAsType(source, R.id.item_act_borrowerrepay_content_principal, "field 'itemActBorrowerrepayPrincipal'", TextView.class);
        target.itemActBorrowerrepayInterest = Utils.findRequiredViewAsType(source, R.id.item_act_borrowerrepay_content_interest, "field 'itemActBorrowerrepayInterest'", TextView.class);
    }

    @Override
    public void unbind() {
        BorrowerRepayActivity.BorrowerRepayAdapter.ViewHolderContent target = this.target;
        // Because target is cleared first, a second unbind call throws here instead of nulling the
        // fields twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.itemActBorrowerrepayTime = null;
        target.itemActBorrowerrepayStatus = null;
        target.itemActBorrowerrepayTotal = null;
        target.itemActBorrowerrepayPrincipal = null;
        target.itemActBorrowerrepayInterest = null;
    }
}
