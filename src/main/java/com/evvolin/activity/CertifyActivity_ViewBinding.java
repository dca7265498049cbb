/*
 * Connects CertifyActivity's annotated fields and click method to its views. The constructor finds
 * each required view, casts it into the matching field and gives the two title buttons a listener
 * that forwards to onViewClicked. unbind undoes all of this and can be called only once.
 */
package com.evvolin.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evvolin.R;

public class CertifyActivity_ViewBinding implements Unbinder {
    private CertifyActivity target;
    private View titleBackView;
    private View titleHomeView;

    @UiThread
    public CertifyActivity_ViewBinding(CertifyActivity target) {
        // Uses the window's decor view as the search root, so views from the activity's whole
        // layout can be found.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public CertifyActivity_ViewBinding(final CertifyActivity target, View source) {
        this.target = target;

        View view;
        // The description string is used in the error raised if the id is not in the layout,
        // naming the field and method that need it.
        view = Utils.findRequiredView(source, R.id.title_back_iB, "field 'titleBackIB' and method 'onViewClicked'");
        target.titleBackIB = Utils.castView(view, R.id.title_back_iB, "field 'titleBackIB'", ImageButton.class);
        // The view is kept so that unbind can detach its listener later.
        titleBackView = view;
        // DebouncingOnClickListener passes clicks on to doClick, which calls the activity's single
        // handler with the clicked view.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onViewClicked(clicked);
            }
        });
        target.titleTv = Utils.findRequiredViewAsType(source, R.id.title_tv, "field 'titleTv'", TextView.class);
        view = Utils.findRequiredView(source, R.id.title_home_iB, "field 'titleHomeIB' and method 'onViewClicked'");
        target.titleHomeIB = Utils.castView(view, R.id.title_home_iB, "field 'titleHomeIB'", ImageButton.class);
        titleHomeView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onViewClicked(clicked);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        CertifyActivity target = this.target;
        // Clearing target first makes a second unbind throw instead of quietly running again.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.titleBackIB = null;
        target.titleTv = null;
        target.titleHomeIB = null;

        // Removing the listeners drops the references to the activity they hold through target.
        titleBackView.setOnClickListener(null);
        titleBackView = null;
        titleHomeView.setOnClickListener(null);
        titleHomeView = null;
    }
}
