/*
 * Builds and styles a modal confirmation dialog with a title, a message that may contain links,
 * and two buttons. The Builder holds the caller's settings, and create() applies them in one pass
 * to an inflated layout. Each button runs the caller's listener and then dismisses the dialog.
 * create() also sets the window's position and width and, when asked, recolours the views for a
 * dark theme.
 */
package app.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.baidu.xiuxiu.R;

public class ConfirmDialog extends Dialog {
	public ConfirmDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Setters store values and return this for chaining. Nothing is read until create().
	 */
	public static class Builder {
		private Context context;
		private String title;
		private CharSequence message;
		private String leftButtonText;
		private String rightButtonText;
		private View.OnClickListener leftButtonListener;
		private View.OnClickListener rightButtonListener;
		/**
		 * Defaults to false, which blocks both the back key and outside touches, so only the two
		 * buttons close the dialog.
		 */
		private boolean cancelable = false;
		private boolean darkTheme;
		/**
		 * Stays 0 unless set. Only a positive value overrides the message gravity from the layout.
		 */
		private int gravity;

		public Builder(Context context) {
			this.context = context;
		}

		public ConfirmDialog create() {
			LayoutInflater inflater = LayoutInflater.from(context);
			View layout = inflater.inflate(R.layout.confirm_dialog, null);
			// instantiate the dialog with the custom Theme
			final ConfirmDialog dialog = new ConfirmDialog(context, R.style.confirmDialog);
			TextView tvTitle = layout.findViewById(R.id.title);
			TextView tvMessage = layout.findViewById(R.id.message);
			View viewLine = layout.findViewById(R.id.divider);
			TextView tvLeftButton = layout.findViewById(R.id.leftButton);
			TextView tvRightButton = layout.findViewById(R.id.rightButton);
			View viewLineBottom = layout.findViewById(R.id.bottomDivider);
			// set the title & message text
			tvTitle.setText(title);
			// A null or empty message is shown as an empty string.
			tvMessage.setText(TextUtils.isEmpty(message) ? "" : message);
			// LinkMovementMethod makes spans in a Spanned message clickable, and the transparent
			// highlight hides the tap flash on them.
			tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
			tvMessage.setHighlightColor(Color.TRANSPARENT);
			if (gravity > 0) {
				tvMessage.setGravity(gravity);
			}
			tvLeftButton.setText(leftButtonText);
			// The caller's listener runs before dismiss, so it still sees the dialog as showing.
			tvLeftButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					leftButtonListener.onClick(v);
					dialog.dismiss();
				}
			});
			tvRightButton.setText(rightButtonText);
			tvRightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					rightButtonListener.onClick(v);
					dialog.dismiss();
				}
			});
			dialog.setContentView(layout);
			dialog.setCancelable(cancelable);
			dialog.setCanceledOnTouchOutside(cancelable);
			Window dialogWindow = dialog.getWindow();
			dialogWindow.setGravity(Gravity.CENTER);

			// 设置对话框的位置和大小
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			// With CENTER gravity, x and y act as offsets from the centre, here 30 pixels each
			// way.
			lp.x = 30;
			lp.y = 30;
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			dialogWindow.setAttributes(lp);
			// Recolours the background, both text views, the buttons and both dividers from the
			// dark colour resources. Nothing is changed when darkTheme is false.
			if (darkTheme) {
				View rlAlertDialog = layout.findViewById(R.id.dialogRoot);
				rlAlertDialog.setBackgroundResource(R.drawable.dark_dialog_background);
				// 修改文字颜色
				tvTitle.setTextColor(context.getResources().getColor(R.color.darkTitleText));
				tvMessage.setTextColor(context.getResources().getColor(R.color.darkMessageText));
				viewLine.setBackgroundColor(context.getResources().getColor(R.color.darkDivider));
				tvLeftButton.setTextColor(context.getResources().getColor(R.color.darkLeftButtonText));
				tvRightButton.setTextColor(context.getResources().getColor(R.color.darkRightButtonText));
				viewLineBottom.setBackgroundColor(context.getResources().getColor(R.color.darkDivider));
			}
			// When the context is an Activity, the MATCH_PARENT width set above is replaced by the
			// display width in pixels.
			if (context instanceof Activity) {
				Activity activity = (Activity) context;
				Display d = activity.getWindowManager().getDefaultDisplay(); //为获取屏幕宽、高
				android.view.WindowManager.LayoutParams p = dialog.getWindow().getAttributes(); //获取对话框当前的参数值
				p.width = d.getWidth(); //宽度为屏幕宽度
				p.height = WindowManager.LayoutParams.WRAP_CONTENT;
				dialog.getWindow().setAttributes(p); //设置生效
			}

			return dialog;
		}

		public Builder setDarkTheme(boolean darkTheme) {
			this.darkTheme = darkTheme;
			return this;
		}

		/**
		 * Set the Dialog message
		 * @param message the message text
		 * @return this builder
		 */
		public Builder setMessage(CharSequence message) {
			this.message = message;
			return this;
		}

		/**
		 * Set the left button text and its listener
		 * @param leftButtonText the button text
		 * @param listener the click listener
		 * @return this builder
		 */
		public Builder setLeftButton(String leftButtonText,
									 android.view.View.OnClickListener listener) {
			this.leftButtonText = leftButtonText;
			this.leftButtonListener = listener;
			return this;
		}

		/**
		 * Set the right button text and its listener
		 * @param rightButtonText the button text
		 * @param listener the click listener
		 * @return this builder
		 */
		public Builder setRightButton(String rightButtonText,
									  android.view.View.OnClickListener listener) {
			this.rightButtonText = rightButtonText;
			this.rightButtonListener = listener;
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}
	}
}
