package com.evvolin.view;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvolin.R;

import java.util.List;

/**
 * Bottom sheet with a wheel picker, an optional title or custom view, and up to two buttons.
 * Instances come from Builder.
 */
public class BankSelectDialog extends Dialog {

	public BankSelectDialog(@NonNull Context context) {
		super(context);
	}

	public BankSelectDialog(@NonNull Context context, int themeResId) {
		super(context, themeResId);
	}

	protected BankSelectDialog(@NonNull Context context, boolean cancelable,
			@Nullable OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	public static class Builder {
		private Context context;
		private String title, positiveText, negativeText;
		private OnClickListener positiveListener, negativeListener;
		private View customView;
		private List<String> items;
		private WheelView wheelView;
		/**
		 * Public so callers can read the current choice, typically inside the confirm listener.
		 * Only the wheel listener writes it, so it stays null until the wheel reports a selection.
		 */
		public String selectedItem;

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * Must be set before create(), which hands the list to the wheel.
		 */
		public Builder setItems(List<String> items) {
			this.items = items;
			return this;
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
		 * Set the negative button resource and it's listener
		 * 
		 * @param negativeButtonText
		 * @param listener
		 * @return
		 */
		public Builder setNegativeButton(int negativeButtonText,
				OnClickListener listener) {
			this.negativeText = (String) context.getText(negativeButtonText);
			this.negativeListener = listener;
			return this;
		}

		/**
		 * Set the negative button text and it's listener
		 * 
		 * @param negativeButtonText
		 * @param listener
		 * @return
		 */
		public Builder setNegativeButton(String negativeButtonText,
				OnClickListener listener) {
			this.negativeText = negativeButtonText;
			this.negativeListener = listener;
			return this;
		}

		/**
		 * Set the positive button resource and it's listener
		 * 
		 * @param positiveButtonText
		 * @param listener
		 * @return
		 */
		public Builder setPositiveButton(int positiveButtonText,
				OnClickListener listener) {
			this.positiveText = (String) context.getText(positiveButtonText);
			this.positiveListener = listener;
			return this;
		}

		/**
		 * Set the positive button text and it's listener
		 * 
		 * @param positiveButtonText
		 * @param listener
		 * @return
		 */
		public Builder setPositiveButton(String positiveButtonText,
				OnClickListener listener) {
			this.positiveText = positiveButtonText;
			this.positiveListener = listener;
			return this;
		}

		/**
		 * Create the custom Dialog
		 * 
		 * @return
		 */
		public BankSelectDialog create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// The no-title window style is used because the title shown comes from the layout's
			// own title view.
			final BankSelectDialog dialog = new BankSelectDialog(context,
					R.style.Dialog_NoTitle);

			View layout = inflater.inflate(R.layout.bank_layout, null);
			// A minimum far above any screen width, together with MATCH_PARENT, makes the sheet
			// span the full window width.
			layout.setMinimumWidth(10000);
			dialog.addContentView(layout, new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			// Docks the sheet at the bottom of the screen.
			dialog.getWindow().setGravity(Gravity.BOTTOM);

			// wheel view
			wheelView = (WheelView) layout.findViewById(R.id.select);
			wheelView.setItems(items);
			wheelView.setOnWheelViewListener(new WheelView.OnWheelViewListener(){
				@Override
				public void onSelected(int selectedIndex, String item) {
					super.onSelected(selectedIndex, item);
					selectedItem = item;
				}
				
			});

			// Starts the wheel on the first item. The listener is attached before this call, so
			// any selection callback it fires already updates selectedItem.
			wheelView.setSeletion(0);
			
			// set the cancel button
			if (negativeText != null) {
				((Button) layout.findViewById(R.id.btn_cancel))
						.setText(negativeText);
				// Text without a listener leaves a visible cancel button that does nothing when
				// tapped.
				if (negativeListener != null) {
					((Button) layout.findViewById(R.id.btn_cancel))
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									negativeListener.onClick(dialog,
											BUTTON_NEGATIVE);
								}
							});
				}
			} else {
				// if no cancel button just set the visibility to GONE
				layout.findViewById(R.id.btn_cancel).setVisibility(View.GONE);
			}

			// set the confirm button
			if (positiveText != null) {
				((Button) layout.findViewById(R.id.btn_confirm))
						.setText(positiveText);
				// Text without a listener leaves a visible confirm button that does nothing when
				// tapped.
				if (positiveListener != null) {
					((Button) layout.findViewById(R.id.btn_confirm))
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									positiveListener.onClick(dialog,
											BUTTON_POSITIVE);
								}
							});
				}
			} else {
				// if no confirm button just set the visibility to GONE
				layout.findViewById(R.id.btn_confirm).setVisibility(View.GONE);
			}

			// set the content
			if (title != null) {
				((TextView) layout.findViewById(R.id.title)).setText(title);
			} else if (customView != null) {
				((LinearLayout) layout.findViewById(R.id.dialog_two_content))
						.removeAllViews();
				((LinearLayout) layout.findViewById(R.id.dialog_two_content))
						.addView(customView, new LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.MATCH_PARENT));
			}
			dialog.setContentView(layout);
			return dialog;
		}
	}
}
