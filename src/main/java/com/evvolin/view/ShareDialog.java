package com.evvolin.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvolin.R;

/**
 * Bottom share sheet with up to five target rows plus a title or custom view. The constructors are
 * protected, so instances come from Builder.
 */
public class ShareDialog extends Dialog {

	protected ShareDialog(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	protected ShareDialog(Context context, int theme) {
		super(context, theme);
	}

	protected ShareDialog(Context context) {
		super(context);
	}

	/**
	 * Each target row appears only if its text was set. Its listener is optional, and the last
	 * call to a setter wins.
	 */
	public static class Builder {
		private Context context;
		private String title, qqText, weixinText,weiboText,pengyouText,qqzoneText;
		private OnClickListener qqListener, weixinListener, qzoneListener,weiboListener,pengyouListener;
		private View customView;

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * Set the Dialog title from String
		 * 
		 * @param title
		 * @return
		 */
		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		/**
		 * Set the Dialog title from resource
		 * 
		 * @param title
		 * @return
		 */
		public Builder setTitle(int title) {
			this.title = (String) context.getText(title);
			return this;
		}

		/**
		 * Set a custom content view for the Dialog.
		 * 
		 * @param v
		 * @return
		 */
		public Builder setCustomView(View v) {
			// Used only when no title is set. create() then removes everything in
			// dialog_two_content and puts this view there, filling the container.
			this.customView = v;
			return this;
		}

		/**
		 * Set the QQ entry text from resource and it's listener
		 * 
		 * @param text
		 * @param listener
		 * @return
		 */
		public Builder setQq(int text, OnClickListener listener) {
			this.qqText = (String) context.getText(text);
			this.qqListener = listener;
			return this;
		}

		/**
		 * Set the QQ entry text and it's listener
		 * 
		 * @param text
		 * @param listener
		 * @return
		 */
		public Builder setQq(String text, OnClickListener listener) {
			this.qqText = text;
			this.qqListener = listener;
			return this;
		}
		
		/**
		 * Set the Qzone entry text from resource and it's listener
		 * 
		 * @param text
		 * @param listener
		 * @return
		 */
		public Builder setQzone(int text, OnClickListener listener) {
			this.qqzoneText = (String) context.getText(text);
			this.qzoneListener = listener;
			return this;
		}

		/**
		 * Set the Qzone entry text and it's listener
		 * 
		 * @param text
		 * @param listener
		 * @return
		 */
		public Builder setQzone(String text, OnClickListener listener) {
			this.qqzoneText = text;
			this.qzoneListener = listener;
			return this;
		}
		
		/**
		 * Set the Weibo entry text from resource and it's listener
		 * 
		 * @param text
		 * @param listener
		 * @return
		 */
		public Builder setWeibo(int text, OnClickListener listener) {
			this.weiboText = (String) context.getText(text);
			this.weiboListener = listener;
			return this;
		}

		/**
		 * Set the Weibo entry text and it's listener
		 * 
		 * @param text
		 * @param listener
		 * @return
		 */
		public Builder setWeibo(String text, OnClickListener listener) {
			this.weiboText = text;
			this.weiboListener = listener;
			return this;
		}
		
		/**
		 * Set the Weixin entry text from resource and it's listener
		 * 
		 * @param text
		 * @param listener
		 * @return
		 */
		public Builder setWeixin(int text, OnClickListener listener) {
			this.weixinText = (String) context.getText(text);
			this.weixinListener = listener;
			return this;
		}

		/**
		 * Set the Weixin entry text and it's listener
		 * 
		 * @param text
		 * @param listener
		 * @return
		 */
		public Builder setWeixin(String text, OnClickListener listener) {
			this.weixinText = text;
			this.weixinListener = listener;
			return this;
		}
		
		/**
		 * Set the Pengyou entry text from resource and it's listener
		 * 
		 * @param text
		 * @param listener
		 * @return
		 */
		public Builder setPengyou(int text, OnClickListener listener) {
			this.pengyouText = (String) context.getText(text);
			this.pengyouListener = listener;
			return this;
		}

		/**
		 * Set the Pengyou entry text and it's listener
		 * 
		 * @param text
		 * @param listener
		 * @return
		 */
		public Builder setPengyou(String text, OnClickListener listener) {
			this.pengyouText = text;
			this.pengyouListener = listener;
			return this;
		}
		
		/**
		 * Create the custom Dialog
		 * 
		 * @return
		 */
		public ShareDialog create() {
			// Each call inflates a fresh layout and a new dialog, so one Builder can produce
			// several independent sheets.
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// The no-title window style is used because the sheet shows its own share_title view.
			final ShareDialog dialog = new ShareDialog(context,
					R.style.Dialog_NoTitle);

			View layout = inflater.inflate(R.layout.multi_share_item, null);
			// A minimum far above any screen width, together with MATCH_PARENT, makes the sheet
			// span the full window width.
			layout.setMinimumWidth(10000);
			dialog.addContentView(layout, new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			// Docks the sheet at the bottom of the screen.
			dialog.getWindow().setGravity(Gravity.BOTTOM);
			
			//qq
			if (qqText != null) {
				((TextView) layout.findViewById(R.id.share_qq_text))
						.setText(qqText);
				// The click goes on the whole row, not just its label, so tapping anywhere on the
				// entry fires the listener. The listener receives the dialog and can dismiss it.
				if (qqListener != null) {
					((RelativeLayout) layout.findViewById(R.id.share_relative_qq))
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									qqListener.onClick(dialog, BUTTON_NEGATIVE);
								}
							});
				}
			} else {
				// if no text just set the visibility to GONE
				layout.findViewById(R.id.share_relative_qq).setVisibility(View.GONE);
			}
			
			//qzone
			if (qqzoneText != null) {
				((TextView) layout.findViewById(R.id.share_qqzone_text))
						.setText(qqzoneText);
				// Same rule as the QQ row: a null text hides the row, and text without a listener
				// shows a row that does nothing when tapped.
				if (qzoneListener != null) {
					((RelativeLayout) layout.findViewById(R.id.share_relative_qzone))
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									qzoneListener.onClick(dialog, BUTTON_NEGATIVE);
								}
							});
				}
			} else {
				// if no text just set the visibility to GONE
				layout.findViewById(R.id.share_relative_qzone).setVisibility(View.GONE);
			}
			
			//weibo
			if (weiboText != null) {
				((TextView) layout.findViewById(R.id.share_weibo_text))
						.setText(weiboText);
				// Same rule as the QQ row, applied to the Weibo entry.
				if (weiboListener != null) {
					((RelativeLayout) layout.findViewById(R.id.share_relative_weibo))
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									weiboListener.onClick(dialog, BUTTON_NEGATIVE);
								}
							});
				}
			} else {
				// if no text just set the visibility to GONE
				layout.findViewById(R.id.share_relative_weibo).setVisibility(View.GONE);
			}
			
			//weixin
			if (weixinText != null) {
				((TextView) layout.findViewById(R.id.share_weixin_text))
						.setText(weixinText);
				// Same rule as the QQ row, applied to the Weixin entry.
				if (weixinListener != null) {
					((RelativeLayout) layout.findViewById(R.id.share_relative_weixin))
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									weixinListener.onClick(dialog, BUTTON_NEGATIVE);
								}
							});
				}
			} else {
				// if no text just set the visibility to GONE
				layout.findViewById(R.id.share_relative_weixin).setVisibility(View.GONE);
			}
			
			//pengyou
			if (pengyouText != null) {
				((TextView) layout.findViewById(R.id.share_pengyou_text))
						.setText(pengyouText);
				// Same rule as the QQ row, applied to the Pengyou entry.
				if (pengyouListener != null) {
					((RelativeLayout) layout.findViewById(R.id.share_relative_pengyou))
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									pengyouListener.onClick(dialog, BUTTON_NEGATIVE);
								}
							});
				}
			} else {
				// if no text just set the visibility to GONE
				layout.findViewById(R.id.share_relative_pengyou).setVisibility(View.GONE);
			}
			
			// set the content
			if (title != null) {
				((TextView) layout.findViewById(R.id.share_title)).setText(title);
			} else if (customView != null) {
				((LinearLayout) layout.findViewById(R.id.dialog_two_content))
						.removeAllViews();
				((LinearLayout) layout.findViewById(R.id.dialog_two_content))
						.addView(customView, new LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.MATCH_PARENT));
			}
			// Rows are configured independently, so hiding one row leaves the listeners of the
			// others in place.
			dialog.setContentView(layout);
			return dialog;
		}
	}
}
