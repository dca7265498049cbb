/*
 * Asks the user to answer the three security questions again and sends the answers for
 * verification. The question texts are read from the hosting MySafeCenterActivity when the view is
 * created. A tap on the submit view reads the three answers without local checks and starts a
 * worker thread that calls SecurityApi.verifySecurityQuestions. The ApiResponse reaches
 * resultHandler, whose handleResult notifies the activity through QuestionSaveCallback on
 * STATUS_OK or shows the server message otherwise, so the host must be a MySafeCenterActivity that
 * also implements QuestionSaveCallback.
 */
package com.evvolin.framgent;

import android.app.Fragment;
import android.content.DialogInterface;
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
import com.evvolin.activity.MySafeCenterActivity;
import com.evvolin.api.SecurityApi;
import com.evvolin.model.ApiResponse;
import com.evvolin.view.OneButtonDialog;
import com.evvolin.util.AppUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 请重新确认安全问题
 */
public class MysafecenterSetQuestionAgainFragment extends Fragment {

    private TextView question1View, question2View, question3View;
    private EditText answer1Input, answer2Input, answer3Input;
    private TextView submitView;

    /**
     * Created with no Looper, so it binds to the thread that constructs the fragment, and
     * handleResult can build dialogs there.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // This catch of JSONException compiles only because handleResult declares that
            // exception, so the two must change together.
            try {
                // Only requestVerifyQuestions sends to this handler, so message.obj is always an
                // ApiResponse.
                handleResult((ApiResponse) message.obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        };
    };

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bindViews must run first, because fillQuestions writes to the question views and
        // attaches the submit listener.
        View view = inflater.inflate(R.layout.fra_mysafecenter_set_question_again_layout, container, false);
        bindViews(view);
        fillQuestions();
        return view;
    }

    private void bindViews(View view) {
        question1View = (TextView)view.findViewById(R.id.fra_mysafecenter_set_question_again_question1);
        question2View = (TextView)view.findViewById(R.id.fra_mysafecenter_set_question_again_question2);
        question3View = (TextView)view.findViewById(R.id.fra_mysafecenter_set_question_again_question3);
        answer1Input = (EditText)view.findViewById(R.id.fra_mysafecenter_set_question_again_answer1);
        answer2Input = (EditText)view.findViewById(R.id.fra_mysafecenter_set_question_again_answer2);
        answer3Input = (EditText)view.findViewById(R.id.fra_mysafecenter_set_question_again_answer3);
        submitView = (TextView)view.findViewById(R.id.act_mysafecenter_set_question_again_tvbtn);
    }

    /*
     * 填充问题
     */
    private void fillQuestions() {
        // The cast throws ClassCastException unless the host is a MySafeCenterActivity. The texts
        // are copied once, so later changes to the activity's fields do not reach these views.
        question1View.setText(((MySafeCenterActivity)getActivity()).question1);
        question2View.setText(((MySafeCenterActivity)getActivity()).question2);
        question3View.setText(((MySafeCenterActivity)getActivity()).question3);
        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void submit() {
        // The answers go out as typed, with no length or empty checks; empty strings are sent as
        // they are.
        String answer1 = answer1Input.getText().toString();
        String answer2 = answer2Input.getText().toString();
        String answer3 = answer3Input.getText().toString();

        requestVerifyQuestions(answer1, answer2, answer3);
    }

    private void requestVerifyQuestions(final String answer1, final String answer2, final String answer3) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // IO and JSON failures send the network message, which the handler shows.
                    JSONObject json = new JSONObject(SecurityApi.verifySecurityQuestions(answer1, answer2, answer3));
                    Message message = new Message();
                    Log.e("json.toString()", json.toString());
                    message.obj = new ApiResponse(json.getInt("result_code"), json.getString("result_message"));
                    resultHandler.sendMessage(message);
                } catch (IOException e) {
                    e.printStackTrace();
                    resultHandler.sendMessage(resultHandler.obtainMessage(0, new ApiResponse(1, "网络异常，请稍后重试")));
                } catch (JSONException e) {
                    e.printStackTrace();
                    resultHandler.sendMessage(resultHandler.obtainMessage(0, new ApiResponse(1, "网络异常，请稍后重试")));
                }
            }
        }).start();
    }

    private void handleResult(ApiResponse response) throws JSONException {
        // Returning here keeps the callback cast and the dialog from running when the fragment no
        // longer has a host activity.
        if (getActivity() == null) {
            return;
        }
        if (response.getCode() == AppUtils.STATUS_OK) {
            // The cast requires the host activity to implement QuestionSaveCallback; what follows
            // success is decided by its onQuestionsSaved.
            QuestionSaveCallback callback = (QuestionSaveCallback) getActivity();
            callback.onQuestionsSaved();
        } else {
            OneButtonDialog.Builder builder = new OneButtonDialog.Builder(getActivity());
            builder.setMessage(response.getMessage());
            builder.setTitle("温馨提示");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    /**
     * Implemented by the host activity to learn that the answers were accepted; handleResult calls
     * it only on STATUS_OK.
     */
    public interface QuestionSaveCallback {
        void onQuestionsSaved();
    }
}
