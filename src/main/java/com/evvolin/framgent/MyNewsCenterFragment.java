/*
 * Shows the user's station messages in a paged list with pull-to-refresh and load-more, plus a
 * back button and a link to message settings. requestNews fetches one page on a worker thread and
 * tags the message with the page number in arg1. The main-thread handler passes the reply to
 * handleNewsResult, which fills the messages list shared with NewsAdapter, then ends the list's
 * loading state. currentPage and totalPages are shared between the refresh callbacks, the result
 * handler and postLoadFailed, which rolls currentPage back when a later page fails.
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
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.evvolin.R;
import com.evvolin.activity.MyNewsCenterActivity;
import com.evvolin.api.MessageApi;
import com.evvolin.base.BaseFragment;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.AppUtils;
import com.evvolin.view.StationNewsListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overview：消息中心，分页显示站内消息
 *
 */
public class MyNewsCenterFragment extends BaseFragment {

    private String tag = "MyNewsCenterFragment";

    private ImageButton backButton;
    private TextView settingText;
    //消息列表
    private StationNewsListView listView;
    //消息列表适配器
    private NewsAdapter adapter;
    /**
     * This is the same list object that NewsAdapter holds, so changes made here appear after
     * notifyDataSetChanged.
     */
    private ArrayList<NewsMessage> messages;
    private NewsMessage message;

    //当前页数，总页数，默认：1、1
    private int currentPage = 1;
    /**
     * Overwritten from every response's page count and checked in onLoadMore.
     */
    private int totalPages = 1;


    @Override
    public
    @Nullable
    View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fra_my_news_center_layout, container, false);


        bindViews(view);
        setupViews();

        return view;
    }

    private void bindViews(View view) {

        backButton = (ImageButton) view.findViewById(R.id.fra_my_news_center_title_back_iB);
        settingText = (TextView) view.findViewById(R.id.fra_my_news_center_setting);

        listView = (StationNewsListView) view.findViewById(R.id.fra_mynewscenter_stationmessage_lv);

    }

    private void setupViews() {
        //点击返回, 关闭界面
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back closes the whole hosting activity, not just this fragment.
                getActivity().finish();
            }
        });
        //点击设置，跳转消息设置界面
        settingText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MyNewsCenterActivity.class);
                Bundle bundle = new Bundle();
                // Opens MyNewsCenterActivity with index 1 for the settings screen.
                bundle.putInt("index", 1);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // handleNewsResult and the handler use messages, adapter and listView, so this first reply
        // must be processed only after the lines below have set them.
        requestNews(currentPage);

        messages = new ArrayList<NewsMessage>();
        // The adapter reads directly from messages, so it holds no copy of its own.
        adapter = new NewsAdapter(getActivity(), messages);
        listView.setAdapter(adapter);

        listView.setOnRefreshListener(new StationNewsListView.RefreshListener() {
            @Override
            public void onRefresh() {
                // Page 1 is requested again; handleNewsResult clears the list for page 1, so a
                // refresh replaces the list instead of appending to it.
                currentPage = 1;
                requestNews(currentPage);
            }

            @Override
            public void onLoadMore() {
                // The page advances before the check: with totalPages 3 and currentPage 2, page 3
                // is requested, and the next load-more makes currentPage 4 and goes to the else
                // branch.
                currentPage += 1;
                if (currentPage <= totalPages) {
                    requestNews(currentPage);
                } else {
                    // currentPage stays past totalPages here, so each later load-more also ends in
                    // this branch until onRefresh resets it to 1.
                    Toast.makeText(getActivity(), "没有更多内容", Toast.LENGTH_SHORT).show();
                    listView.onRefreshComplete();
                }
            }
        });

    }

    //请求消息列表
    private void requestNews(final int page) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject resultJSON = new JSONObject(MessageApi.getMessageItems(page));
                    Log.e(tag, resultJSON.toString() + "");

                    Message message = new Message();
                    // arg1 carries the requested page so that handleNewsResult can tell a first
                    // page, which clears the list, from a later one, which appends.
                    message.arg1 = page;
                    // A success reply carries result_list and result_page_count; any other code
                    // carries only result_message.
                    if (resultJSON.getInt("result_code") == AppUtils.STATUS_OK) {
                        message.obj = new ApiResponse(resultJSON.getInt("result_code"),
                                resultJSON.getJSONArray("result_list"),
                                resultJSON.getInt("result_page_count"));

                    } else {
                        message.obj = new ApiResponse(resultJSON.getInt("result_code"),
                                resultJSON.getString("result_message"));
                    }

                    handler.sendMessage(message);
                } catch (IOException e) {
                    // On an error no message is sent; postLoadFailed calls onRefreshComplete for
                    // this request.
                    postLoadFailed(page);
                    e.printStackTrace();
                } catch (JSONException e) {
                    postLoadFailed(page);
                    e.printStackTrace();
                }
            }
        }).start();

    }

    private void postLoadFailed(final int page) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listView.onRefreshComplete();
                // Only a failed later page that is still the current one is undone: if page 3
                // fails while currentPage is 3, it becomes 2, so the next load-more asks for page
                // 3 again.
                if (page > 1 && currentPage == page) {
                    currentPage = page - 1;
                }
            }
        });
    }

    //处理消息列表请求结果
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The list is refreshed and the loading indicator ended even if handleNewsResult
            // throws.
            try {
                handleNewsResult((ApiResponse) msg.obj, msg.arg1);
                adapter.notifyDataSetChanged();
                listView.onRefreshComplete();
            } catch (JSONException e) {
                adapter.notifyDataSetChanged();
                listView.onRefreshComplete();
                e.printStackTrace();
            }
        }
    };

    //处理消息列表
    private void handleNewsResult(ApiResponse result, int page) throws JSONException {

        //总页数
        totalPages = result.getPage();
        if (result.getCode() == AppUtils.STATUS_OK) {
            // Page 1 replaces the list; later pages are added after what is already shown.
            if (page == 1)
                messages.clear();
            for (int i = 0; i < result.getList().length(); i++) {
                // One NewsMessage is built per element of result_list, from its message_id,
                // message_time, message_desc and message_type keys; a missing key throws
                // JSONException.
                message = new NewsMessage();
                message.setId(result.getList().getJSONObject(i).getInt("message_id"));
                message.setTime(result.getList().getJSONObject(i).getString("message_time"));
                message.setDesc(result.getList().getJSONObject(i).getString("message_desc"));
                message.setType(result.getList().getJSONObject(i).getString("message_type"));
                messages.add(message);

            }

        } else if (result.getCode() == AppUtils.STATUS_NOT_FOUND) {
            //不做处理
        } else {
            // Every other code is passed to the base class's handleResponse.
            handleResponse(result);
        }

    }


    /**
     * Plain holder for one station message, filled in handleNewsResult and read by
     * NewsAdapter.getView.
     */
    class NewsMessage {
        private int id;
        private String time;
        private String desc;
        private String type;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    class NewsAdapter extends BaseAdapter {
        /**
         * A single holder field is reused and reassigned on every getView call.
         */
        ViewHolder holder = null;
        private LayoutInflater inflater;
        private List<NewsMessage> messages;
        private Context context;

        public NewsAdapter(Context context, List<NewsMessage> messages) {
            this.context = context;
            inflater = LayoutInflater.from(this.context);
            this.messages = messages;
        }


        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row view is inflated only when none is offered for reuse; its TextViews are
            // looked up once and cached in the tag for later calls.
            if (convertView == null) {
                holder = new ViewHolder();
                // The row is inflated without a parent, so layout params set on its root are not
                // applied.
                convertView = inflater.inflate(R.layout.item_fra_mynewscenter_stationmessage_layout, null);
                holder.descText = (TextView) convertView
                        .findViewById(R.id.item_fra_mynewscenter_stationmessage_desc);
                holder.timeText = (TextView) convertView
                        .findViewById(R.id.item_fra_mynewscenter_stationmessage_time);
                holder.typeText = (TextView) convertView
                        .findViewById(R.id.item_fra_mynewscenter_stationmessage_type);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.descText.setText(messages.get(position).getDesc());
            holder.timeText.setText(messages.get(position).getTime());
            holder.typeText.setText(messages.get(position).getType());


            return convertView;
        }

        public final class ViewHolder {
            public TextView descText;
            public TextView timeText;
            public TextView typeText;
        }

    }

}
