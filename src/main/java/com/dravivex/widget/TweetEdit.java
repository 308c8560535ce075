/*
 * Keeps a remaining-characters counter in step with an EditText. The constructor registers a
 * TextWatcher whose afterTextChanged recalculates, then computes once at the start so that text
 * already in the field is counted. The count comes from Utility.charCount, where two ASCII
 * characters use one unit.
 */
package com.dravivex.widget;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.dravivex.util.Utility;

/**
 * Couples a post's EditText with a TextView that shows how many characters are left: the maximum
 * ({@link #setMax_tweet_length(int)}, 140 by default) minus the text's count by
 * {@link Utility#charCount(String)}, the same count the screens check before sending. The number
 * goes negative once the text is too long. It updates on every edit.
 */
public class TweetEdit {

	private final EditText mEditText;
	private final TextView mCharsRemainText;
	/**
	 * Changing it with setMax_tweet_length does not refresh the counter; call updateCharsRemain
	 * afterwards.
	 */
	private int max_tweet_length = 140;

	public TweetEdit(EditText editText, TextView charsRemainTextView) {
		mEditText = editText;
		mCharsRemainText = charsRemainTextView;
		mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateCharsRemain();
			}
		});
		updateCharsRemain();
	}

	/** The length of {@code text} as the limit counts it (see {@link Utility#charCount(String)}). */
	public long charCount(String text) {
		// Utility.charCount already returns long, so the cast changes nothing.
		return (long) Utility.charCount(text);
	}

	public void setMax_tweet_length(int maxLength) {
		max_tweet_length = maxLength;
	}

	/** Shows max minus the current count in the counter view. */
	public void updateCharsRemain() {
		// With a null counter view nothing is shown, and the class works as a plain wrapper around
		// the EditText.
		if (mCharsRemainText != null) {
			// Example: max 140 and "hello世界" count 2.5 + 2 = 4.5, rounded up to 5, so 135 is
			// shown.
			long remain = max_tweet_length - charCount(mEditText.getText().toString());
			mCharsRemainText.setText(String.valueOf(remain));
		}
	}

	public EditText getEditText() {
		return mEditText;
	}

	public CharSequence getText() {
		return mEditText.getText();
	}

	/** Replaces the text; the counter follows through the text watcher. */
	public void setText(String text) {
		// setText fires the watcher, so the counter updates without an extra call.
		mEditText.setText(text);
	}

	/**
	 * Only the EditText is disabled; the counter keeps its last value.
	 */
	public void setEnabled(boolean enabled) {
		mEditText.setEnabled(enabled);
	}
}
