/*
 * Shows the user's debt records in a paged, pull-to-refresh list and lets the user act on each
 * row. onCreateView builds the views and loads page 1. loadDebts calls InvestApi.fetchDebts on a
 * worker thread and sends the parsed ApiResponse, with its page in arg1, to LoadResultHandler,
 * which calls handleLoadResult on the main thread to fill the debts list that DebtAdapter reads.
 * The row buttons call onItemAction, which may open a detail screen or run deleteDebt; its result
 * comes back through DeleteResultHandler and, on success, reloads from page 1. currentPage,
 * pageCount and needRefresh are shared by the refresh listener, the result handlers and onResume,
 * which reloads the current page after an item action.
 */
package com.evvolin.framgent;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvolin.R;
import com.evvolin.activity.IndexActivity;
import com.evvolin.activity.MyDebtInformationActivity;
import com.evvolin.activity.MyDebtsActivity;
import com.evvolin.api.InvestApi;
import com.evvolin.base.BaseFragment;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.AppUtils;
import com.evvolin.view.PullListView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The list state here (debts, currentPage, pageCount) is changed only on the main thread. The
 * worker threads started by loadDebts and deleteDebt pass their results through the two handlers
 * instead of touching the list themselves.
 */
public class MyDebtsProjectDoneFragment extends BaseFragment {

    /**
     * Log tag for the raw responses that both worker threads log.
     */
    private String tag = MyDebtsProjectDoneFragment.class.getSimpleName();

    private PullListView listView;
    private DebtAdapter adapter;

    /**
     * DebtAdapter holds this same list instance, and handleLoadResult and onResume change it in
     * place before calling notifyDataSetChanged. Assigning a new list after setupList would leave
     * the adapter showing the old one.
     */
    private ArrayList<DebtItem> debts;

    /**
     * The 1-based page last requested. onLoadMore increments it before fetching, and
     * postLoadFailed steps it back if that fetch fails.
     */
    private int currentPage = 1;
    /**
     * Total page count from the last successful load (result_page_count). onLoadMore compares the
     * incremented page against it, and onResume clamps currentPage down to it.
     */
    private int pageCount = 1;

    private LinearLayout emptyLayout;
    private TextView jumpButton;
    /**
     * Scratch reference to the row being built in handleLoadResult; after a load it points at the
     * last row added.
     */
    private DebtItem currentDebt;
    /**
     * Set by onItemAction so that the next onResume reloads the current page; onResume clears it
     * before reloading.
     */
    private Boolean needRefresh = false;

    /**
     * Each instance creates its own in onCreateView. Each holds the fragment only through a weak
     * reference, so a pending message does not keep the fragment alive.
     */
    private LoadResultHandler loadHandler;
    /**
     * Delivers deleteDebt results to the main thread and holds the fragment weakly, like
     * loadHandler.
     */
    private DeleteResultHandler deleteHandler;

    /**
     * View-type ids returned by DebtAdapter.getItemViewType. ListView requires them to lie in
     * 0..getViewTypeCount()-1, which here means 0 and 1.
     */
    private final int typeOrdinary = 0;
    private final int typeKalilai = 1;

    private TextView noRecordText;


    /**
     * Resets currentPage to 1 and creates both handlers before setupList runs. setupList starts
     * the first fetch at once, and its worker thread posts to loadHandler, so the handler must
     * already exist. Both handlers are created here on the main thread, so their messages are
     * handled on it.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fra_mydebts_layout, container, false);

        currentPage = 1;

        loadHandler = new LoadResultHandler(this);
        deleteHandler = new DeleteResultHandler(this);

        initViews(view);
        setupList();

        return view;
    }


    /**
     * Looks up the list and the empty-state views in the inflated layout. It must run before
     * setupList, which uses listView.
     */
    private void initViews(View view){

        listView = (PullListView) view.findViewById(R.id.fra_mydebts_lv);
        emptyLayout = (LinearLayout) view.findViewById(R.id.nomessage_list_bg);
        jumpButton = (TextView) view.findViewById(R.id.nomessage_jump);

        noRecordText = (TextView) view.findViewById(R.id.fra_mydebts_norecord);

    }

    /**
     * Creates the backing list, starts the page-1 fetch, then attaches the adapter and the refresh
     * listener. Starting the fetch before the adapter exists works because the result arrives as a
     * main-thread message, and this method also runs on the main thread. handleLoadResult
     * therefore cannot run until this method has returned and adapter is set.
     */
    private void setupList(){

        debts = new ArrayList<>();

        loadDebts(currentPage);

        adapter = new DebtAdapter(getActivity(), debts);
        listView.setAdapter(adapter);

        // Pulling down reloads page 1, which handleLoadResult turns into a replacement of the
        // list. Pulling up requests the next page only while it does not exceed pageCount.
        listView.setOnRefreshListener(new PullListView.OnRefreshListener() {

            @Override

            public void onRefresh() {
                currentPage = 1;
                loadDebts(currentPage);
            }

            @Override
            public void onLoadMore() {

                // Incremented first, so the check tests the page about to be fetched. With
                // pageCount 3 and currentPage 3 it becomes 4, and the toast is shown instead of a
                // request being made.
                currentPage ++;

                if(currentPage <= pageCount){

                    loadDebts(currentPage);

                }else{
                    // No request is made on this path, so the listener's loading state has to be
                    // ended here.
                    Toast.makeText(getActivity(), "没有更多内容", Toast.LENGTH_SHORT).show();
                    listView.onRefreshComplete();
                }

            }
        });
    }

    /**
     * Fetches one page off the main thread, since Android does not allow network
     * calls on it. On IOException or JSONException postLoadFailed ends the refresh.
     */
    private void loadDebts(final int page){

        // Asks for five records per page. result_list and result_page_count are read only when
        // result_code equals STATUS_OK; otherwise the response carries just the code.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject responseJSON = new JSONObject(InvestApi.fetchDebts(page, 5));

                    Log.e(tag,responseJSON.toString());

                    Message msg = new Message();
                    // The page goes in arg1 so handleLoadResult knows whether to replace the list
                    // (page 1) or append to it.
                    msg.arg1 = page;
                    if(responseJSON.getInt("result_code") == AppUtils.STATUS_OK){
                        msg.obj = new ApiResponse(responseJSON.getInt("result_code"), responseJSON.getJSONArray("result_list"), responseJSON.getInt("result_page_count"));
                    }else{
                        msg.obj = new ApiResponse(responseJSON.getInt("result_code"));
                    }

                    // Hands the result to the main thread, where LoadResultHandler unwraps it. The
                    // list and the views are not touched on this worker thread.
                    loadHandler.sendMessage(msg);

                } catch (IOException e) {
                    // A network error, unparsable text or a missing key such as result_code lands
                    // here. The pull indicator is still closed through postLoadFailed.
                    postLoadFailed(page);
                    e.printStackTrace();
                } catch (JSONException e) {
                    postLoadFailed(page);
                    e.printStackTrace();
                }
            }
        });

        thread.start();
    }

    /**
     * Runs its work on the main thread through loadHandler. It closes the refresh indicator and
     * undoes the onLoadMore increment, but only when the failed page was a load-more (above 1) and
     * currentPage still equals that page. For example, currentPage goes from 2 to 3, the fetch of
     * page 3 fails, and currentPage returns to 2, so the next pull-up asks for page 3 again. If
     * the user pulled down in the meantime (currentPage 1), currentPage is left alone.
     */
    private void postLoadFailed(final int page){
        loadHandler.post(new Runnable() {
            @Override
            public void run() {
                listView.onRefreshComplete();
                if(page > 1 && currentPage == page) currentPage = page - 1;
            }
        });
    }

    /**
     * Applies one page of results on the main thread. STATUS_OK updates pageCount, replaces the
     * list for page 1 or appends for later pages, and hides the empty view. STATUS_NOT_FOUND
     * clears the list for page 1 and shows the empty view with its jump button. Any other code
     * goes to the inherited handleResponse. Each branch calls onRefreshComplete. A JSONException
     * from a malformed row goes up to LoadResultHandler, after the rows already parsed have been
     * added.
     */
    private void handleLoadResult(ApiResponse response, int page) throws JSONException {

        if(response.getCode() == AppUtils.STATUS_OK){
            emptyLayout.setVisibility(View.GONE);

            // Updated from every successful response, so a later page can change the limit that
            // onLoadMore checks.
            pageCount = response.getPage();

            // Only page 1 clears the list, so pull-to-refresh replaces it while load-more appends.
            // With 5 per page, loading pages 1 and 2 gives 10 rows, and a refresh brings it back
            // to 5.
            if(page == 1){
                debts.clear();
            }

            // Each field is read with getString or getInt, which throw JSONException when a key is
            // missing. One incomplete row therefore stops the rest of the page from being added.
            for(int i = 0; i < response.getList().length(); i ++){
                currentDebt = new DebtItem();
                currentDebt.setProjectName(response.getList().getJSONObject(i).getString("project_name"));
                currentDebt.setProjectRate(response.getList().getJSONObject(i).getString("project_rate"));
                currentDebt.setDebtAmount(response.getList().getJSONObject(i).getString("debt_amount"));
                currentDebt.setDebtStatus(response.getList().getJSONObject(i).getString("debt_status"));
                currentDebt.setDebtDuration(response.getList().getJSONObject(i).getString("debt_duration"));
                currentDebt.setDebtTime(response.getList().getJSONObject(i).getString("debt_time"));
                // debt_action selects the row's button labels and colours in getView, and what a
                // tap does in onItemAction.
                currentDebt.setAction(response.getList().getJSONObject(i).getInt("debt_action"));
                // project_type picks the row layout in DebtAdapter; only type 1 opens the detail
                // screen from onItemAction.
                currentDebt.setProjectType(response.getList().getJSONObject(i).getInt("project_type"));
                currentDebt.setInvestId(response.getList().getJSONObject(i).getInt("invest_id"));
                currentDebt.setNoExchangeAmount(response.getList().getJSONObject(i).getString("no_exchange_amount"));

                debts.add(currentDebt);
            }

            // The adapter reads debts directly, so it must be told about the change before the
            // list redraws.
            adapter.notifyDataSetChanged();
            listView.onRefreshComplete();

        }else if(response.getCode() == AppUtils.STATUS_NOT_FOUND){
            if(page == 1){
                debts.clear();
            }
            adapter.notifyDataSetChanged();
            listView.onRefreshComplete();
            emptyLayout.setVisibility(View.VISIBLE);
            // The listener is set again on each not-found result, replacing the previous one. It
            // opens IndexActivity with index 2 and finishes the host activity.
            jumpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(),IndexActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("index",2);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    getActivity().finish();
                }
            });

        }else{
            // For any other code the list is left unchanged apart from the redraw and the closed
            // indicator; handleResponse deals with the code itself.
            adapter.notifyDataSetChanged();
            listView.onRefreshComplete();
            handleResponse(response);
        }
    }

    /**
     * Handles a tap on either row button, keyed by the row's debt_action. needRefresh is set
     * before the switch for every action, including 1 and 16, which do nothing else, so the next
     * onResume reloads the current page. Action 3 deletes the record. Any action without its own
     * case opens MyDebtInformationActivity with invest_id and debt_type 1, but only for project
     * type 1.
     */
    private void onItemAction(int action, int investId,int projectType){

        needRefresh = true;
        switch (action){
            case 1:
                break;

            case 3:
                // 删除记录
                deleteDebt(investId);
                break;

            case 16:
                break;

            default:
                // Rows of any other project type have no navigation; for them the tap only sets
                // needRefresh.
                if(projectType == 1){
                    Intent intent = new Intent(getActivity(), MyDebtInformationActivity.class);

                    Bundle bundle = new Bundle();
                    bundle.putInt("invest_id", investId);
                    bundle.putInt("debt_type", 1);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }

                break;

        }

    }

    /**
     * Shows the host's loading indicator through a cast to MyDebtsActivity, which throws
     * ClassCastException under any other host. It then calls InvestApi.deleteDebt with the id as a
     * string on a worker thread. The result code goes to DeleteResultHandler, which hides the
     * indicator. On a network or JSON error the worker calls hideLoading itself.
     */
    private void deleteDebt(final int investId){

        ((MyDebtsActivity) getActivity()).showLoading();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject responseJSON = new JSONObject(InvestApi.deleteDebt(String.valueOf(investId)));

                    Log.e(tag,responseJSON.toString());

                    Message msg = new Message();
                    msg.obj = new ApiResponse(responseJSON.getInt("result_code"));
                    deleteHandler.sendMessage(msg);

                } catch (IOException e) {
                    hideLoading();
                    e.printStackTrace();
                } catch (JSONException e) {
                    hideLoading();
                    e.printStackTrace();
                }
            }
        });

        thread.start();
    }

    /**
     * On STATUS_OK the list is reloaded from page 1, so the deleted row disappears and paging
     * starts over. Any other code gives no reload and no message.
     */
    private void handleDeleteResult(ApiResponse response){
        if(response.getCode() == AppUtils.STATUS_OK){
            currentPage = 1;
            loadDebts(currentPage);
            Toast.makeText(getActivity(), "删除成功" ,Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * currentPage is first clamped to pageCount, which pulls it back after an onLoadMore that went
     * past the last page. Nothing else happens unless an item action set needRefresh. That is not
     * the case on the first resume after onCreateView, so setupList's load is not repeated. The
     * flag is cleared before reloading so that each action causes one reload.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(currentPage > pageCount){
            currentPage = pageCount;
        }

        if(!needRefresh){
            return;
        }
        needRefresh = false;

        // On page 1 the fetched page replaces the whole list, so nothing has to be removed first.
        if(currentPage == 1){
            loadDebts(currentPage);
        }else{
            // When the list is empty, nothing is removed and nothing is reloaded.
            if(debts.size() != 0){
                // drop the items of the current page, then load it again
                for(int i = debts.size() -1 ; i >= (currentPage -1) * 12 ; i-- ){
                    // (currentPage - 1) * 12 is the first index removed. With currentPage 3 and 30
                    // rows, indexes 29 down to 24 are removed, leaving 24. Removing from the end
                    // keeps every lower index valid.
                    if(debts.get(i) != null){
                        debts.remove(i);
                    }
                }
                adapter.notifyDataSetChanged();
                // The fetched page is appended, because handleLoadResult clears the list only for
                // page 1.
                loadDebts(currentPage);

            }
        }
    }

    /**
     * Static, so it holds no implicit reference to the fragment. Results are handled on the main
     * thread, where the handler was created.
     */
    static class LoadResultHandler extends Handler{

        WeakReference<MyDebtsProjectDoneFragment> fragmentRef;

        LoadResultHandler(MyDebtsProjectDoneFragment frag){
            fragmentRef = new WeakReference<MyDebtsProjectDoneFragment>(frag);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Null once the fragment has been garbage collected; the result is then dropped.
            MyDebtsProjectDoneFragment frag = fragmentRef.get();
            if (frag == null) {
                return;
            }

            try {
                frag.handleLoadResult((ApiResponse) msg.obj, msg.arg1);
            } catch (JSONException e) {
                // A malformed row: rows parsed before it stay in the list, and the adapter and
                // pull indicator are still updated so the list does not remain in its loading
                // state.
                e.printStackTrace();
                frag.adapter.notifyDataSetChanged();
                frag.listView.onRefreshComplete();
            }
        }
    }

    /**
     * Unlike LoadResultHandler, this also needs the fragment to be attached, because it hides the
     * loading indicator through the host activity before passing the code to handleDeleteResult.
     */
    static class DeleteResultHandler extends Handler{

        WeakReference<MyDebtsProjectDoneFragment> fragmentRef;

        DeleteResultHandler(MyDebtsProjectDoneFragment frag){
            fragmentRef = new WeakReference<MyDebtsProjectDoneFragment>(frag);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MyDebtsProjectDoneFragment frag = fragmentRef.get();
            // A detached fragment has no activity to hide the indicator on, so the result is
            // dropped and no reload happens.
            if (frag == null || frag.getActivity() == null) {
                return;
            }
            ((MyDebtsActivity) frag.getActivity()).hideLoading();
            frag.handleDeleteResult((ApiResponse) msg.obj);
        }
    }

    /**
     * Adapter over the fragment's own debts list, which the constructor stores without copying. It
     * uses two row layouts chosen by project type and caches a ViewHolder in each row's tag. It is
     * an inner class so its button listeners can call onItemAction.
     */
    class DebtAdapter extends BaseAdapter{
        private LayoutInflater inflater;
        private Context context;
        private ArrayList<DebtItem> items;
        /**
         * Scratch field reused by every getView call; it holds the holder of the row currently
         * being bound.
         */
        ViewHolder holder = null;

        public DebtAdapter(Context context, ArrayList<DebtItem> items){

            this.context = context;
            inflater = LayoutInflater.from(context);
            this.items = items;

        }

        @Override
        public int getCount() {
            // Read from the shared list each time, so changes show once notifyDataSetChanged is
            // called.
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two types, matching typeOrdinary and typeKalilai, so ListView recycles a row only
            // into a row with the same layout.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Project type 1 maps to typeOrdinary (0); every other value, including 0, maps to
            // typeKalilai (1).
            if(items.get(position).getProjectType() == 1){
                return typeOrdinary;
            }else {
                return typeKalilai;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // ListView passes a recycled view only of the same type, so the holder taken from its
            // tag has fields from the matching layout. The text and visibility set below are reset
            // for each row, because a recycled view still shows the previous row's values.
            int type = getItemViewType(position);

            if(convertView == null){

                holder = new ViewHolder();

                if(type == typeOrdinary){

                    convertView = inflater.inflate(R.layout.item_mydebts_ordinary_layout,null);
                    holder.rightButtonTv = (TextView)convertView.findViewById(R.id.item_mydebts_ordinary_btn_right_tv);

                    holder.nameText = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_debt_name);
                    holder.rateText = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_debt_rate);
                    holder.timeText = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_debt_time);
                    holder.amountText = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_debt_amount);

                    holder.termText = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_debt_term);
                    holder.statusText = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_debt_status);
                    holder.leftButton = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_btn_left);
                    holder.rightButton = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_btn_right);
                    holder.leftLayout = (RelativeLayout) convertView.findViewById(R.id.item_mydebts_ordinary_left_rl);

                }else if(type == typeKalilai){

                    convertView = inflater.inflate(R.layout.item_mydebts_kalilai_layout,null);

                    holder.nameText = (TextView) convertView.findViewById(R.id.item_mydebts_kalilai_debt_name);
                    holder.rateText = (TextView) convertView.findViewById(R.id.item_mydebts_kalilai_debt_rate);
                    holder.timeText = (TextView) convertView.findViewById(R.id.item_mydebts_kalilai_debt_time);
                    holder.amountText = (TextView) convertView.findViewById(R.id.item_mydebts_kalilai_debt_amount);
                    holder.termText = (TextView) convertView.findViewById(R.id.item_mydebts_kalilai_debt_term);
                    holder.statusText = (TextView) convertView.findViewById(R.id.item_mydebts_kalilai_debt_status);
                    holder.rightButtonTv = (TextView) convertView.findViewById(R.id.item_mydebts_kalilai_btn_right_tv);

                    holder.leftButton = (TextView) convertView.findViewById(R.id.item_mydebts_kalilai_btn_left);
                    holder.rightButton = (TextView) convertView.findViewById(R.id.item_mydebts_kalilai_btn_right);
                    holder.leftLayout = (RelativeLayout) convertView.findViewById(R.id.item_mydebts_kalilai_left_rl);

                }

                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }
            // Hidden by default. Only actions 10 and 4 fill it with the no_exchange_amount text
            // and show it again.
            holder.rightButtonTv.setVisibility(View.GONE);
            holder.nameText.setText(items.get(position).getProjectName());
            holder.rateText.setText(items.get(position).getProjectRate());
            holder.timeText.setText(items.get(position).getDebtTime());
            holder.amountText.setText(items.get(position).getDebtAmount());

            holder.termText.setText(items.get(position).getDebtDuration());
            holder.statusText.setText(items.get(position).getDebtStatus());

            final int projectType = items.get(position).getProjectType();
            final int action = items.get(position).getAction();
            final int investId = items.get(position).getInvestId();

            // debt_action sets the button texts, backgrounds and status colour. Actions 5 to 10,
            // 13, 14 and 19 to 22 show leftLayout with two buttons. The other listed actions hide
            // it and use only the right button. Each case sets leftLayout's visibility, since a
            // recycled row may have shown it.
            switch (items.get(position).getAction()){

                case 17:

                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);
                    holder.rightButton.setText("回购/运回中");
                    holder.statusText.setTextColor(AppUtils.COLOR_SHADOW);
                    holder.rightButtonTv.setVisibility(View.GONE);

                    break;

                case 18:

                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setText("回购/运回完成");
                    holder.statusText.setTextColor(AppUtils.COLOR_SHADOW);
                    holder.rightButtonTv.setVisibility(View.GONE);

                    break;

                case 11:

                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_grey);
                    holder.rightButton.setText("逾期处理");
                    holder.statusText.setTextColor(AppUtils.COLOR_SHADOW);
                    holder.rightButtonTv.setVisibility(View.GONE);

                    break;

                case 15:

                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_grey);
                    holder.rightButton.setText("逾期处理，部分还款");
                    holder.statusText.setTextColor(AppUtils.COLOR_SHADOW);
                    holder.rightButtonTv.setVisibility(View.GONE);

                    break;

                case 16:

                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_grey);
                    holder.rightButton.setText("暂停交易");
                    holder.statusText.setTextColor(AppUtils.COLOR_SHADOW);
                    holder.rightButtonTv.setVisibility(View.GONE);

                    break;

                case 6:

                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_grey);
                    holder.leftButton.setText("受让成功");
                    holder.rightButton.setText("暂停交易");
                    holder.statusText.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightButtonTv.setVisibility(View.GONE);
                    break;

                case 5:

                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);
                    holder.leftButton.setText("受让成功");
                    holder.rightButton.setText("项目出让");
                    holder.statusText.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightButtonTv.setVisibility(View.GONE);

                    break;

                case 7:

                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);
                    holder.leftButton.setText("受让成功");
                    holder.rightButton.setText("出让中");
                    holder.statusText.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightButtonTv.setVisibility(View.GONE);

                    break;

                case 8:

                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.leftButton.setText("受让成功");
                    holder.rightButton.setText("部分出让");
                    holder.statusText.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightButtonTv.setVisibility(View.GONE);

                    break;

                case 1:

                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);
                    holder.rightButton.setText("立即支付");
                    holder.statusText.setTextColor(AppUtils.COLOR_ORANGE);
                    holder.rightButtonTv.setVisibility(View.GONE);

                    break;

                case 9:

                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.leftButton.setText("受让成功");
                    holder.rightButton.setText("出让成功");
                    holder.statusText.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightButtonTv.setVisibility(View.GONE);

                    break;

                case 10:

                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.leftButton.setText("受让成功");
                    holder.rightButton.setText("出让成功");
                    holder.statusText.setTextColor(AppUtils.COLOR_GREEN);
                    // The no_exchange_amount string is shown as received, followed by a fixed
                    // suffix.
                    holder.rightButtonTv.setText(items.get(position).getNoExchangeAmount()+"元不可出让");
                    holder.rightButtonTv.setVisibility(View.VISIBLE);

                    break;

                case 0:

                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_blue);
                    holder.rightButton.setText("查看详情");
                    holder.statusText.setTextColor(AppUtils.COLOR_SHADOW);
                    holder.rightButtonTv.setVisibility(View.GONE);

                    break;

                // Action 3 is the only action whose tap deletes the record, through onItemAction.
                case 3:

                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_grey);
                    holder.rightButton.setText("删除记录");
                    holder.statusText.setTextColor(AppUtils.COLOR_ORANGE);
                    holder.rightButtonTv.setVisibility(View.GONE);

                    break;

                case 2:

                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setText("受让成功");
                    holder.statusText.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightButtonTv.setVisibility(View.GONE);

                    break;

                case 4:

                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setText("受让成功");
                    holder.statusText.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightButtonTv.setText(items.get(position).getNoExchangeAmount()+"元不可出让");
                    holder.rightButtonTv.setVisibility(View.VISIBLE);

                    break;

                case 12:

                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setText("项目完成");
                    holder.statusText.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightButtonTv.setVisibility(View.GONE);

                    break;

                case 13:

                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.leftButton.setText("项目完成");
                    holder.rightButton.setText("部分出让");
                    holder.statusText.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightButtonTv.setVisibility(View.GONE);

                    break;

                case 14:

                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.leftButton.setText("项目完成");
                    holder.rightButton.setText("出让成功");
                    holder.statusText.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightButtonTv.setVisibility(View.GONE);

                    break;

                case 19:

                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);
                    holder.leftButton.setText("部分回购/运回");
                    holder.rightButton.setText("项目出让");
                    holder.statusText.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightButtonTv.setVisibility(View.GONE);

                    break;

                case 20:

                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);
                    holder.leftButton.setText("部分回购/运回");
                    holder.rightButton.setText("出让中");
                    holder.statusText.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightButtonTv.setVisibility(View.GONE);

                    break;

                case 21:

                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.leftButton.setText("部分回购/运回");
                    holder.rightButton.setText("部分出让");
                    holder.statusText.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightButtonTv.setVisibility(View.GONE);

                    break;

                case 22:

                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.leftButton.setText("部分回购/运回");
                    holder.rightButton.setText("出让成功");
                    holder.statusText.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightButtonTv.setVisibility(View.GONE);

                    break;
            }

            // Both buttons call the same handler with the values captured for this position, so
            // what a tap does depends on the row's action, not on which button was pressed. The
            // new listeners replace those left on a recycled row.
            holder.leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemAction(action, investId, projectType);
                }
            });

            holder.rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemAction(action, investId, projectType);
                }
            });

            return convertView;
        }

        /**
         * Both layouts fill the same ten fields, so getView binds either type with one code path.
         */
        class ViewHolder{

            public TextView nameText;
            public TextView rateText;
            public TextView timeText;
            public TextView amountText;
            public TextView termText;
            public TextView statusText;
            public TextView rightButtonTv;

            public TextView leftButton;
            public TextView rightButton;

            public RelativeLayout leftLayout;
        }
    }

    /**
     * One row as parsed in handleLoadResult. Display values are kept as the server's strings and
     * shown as received. action, projectType and investId are ints that drive the adapter's layout
     * choice and onItemAction.
     */
    class DebtItem{

        public String projectName;
        public String projectRate;
        public String debtTime;
        public String debtAmount;
        public String debtStatus;
        public String debtDuration;
        public String noExchangeAmount;

        /**
         * The debt_action code used by getView and onItemAction.
         */
        public int action;
        public int projectType;
        /**
         * Sent with the delete request and passed to the detail screen.
         */
        public int investId;

        public String getNoExchangeAmount() {
            return noExchangeAmount;
        }

        public void setNoExchangeAmount(String noExchangeAmount) {
            this.noExchangeAmount = noExchangeAmount;
        }

        public int getInvestId() {
            return investId;
        }

        public void setInvestId(int investId) {
            this.investId = investId;
        }

        public String getProjectName() {
            return projectName;
        }

        public void setProjectName(String projectName) {
            this.projectName = projectName;
        }

        public int getProjectType() {
            return projectType;
        }

        public void setProjectType(int projectType) {
            this.projectType = projectType;
        }

        public String getProjectRate() {
            return projectRate;
        }

        public void setProjectRate(String projectRate) {
            this.projectRate = projectRate;
        }

        public int getAction() {
            return action;
        }

        public void setAction(int action) {
            this.action = action;
        }

        public String getDebtTime() {
            return debtTime;
        }

        public void setDebtTime(String debtTime) {
            this.debtTime = debtTime;
        }

        public void setDebtAmount(String debtAmount) {
            this.debtAmount = debtAmount;
        }

        public String getDebtAmount() {
            return debtAmount;
        }

        public void setDebtDuration(String debtDuration) {
            this.debtDuration = debtDuration;
        }

        public String getDebtDuration() {
            return debtDuration;
        }

        public void setDebtStatus(String debtStatus) {
            this.debtStatus = debtStatus;
        }

        public String getDebtStatus() {
            return debtStatus;
        }
    }

}
