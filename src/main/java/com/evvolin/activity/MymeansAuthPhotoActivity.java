/*
 * Collects a real name, an ID number and camera photos of the front and back of an identity card,
 * then submits them with the photos as Base64 strings. Network calls run on plain background
 * threads and pass their parsed ApiResponse to Handlers, which act on the main thread. Setup
 * starts an agreement fetch, and its result starts a second thread that downloads a PDF. The
 * volatile flags pdfReady and pdfFailed decide whether tapping the agreement opens the viewer or
 * retries the fetch. Each photo tap stores a target file path before the camera starts, and
 * onActivityResult reads that path back, encodes the file and then deletes it.
 */
package com.evvolin.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvolin.R;
import com.evvolin.api.AccountApi;
import com.evvolin.api.InfoApi;
import com.evvolin.base.BaseActivity;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.AppUtils;
import com.evvolin.util.ImageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick serves the agreement link, the submit button and both photo tiles, dispatching on
 * the view id.
 */
public class MymeansAuthPhotoActivity extends BaseActivity implements
		View.OnClickListener {
	private TextView agreementText, submitButton;
	private TextView frontImgText;
	private TextView backImgText;
	private EditText realNameEdit, idCodeEdit;
	private CheckBox agreementCheck;
	private LinearLayout frontImgLayout;
	private LinearLayout backImgLayout;
	private ImageView frontImgView;
	private ImageView backImgView;
	/**
	 * Holds the result_message of the contract response, which onAgreementResult uses as the PDF
	 * download URL.
	 */
	private String pdfUrl;
	/**
	 * Set by takePhoto just before the camera starts, then read in onActivityResult for the
	 * matching request code.
	 */
	private String frontImgPath;
	private String backImgPath;
	/**
	 * These start empty, so a side that was never photographed is submitted as an empty string.
	 */
	private String frontImgBase64 = "";
	private String backImgBase64 = "";

	private RelativeLayout titleLayout;
	private TextView titleText;
	private ImageButton backButton;
	private ImageButton homeButton;
	private String tag = "MymeansAuthPhotoActivity";
	/**
	 * Written by the download thread and read on the main thread in onClick, which is why it is
	 * volatile.
	 */
	volatile String pdfFilePath = null;

	/**
	 * pdfReady becomes true only when the downloaded file is non-empty; pdfFailed is set when the
	 * download throws and is cleared in onClick before a retry.
	 */
	private volatile Boolean pdfReady = false;
	private volatile boolean pdfFailed = false;
	private Boolean frontImgSet = false;
	private Boolean backImgSet = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView must run first, because initListeners and initTitleBar use the views it looks
		// up; initListeners also starts the agreement fetch.
		initView();
		initListeners();
		initTitleBar();
	}

	private void initView() {
		setContentView(R.layout.act_mymeans_auth_photo_layoul);
		checkNetwork();
		agreementText = (TextView) findViewById(R.id.fra_contract_agreement);
		agreementCheck = (CheckBox) findViewById(R.id.fra_contract_agreement_check);
		submitButton = (TextView) findViewById(R.id.act_mymeans_auth_photo_tvbtn);
		realNameEdit = (EditText) findViewById(R.id.act_mymeans_auth_photo_real_name);
		idCodeEdit = (EditText) findViewById(R.id.act_mymeans_auth_photo_id_code);

		frontImgText = (TextView) findViewById(R.id.act_mymeans_auth_photo_id_code_front_img);
		backImgText = (TextView) findViewById(R.id.act_mymeans_auth_photo_id_code_back_img);
		frontImgLayout = (LinearLayout) findViewById(R.id.act_mymeans_auth_photo_id_code_front_img_ll);
		backImgLayout = (LinearLayout) findViewById(R.id.act_mymeans_auth_photo_id_code_back_img_ll);
        frontImgView = (ImageView) findViewById(R.id.act_mymeans_auth_photo_id_code_front_img_iv);
        backImgView =  (ImageView) findViewById(R.id.act_mymeans_auth_photo_id_code_back_img_iv);
		
	}

	private void initListeners() {
		loadAgreement();
		agreementText.setOnClickListener(this);
		submitButton.setOnClickListener(this);
		frontImgLayout.setOnClickListener(this);
		backImgLayout.setOnClickListener(this);

		agreementCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					submitButton
							.setBackgroundResource(R.drawable.button_bolder_blue);
					submitButton.setEnabled(true);
				} else {
					submitButton
							.setBackgroundResource(R.drawable.button_bolder_grey);
					submitButton.setEnabled(false);
				}
			}
		});
		// This runs after the listener is attached, so a change to checked fires it and turns the
		// submit button blue and enabled.
		agreementCheck.setChecked(true);

	}

	private void initTitleBar() {
		titleLayout = (RelativeLayout) findViewById(R.id.act_mymeans_auth_photo_title);
		titleText = (TextView) titleLayout.findViewById(R.id.title_tv);
		backButton = (ImageButton) titleLayout.findViewById(R.id.title_back_iB);
		homeButton = (ImageButton) titleLayout.findViewById(R.id.title_home_iB);

		titleText.setText("上传身份证照片认证");
		backButton.setVisibility(View.VISIBLE);
		homeButton.setVisibility(View.INVISIBLE);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Runs the upload off the main thread; a missing result_message makes getString throw, and
	 * then no message reaches submitHandler.
	 */
	private void submitAuth(final String realName, final String idCode, final String frontBase64, final String backBase64) {
		showLoading();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject json = new JSONObject(
							AccountApi.submitIdAuthPhoto(realName, idCode, frontBase64, backBase64));
					Log.e(tag, json.toString());
					Message msg = new Message();
					msg.obj = new ApiResponse(
							json.getInt("result_code"),
							json.getString("result_message"));
					submitHandler.sendMessage(msg);
				} catch (IOException e) {
					e.printStackTrace();
					hideLoading();
				} catch (JSONException e) {
					hideLoading();
					e.printStackTrace();
				}
			}
		}).start();
	}


	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch views and call finish.
	 */
	private Handler submitHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				onSubmitResult((ApiResponse) msg.obj);
				hideLoading();
			} catch (JSONException e) {
				hideLoading();
				e.printStackTrace();
			}
		}
	};

	private void onSubmitResult(ApiResponse res) throws JSONException {

		// A success code closes the screen; any other code goes to handleResponse.
		if (res.getCode() == AppUtils.STATUS_OK) {
			finish();
		} else {
			handleResponse(res);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fra_contract_agreement: {
			// If the PDF is not ready and the last download failed, the whole fetch is restarted;
			// the toast appears in both not-ready cases.
			if (pdfReady) {
				Intent i = new Intent(this, ShowPdfActivity.class);
				Bundle b = new Bundle();
				b.putString("pdf", pdfFilePath);
				Log.e("filePath", pdfFilePath);
				i.putExtras(b);
				startActivity(i);
			} else {
				if (pdfFailed) {
					pdfFailed = false;
					loadAgreement();
				}
				Toast.makeText(this, "协议正在生成中...", Toast.LENGTH_SHORT).show();
			}
		}
			break;
		case R.id.act_mymeans_auth_photo_tvbtn:
			// Sends the current field text and whatever Base64 each photo holds, with no checks at
			// this point.
			submitAuth(realNameEdit.getText().toString(), idCodeEdit.getText()
					.toString(),frontImgBase64,backImgBase64);
			break;
		case R.id.act_mymeans_auth_photo_id_code_front_img_ll:
			// Tag 1 is the front and tag 2 the back, and each tag is reused as the request code in
			// takePhoto.
			takePhoto(1);
			break;
		case R.id.act_mymeans_auth_photo_id_code_back_img_ll:
			takePhoto(2);
			break;
		}

	}

	
	private void openPicDialog(int tag){
        Intent i = new Intent(this,
                ShowPicDialogActivity.class);
        startActivityForResult(i, 100);
	}
	
	/**
	 * The file name is "front" or "back" plus a yyyyMMdd_HHmmss timestamp and ".jpg" under
	 * external storage, so each capture gets a new path; a tag other than 1 or 2 starts nothing.
	 */
	private void takePhoto(int tag){
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyyMMdd_HHmmss");
        String date = dateFormat.format(new Date());
        if (tag == 1) {
            frontImgPath = Environment.getExternalStorageDirectory()
                    .toString() + "/front" + date + ".jpg";
            File file = new File(frontImgPath);
            Uri imageUri = Uri.fromFile(file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(intent, 1);
        } else if (tag == 2) {
            backImgPath = Environment.getExternalStorageDirectory()
                    .toString() + "/back" + date + ".jpg";
            File file = new File(backImgPath);
            Uri imageUri = Uri.fromFile(file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(intent, 2);
        }
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed capture leaves the earlier path, Base64 string and thumbnail as
        // they were.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                try {
                    // For the front, the label changes only after encoding succeeds; the back
                    // branch sets its label before encoding.
                    frontImgBase64 = encodeFileToBase64(frontImgPath);
                    frontImgText.setText("重新拍照");
                    // The thumbnail is loaded from the same file before the finally block deletes
                    // it.
                    frontImgView.setImageBitmap(ImageUtils.loadScaledBitmap(frontImgPath, 120, 1));
                    frontImgSet = true;
                 } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, "照片处理失败，请重新拍照", Toast.LENGTH_SHORT).show();
                } finally {
                    // The file is deleted whether or not processing worked, so the photo survives
                    // only as the Base64 string and the thumbnail.
                    deletePhoto(frontImgPath);
                }
                // Returning here means the front case skips super.onActivityResult, while the back
                // case reaches it.
                return;
            } else if (requestCode == 2) {
            	try {
                    backImgText.setText("重新拍照");
                    backImgBase64 = encodeFileToBase64(backImgPath);
                    backImgView.setImageBitmap(ImageUtils.loadScaledBitmap(backImgPath, 120, 1));
                    backImgSet = true;
                 } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, "照片处理失败，请重新拍照", Toast.LENGTH_SHORT).show();
                } finally {
                    deletePhoto(backImgPath);
                }
            } 
            if (requestCode == 100) {
                data.getStringExtra("tag").equals("camera");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
	/**
	 * A null path is ignored, and the result of delete is not checked.
	 */
	private static void deletePhoto(String path) {
		if (path != null) {
			new File(path).delete();
		}
	}

	/**
	 * Sizes the buffer from file.length() cast to int and fills it with one read; NO_WRAP gives a
	 * single line with no line breaks.
	 */
	public static String encodeFileToBase64(String fileName) throws Exception {
		File file = new File(fileName);
		FileInputStream fin = new FileInputStream(file);
		byte fileContent[] = new byte[(int) file.length()];
		try {
			fin.read(fileContent);
		} finally {
			fin.close();
		}
		return Base64.encodeToString(fileContent,
				Base64.NO_WRAP);
	}

	/**
	 * Returns null, with a message on stderr, when the file is missing or cannot be decoded; it
	 * reads at most 1 MB with one read call into a fixed buffer.
	 */
	public Bitmap getBitmapFromPath(String path)

	{
		Bitmap bm = null;
		File file = new File(path);
		if (file.exists() == false) {
			System.err.println("getBitmapFromPath: file not exists");
			return bm;
		}
		int bufSize = 1024 * 1024; // 1M
		byte[] buf = new byte[bufSize];
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(path);
			int len = fis.read(buf, 0, bufSize);
			bm = BitmapFactory.decodeByteArray(buf, 0, len);
			if (bm == null) {
				System.out.println("len= " + len);
				System.err.println("path: " + path + "  could not be decode!!!");
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return bm;
	}

	/**
	 * Returns the "data" extra from the result, or null when the intent carries no extras.
	 */
	private Bitmap getBitmapFromIntent(Intent data) {

		Bitmap photo = null;

		Bundle extras = data.getExtras();
		if (extras != null) {
			photo = extras.getParcelable("data");
		}
		return photo;
	}

	/**
	 * PNG is lossless, so the quality value of 100 has no effect; the method returns null if an
	 * IOException occurs.
	 */
	private String encodeBitmapToBase64(Bitmap bitmap) {

		String encoded = null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			byte[] data = out.toByteArray();
			encoded = Base64.encodeToString(data, 0, data.length,
					Base64.NO_WRAP);
			out.close();
			Log.e("UploadDialogActicity", encoded);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return encoded;
	}

	/**
	 * Shows the loading indicator, which onAgreementResult hides; optString turns a missing
	 * result_message into an empty string instead of throwing.
	 */
	private void loadAgreement() {
		showLoading();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject json = new JSONObject(
							InfoApi.fetchContract(1));
					Log.e("about", json.toString());
					Message msg = new Message();
					msg.obj = new ApiResponse(
							json.getInt("result_code"),
							json.optString("result_message"));
					agreementHandler.sendMessage(msg);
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

	/**
	 * Bound to the main thread in the same way as submitHandler, so onAgreementResult can start
	 * the download thread and hide loading there.
	 */
	private Handler agreementHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			onAgreementResult((ApiResponse) msg.obj);
		}
	};

	/**
	 * hideLoading runs right after the download thread starts, so the spinner covers only the
	 * contract fetch. pdfFilePath is set even for an empty file, but an empty file sets neither
	 * flag, so later taps show only the toast.
	 */
	private void onAgreementResult(ApiResponse res) {
		pdfUrl = res.getMessage();
		Log.e(tag, pdfUrl);
		Thread downloadPdf = new Thread() {
			public void run() {
				try {
					File result = AppUtils
							.downloadFile(pdfUrl, "sample.pdf");
					Log.e(tag, result.length() + "=======" + result.getAbsolutePath());
					pdfFilePath = result.getAbsolutePath();
					if(result.length()!=0){
						pdfReady = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
					pdfFailed = true;
				}
			}
		};
		downloadPdf.start();
		hideLoading();
	};
}
