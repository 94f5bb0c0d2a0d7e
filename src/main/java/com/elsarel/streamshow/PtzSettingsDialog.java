/*
 * Dialog that edits speed, zoom and reverse-direction settings, each passed as a string. Callers
 * set the initial values and button labels before showing it, onCreate copies them into the views,
 * and the getters read the views back, so getters work only after onCreate. Closing by back or
 * without a button press fires the negative listener.
 */
package com.elsarel.streamshow;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;

class PtzSettingsDialog extends Dialog {
	
	private View view;
	private String pos, neg;
	private DialogInterface.OnClickListener positiveListener;
	private DialogInterface.OnClickListener negativeListener;
	
	private final Activity activity;
	/**
	 * Used when a set speed is outside 1..100 or a read speed is empty or 0.
	 */
	private final int DEFAULT_SPEED = 50;

	private EditText speed;
	private String sp = String.valueOf(DEFAULT_SPEED);
	private SwitchCompat zoom;
	private String zm = "false";
	private  SwitchCompat horizontal_reverse;
	private String hor_rev = "false";
	private SwitchCompat vertical_reverse;
	private String ver_rev = "false";

	private boolean negativeListenerCalled = false;

	PtzSettingsDialog(Activity activity) {
		super(activity);
		this.activity = activity;
	}

	void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
		pos = text;
		positiveListener = listener;
	}

	void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
		neg = text;
		negativeListener = listener;
	}

	/**
	 * Out-of-range values such as 0 or 150 become "50"; non-numeric text throws
	 * NumberFormatException.
	 */
	void setSpeed(String speed) {
		int s = Integer.parseInt(speed);
		if (s < 1 || s > 100)
			sp = String.valueOf(DEFAULT_SPEED);
		else
			sp = speed;
	}

	/**
	 * Empty text or 0 gives the default, so "" yields "50" while "75" yields "75".
	 */
	String getSpeed(){
		String text = this.speed.getEditableText().toString();
		int s = text.isEmpty() ? 0 : Integer.parseInt(text);
		return String.valueOf((s==0 ? DEFAULT_SPEED : s));
	}

	void setShowZoom(String state){
		zm = state;
	}

	/**
	 * Returns "true" or "false" from the switch state.
	 */
	String getShowZoom(){
		return String.valueOf(this.zoom.isChecked());
	}

	void setHorizontalReverse(String state){
		hor_rev = state;
	}

	String getHorizontalReverse(){
		return String.valueOf(this.horizontal_reverse.isChecked());
	}

	void setVerticalReverse(String state){
		ver_rev = state;
	}

	String getVerticalReverse(){
		return String.valueOf(this.vertical_reverse.isChecked());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ptz_settings_dialog);
		WindowManager windowManager = activity.getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		// With no embedded view, the dialog width follows the screen width.
		if (view == null) {
			changeLayout(AppHelper.pxToDp(displayMetrics.widthPixels));
		} else {
			changeLayout(AppHelper.pxToDp(Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels)));
			setCancelable(false);
		}

		// A null positive label hides that button; the negative button is always shown and relies
		// on setNegativeButton having been called.
		Button btn_positive = findViewById(R.id.btn_positive);
		if (pos == null) {
			btn_positive.setVisibility(View.GONE);
		} else {
			btn_positive.setText(pos);
			btn_positive.setOnClickListener(view -> {
				positiveListener.onClick(null, DialogInterface.BUTTON_POSITIVE);
				// Marks the dialog as answered so onStop doesn't also fire the negative listener.
				negativeListenerCalled = true;
				dismiss();

			});
		}
		
		Button btn_negative = findViewById(R.id.btn_negative);
		btn_negative.setText(neg);
		btn_negative.setOnClickListener(view -> {
			negativeListener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
			negativeListenerCalled = true;
			dismiss();
		});


		speed = findViewById(R.id.speed);
		speed.setFilters(new InputFilter[] { new AppHelper.InputFilterMinMax("1", "100")});
		speed.setText(sp);

		zoom = findViewById(R.id.zoom_switch);
		zoom.setChecked(Boolean.parseBoolean(zm));
		// The zoom switch keeps its value for getShowZoom but is hidden.
		zoom.setVisibility(View.GONE);

		horizontal_reverse = findViewById(R.id.horizontal_reverse);
		horizontal_reverse.setChecked(Boolean.parseBoolean(hor_rev));

		vertical_reverse = findViewById(R.id.vertical_reverse);
		vertical_reverse.setChecked(Boolean.parseBoolean(ver_rev));
	}

	@Override
	public void onBackPressed() {
		// Fires the negative listener for a back press unless a button already answered.
		if (!negativeListenerCalled) {
			negativeListener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
			negativeListenerCalled = true;
		}
		super.onBackPressed();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Fires the negative listener when the dialog stops without having been answered by a
		// button or back press.
		if (!negativeListenerCalled) {
			negativeListener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
		}
		if (view != null) {
			LinearLayout view_layout = findViewById(R.id.view_layout);
			view_layout.removeAllViews();
		}
	}

	/**
	 * Width is the given width minus a 20 dp margin, capped at 440 dp once it reaches 450 dp: 400
	 * dp gives 380 dp and 500 dp gives 440 dp. Height wraps the content.
	 */
	void changeLayout(int widthDp) {
		if (getWindow() != null) {
			int marginDp = 20;
			int widthPixels = AppHelper.dpToPx(widthDp);
			widthPixels -= AppHelper.dpToPx(marginDp);
			WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
			layoutParams.width = (widthDp >= 450) ? AppHelper.dpToPx(440) : widthPixels;
			layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			getWindow().setAttributes(layoutParams);
		}
	}

	private void getLayoutDimens() {
		LinearLayout main_layout = findViewById(R.id.main_layout);
		main_layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				main_layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

				LinearLayout view_layout = findViewById(R.id.view_layout);
				ViewGroup.LayoutParams viewLayoutParams = view_layout.getLayoutParams();
				viewLayoutParams.width = main_layout.getWidth();
				viewLayoutParams.height = ((viewLayoutParams.width/4)*3);
				view_layout.addView(view, viewLayoutParams);
			}
		});
	}
}
