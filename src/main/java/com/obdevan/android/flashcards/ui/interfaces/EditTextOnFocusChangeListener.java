/*
 * Puts an EditText's hint back from the string resource half a second after the field loses focus.
 */
package com.obdevan.android.flashcards.ui.interfaces;

import android.view.View;
import android.widget.EditText;

import com.obdevan.android.flashcards.R;

public class EditTextOnFocusChangeListener implements View.OnFocusChangeListener{
	@Override
	public void onFocusChange(final View v, boolean hasFocus) {
		if(!hasFocus){
			// The cast assumes the view is an EditText, and the reset runs 500 ms later.
			v.postDelayed(new Runnable() {
				@Override
				public void run() {
					((EditText) v).setHint(v.getContext().getString(R.string.hint));
				}
			}, 500);
		}
	}
}
