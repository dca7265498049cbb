/*
 * Shows the rating summary and comment list for the item whose id the host activity's getOfcId
 * returns, and lets the user post a new comment rated 1, 2 or 3. Each network call runs on its own
 * new thread and sends an ApiResponse to a Handler created on the main thread: listHandler for
 * loading and submitHandler for posting. A successful post shows a dialog, and that dialog's
 * button loads the list again. Both result paths return early once the fragment has no activity.
 * The host must be an OFCInformationActivity, because the id comes from a cast to that class.
 */
package com.evvolin.framgent;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.adapter.CommentAdapter;
import com.evvolin.activity.OFCInformationActivity;
import com.evvolin.api.OfcApi;
import com.evvolin.base.BaseFragment;
import com.evvolin.model.ApiResponse;
import com.evvolin.model.ContactInfo;
import com.evvolin.util.AppUtils;
import com.evvolin.util.StringUtils;
import com.evvolin.view.OneButtonDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentOfcFragment extends BaseFragment {

	private RelativeLayout blueColumn;

	private TextView blueColumnText;

	private TextView totalCountText;

	private ListView commentList;
	private CommentAdapter commentAdapter;

	private TextView goodPercentText;
	private TextView goodCountText;
	private TextView middleCountText;
	private TextView badCountText;
	private TextView submitButton;

	private EditText messageInput;

	private RadioButton goodRadio;
	private RadioButton middleRadio;
	private RadioButton badRadio;

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fra_comment_ofc_layout,
				container, false);

		blueColumn = (RelativeLayout) layout
				.findViewById(R.id.fra_comment_ofc_blue_column1);
		// The header row is a shared item layout, so its title view is looked up inside blueColumn
		// rather than in the whole layout.
		blueColumnText = (TextView) blueColumn
				.findViewById(R.id.item_blue_column_tv);
		blueColumnText.setText("我要点评");
		totalCountText = (TextView) layout
				.findViewById(R.id.fra_comment_ofc_total_count);
		commentList = (ListView) layout.findViewById(R.id.fra_comment_ofc_lv);
		goodPercentText = (TextView) layout
				.findViewById(R.id.fra_comment_ofc_goodpercent);
		goodCountText = (TextView) layout
				.findViewById(R.id.fra_comment_ofc_tv_goodcount);
		middleCountText = (TextView) layout
				.findViewById(R.id.fra_comment_ofc_tv_middlecount);
		badCountText = (TextView) layout
				.findViewById(R.id.fra_comment_ofc_tv_badcount);
		submitButton = (TextView) layout
				.findViewById(R.id.fra_comment_ofc_tvbtn);

		messageInput = (EditText) layout
				.findViewById(R.id.fra_comment_ofc_message);

		goodRadio = (RadioButton) layout
				.findViewById(R.id.fra_comment_ofc_rb_good);
		middleRadio = (RadioButton) layout
				.findViewById(R.id.fra_comment_ofc_rb_middle);
		badRadio = (RadioButton) layout
				.findViewById(R.id.fra_comment_ofc_rb_bad);

		// 提交点评
		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// When no radio button is checked, the level stays "1". The mapping is good to
				// "1", middle to "2" and bad to "3".
				String commentLevel = "1";
				if (goodRadio.isChecked()) {
					commentLevel = "1";
				} else if (middleRadio.isChecked()) {
					commentLevel = "2";
				} else if (badRadio.isChecked()) {
					commentLevel = "3";
				}
				String commentDesc = messageInput.getText().toString();
				// isBlank also counts the literal text "null" as empty, but a string of spaces
				// passes this check.
				if (StringUtils.isBlank(commentDesc)) {
					OneButtonDialog.Builder builder = new OneButtonDialog.Builder(
							getActivity());
					builder.setMessage("请输入您的点评");
					builder.setTitle("温馨提示");
					builder.setPositiveButton("确定",
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.create().show();
				} else if (commentDesc.length() < 10) {
					OneButtonDialog.Builder builder = new OneButtonDialog.Builder(
							getActivity());
					builder.setMessage("点评内容要大于10个字");
					builder.setTitle("温馨提示");
					builder.setPositiveButton("确定",
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.create().show();

				} else {
					// This cast requires the host to be OFCInformationActivity. Its getOfcId()
					// supplies the id used for both the submit and the list requests.
					submitComment(
							((OFCInformationActivity) getActivity()).getOfcId(),
							commentLevel, commentDesc);
				}
			}
		});
		// The first load uses order "1", the same order used to reload after a successful post.
		loadComments(((OFCInformationActivity) getActivity()).getOfcId(), "1");

		return layout;

	}

	// 提交点评
	private void submitComment(final String ofcId, final String commentLevel,
			final String commentInfo) {

		new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					JSONObject commentofc = new JSONObject(OfcApi.addOfcComment(
							ofcId, commentLevel, commentInfo));
					Log.e("commentofc.toString()", commentofc.toString());

					Message msg = new Message();
					// Success and failure both read result_message. If that key is absent,
					// getString throws, the error is only printed, and no dialog appears.
					msg.obj = new ApiResponse(
							commentofc.getInt("result_code"), commentofc.getString("result_message"));
					submitHandler.sendMessage(msg);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();

	}

	/**
	 * Created without a Looper while the fragment is constructed on the main thread, so
	 * handleMessage runs there and can touch views.
	 */
	private Handler submitHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			handleSubmitResult((ApiResponse) msg.obj);
		}
	};

	private void handleSubmitResult(ApiResponse res) {
		// The reply can arrive after the fragment has left its activity. Returning here keeps the
		// dialog and the cast away from a null activity.
		if (getActivity() == null) {
			return;
		}
		if (res.getCode() == AppUtils.STATUS_OK) {

			OneButtonDialog.Builder builder = new OneButtonDialog.Builder(
					getActivity());
			builder.setMessage(res.getMessage());
			builder.setTitle("温馨提示");
			builder.setPositiveButton("确定",
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// loadComments is asynchronous, so notifyDataSetChanged runs on the
							// current adapter. The new rows arrive later through listHandler,
							// which installs a fresh adapter.
							loadComments(
									((OFCInformationActivity) getActivity())
											.getOfcId(), "1");
							if (commentAdapter != null) {
								commentAdapter.notifyDataSetChanged();
							}
						}
					});
			builder.create().show();
		} else {
			handleResponse(res);
		}

	}

	private void showCommentList(ApiResponse res) throws JSONException {

		// Every entry in result_list becomes one ContactInfo. If any of the five keys is missing
		// in any entry, a JSONException stops the whole list, and listHandler only prints it.
		List<ContactInfo> list = new ArrayList<>();
		// An empty list gives an empty adapter.
		for (int i = 0; i < res.getList().length(); i++) {
			ContactInfo comment = new ContactInfo();
			comment.setLevel(res.getList().getJSONObject(i)
					.getString("comment_level"));
			comment.setDesc(res.getList().getJSONObject(i)
					.getString("comment_desc"));
			comment.setTime(res.getList().getJSONObject(i)
					.getString("comment_time"));
			comment.setUserName(res.getList().getJSONObject(i)
					.getString("comment_user_name"));
			comment.setSource(res.getList().getJSONObject(i)
					.getString("comment_source"));
			list.add(comment);
		}
		// Each load builds a new adapter that replaces the old one, so rows are never appended
		// across loads.
		commentAdapter = new CommentAdapter(getActivity(), list);
		commentList.setAdapter(commentAdapter);
		commentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});
		AppUtils.setListViewHeightByChildren(commentList);
	}

	// 拿到评论的所有信息
	private void loadComments(final String ofcId, final String orderBy) {

		new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					JSONObject commentofc = new JSONObject(OfcApi.listOfcComments(
							ofcId, orderBy));
					Log.e("commentofc.toString()", commentofc.toString());

					Message msg = new Message();
					// A success reply must contain result_object, result_list and
					// result_page_count. If one is missing, the exception is only printed and no
					// message is sent.
					if (commentofc.getInt("result_code") == AppUtils.STATUS_OK) {

						msg.obj = new ApiResponse(
								commentofc.getInt("result_code"), commentofc
										.getJSONObject("result_object"),
								commentofc.getJSONArray("result_list"),
								commentofc.getInt("result_page_count"));

					} else {

						msg.obj = new ApiResponse(
								commentofc.getInt("result_code"), commentofc
										.getString("result_message"));
					}
					listHandler.sendMessage(msg);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();

	}

	private Handler listHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				handleListResult((ApiResponse) msg.obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	private void handleListResult(ApiResponse res) throws JSONException {
		if (getActivity() == null) {
			return;
		}
		if (res.getCode() == AppUtils.STATUS_OK) {
			// The total is the sum of the three counts, so 8 good, 1 middle and 1 bad show as
			// "（10）". good_rate is shown as the server sends it and is not computed from these
			// counts.
			int totalCount = res.getData().getInt("good_count")
					+ res.getData().getInt("middle_count")
					+ res.getData().getInt("bad_count");
			totalCountText.setText("（" + totalCount + "）");

			goodPercentText.setText(res.getData().getString("good_rate"));
			goodCountText.setText("好评（" + res.getData().getInt("good_count")
					+ "）");
			middleCountText.setText("中评（"
					+ res.getData().getInt("middle_count") + "）");
			badCountText.setText("差评（" + res.getData().getInt("bad_count")
					+ "）");

			// The summary is written before the list is built, so a malformed list entry still
			// leaves the counts on screen.
			showCommentList(res);
		} else {
			handleResponse(res);
		}

	}

}
