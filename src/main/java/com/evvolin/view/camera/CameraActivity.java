/*
 * Takes a photo with a back-facing camera, crops it to the rectangle of an overlay view and saves
 * it as a JPEG in a subfolder of the public Pictures directory. The intent's flag picks a front or
 * back guide image. The camera is opened in onCreate and reopened in onResume after onPause
 * releases it, while the surface callbacks start and stop the preview. The take button calls
 * takePicture, and jpegCallback scales, crops and writes the image, sets result code 4097 with its
 * Uri on success, and finishes the activity.
 */
package com.evvolin.view.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvolin.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CameraActivity extends Activity implements SurfaceHolder.Callback,
		View.OnClickListener {

	/**
	 * Subfolder of the public Pictures directory that createImageFile writes into.
	 */
	private final static String FOLDER_NAME = "SHZQ";
	
	private TextView takeButton, cancelButton;
	
	private ImageView frontImage, backImage;

	private SurfaceView surfaceView = null;
	private SurfaceHolder surfaceHolder = null;

	private CameraTopRectView topRectView = null;
	
	private Camera.Parameters cameraParameters;

	private Camera camera = null;
	/**
	 * True only between a successful startPreview and the next capture or pause; onClick checks it
	 * so takePicture is not called twice.
	 */
	private boolean previewing = false;

	private Bitmap saveBitmap;
	
	private File imageFile;
	private Uri saveUri;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent cameraIntent = getIntent();
		Bundle bundle = cameraIntent.getExtras();
		// A flag of 0 shows the front image and 1 shows the back one; any other value leaves both
		// as the layout defines them. getExtras() must return non-null here, so the launching
		// intent has to carry extras.
		int idCardFlag = bundle.getInt("flag");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow()
				.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.camera_layout);

		surfaceView = (SurfaceView) this.findViewById(R.id.sv_camera);
		surfaceView.setZOrderOnTop(false);// 设置surfaceview不置顶
		surfaceHolder = surfaceView.getHolder();

		surfaceHolder.setFormat(PixelFormat.TRANSPARENT);// 设置背景透明
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		topRectView = (CameraTopRectView) findViewById(R.id.top_view);
		takeButton = (TextView) findViewById(R.id.txt_take);
		cancelButton = (TextView) findViewById(R.id.txt_cancel);
		
		frontImage = (ImageView) findViewById(R.id.camera_idcard_front);
		backImage = (ImageView) findViewById(R.id.camera_idcard_back);

		// Both buttons stay inert until surfaceCreated starts the preview.
		takeButton.setClickable(false);
		cancelButton.setClickable(false);

		takeButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		Canvas canvas = new Canvas();
		topRectView.draw(canvas);
		
		if (idCardFlag==0) {
			backImage.setVisibility(View.INVISIBLE);
			frontImage.setVisibility(View.VISIBLE);
		}else if (idCardFlag==1) {
			backImage.setVisibility(View.VISIBLE);
			frontImage.setVisibility(View.INVISIBLE);
		}
		
		// The camera opens here, but the preview starts only once the surface exists, in
		// surfaceCreated.
		setUpCamera();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// After onPause releases the camera, the surface may still be alive, and then
		// surfaceCreated is not called again; calling it directly restarts the preview on the
		// existing surface.
		if (camera == null) {
			setUpCamera();
			if (surfaceHolder.getSurface() != null && surfaceHolder.getSurface().isValid())
				surfaceCreated(surfaceHolder);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();

		// Buttons are disabled before release so that no click reaches a released camera.
		if (camera != null) {
			previewing = false;
			takeButton.setClickable(false);
			cancelButton.setClickable(false);
			camera.release();
			camera = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		try {
			// With no camera, openCamera failed or setUpCamera has not run; the preview then never
			// starts and the buttons stay disabled.
			if (camera == null) {
				return;
			}
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
			previewing = true;
			takeButton.setClickable(true);
			cancelButton.setClickable(true);
		} catch (IOException exception) {
			exception.printStackTrace();
		}

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// camera is set to null so that onPause and onDestroy do not release it a second time.
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/**
	 * Sets JPEG output, picture rotation, focus mode and the preview and picture sizes, then
	 * applies them in one setParameters call; an exception anywhere in the try only shows a toast
	 * and leaves the camera open.
	 */
	public void setUpCamera() {
		if (camera == null) {
			camera = openCamera();
		}
		if (camera != null) {

			cameraParameters = camera.getParameters();
			// Assumes the camera supports JPEG output.
			cameraParameters.setPictureFormat(ImageFormat.JPEG);

			// The rotation key applies to the captured JPEG and matches the 90-degree display
			// orientation set below.
			cameraParameters.set("rotation", 90);

			// null when neither continuous-picture nor auto focus is supported; the device's
			// default focus mode then stays in place.
			String focusMode = getFocusMode();
			if (focusMode != null) {
				cameraParameters.setFocusMode(focusMode);
			}

			try {
				WindowManager windowManager = (WindowManager) this
						.getSystemService(Context.WINDOW_SERVICE);
				windowManager.getDefaultDisplay();

				List<Size> previewSizes = cameraParameters
						.getSupportedPreviewSizes();

				int width = 0;
				int height = 0;

				List<Camera.Size> sizes = cameraParameters
						.getSupportedPictureSizes();
				int size = sizes.size();
				for (int i = 0; i < size; i++) {
					Log.e("SupportedPictureSizes: ", sizes.get(i).width + "x"
							+ sizes.get(i).height);
				}

				List<Camera.Size> sizes2 = cameraParameters
						.getSupportedPreviewSizes();
				int size2 = sizes2.size();
				for (int i = 0; i < size2; i++) {
					Log.e("SupportedPreviewSizes:", sizes2.get(i).width + "x"
							+ sizes2.get(i).height);
				}

				// use the first preview size with non-negative dimensions
				if (previewSizes.size() > 0) {
					// The first size with both dimensions at least 0 is taken; for example, a list
					// that begins with 1920x1080 yields 1920x1080. An empty list leaves width and
					// height at 0.
					for (Camera.Size sized : previewSizes) {
						if (sized.width >= 0 && sized.height >= 0) {
							width = sized.width;
							height = sized.height;
							break;
						}
					}

				}
				cameraParameters.setPreviewSize(width, height);
				cameraParameters.setPictureSize(width, height);
				Log.e("Sizes:", width + "x" + height);

				camera.setDisplayOrientation(90);

				camera.setParameters(cameraParameters);

			} catch (Exception e) {
				Toast.makeText(this, "请联系星河客服上传身份证照片", Toast.LENGTH_SHORT)
						.show();
			}

		} else {
			Toast.makeText(this, "请联系星河客服上传身份证照片", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Finds the preview size whose width equals the screen width.
	 * 
	 * @return index of that size, or 0 if none matches.
	 */
	private int findPreviewSizeIndex(List<Camera.Size> sizes) {

		// Only an exact width match counts: a display 1080 pixels wide with sizes of width 1920,
		// 1280 and 1080 returns index 2, and with no match the result falls back to 0.
		final int targetWidth = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getWidth();

		int requestedSizeIndex = -1;

		for (int i = 0; i < sizes.size(); i++) {

			int difference = Math.abs(targetWidth - sizes.get(i).width);

			if (difference == 0) {
				requestedSizeIndex = i;
				break;
			}
		}
		if (requestedSizeIndex == -1)
			requestedSizeIndex = 0;

		return requestedSizeIndex;
	}

	/**
	 * The shutter and raw callbacks do nothing; only jpegCallback handles the result.
	 */
	ShutterCallback shutterCallback = new ShutterCallback() {
		@Override
		public void onShutter() {
		}
	};

	PictureCallback rawCallback = new PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
		}
	};

	PictureCallback jpegCallback = new PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			if (null != data) {

				Bitmap bp = BitmapFactory
						.decodeByteArray(data, 0, data.length);

				// The capture ends the preview phase; the button label is replaced before the
				// activity finishes below.
				previewing = false;
				takeButton.setText("确定");

				// scale to the view size, then crop to the frame rectangle
				Bitmap destBitmap = Bitmap.createScaledBitmap(bp,
						topRectView.getViewWidth(), topRectView.getViewHeight(),
						true);

				// The capture is first scaled to the overlay view's size so the rectangle
				// coordinates map onto it directly; for example, left 50, top 100, right 650 and
				// bottom 500 crop a 600x400 bitmap.
				saveBitmap = Bitmap.createBitmap(destBitmap,
						topRectView.getRectLeft(), topRectView.getRectTop(),
						topRectView.getRectRight() - topRectView.getRectLeft(),
						topRectView.getRectBottom() - topRectView.getRectTop());

				
				imageFile = createImageFile();
				// saveUri stays null when no file could be created.
				saveUri = imageFile != null ? Uri.fromFile(imageFile) : null;
				
				if (imageFile!=null&&saveBitmap!=null) {
					// 保存裁剪过的图片
					boolean saved = false;
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(imageFile);
						BufferedOutputStream bos = new BufferedOutputStream(fos);
						// JPEG quality is 50; compress returns false on failure, and only a true
						// result counts as saved.
						boolean compressed = saveBitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
						bos.flush();
						bos.close();
						saved = compressed;

					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (fos != null) {
							try {
								fos.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					
					// Result code 4097 with the file Uri is set only after a successful write;
					// otherwise finish() below runs without a result being set here.
					if (saved) {
						Intent result = new Intent();
						result.setData(saveUri);
						Bundle bundle = new Bundle();
						result.putExtras(bundle);
						setResult(4097, result);
					}
				}
				
				finish();
			}

		}
	};

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		switch (v.getId()) {
		case R.id.txt_take:
			// The flag is cleared before takePicture, so a second tap that comes before the
			// callback is ignored.
			if (camera != null && previewing) {
				previewing = false;
				camera.takePicture(shutterCallback, rawCallback, jpegCallback);
			}
			break;

		case R.id.txt_cancel:
			
			// Cancel returns the same result code 4097; saveUri is null here unless a capture
			// already assigned it, so the returned data Uri may be null.
			Intent result = new Intent();
			result.setData(saveUri);
			Bundle bundle = new Bundle();
			result.putExtras(bundle);
			setResult(4097, result);
			finish();

			break;
		default:
			break;
		}

	}

	/**
	 * Prefers continuous-picture focus, then auto; cameraParameters must already be loaded, as
	 * setUpCamera does before calling this.
	 */
	private String getFocusMode() {
		List<String> focusModes = cameraParameters.getSupportedFocusModes();
		if (focusModes
				.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			return Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
		} else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			return Camera.Parameters.FOCUS_MODE_AUTO;
		}
		return null;
	}

	public Camera openCamera() {
		Camera c = null;
		try {
			// A negative id means there is no back-facing camera; a failure in Camera.open is
			// logged and yields null.
			int id = findCameraId();
			if (id < 0) {
				return null;
			} else {
				c = Camera.open(findCameraId());
			}

		} catch (Exception e) {
			Log.e("getCameraInstance", e.toString());
		}
		return c;
	}

	/**
	 * @return id of the last back-facing camera, or -1 if there is none.
	 */
	private int findCameraId() {
		// The loop keeps overwriting found, so the highest-indexed back camera wins; for example,
		// cameras 0 back, 1 front and 2 back give 2.
		boolean hasCamera = hasCameraFeature(this);
		int found = -1;
		if (!hasCamera) {
			return -1;
		}
		int camCount = Camera.getNumberOfCameras();
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < camCount; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
				found = i;
		}

		return found;
	}

	private boolean hasCameraFeature(Context c) {
		if (c.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA))
			return true;
		else
			return false;
	}
	
	private File createImageFile() {
		File file = null;
		// Without mounted external storage, a toast is shown and null is returned, so no file is
		// written and no result is set.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			 Toast.makeText(this, "没有sd卡", Toast.LENGTH_SHORT).show();
	        } else {
	        	File sdcardDir = new File( Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), FOLDER_NAME);
	        	if (!sdcardDir.exists() && !sdcardDir.mkdirs()) {
		           return file;
		        }
		        // File names have one-second resolution: IMG_ followed by the yyyyMMdd_HHmmss
		        // stamp and .jpg, so two captures in the same second get the same name.
		        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		        file = new File(sdcardDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
		}
		return file;
		
	}

}
