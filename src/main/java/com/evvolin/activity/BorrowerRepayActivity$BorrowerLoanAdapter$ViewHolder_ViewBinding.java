/*
 * Binds the five widgets of one loan row, four TextViews and the nested installment ListView, to
 * the fields of a BorrowerLoanAdapter.ViewHolder, and clears them again on unbind. ViewHolder's
 * constructor reaches this class through ButterKnife.bind. The constructor fills every field, and
 * unbind may run only once.
 */
package com.evvolin.activity;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evvolin.R;

public final class BorrowerRepayActivity$BorrowerLoanAdapter$ViewHolder_ViewBinding implements Unbinder {
    private BorrowerRepayActivity.BorrowerLoanAdapter.ViewHolder target;

    @UiThread
    public BorrowerRepayActivity$BorrowerLoanAdapter$ViewHolder_ViewBinding(BorrowerRepayActivity.BorrowerLoanAdapter.ViewHolder target, View source) {
        this.target = target;

        // Each lookup searches the given row view by id. It fails with an exception quoting the
        // field text if the view is absent or of another type.
        target.itemActBorrowerloanProjectname = Utils.findRequiredViewAsType(source, R.id.item_act_borrowerloan_projectname, "field 'itemActBorrowerloanProjectname'", TextView.class);
        target.itemActBorrowerloanProjectnum = Utils.findRequiredViewAsType(source, R.id.item_act_borrowerloan_projectnum, "field 'itemActBorrowerloanProjectnum'", TextView.class);
        target.itemActBorrowerloanFinancdeadline = Utils.findRequiredViewAsType(source, R.id.item_act_borrowerloan_financdeadline, "field 'itemActBorrowerloanFinancdeadline'", TextView.class);
        target.itemActBorrowerloanTvbtn = Utils.findRequiredViewAsType(source, R.id.item_act_borrowerloan_tvbtn, "field 'itemActBorrowerloanTvbtn'", TextView.class);
        target.itemActBorrowerloanLv = Utils.findRequiredViewAsType(source, R.id.item_act_borrowerloan_lv, "field 'itemActBorrowerloanLv'", ListView.class);
    }

    @Override
    public void unbind() {
        BorrowerRepayActivity.BorrowerLoanAdapter.ViewHolder target = this.target;
        // Clearing target before nulling the fields makes any second unbind call throw here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.itemActBorrowerloanProjectname = null;
        target.itemActBorrowerloanProjectnum = null;
        target.itemActBorrowerloanFinancdeadline = null;
        target.itemActBorrowerloanTvbtn = null;
        target.itemActBorrowerloanLv = null;
    }
}
