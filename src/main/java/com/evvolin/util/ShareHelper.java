/*
 * Shares a web link through the Umeng social SDK from the page last passed to init, and shows a
 * toast on success, failure or cancel. init must run before a share. A share does nothing when no
 * page was set, the page was collected, or it is finishing. Every share uses the same callback
 * object.
 */
package com.evvolin.util;

import android.app.Activity;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

/**
 * 友盟分享网页。先 init 当前页面，再 shareWebPage / shareSinaWebPage。
 */
public class ShareHelper {
	/**
	 * Weak, so remembering the last page does not keep it from being collected once it is
	 * destroyed.
	 */
	private static WeakReference<Activity> activityRef;

	/**
	 * onStart shows nothing; the other three outcomes each show a short toast.
	 */
	private static final UMShareListener listener = new UMShareListener() {
		@Override
		public void onStart(SHARE_MEDIA platform) {
		}

		@Override
		public void onResult(SHARE_MEDIA platform) {
			ToastUtils.showToast("分享成功", Toast.LENGTH_SHORT);
		}

		@Override
		public void onError(SHARE_MEDIA platform, Throwable t) {
			ToastUtils.showToast("分享失败：" + t.getMessage(), Toast.LENGTH_SHORT);
		}

		@Override
		public void onCancel(SHARE_MEDIA platform) {
			ToastUtils.showToast("分享已取消", Toast.LENGTH_SHORT);
		}
	};

	public static void init(Activity current) {
		activityRef = new WeakReference<>(current);
	}

	public static void shareWebPage(SHARE_MEDIA platform, String content, String picUrl, String title, String url) {
		Activity activity = activityRef == null ? null : activityRef.get();
		// The share UI needs a live activity, so a missing, collected or closing page skips the
		// share silently.
		if (activity == null || activity.isFinishing()) {
			return;
		}
		UMWeb web = new UMWeb(url);
		web.setTitle(title);
		web.setDescription(content);
		// The SDK loads the thumbnail from picUrl, with the activity as its context.
		web.setThumb(new UMImage(activity, picUrl));
		new ShareAction(activity).setPlatform(platform).withMedia(web).setCallback(listener).share();
	}

	public static void shareSinaWebPage(String content, String picUrl, String title, String url) {
		shareWebPage(SHARE_MEDIA.SINA, content, picUrl, title, url);
	}
}
