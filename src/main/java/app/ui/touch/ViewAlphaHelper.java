/*
 * Dims a view to the given alpha while it is pressed and restores 1.0 on release or cancel. The
 * listener returns false, so the view still handles the touch itself. Setting it replaces any
 * earlier touch listener on the view.
 */
package app.ui.touch;

import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

public class ViewAlphaHelper {
	public static void setTouchAlpha(View view, final float alpha) {
		if (view == null) {
			return;
		}
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// setAlpha only exists from Honeycomb on, so older versions leave the view
				// unchanged.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					return false;
				}
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						v.setAlpha(alpha);
						break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						v.setAlpha(1.0f);
						break;
				}
				return false;
			}
		});
	}
}
