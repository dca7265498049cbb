/*
 * Shows a themed dialog with a title, an input box, an optional message or custom content area,
 * and up to two buttons, all assembled by the nested Builder. Callers chain setters to record
 * texts and listeners, then call create(). create() inflates dialog_edit_layout, fills it from the
 * recorded fields, and wires each button so it calls its listener with the dialog and a button
 * constant. The Builder keeps a reference to the inflated EditText, so getText() can read the live
 * input only after create() has run on that same Builder.
 */
package com.evvolin.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvolin.R;

public class EditDialog extends Dialog {

	public EditDialog(Context context) {
		super(context);
	}

	public EditDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Nothing is built until create(), so the setters may be called in any order, and a later call
	 * to the same setter overwrites the earlier value.
	 */
	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private String inputText;
		private String positiveText;
		private String negativeText;
		private EditText editText;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;
		private View customView;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setMessage(int message) {
			this.message = (String) context.getText(message);
			return this;
		}

		/**
		 * The value is only copied into the EditText during create(), so setting it afterwards
		 * does not change a dialog that has already been built.
		 */
		public Builder setInputText(String input) { // 非父类中的方法
			this.inputText = input;
			return this;
		}

		public Builder setInputText(int input) {
			this.inputText = (String) context.getText(input);
			return this;
		}

		/**
		 * Reads the EditText bound by the most recent create() and overwrites inputText with it;
		 * before any create() the editText field is still null.
		 */
		public String getText() {
			this.inputText = editText.getText().toString();
			return this.inputText;
		}

		public Builder setTitle(int title) {
			this.title = (String) context.getText(title);
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setCustomView(View v) {
			this.customView = v;
			return this;
		}

		public Builder setPositiveButton(int positiveText,
				OnClickListener listener) {
			this.positiveText = (String) context.getText(positiveText);
			this.positiveListener = listener;
			return this;
		}

		public Builder setPositiveButton(String positiveText,
				OnClickListener listener) {
			this.positiveText = positiveText;
			this.positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(int negativeText,
				OnClickListener listener) {
			this.negativeText = (String) context.getText(negativeText);
			this.negativeListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeText,
				OnClickListener listener) {
			this.negativeText = negativeText;
			this.negativeListener = listener;
			return this;
		}

		/**
		 * Each call inflates a fresh layout and a new dialog and rebinds editText, so getText()
		 * then follows the newest dialog.
		 */
		public EditDialog create() {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final EditDialog dialog = new EditDialog(context, R.style.Dialog);
			View layout = inflater.inflate(R.layout.dialog_edit_layout, null);
			dialog.addContentView(layout, new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			// Taps outside the dialog do not dismiss it.
			dialog.setCanceledOnTouchOutside(false);
			// set the title
			((TextView) layout.findViewById(R.id.dialog_edit_title))
					.setText(title);
			editText = ((EditText) layout.findViewById(R.id.dialog_edit_text));

			// set the positive button
			if (positiveText != null) {
				((Button) layout.findViewById(R.id.dialog_edit_positiveButton))
						.setText(positiveText);
				// Neither click handler dismisses the dialog, so a listener has to do that itself.
				// A button with text but no listener is shown but does nothing here.
				if (positiveListener != null) {
					((Button) layout
							.findViewById(R.id.dialog_edit_positiveButton))
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									positiveListener.onClick(dialog,
											DialogInterface.BUTTON_POSITIVE);
								}
							});
				}
			} else {
				// if no positive button just set the visibility to GONE
				layout.findViewById(R.id.dialog_edit_positiveButton)
						.setVisibility(View.GONE);
			}
			// set the negative button
			if (negativeText != null) {
				((Button) layout.findViewById(R.id.dialog_edit_negativeButton))
						.setText(negativeText);
				if (negativeListener != null) {
					((Button) layout
							.findViewById(R.id.dialog_edit_negativeButton))
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									negativeListener.onClick(dialog,
											DialogInterface.BUTTON_NEGATIVE);
								}
							});
				}
			} else {
				// if no negative button just set the visibility to GONE
				layout.findViewById(R.id.dialog_edit_negativeButton)
						.setVisibility(View.GONE);
			}

			// A null inputText keeps the EditText's content from the layout. Below, a non-null
			// message takes precedence, and customView replaces the content area's children only
			// when message is null.
			if (inputText != null) {
				editText.setText(inputText);
			}
			// set the content message
			if (message != null) {
				((TextView) layout.findViewById(R.id.dialog_edit_message))
						.setText(message);
			} else if (customView != null) {
				// if no message set
				// add the customView to the dialog
				((LinearLayout) layout.findViewById(R.id.dialog_edit_content))
						.removeAllViews();
				((LinearLayout) layout.findViewById(R.id.dialog_edit_content))
						.addView(customView, new LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.MATCH_PARENT));
			}
			dialog.setContentView(layout);
			return dialog;
		}
	}
}
