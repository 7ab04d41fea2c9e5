/*
 * Each cell is a square ImageView whose side is dpMaxSize converted to pixels; the image at a
 * position's URL is loaded into it through UserInfo.loadImage.
 */
package ru.pelberia.chat;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Cells of the write dialog's smiles grid, each showing one selected smile's image.
 */
public class GridAdapter extends BaseAdapter {
	private Context mContext;
	private int mCellSize;
	private ArrayList<String> mUrls;

	public GridAdapter(Context context, int dpMaxSize, ArrayList<String> urls) {
		mContext = context;
		// dp becomes pixels by the screen density: 40 dp at density 2.0 gives 80 px per side.
		mCellSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpMaxSize, context.getResources().getDisplayMetrics());
		mUrls = urls;
	}

	@Override
	public int getCount() {
		return mUrls.size();
	}

	@Override
	public Object getItem(int position) {
		return mUrls.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, since the URL list has no ids of its own.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = (ImageView) convertView;
		// A recycled view keeps the size and scale type it was given when first made, so only its
		// image is reloaded.
		if (imageView == null) {
			imageView = new ImageView(mContext);
			imageView.setLayoutParams(new AbsListView.LayoutParams(mCellSize, mCellSize));
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}
		UserInfo.loadImage(mContext, mUrls.get(position), imageView);
		return imageView;
	}
}
