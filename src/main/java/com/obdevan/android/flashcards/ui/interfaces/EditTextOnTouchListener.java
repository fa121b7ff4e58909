/*
 * Clears an EditText's hint on touch and returns false, so the view still handles the touch
 * itself.
 */
package com.obdevan.android.flashcards.ui.interfaces;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class EditTextOnTouchListener implements View.OnTouchListener {

	@Override
	public boolean onTouch(View v, MotionEvent m) {
		((EditText) v).setHint("");
		return false;
	}

}
