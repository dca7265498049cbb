/*
 * Completes a bank card's details before withdrawal. The holder name, bank name, card code and
 * bankId come from fields of the host MycapitalWithdrawBangkaActivity. On view creation a
 * background thread loads the province and city lists and posts them through WeakFragmentHandler
 * to setupCityPicker, which makes the city field open CityDialogActivity. Its result returns
 * through onActivityResult with request code 202 and updates selectedProvince and selectedCity.
 * The submit button sends bankId, the typed address and the chosen province and city through
 * CapitalApi.addBankInfo, and responseHandler either opens the success screen and finishes the
 * host or passes the response to handleResponse.
 */
package com.evvolin.framgent;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.activity.FullBankcardSuccessActivity;
import com.evvolin.activity.MycapitalWithdrawBangkaActivity;
import com.evvolin.api.CapitalApi;
import com.evvolin.base.BaseFragment;
import com.evvolin.model.ApiResponse;
import com.evvolin.view.CityDialogActivity;
import com.evvolin.util.AppUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MycapitalWithdrawFullBankcardFragment extends BaseFragment implements View.OnClickListener{

    private TextView fra_capital_withdraw_full_bankcard_name;
    private TextView fra_capital_withdraw_full_bankcard_bank_name;
    private TextView fra_capital_withdraw_full_bankcard_bank_card_code;
    private TextView fra_capital_withdraw_full_bankcard_bank_city;
    private EditText fra_capital_withdraw_full_bankcard_bank_address;
    private TextView fra_capital_withdraw_full_bankcard_tvbtn;

    /**
     * These defaults are what submit sends if the user never opens the city picker.
     */
    private String selectedCity = "北京";
    private String selectedProvince = "北京";



    /**
     * Holds the fragment only through a WeakReference, so a city list reply that is still pending
     * does not keep the fragment reachable.
     */
    private WeakFragmentHandler weakHandler;
    private String logTag = "MycapitalWithdrawFullBankcardFragment";

    /**
     * Receives the submit result; a reply that arrives after the fragment is detached is dropped,
     * since handleSubmitResult calls getActivity().finish().
     */
    private Handler responseHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (getActivity() == null) {
                return;
            }
            handleSubmitResult((ApiResponse)msg.obj);
        }
    };


    @Override
    public
    @Nullable
    View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fra_capital_withdraw_full_bankcard_layout,container, false);
        // Must be created before showCardAndLoadCities, because loadCityData's thread sends
        // through weakHandler.
        weakHandler = new WeakFragmentHandler(this);
        bindViews(view);
        showCardAndLoadCities();
        return view;
    }

    private void bindViews(View view) {
        fra_capital_withdraw_full_bankcard_name = (TextView) view.findViewById(R.id.fra_capital_withdraw_full_bankcard_name);
        fra_capital_withdraw_full_bankcard_bank_name = (TextView) view.findViewById(R.id.fra_capital_withdraw_full_bankcard_bank_name);
        fra_capital_withdraw_full_bankcard_bank_card_code = (TextView) view.findViewById(R.id.fra_capital_withdraw_full_bankcard_bank_card_code);
        fra_capital_withdraw_full_bankcard_bank_city = (TextView) view.findViewById(R.id.fra_capital_withdraw_full_bankcard_bank_city);
        fra_capital_withdraw_full_bankcard_bank_address = (EditText) view.findViewById(R.id.fra_capital_withdraw_full_bankcard_bank_address);
        fra_capital_withdraw_full_bankcard_tvbtn = (TextView) view.findViewById(R.id.fra_capital_withdraw_full_bankcard_tvbtn);
    }

    private void showCardAndLoadCities() {
        // Casts the host, so this fragment only works inside MycapitalWithdrawBangkaActivity; any
        // other host throws ClassCastException here.
        fra_capital_withdraw_full_bankcard_name.setText(((MycapitalWithdrawBangkaActivity) getActivity()).realName);
        fra_capital_withdraw_full_bankcard_bank_name.setText(((MycapitalWithdrawBangkaActivity)getActivity()).bankName);
        fra_capital_withdraw_full_bankcard_bank_card_code.setText(((MycapitalWithdrawBangkaActivity)getActivity()).bankCardCode);
        fra_capital_withdraw_full_bankcard_tvbtn.setOnClickListener(this);
        loadCityData();
    }

    /**
     * result_code and result_message are kept from the reply. On IOException or JSONException
     * code 1 with a network message is posted, which handleResponse shows in a dialog.
     */
    private void submitBankcard(final int bankId,final String address,final String city,final String province) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject _result = new JSONObject(
                            CapitalApi.addBankInfo(bankId,address,city,province));
                    Message msg = new Message();
                    Log.e(logTag,_result.toString());
                    msg.obj = new ApiResponse(_result.getInt("result_code"),_result.getString("result_message"));
                    responseHandler.sendMessage(msg);

                } catch (IOException e) {
                    e.printStackTrace();
                    responseHandler.sendMessage(responseHandler.obtainMessage(0, new ApiResponse(1, "网络异常，请稍后重试")));
                } catch (JSONException e) {
                    e.printStackTrace();
                    responseHandler.sendMessage(responseHandler.obtainMessage(0, new ApiResponse(1, "网络异常，请稍后重试")));
                }
            }
        }).start();
    }

    /**
     * On STATUS_OK, opens FullBankcardSuccessActivity and finishes the host, so the back button
     * does not return to this form.
     */
    private void handleSubmitResult(ApiResponse apiResponse) {
        if(apiResponse.getCode() == AppUtils.STATUS_OK){
            startActivity(new Intent(getActivity(),FullBankcardSuccessActivity.class));
            getActivity().finish();
        }else{
            handleResponse(apiResponse);
        }
    }

    /**
     * On STATUS_OK the ApiResponse carries the result_object data; otherwise it carries the
     * message. If fetching or parsing fails, nothing is posted and the city field never gets a
     * click listener.
     */
    private void loadCityData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject _result = new JSONObject(
                            CapitalApi.fetchProvinceAndCity());
                    Message msg = new Message();
                    Log.e(logTag,_result.toString());
                    if(_result.getInt("result_code") == AppUtils.STATUS_OK){
                        msg.obj = new ApiResponse(_result.getInt("result_code"),_result.getJSONObject("result_object"));
                    }else{
                        msg.obj = new ApiResponse(_result.getInt("result_code"),_result.getString("result_message"));
                    }
                    weakHandler.sendMessage(msg);

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Builds the picker lists once per reply. A non-OK code is silently ignored: the city field
     * then gets no listener, and handleResponse is not called.
     */
    private void setupCityPicker(ApiResponse apiResponse) throws JSONException{

        if(apiResponse.getCode() == AppUtils.STATUS_OK){

            final ArrayList<String> provinces = new ArrayList<String>();
            final ArrayList<ArrayList<String>> cityLists = new ArrayList<ArrayList<String>>();

            for (int i = 0; i < apiResponse.getData().getJSONArray("province").length(); i++) {
                provinces.add((String) apiResponse.getData().getJSONArray("province").get(i));
            }
            // City array i belongs to province i, so the two JSON arrays must line up by index.
            for (int i = 0; i < apiResponse.getData().getJSONArray("city").length(); i++) {
                ArrayList<String> cityList = new ArrayList<String>();
                for (int j = 0; j < apiResponse.getData().getJSONArray("city").getJSONArray(i).length(); j++) {
                    cityList.add((String) apiResponse.getData().getJSONArray("city").getJSONArray(i).get(j));
                }
                cityLists.add(cityList);
            }

            fra_capital_withdraw_full_bankcard_bank_city.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), CityDialogActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putStringArrayList("province", provinces);

                    // Each province's cities go under their own key. For three provinces the keys
                    // are "city0", "city1" and "city2", matching the index in the province list.
                    for (int i = 0; i < cityLists.size(); i++) {
                        bundle.putStringArrayList("city" + i, cityLists.get(i));
                    }

                    intent.putExtras(bundle);
                    // Request code 202 is the value onActivityResult checks for.
                    startActivityForResult(intent, 202);
                }
            });

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fra_capital_withdraw_full_bankcard_tvbtn:
                // The address is sent exactly as typed, with no local check, together with the
                // current province and city, whether picked or left at their defaults.
                submitBankcard(((MycapitalWithdrawBangkaActivity)getActivity()).bankId,fra_capital_withdraw_full_bankcard_bank_address.getText().toString(),selectedCity,selectedProvince);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 202) {
            // CityDialogActivity returns the province as "countryBack". The text shows province
            // and city, separated by a space.
            selectedProvince = data.getStringExtra("countryBack");
            selectedCity = data.getStringExtra("cityBack");
            // A single space means nothing was chosen. The text is cleared so the hint shows, but
            // the " " values are still what submit sends.
            if(selectedProvince.equals(" ")){
                fra_capital_withdraw_full_bankcard_bank_city.setText("");
                fra_capital_withdraw_full_bankcard_bank_city.setHint("请选择开户地点");
            }else{
                fra_capital_withdraw_full_bankcard_bank_city.setText(selectedProvince + " " + selectedCity);
            }

        }


    }

    /**
     * Being static, this class holds no implicit reference to the fragment. Once the fragment has
     * been collected, get() returns null and the message is dropped. A JSONException from
     * setupCityPicker is printed.
     */
    private static class WeakFragmentHandler extends Handler{
        WeakReference <MycapitalWithdrawFullBankcardFragment>fragmentRef;
        WeakFragmentHandler(MycapitalWithdrawFullBankcardFragment fragment){
            fragmentRef=new WeakReference<MycapitalWithdrawFullBankcardFragment>(fragment);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MycapitalWithdrawFullBankcardFragment fragment=fragmentRef.get();
            if (fragment == null) {
                return;
            }
            try {
                fragment.setupCityPicker((ApiResponse)msg.obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
}
