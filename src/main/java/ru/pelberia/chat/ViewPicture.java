/*
 * Shows the image at the "url" extra, scaled to fit the screen.
 */
package ru.pelberia.chat;

import android.os.Bundle;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Shows the picture at the "url" extra.
 */
public class ViewPicture extends SherlockActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate, so it applies to this window.
		MainActivity.setTheme(this);
		super.onCreate(savedInstanceState);
		ImageView imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		setContentView(imageView);
		UserInfo.loadImage(this, getIntent().getStringExtra("url"), imageView);
	}
}
