package com.evvolin.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvolin.R;

/**
 * Dialog with a single button plus a title and either a message or a custom view. It is normally
 * built through Builder, which applies R.style.Dialog.
 */
public class OneButtonDialog extends Dialog {

	public OneButtonDialog(Context context) {
		super(context);
	}

	public OneButtonDialog(Context context, int theme) {
		super(context, theme);
	}
	
	/**
	 * Only stores values; nothing is inflated until create(). Setter order therefore does not
	 * matter, and calling a setter again replaces the earlier value.
	 */
	public static class Builder {
		private Context context;
		private String title, message, positiveText;
		private OnClickListener  positiveListener;
		private View customView;
		
		public Builder(Context context) {
			this.context = context;
		}
		
		/**
		 * Set the Dialog message from String
		 * @param message
		 * @return
		 */
		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		/**
		 * Set the Dialog message from resource
		 * @param message
		 * @return
		 */
		public Builder setMessage(int message) {
			this.message = (String) context.getText(message);
			return this;
		}
		
		/**
		 * Set the Dialog title from resource
		 * @param title
		 * @return
		 */
		public Builder setTitle(int title) {
			this.title = (String) context.getText(title);
			return this;
		}

		/**
		 * Set the Dialog title from String
		 * @param title
		 * @return
		 */
		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		/**
		 * Set a custom content view for the Dialog.
		 * @param v
		 * @return
		 */
		public Builder setCustomView(View v) {
			// Used only when no message is set. create() then removes everything in
			// dialog_one_content and puts this view there, filling the container.
			this.customView = v;
			return this;
		}
		
		/**
		 * Set the positive button from resource
		 * @param positiveButtonText
		 * @param listener
		 * @return
		 */
		public Builder setPositiveButton(int positiveButtonText, OnClickListener listener) {
			this.positiveText = (String) context.getText(positiveButtonText);
			this.positiveListener = listener;
			return this;
		}
		
		/**
		 * Set the positive button from String
		 * @param positiveButtonText
		 * @param listener
		 * @return
		 */
		public Builder setPositiveButton(String positiveButtonText, OnClickListener listener) {
			this.positiveText = positiveButtonText;
			this.positiveListener = listener;
			return this;
		}
		
		/**
		 * Create the custom Dialog
		 * @return
		 */
		public OneButtonDialog create() {
			// Each call inflates a fresh layout and a new dialog, so one Builder can produce
			// several independent dialogs.
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			final OneButtonDialog dialog = new OneButtonDialog(context,R.style.Dialog);

			View layout = inflater.inflate(R.layout.dialog_one_layout, null);
			
			dialog.addContentView(layout, new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

			((TextView)layout.findViewById(R.id.dialog_one_title)).setText(title);
			
			// The title view is always filled; an unset title shows as empty text, not a hidden
			// view. A null button text hides the button, while text without a listener shows a
			// button that does nothing when tapped.
			if(positiveText != null){
				((Button)layout.findViewById(R.id.dialog_one_positiveButton)).setText(positiveText);
				if(positiveListener != null){
					((Button)layout.findViewById(R.id.dialog_one_positiveButton)).setOnClickListener(new View.OnClickListener() {						
						@Override
						public void onClick(View v) {
							positiveListener.onClick(dialog, BUTTON_POSITIVE);
						}
					});
				}
			}else{
				layout.findViewById(R.id.dialog_one_positiveButton).setVisibility(View.GONE);
			}
			
			
			// A message takes precedence over the custom view, so setting both shows only the
			// message.
			if(message != null){
				((TextView)layout.findViewById(R.id.dialog_one_message)).setText(message);
			}else if(customView != null){
				((LinearLayout)layout.findViewById(R.id.dialog_one_content)).removeAllViews();
				if(customView.getParent() != null){
					((ViewGroup)customView.getParent()).removeView(customView);
				}
				((LinearLayout)layout.findViewById(R.id.dialog_one_content)).addView(customView, new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
			}
			
			dialog.setContentView(layout);
			return dialog;
		}
	}
}
