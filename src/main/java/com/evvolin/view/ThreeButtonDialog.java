/*
 * Builds a dialog with a title, a message or custom view, and up to three buttons. The setters
 * only record text and listener pairs and return the builder for chaining, so the last call for a
 * slot wins. create() inflates the layout, hides each button whose text is null, wires the rest to
 * their listeners with the matching BUTTON_ constant, and then fills the content area.
 */
package com.evvolin.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvolin.R;

public class ThreeButtonDialog extends Dialog {

	public ThreeButtonDialog(Context context) {
		super(context);
	}

	public ThreeButtonDialog(Context context, int theme) {
		super(context, theme);
	}
	
	public static class Builder {
		private Context context;
		private String title, message, positiveText, negativeText, neutralText;
		/**
		 * OnClickListener here is DialogInterface.OnClickListener, inherited through Dialog. Its
		 * onClick receives the dialog and one of the BUTTON_ constants.
		 */
		private OnClickListener  positiveListener,negativeListener, neutralListener;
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
			// The resource text is cast to String, so the resource must be a plain string. getText
			// returns a styled CharSequence for resources with markup, and the cast fails on it.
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
		
		public Builder setNegativeButton(String negativeButtonText, OnClickListener listener) {
			this.negativeText = negativeButtonText;
			this.negativeListener = listener;
			return this;
		}
		
		public Builder setNegativeButton(int resourceId, OnClickListener listener) {
			this.negativeText = (String) context.getText(resourceId);
			this.negativeListener = listener;
			return this;
		}
		
		public Builder setNeutralButton(int resourceId, OnClickListener listener) {
			this.neutralText = (String) context.getText(resourceId);
			this.neutralListener = listener;
			return this;
		}
		
		public Builder setNeutralButton(String neutralButtonText, OnClickListener listener){
			this.neutralText = neutralButtonText;
			this.neutralListener = listener;
			return this;
		}
		
		/**
		 * Create the custom Dialog
		 * @return
		 */
		public ThreeButtonDialog create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// The layout is inflated with no parent, so its root size comes from the LayoutParams
			// passed to addContentView, not from the layout file.
			final ThreeButtonDialog dialog = new ThreeButtonDialog(context,R.style.Dialog);

			View layout = inflater.inflate(R.layout.dialog_three_layout, null);
			
			dialog.addContentView(layout, new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

			((TextView)layout.findViewById(R.id.dialog_three_title)).setText(title);
			
			// A null text hides the button with GONE, so it takes no space. A text with a null
			// listener shows the button but leaves its click unhandled.
			if(positiveText != null){
				((Button)layout.findViewById(R.id.dialog_three_btn1)).setText(positiveText);
				if(positiveListener != null){
					((Button)layout.findViewById(R.id.dialog_three_btn1)).setOnClickListener(new View.OnClickListener() {						
						@Override
						public void onClick(View v) {
							// The handler does not dismiss the dialog; the listener receives it
							// and decides. The listener field is read when the click happens, so a
							// later setter call on this builder changes what an existing dialog
							// calls.
							positiveListener.onClick(dialog, BUTTON_POSITIVE);
						}
					});
				}
			}else{
				layout.findViewById(R.id.dialog_three_btn1).setVisibility(View.GONE);
			}
			
			// btn2 carries the negative text and BUTTON_NEGATIVE, and btn3 the neutral text and
			// BUTTON_NEUTRAL. Both follow the same hide-or-wire rule as btn1.
			if(negativeText != null){
				((Button)layout.findViewById(R.id.dialog_three_btn2)).setText(negativeText);
				if(negativeListener != null){
					((Button)layout.findViewById(R.id.dialog_three_btn2)).setOnClickListener(new View.OnClickListener() {						
						@Override
						public void onClick(View v) {
							negativeListener.onClick(dialog, BUTTON_NEGATIVE);
						}
					});
				}
			}else{
				layout.findViewById(R.id.dialog_three_btn2).setVisibility(View.GONE);
			}
			
			if(neutralText != null){
				((Button)layout.findViewById(R.id.dialog_three_btn3)).setText(neutralText);
				if(neutralListener != null){
					((Button)layout.findViewById(R.id.dialog_three_btn3)).setOnClickListener(new View.OnClickListener() {						
						@Override
						public void onClick(View v) {
							neutralListener.onClick(dialog, BUTTON_NEUTRAL);
						}
					});
				}
			}else{
				layout.findViewById(R.id.dialog_three_btn3).setVisibility(View.GONE);
			}
			
			// A non-null message wins and customView is ignored; with both null, the layout's own
			// content stays. The custom view replaces everything in the content container and must
			// not already have a parent, because addView rejects an attached child.
			if(message != null){
				((TextView)layout.findViewById(R.id.dialog_three_message)).setText(message);
			}else if(customView != null){
				((LinearLayout)layout.findViewById(R.id.dialog_three_content)).removeAllViews();
				((LinearLayout)layout.findViewById(R.id.dialog_three_content)).addView(customView, new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
			}
			
			// setContentView makes the layout the window's whole content, replacing what
			// addContentView put there.
			dialog.setContentView(layout);
			return dialog;
		}
	}
}
