/*
 * Lets the user take a camera photo or pick a gallery image, sends it through the system crop
 * action, then decodes the cropped file, encodes it as Base64 PNG and uploads it on a worker
 * thread before showing the server's message. The steps chain through onActivityResult by request
 * code: 1 for the gallery pick, 2 for the camera shot and 3 for the crop. The codes used in
 * pickImage, launchCamera and cropImage must match the checks there. cameraImagePath is set before
 * the camera starts and is kept in saved state, and cropImage must set cropOutputUri before the
 * crop result is read.
 */
package com.evvolin.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.evvolin.R;
import com.evvolin.api.AccountApi;
import com.evvolin.base.BaseActivity;
import com.evvolin.model.ApiResponse;
import com.evvolin.permission.PermissionUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadDialogActivity extends BaseActivity implements View.OnClickListener {

    private String logTag = "UploadDialogActivity";

    private Button cameraButton, pictureButton, cancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the camera output path saved in onSaveInstanceState, so a recreated activity
        // still knows which file to crop when the camera returns with request code 2.
        if (savedInstanceState != null) {
            cameraImagePath = savedInstanceState.getString("cameraImagePath");
        }
        // Window features must be requested before setContentView builds the window decor, so this
        // line cannot move below it.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.upload_person_icon);

        initViews();
        setListeners();
    }

    private void initViews() {
        cameraButton = (Button) findViewById(R.id.upload_btn_camera);
        pictureButton = (Button) findViewById(R.id.upload_btn_picture);
        cancelButton = (Button) findViewById(R.id.upload_btn_cancel);
    }

    private void setListeners() {
        cameraButton.setOnClickListener(this);
        pictureButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.upload_btn_camera:
                // The camera only starts after the permission callback reports a grant. A denial
                // closes the whole screen instead of leaving it open.
                this.requestPermissions(PermissionUtil.cameraPermissions, false, new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        launchCamera();
                    }

                    @Override
                    public void onDenied() {
                        finish();
                    }
                });
                break;
            case R.id.upload_btn_picture:
                pickImage();
                break;
            case R.id.upload_btn_cancel:
                finish();
                break;
        }
    }

    private void launchCamera() {
        // The photo goes to a fixed file in the external storage root. The request code 2 branch
        // reads it back from that path, not from the returned intent.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        //加载路径
        cameraImagePath = Environment.getExternalStorageDirectory().toString() + "/aaaa.jpg";
        File file = new File(cameraImagePath);
        Uri uri = getFileUri(this, file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, 2);
    }

    /**
     * 将文件转换成Uri，返回的是file://××
     */
    private Uri getFileUri(Context context, File file) {
        if (null == context || null == file) {
            throw new NullPointerException();
        }
        Uri uri;
        if (Build.VERSION.SDK_INT >= 24) {
            uri = Uri.fromFile(file);
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    private void pickImage() {
        // ACTION_PICK on the external images collection returns the chosen item's Uri in
        // data.getData() under request code 1.
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, 1);
    }

    /**
     * Absolute path of the camera output file. It is null until launchCamera runs or saved state
     * restores it.
     */
    private String cameraImagePath;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("cameraImagePath", cameraImagePath);
    }

    /**
     * The network call and JSON parsing run off the main thread, and the parsed result_code and
     * result_message reach handler as an ApiResponse. On IOException or JSONException only a stack
     * trace is printed and no message is sent, so no toast appears.
     */
    private void uploadImage(final String imageData) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(AccountApi.uploadAvatar(imageData));
                    Log.e(logTag, jsonObject.toString());
                    Message message = new Message();
                    message.obj = new ApiResponse(jsonObject.getInt("result_code"), jsonObject.getString("result_message"));
                    handler.sendMessage(message);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Created with the no-argument constructor while the activity is being built on the main
     * thread, so it runs on the main looper and handleUploadResult may touch the UI.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            handleUploadResult((ApiResponse) msg.obj);
        }
    };

    private void handleUploadResult(ApiResponse response) {
        Toast.makeText(UploadDialogActivity.this, response.getMessage(), Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * 将bitmap转成base64格式
     */
    private String encodeBitmapToBase64(Bitmap bitmap) {
        // Returns null if the stream close throws. Otherwise it returns the whole bitmap as PNG
        // bytes encoded with NO_WRAP, so the string contains no line breaks.
        String base64 = null;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            byte[] bytes = byteArrayOutputStream.toByteArray();
            base64 = Base64.encodeToString(bytes, 0, bytes.length, Base64.NO_WRAP);
            byteArrayOutputStream.close();
            Log.e("UploadDialogActicity", base64);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return base64;
    }

    private Uri cropOutputUri;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any result other than RESULT_OK skips every step and leaves the dialog open. A gallery
        // result with null data also falls through to super.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1 && data != null) {
                cropImage(data.getData());
                return;
            } else if (requestCode == 2) {
                // The camera result is read from the path chosen in launchCamera, so data is not
                // checked in this branch.
                cropImage(Uri.fromFile(new File(cameraImagePath)));
                return;
            } else if (requestCode == 3) {
                if (data != null) {
                    Bitmap cropBitmap = null;
                    InputStream inputStream = null;
                    try {
                        // cropImage sets return-data to false, so the cropped image is read from
                        // cropOutputUri. If that file cannot be opened, cropBitmap stays null and
                        // nothing is uploaded.
                        inputStream = getContentResolver().openInputStream(cropOutputUri);
                        cropBitmap = BitmapFactory.decodeStream(inputStream);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (cropBitmap != null) {
                        uploadImage(encodeBitmapToBase64(cropBitmap));
                    }
                }
                // The screen finishes here whether or not an upload started. A running upload
                // thread still delivers its result to handler afterwards, which shows the toast
                // and calls finish again.
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private Bitmap getBitmapFromIntent(Intent intent) {
        // Returns the Parcelable stored under the "data" extra, or null when the intent has no
        // extras.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            return extras.getParcelable("data");
        }
        return null;
    }

    public void cropImage(Uri uri) {
        // Asks for a square crop (aspect 1:1) scaled to 150 by 150 and written as JPEG to
        // small.jpg in the external storage root. cropOutputUri keeps that location for the
        // request code 3 branch.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        cropOutputUri = Uri.parse("file:///" + Environment.getExternalStorageDirectory().getPath() + "/small.jpg");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropOutputUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("return-data", false);
        startActivityForResult(intent, 3);
    }
}
