/*
 * Binds the five TextViews of the installment header row (time, status, total, principal and
 * interest) to a BorrowerRepayAdapter.ViewHolderTitle and nulls them on unbind. It looks up the
 * title ids, so the view passed in must come from the header layout rather than the content
 * layout.
 */
package com.evvolin.activity;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evvolin.R;

public final class BorrowerRepayActivity$BorrowerRepayAdapter$ViewHolderTitle_ViewBinding implements Unbinder {
    private BorrowerRepayActivity.BorrowerRepayAdapter.ViewHolderTitle target;

    @UiThread
    public BorrowerRepayActivity$BorrowerRepayAdapter$ViewHolderTitle_ViewBinding(BorrowerRepayActivity.BorrowerRepayAdapter.ViewHolderTitle target, View source) {
        this.target = target;

        // A missing id or a view of another type makes the lookup fail with an exception that
        // quotes the field text.
        target.itemActBorrowerrepayTime = Utils.findRequiredViewAsType(source, R.id.item_act_borrowerrepay_title_time, "field 'itemActBorrowerrepayTime'", TextView.class);
        // Unlike the content row, status here is looked up as a TextView.
        target.itemActBorrowerrepayStatus = Utils.findRequiredViewAsType(source, R.id.item_act_borrowerrepay_title_status, "field 'itemActBorrowerrepayStatus'", TextView.class);
        target.itemActBorrowerrepayTotal = Utils.findRequiredViewAsType(source, R.id.item_act_borrowerrepay_title_total, "field 'itemActBorrowerrepayTotal'", TextView.class);
        target.itemActBorrowerrepayPrincipal = Utils.findRequiredViewAsType(source, R.id.item_act_borrowerrepay_title_principal, "field 'itemActBorrowerrepayPrincipal'", TextView.class);
        target.itemActBorrowerrepayInterest = Utils.findRequiredViewAsType(source, R.id.item_act_borrowerrepay_title_interest, "field 'itemActBorrowerrepayInterest'", TextView.class);
    }

    @Override
    public void unbind() {
        BorrowerRepayActivity.BorrowerRepayAdapter.ViewHolderTitle target = this.target;
        // Once target is nulled, any later unbind call fails here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.itemActBorrowerrepayTime = null;
        target.itemActBorrowerrepayStatus = null;
        target.itemActBorrowerrepayTotal = null;
        target.itemActBorrowerrepayPrincipal = null;
        target.itemActBorrowerrepayInterest = null;
    }
}
