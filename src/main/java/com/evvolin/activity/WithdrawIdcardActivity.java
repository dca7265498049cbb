/*
 * Lets the user photograph the front and back of an ID card and upload both images. A capture
 * button first checks storage and camera permissions, then starts CameraActivity for a result
 * (4097 front, 4098 back); if the permissions are missing, it requests them and starts the camera
 * from onRequestPermissionsResult instead. onActivityResult decodes and rotates the returned
 * image, shows it, and keeps it as a Base64 string in frontBase64 or backBase64. Submitting sends
 * both strings from a worker thread, and the reply returns through the Handler to the main thread,
 * where success opens MyCapitalActivity and anything else goes to handleResponse.
 */
package com.evvolin.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvolin.R;
import com.evvolin.api.CapitalApi;
import com.evvolin.base.BaseActivity;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.AppUtils;
import com.evvolin.util.ImageUtils;
import com.evvolin.util.StringUtils;
import com.evvolin.view.OneButtonDialog;
import com.evvolin.view.camera.CameraActivity;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawIdcardActivity extends BaseActivity implements View.OnClickListener {
    private static String TAG = "WithdrawIdcardActivity";
    private RelativeLayout titleLayout;
    private TextView titleTv;
    private ImageButton titleBackIB;
    private ImageButton titleHomeIB;
    private ImageView ivFront;
    private ImageView ivBack;
    private TextView btnFront;
    private TextView btnBack;
    private TextView btnSubmit;
    private TextView tvDrop;
    /**
     * Permission request codes, kept apart from the 4097 and 4098 activity request codes so
     * onRequestPermissionsResult knows which side to open the camera for once the user answers.
     */
    private int requestCodeFront = 3000;
    private int requestCodeBack = 3001;
    /**
     * Base64 of the latest capture for each side. An empty string means that side has not been
     * captured, and uploadIdcard will not send until both are filled. A new capture overwrites the
     * old value.
     */
    private String frontBase64 = "";
    private String backBase64 = "";
    /**
     * Built with the no-argument constructor while the activity is created on the main thread, so
     * it is bound to the main looper and handleMessage runs there; the worker thread in
     * uploadIdcard hands its ApiResponse back through it. Loading is hidden on both the normal and
     * the JSONException path.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                hideLoading();
                handleUploadResult((ApiResponse) msg.obj);
            } catch (JSONException e) {
                hideLoading();
                e.printStackTrace();
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The starting intent must carry extras, because the bundle is dereferenced directly.
        // getInt returns 0 for an absent key, so a missing "drop" behaves like 0 and shows the
        // drop link.
        Bundle bundle = this.getIntent().getExtras();
        int flag = bundle.getInt("drop");

        this.setContentView(R.layout.act_withdraw_idcard_layout);

        titleLayout = (RelativeLayout) this.findViewById(R.id.act_withdraw_idcard_title);
        titleTv = (TextView) titleLayout.findViewById(R.id.title_tv);
        titleBackIB = (ImageButton) titleLayout.findViewById(R.id.title_back_iB);
        titleHomeIB = (ImageButton) titleLayout.findViewById(R.id.title_home_iB);
        titleHomeIB.setVisibility(View.INVISIBLE);
        titleBackIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WithdrawIdcardActivity.this.finish();
            }
        });
        titleTv.setText("上传身份证");
        ivFront = (ImageView) this.findViewById(R.id.act_withdraw_idcard_front_iv);
        ivBack = (ImageView) this.findViewById(R.id.act_withdraw_idcard_back_iv);
        btnFront = (TextView) this.findViewById(R.id.act_withdraw_idcard_front_btn);
        btnBack = (TextView) this.findViewById(R.id.act_withdraw_idcard_back_btn);
        btnSubmit = (TextView) this.findViewById(R.id.act_withdraw_idcard_tvbtn);
        tvDrop = (TextView) this.findViewById(R.id.act_withdraw_idcard_drop);

        ivFront.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        btnFront.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
        tvDrop.setOnClickListener(this);


        // Only a flag of 0 shows tvDrop; any other value hides it with INVISIBLE, which keeps its
        // space in the layout.
        if (flag == 0) {
            tvDrop.setVisibility(View.VISIBLE);
        } else {
            tvDrop.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // One intent is built up front and used by both capture cases. The front button sends
        // "flag" 0 with request code 4097, and the back button sends "flag" 1 with 4098, which
        // decides where onActivityResult stores the image.
        Intent intent = new Intent(this, CameraActivity.class);
        switch (v.getId()) {
            case R.id.act_withdraw_idcard_back_btn:
                // With both permissions granted the camera opens at once; otherwise the request is
                // made with requestCodeBack, and the camera is started later from
                // onRequestPermissionsResult.
                if (checkPermissions()) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("flag", 1);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 4098);
                } else {
                    ActivityCompat.requestPermissions(WithdrawIdcardActivity.this, new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA
                    }, requestCodeBack);
                }
                break;
            case R.id.act_withdraw_idcard_drop:
                // Skips the upload but ends the same way as a successful one in
                // handleUploadResult: it sets AppUtils.debugMode, opens MyCapitalActivity with
                // index 4 and closes this screen.
                AppUtils.debugMode = true;

                Intent intent1 = new Intent(this, MyCapitalActivity.class);
                Bundle bundle1 = new Bundle();
                bundle1.putInt("index", 4);
                intent1.putExtras(bundle1);
                startActivity(intent1);
                finish();
                break;
            case R.id.act_withdraw_idcard_front_btn:
                if (checkPermissions()) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("flag", 0);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 4097);
                } else {
                    ActivityCompat.requestPermissions(WithdrawIdcardActivity.this, new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA
                    }, requestCodeFront);
                }
                break;
            case R.id.act_withdraw_idcard_tvbtn:
                uploadIdcard();
                break;
            default:
                break;
        }
    }

    private void uploadIdcard() {
        // If either side is still empty, a one-button prompt appears and nothing is sent; the
        // loading indicator is shown only when both images exist.
        if (StringUtils.isEmpty(backBase64) || StringUtils.isEmpty(frontBase64)) {
            OneButtonDialog.Builder builder = new OneButtonDialog.Builder(this);
            builder.setMessage("请拍照后上传");
            builder.setTitle("温馨提示");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } else {
            showLoading();
            // The network call runs off the main thread. Its reply is parsed as JSON, and
            // result_code and result_message are wrapped in an ApiResponse and posted to handler.
            // An IOException, or a reply that is not JSON or lacks those keys, lands in the catch
            // blocks, which hide loading without posting anything, so neither the next screen nor
            // handleResponse follows.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject(
                                CapitalApi.uploadIdCardPhoto(frontBase64, backBase64));
                        Message msg = new Message();
                        Log.e(TAG, jsonObject.toString());
                        if (jsonObject.getInt("result_code") == AppUtils.STATUS_OK) {
                            msg.obj = new ApiResponse(jsonObject.getInt("result_code"), jsonObject.getString("result_message"));
                        } else {
                            msg.obj = new ApiResponse(jsonObject.getInt("result_code"), jsonObject.getString("result_message"));
                        }
                        handler.sendMessage(msg);
                    } catch (IOException e) {
                        hideLoading();
                        e.printStackTrace();
                    } catch (JSONException e) {
                        hideLoading();
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Code 0 opens MyCapitalActivity at index 4 and closes this screen. Any other code goes to
     * handleResponse.
     */
    private void handleUploadResult(ApiResponse response) throws JSONException {
        if (response.getCode() == AppUtils.STATUS_OK) {
            AppUtils.debugMode = true;

            Intent intent = new Intent(this, MyCapitalActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("index", 4);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        } else {
            handleResponse(response);
        }
    }

    private Boolean checkPermissions() {

        // True only when both WRITE_EXTERNAL_STORAGE and CAMERA are granted, so one missing
        // permission sends either capture button down the request path.
        if (ContextCompat.checkSelfPermission(WithdrawIdcardActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(WithdrawIdcardActivity.this,
                        Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Ignores grantResults and re-queries the current permission state, so a partial grant (camera
     * allowed, storage denied) still ends in the denial toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == requestCodeFront) {
            // Both storage and camera must be granted before the camera is opened.
            if (checkPermissions()) {
                Intent intent = new Intent(this, CameraActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("flag", 0);
                intent.putExtras(bundle);
                startActivityForResult(intent, 4097);
            } else {
                Toast.makeText(this, "Permission Denied", Toast.LENGTH_SHORT).show();
            }
        }
        if (requestCode == requestCodeBack) {
            if (checkPermissions()) {
                Intent intent = new Intent(this, CameraActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("flag", 1);
                intent.putExtras(bundle);
                startActivityForResult(intent, 4098);
            } else {
                Toast.makeText(this, "Permission Denied", Toast.LENGTH_SHORT).show();
            }
        }
        // Runs after the local handling of both codes; any other request code is only passed on to
        // the superclass.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked. A result is used whenever it carries a data URI, and a return
        // with no data leaves the earlier preview and Base64 string in place.
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap photo = null;
        switch (requestCode) {
            case 4097:
                // 正面
                if (data != null && data.getData() != null) {
                    // The URI is resolved to a file so the rotation can be read from its path. The
                    // decoded bitmap is turned by that many degrees, shown in ivFront and encoded
                    // as frontBase64, so the preview and the uploaded image are the same bitmap.
                    File file = ImageUtils.getFileFromUri(this, data.getData());
                    try {
                        photo = ImageUtils.getBitmapFromUri(WithdrawIdcardActivity.this, Uri.fromFile(file));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Bitmap bitmap = ImageUtils.rotateBitmap(photo, ImageUtils.readPictureDegree(file.getAbsolutePath()));
                    ivFront.setImageBitmap(bitmap);
                    frontBase64 = ImageUtils.bitmapToBase64(bitmap);
                }

                break;
            case 4098:
                // 反面
                if (data != null && data.getData() != null) {
                    // Same steps as the front case, but the result goes into ivBack and
                    // backBase64.
                    File file = ImageUtils.getFileFromUri(this, data.getData());
                    try {
                        photo = ImageUtils.getBitmapFromUri(WithdrawIdcardActivity.this, Uri.fromFile(file));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    Bitmap bitmap = ImageUtils.rotateBitmap(photo, ImageUtils.readPictureDegree(file.getAbsolutePath()));

                    ivBack.setImageBitmap(bitmap);
                    backBase64 = ImageUtils.bitmapToBase64(bitmap);
                }
                break;
            default:
                break;
        }
    }
}
