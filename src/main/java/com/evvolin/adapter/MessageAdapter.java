/*
 * Lists alert settings, one row per PageInfo, with a title picked by push type and a content line
 * naming the delivery channels. getView recycles rows through a ViewHolder kept in the shared
 * holder field, then calls buildTypeLabel and updateContentVisibility for the position. Both of
 * those read the same record and the holder, so they must run only after the holder is set for
 * that row. buildTypeLabel maps the four 0/1 flags to a fixed, ordered channel list, and an empty
 * result hides the content line.
 */
package com.evvolin.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.model.PageInfo;

import java.util.List;

/**
 * Binds each PageInfo as one alert row. getPushType picks the title, and four 0/1 flags pick the list
 * of delivery channels shown under it.
 */
public class MessageAdapter extends BaseAdapter {

    private Context context;
    private List<PageInfo> items;
    /**
     * Shared between getView and updateContentVisibility. getView must set it for the current row
     * before the helper runs, because the helper looks up no view of its own.
     */
    ViewHolder holder;


    public MessageAdapter(Context context, List<PageInfo> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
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
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.item_fra_mynewscenter_alertservice_layout, null);
            holder.titleView = (TextView) convertView.findViewById(R.id.item_mynews_alertservice_title);
            holder.contentView = (TextView) convertView.findViewById(R.id.item_mynews_alertservice_content);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Only codes 2 to 6 are handled. Any other code clears the title and hides the content,
        // so a recycled row does not keep the previous item's text.
        switch (items.get(position).getPushType()) {
            case 2:
                holder.titleView.setText("项目还息和还本");
                // Each type case runs buildTypeLabel up to three times, for the text, the
                // visibility check and the log. Each run rechecks all four flags.
                holder.contentView.setText(buildTypeLabel(position));
                updateContentVisibility(position);
                // Logs the position followed by the label at error level on every bind; for
                // example, position 3 with label 手机短信 logs "3手机短信".
                Log.e("项目还息和还本", position + buildTypeLabel(position));
                break;
            case 3:
                holder.titleView.setText("新项目上线");
                holder.contentView.setText(buildTypeLabel(position));
                updateContentVisibility(position);
                Log.e("新项目上线", position + buildTypeLabel(position));

                break;
            case 4:
                holder.titleView.setText("充值");
                holder.contentView.setText(buildTypeLabel(position));
                updateContentVisibility(position);
                Log.e("充值", position + buildTypeLabel(position));

                break;
            case 5:
                holder.titleView.setText("提现");
                holder.contentView.setText(buildTypeLabel(position));
                updateContentVisibility(position);
                Log.e("提现", position + buildTypeLabel(position));

                break;
            case 6:
                holder.titleView.setText("项目出让成功");
                holder.contentView.setText(buildTypeLabel(position));
                updateContentVisibility(position);
                Log.e("项目出让成功", position + buildTypeLabel(position));

                break;
            default:
                holder.titleView.setText("");
                holder.contentView.setText("");
                holder.contentView.setVisibility(View.GONE);
                break;


        }
        return convertView;
    }
    /**
     * Hides the content view when the label is empty and shows it otherwise, so a reused row that
     * was hidden becomes visible again when its new label has text.
     */
    private void updateContentVisibility(int position) {
        if (buildTypeLabel(position).equals("")) {
            holder.contentView.setVisibility(View.GONE);
        }else {
            holder.contentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each flag is one channel: app is App通知, sms is 手机短信, message is 站内消息 and wechat
     * is 微信提醒. Names are joined with "、". For example, app 1, sms 0, message 1 and
     * wechat 1 give "站内消息、微信提醒、App通知". Only values 0 and 1 match.
     */
    private String buildTypeLabel(int position) {
        // With app 0, the case where sms, message and wechat are all 0 matches no branch here and
        // falls through to the empty string. For example, sms 1, message 0 and wechat 1 give
        // 手机短信、微信提醒.
        if (items.get(position).getApp() == 0) {
            if (items.get(position).getSms() == 0
                    && items.get(position).getMessage() == 0
                    && items.get(position).getWechat() == 1) {
                return "微信提醒";
            }else if (items.get(position).getSms() == 0
                    && items.get(position).getMessage() == 1
                    && items.get(position).getWechat() == 0) {
                return "站内消息";
            }else if (items.get(position).getSms() == 0
                    && items.get(position).getMessage() == 1
                    && items.get(position).getWechat() == 1) {
                return "站内消息" +"、" + "微信提醒";
            }else if (items.get(position).getSms() == 1
                    && items.get(position).getMessage() == 0
                    && items.get(position).getWechat() == 0) {
                return "手机短信";
            }else if (items.get(position).getSms() == 1
                    && items.get(position).getMessage() == 0
                    && items.get(position).getWechat() == 1) {
                return "手机短信" +"、" + "微信提醒";
            }else if (items.get(position).getSms() == 1
                    && items.get(position).getMessage() == 1
                    && items.get(position).getWechat() == 0) {
                return "手机短信"+"、" + "站内消息";
            }else if (items.get(position).getSms() == 1
                    && items.get(position).getMessage() == 1
                    && items.get(position).getWechat() == 1) {
                return "手机短信"+"、" + "站内消息" +"、" + "微信提醒";
            }
        }
        // With app 1, App通知 always comes last and 微信提醒 comes just before it, so the order
        // differs from the app 0 branch.
        if (items.get(position).getApp() == 1) {
            if (items.get(position).getSms() == 0
                    && items.get(position).getMessage() == 0
                    && items.get(position).getWechat() == 0) {
                return "App通知";
            }else if (items.get(position).getSms() == 0
                    && items.get(position).getMessage() == 0
                    && items.get(position).getWechat() == 1) {
                return "微信提醒" +"、" + "App通知";
            }else if (items.get(position).getSms() == 0
                    && items.get(position).getMessage() == 1
                    && items.get(position).getWechat() == 0) {
                return "站内消息"+ "、" + "App通知";
            }else if (items.get(position).getSms() == 0
                    && items.get(position).getMessage() == 1
                    && items.get(position).getWechat() == 1) {
                return "站内消息" +"、" + "微信提醒" +"、" + "App通知";
            }else if (items.get(position).getSms() == 1
                    && items.get(position).getMessage() == 0
                    && items.get(position).getWechat() == 0) {
                return "手机短信"+ "、" + "App通知";
            }else if (items.get(position).getSms() == 1
                    && items.get(position).getMessage() == 0
                    && items.get(position).getWechat() == 1) {
                return "手机短信" +"、" + "微信提醒" +"、" + "App通知";
            }else if (items.get(position).getSms() == 1
                    && items.get(position).getMessage() == 1
                    && items.get(position).getWechat() == 0) {
                return "手机短信"+"、" + "站内消息" +"、" + "App通知";
            }else if (items.get(position).getSms() == 1
                    && items.get(position).getMessage() == 1
                    && items.get(position).getWechat() == 1) {
                return "手机短信"+"、" + "站内消息" +"、" + "微信提醒" + "、" + "App通知";
            }
        }
        // Reached when app is neither 0 nor 1, when all four flags are 0, or when any flag holds
        // another value; the empty label hides the content view.
        return "";
    }

    /**
     * Caches the title and content views of one row so a recycled row avoids findViewById.
     */
    static class ViewHolder {
        TextView titleView;
        TextView contentView;

    }

}
