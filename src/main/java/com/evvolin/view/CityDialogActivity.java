/*
 * Shows a bottom-anchored dialog with two side-by-side wheels, filled from the launching intent's
 * extras: provinces on the left and the chosen province's cities on the right. Picking a province
 * loads that province's list into the city wheel. Confirm stores both selected strings as the
 * result and finishes. onCreate first sets the result to a pair of single spaces through the
 * overridden setFinishOnTouchOutside, so cancelling or tapping outside returns that pair with the
 * same result code.
 */
package com.evvolin.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.evvolin.R;

import java.util.ArrayList;
import java.util.List;

public class CityDialogActivity extends Activity {

    private int screenWidth;
    private WheelView pro, city;
    private List<String> p_list;
    private List<String> c_list;
    private List<List<String>> mlist;
    private Button b_ok;
    private Button b_cancel;
    private LinearLayout ll;

    /**
     * Overridden so the call in onCreate also stores the placeholder result; a later confirm
     * replaces it.
     */
    @Override
    public void setFinishOnTouchOutside(boolean finish) {
        super.setFinishOnTouchOutside(finish);
        returnSelection(" ", " ");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_city);
        getWindow().setGravity(Gravity.BOTTOM);
        // 设置点击窗口外边窗口消失
        setFinishOnTouchOutside(true);
        screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();

        // The extras need a "province" list and one "cityN" list per province, where N is the
        // province's index.
        p_list = getIntent().getExtras().getStringArrayList("province");
        Log.e("CityDialogActivity" + p_list, p_list.size() + "");
        mlist = new ArrayList<List<String>>();
        c_list = new ArrayList<String>();
        // mlist stays aligned with p_list: with three provinces it holds the lists from "city0",
        // "city1" and "city2", in that order.
        for (int i = 0; i < getIntent().getExtras().getStringArrayList("province").size(); i++) {
                mlist.add(getIntent().getExtras().getStringArrayList("city"+i));
        }
        ll = (LinearLayout) this.findViewById(R.id.ll);
        b_ok = (Button) this.findViewById(R.id.btn_confirm);
        b_cancel = (Button) this.findViewById(R.id.btn_cancel);
        pro = (WheelView) this.findViewById(R.id.wheel_view1);
        pro.getLayoutParams().width = screenWidth / 2;
        city = (WheelView) this.findViewById(R.id.wheel_view2);
        city.getLayoutParams().width = screenWidth / 2;
        ll.setLayoutParams(new FrameLayout.LayoutParams(getWindowManager()
                .getDefaultDisplay().getWidth(),LayoutParams.WRAP_CONTENT));
        pro.setOffset(1);
        pro.setItems(p_list);
        city.setOffset(1);
        // c_list is empty here, so the city wheel shows nothing until the province listener first
        // fires.
        city.setItems(c_list);
        pro.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int offset, String name) {
                super.onSelected(offset, name);
                // The received offset is one-based against mlist, so offset 3 loads the list from
                // "city2". The city wheel then resets to its first item.
                c_list = mlist.get(offset-1);
                city.refreshItems(c_list);
                city.setSeletion(0);
            }
        });
        city.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int offset, String name) {
                super.onSelected(offset, name);
            }
        });

        b_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        b_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                returnSelection(pro.getSeletedItem(), city.getSeletedItem());
                finish();
            }
        });
    }

    /**
     * Only stores the result, which reaches the caller once finish() runs; a later call replaces
     * an earlier one.
     */
    private void returnSelection(String province, String city) {
        Intent intent = new Intent();
        Bundle b = new Bundle();
        b.putString("countryBack", province);
        b.putString("cityBack", city);
        intent.putExtras(b);
        setResult(202, intent);
    }
}
