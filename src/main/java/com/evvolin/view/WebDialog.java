package com.evvolin.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvolin.R;

/**
 * Dialog whose body is a WebView showing HTML, with a title and up to two buttons; build it
 * through Builder.
 */
public class WebDialog extends Dialog {

	public WebDialog(Context context) {
		super(context);
	}

	public WebDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;
		private String title;
		private String htmlContent;
		private View contentView;
		private String positiveText, negativeText;
		private OnClickListener positiveListener, negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * Set the Dialog HTML content from String
		 */
		public Builder setHtmlContent(String html) {
			this.htmlContent = html;
			return this;
		}

		/**
		 * Set the Dialog HTML content from resource
		 */
		public Builder setHtmlContent(int message) {
			// getText returns a CharSequence; the cast holds only for a resource with plain,
			// unstyled text.
			this.htmlContent = (String) context.getText(message);
			return this;
		}

		/**
		 * Set the Dialog title from resource
		 */
		public Builder setTitle(int title) {
			this.title = (String) context.getText(title);
			return this;
		}

		/**
		 * Set the Dialog title from String
		 */
		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		/**
		 * Set a custom content view for the Dialog. If HTML content is set, the
		 * contentView is not added to the Dialog.
		 */

		public Builder setContentView(View v) {
			this.contentView = v;
			return this;
		}

		/**
		 * Set the positive button resource and its listener
		 */
		public Builder setPositiveButton(int positiveButtonText,
				OnClickListener listener) {
			this.positiveText = (String) context.getText(positiveButtonText);
			this.positiveListener = listener;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText,
				OnClickListener listener) {
			this.positiveText = positiveButtonText;
			this.positiveListener = listener;
			return this;
		}

		/**
		 * Set the negative button resource and its listener
		 */
		public Builder setNegativeButton(int negativeButtonText,
				OnClickListener listener) {
			this.negativeText = (String) context.getText(negativeButtonText);
			this.negativeListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText,
				OnClickListener listener) {
			this.negativeText = negativeButtonText;
			this.negativeListener = listener;
			return this;
		}

		public WebDialog create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			final WebDialog dialog = new WebDialog(context, R.style.Dialog);
			View layout = inflater.inflate(R.layout.dialog_web_layout, null);
			dialog.addContentView(layout, new LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

			// Touches outside do not close the dialog; the back key is not affected by this call.
			// A null title leaves the title view empty.
			dialog.setCanceledOnTouchOutside(false);

			((TextView) layout.findViewById(R.id.dialog_web_title))
					.setText(this.title);
			// set the confirm button
			if (this.positiveText != null) {
				((Button) layout.findViewById(R.id.dialog_web_positiveButton))
						.setText(this.positiveText);
				// With text but no listener the button is shown and does nothing on click.
				// Listeners receive the dialog and must dismiss it themselves if needed.
				if (this.positiveListener != null) {
					((Button) layout
							.findViewById(R.id.dialog_web_positiveButton))
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									positiveListener.onClick(dialog,
											DialogInterface.BUTTON_POSITIVE);
								}
							});
				}
			} else {
				// if no confirm button just set the visibility to GONE
				layout.findViewById(R.id.dialog_web_positiveButton)
						.setVisibility(View.GONE);
			}
			// set the cancel button
			if (this.negativeText != null) {
				((Button) layout.findViewById(R.id.dialog_web_negativeButton))
						.setText(this.negativeText);
				if (this.negativeListener != null) {
					((Button) layout
							.findViewById(R.id.dialog_web_negativeButton))
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									negativeListener.onClick(dialog,
											DialogInterface.BUTTON_NEGATIVE);
								}
							});
				}
			} else {
				// if no cancel button just set the visibility to GONE
				layout.findViewById(R.id.dialog_web_negativeButton)
						.setVisibility(View.GONE);
			}

			// HTML content wins over a custom content view, so when both are set the content view
			// is never added. When neither is set, the body keeps whatever the inflated layout
			// holds.
			if (this.htmlContent != null) {
				// A null base URL leaves relative links and resources in the HTML with nothing to
				// resolve against; the text is decoded as UTF-8.
				((WebView) layout.findViewById(R.id.dialog_web_web))
						.loadDataWithBaseURL(null, "" + this.htmlContent, "text/html",
								"utf-8", null);
			} else if (this.contentView != null) {
				// if no HTML content set
				// add the contentView to the dialog body
				((LinearLayout) layout.findViewById(R.id.dialog_web_content))
						.removeAllViews();
				((LinearLayout) layout.findViewById(R.id.dialog_web_content))
						.addView(contentView, new ViewGroup.LayoutParams(
								LayoutParams.FILL_PARENT,
								LayoutParams.FILL_PARENT));
			}
			dialog.setContentView(layout);
			return dialog;
		}

	}
}
