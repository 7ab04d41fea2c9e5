/*
 * Stores an integer preference chosen with a seek bar, using min and max read from the
 * preference's XML attributes. The bar itself runs from zero to max minus min, so every value
 * passing between the bar and storage is shifted by min. The label follows the thumb while it
 * moves, and the value is saved once the touch ends.
 */
package ru.pelberia.chat;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

public class SeekBarPreference extends Preference implements OnSeekBarChangeListener{

	private final String NAMESPACE = "http://schemas.android.com/apk/res/ru.pelberia.mafia";

	private int max, min, defaultValue, currentValue;
	private TextView valueTextView;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		Log.d("SeekBarPreference", "Init");
		max = attrs.getAttributeIntValue(NAMESPACE, "max", 99);
		min = attrs.getAttributeIntValue(NAMESPACE, "min", 0);
		// The default is raised to min when it is lower, but it is not lowered when it is above
		// max.
		defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", min);

		if(defaultValue < min){
			defaultValue = min;
		}
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		// Converts the stored value to bar progress: with min 5 and a stored 12, the progress is
		// 7.
		currentValue = getPersistedInt(defaultValue) - min;
		RelativeLayout layout = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.seek_bar_preference_layout, null);
		((TextView) layout.findViewById(R.id.title)).setText(getTitle());
		((TextView) layout.findViewById(R.id.summary)).setText(getSummary());
		SeekBar bar = (SeekBar) layout.findViewById(R.id.seekBar);
		bar.setMax(max - min);
		bar.setProgress(currentValue);
		bar.setOnSeekBarChangeListener(this);
		valueTextView = (TextView) layout.findViewById(R.id.value);
		valueTextView.setText(String.valueOf(currentValue + min));
		return layout;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		valueTextView.setText(String.valueOf(min + progress));
		valueTextView.invalidate();

	}

	public void onStartTrackingTouch(SeekBar seekBar){
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
		// Saving here rather than in onProgressChanged writes the value once per drag, and the
		// stored value is progress plus min.
		currentValue = seekBar.getProgress();
		persistInt(currentValue + min);
	}
}
