/*
 * Builds a modal dialog whose confirm button depends on a check box. The Builder collects optional
 * texts and listeners, and create() inflates one layout, fills it and wires the clicks. The close,
 * action and act controls are shown only when their text was set. All three report
 * BUTTON_NEGATIVE, so a shared listener cannot tell them apart by the which argument. The confirm
 * control reports BUTTON_POSITIVE and responds only while the box is ticked. A message string
 * takes precedence over a custom content view, and no click handler here dismisses the dialog;
 * that is left to the listeners.
 */
package com.evvolin.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvolin.R;

/**
 * The subclass adds no behavior of its own; the Builder creates it with the Dialog style and
 * supplies all of its content.
 */
public class AgreementDialog extends Dialog {

	public AgreementDialog(Context context) {
		super(context);
	}

	public AgreementDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;
		private String messageText;
		private View contentView;
		/**
		 * Each text also works as a visibility switch: null hides the matching control in
		 * create(), and a listener is attached only when its text is non-null.
		 */
		private String closeText, actionText, actText, confirmText;
		private OnClickListener closeListener, confirmListener,
				actionListener, actListener;

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * Set the Dialog message from String
		 */
		public Builder setMessage(String message) {
			this.messageText = message;
			return this;
		}

		/**
		 * Set the Dialog message from resource
		 */
		public Builder setMessage(int message) {
			// Resource text is resolved at once with the Builder's context, so the stored string
			// is fixed from this point on.
			this.messageText = (String) context.getText(message);
			return this;
		}

		/**
		 * Set a custom content view for the Dialog. If a message is set, the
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
			this.confirmText = (String) context.getText(positiveButtonText);
			this.confirmListener = listener;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText,
				OnClickListener listener) {
			this.confirmText = positiveButtonText;
			this.confirmListener = listener;
			return this;
		}

		/**
		 * Set the close button resource and its listener
		 */
		public Builder setCloseButton(int negativeButtonText,
				OnClickListener listener) {
			this.closeText = (String) context.getText(negativeButtonText);
			this.closeListener = listener;
			return this;
		}

		public Builder setCloseButton(String negativeButtonText,
				OnClickListener listener) {
			this.closeText = negativeButtonText;
			this.closeListener = listener;
			return this;
		}

		/**
		 * Set the action button resource and its listener
		 */
		public Builder setActionButton(int negativeButtonText,
				OnClickListener listener) {
			this.actionText = (String) context.getText(negativeButtonText);
			this.actionListener = listener;
			return this;
		}

		public Builder setActionButton(String negativeButtonText,
				OnClickListener listener) {
			this.actionText = negativeButtonText;
			this.actionListener = listener;
			return this;
		}

		/**
		 * Set the act button resource and its listener
		 */
		public Builder setActButton(int negativeButtonText, OnClickListener listener) {
			this.actText = (String) context.getText(negativeButtonText);
			this.actListener = listener;
			return this;
		}

		public Builder setActButton(String negativeButtonText, OnClickListener listener) {
			this.actText = negativeButtonText;
			this.actListener = listener;
			return this;
		}

		/**
		 * Each call inflates a fresh layout and returns a new dialog, so one Builder can produce
		 * several dialogs that share the same listeners.
		 */
		public AgreementDialog create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			final AgreementDialog dialog = new AgreementDialog(context,
					R.style.Dialog);
			View layout = inflater.inflate(R.layout.dialog_xw_layout, null);
			dialog.addContentView(layout, new LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

			// The close control is an image, so closeText is never displayed; it only decides
			// whether that control is visible and clickable.
			if (this.closeText != null) {
				if (this.closeListener != null) {
					((ImageView) layout.findViewById(R.id.dialog_xw_closeButton))
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									closeListener
											.onClick(dialog,
													DialogInterface.BUTTON_NEGATIVE);
								}
							});
				}
			} else {
				layout.findViewById(R.id.dialog_xw_closeButton).setVisibility(
						View.GONE);
			}
			if (this.actionText != null) {
				((TextView) layout.findViewById(R.id.dialog_xw_action)).setText(this.actionText);
				if (this.actionListener != null) {
					((TextView) layout.findViewById(R.id.dialog_xw_action))
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									actionListener
											.onClick(dialog,
													DialogInterface.BUTTON_NEGATIVE);
								}
							});
				}
			} else {
				layout.findViewById(R.id.dialog_xw_action).setVisibility(
						View.GONE);
			}
			
			if (this.actText != null) {
				((TextView) layout.findViewById(R.id.dialog_xw_act)).setText(this.actText);
				if (this.actListener != null) {
					((TextView) layout.findViewById(R.id.dialog_xw_act))
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									actListener
											.onClick(dialog,
													DialogInterface.BUTTON_NEGATIVE);
								}
							});
				}
			} else {
				layout.findViewById(R.id.dialog_xw_act).setVisibility(
						View.GONE);
			}

			// set the confirm button; it is only clickable while the box is checked
			final TextView confirmButton = (TextView) layout
					.findViewById(R.id.dialog_xw_positiveButton);
			((CheckBox) layout.findViewById(R.id.dialog_xw_check))
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						// Ticking the box makes confirm clickable with the progress_red
						// background; unticking makes it unclickable with the red30 background.
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								confirmButton.setClickable(true);
								confirmButton
										.setBackgroundResource(R.color.progress_red);
							} else {
								confirmButton.setClickable(false);
								confirmButton
										.setBackgroundResource(R.color.red30);
							}
						}
					});
			((CheckBox) layout.findViewById(R.id.dialog_xw_check))
					.setChecked(false);

			// The setChecked(false) call above fires the change listener only if the box starts
			// out ticked in the layout, so the confirm background may stay as the layout defines
			// it until the first tick.
			if (this.confirmText != null) {
				confirmButton.setText(this.confirmText);
				if (this.confirmListener != null) {
					confirmButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							confirmListener.onClick(dialog,
									DialogInterface.BUTTON_POSITIVE);
						}
					});
				}
			} else {
				// if no confirm button just set the visibility to GONE
				confirmButton.setVisibility(View.GONE);
			}
			// setOnClickListener makes a view clickable, so clickability is reset here after the
			// listener is attached; together with the unticked box, this keeps confirm disabled
			// until the user ticks it.
			confirmButton.setClickable(false);
			// When messageText is set, contentView is ignored; otherwise contentView replaces
			// every child of the content container and fills it.
			if (this.messageText != null) {
				// if a message is set
				((TextView) layout.findViewById(R.id.dialog_two_message))
						.setText(this.messageText);
			} else if (this.contentView != null) {
				// if no message set
				// add the contentView to the dialog body
				((LinearLayout) layout.findViewById(R.id.dialog_two_content))
						.removeAllViews();
				((LinearLayout) layout.findViewById(R.id.dialog_two_content))
						.addView(contentView, new ViewGroup.LayoutParams(
								LayoutParams.FILL_PARENT,
								LayoutParams.FILL_PARENT));
			}
			// The listeners capture this final dialog reference, so their callbacks receive the
			// same instance that is returned.
			dialog.setContentView(layout);
			return dialog;
		}

	}
}
