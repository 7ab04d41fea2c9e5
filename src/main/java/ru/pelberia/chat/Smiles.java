/*
 * Shows a paged grid of smiles fetched as XML from the chat server and lets the user toggle which
 * ones are selected. onCreate requests the list, and its callback fills smiles, builds one grid
 * page per 24 entries into pages and tells SmilesPagerAdapter to refresh. Each grid cell shows a
 * code and an image loaded asynchronously, and it is highlighted when its code is in
 * selectedSmiles. The selection is read from the smiles database table in onResume and rewritten
 * there, with each code's url, in onPause.
 */
package ru.pelberia.chat;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Smiles extends SherlockActivity {

	/**
	 * Each entry maps "code" to the smile text and "url" to its image address, in the order the
	 * XML lists them.
	 */
	ArrayList<HashMap<String, String>> smiles = new ArrayList<HashMap<String, String>>();
	/**
	 * Codes the user has picked, shared by the click listeners, GridAdapter.getView and the
	 * database save and load.
	 */
	ArrayList<String> selectedSmiles = new ArrayList<String>();
	SmilesPagerAdapter pagerAdapter;
	/**
	 * A double, so the page count and the slice bounds below divide without integer truncation.
	 */
	private final double SMILES_PER_PAGE = 24.0;
	/**
	 * Pages built after the download. SmilesPagerAdapter reads this list directly, so it is empty
	 * until then.
	 */
	List<View> pages = new ArrayList<View>();
	DBHelper dbHelper;
	SQLiteDatabase db;
	private int smileSize;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		MainActivity.setTheme(this);
		super.onCreate(savedInstanceState);
		// Size setting passed to the bitmap scaling in GridAdapter, which is 7 when unset.
		smileSize = PreferenceManager.getDefaultSharedPreferences(this).getInt("SmilesSize", 7);
		pagerAdapter = new SmilesPagerAdapter();
		ViewPager viewPager = new ViewPager(Smiles.this);
		viewPager.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		viewPager.setAdapter(pagerAdapter);
		setContentView(viewPager);
		((MyApplication) getApplication()).requestGet(this, true, "http://wap.chat-server.example/smiles.php", new DataLoader.OnFinishListener() {
			@Override
			public void onFinish(int status, Document xmlResponse) {
				// Only RESULT_OK builds pages. Any other status leaves the pager empty.
				if(status == DataLoader.RESULT_OK){
					try {
						// Each child of the first smiles element gives one entry: the text of its
						// first child becomes the code and its url attribute the image.
						NodeList smileNodes = xmlResponse.getElementsByTagName("smiles").item(0).getChildNodes();
						for (int f = 0; f < smileNodes.getLength(); f++) {
							Node smileNode = smileNodes.item(f);
							HashMap<String, String> hash = new HashMap<String, String>();
							hash.put("code", smileNode.getFirstChild().getNodeValue());
							hash.put("url", smileNode.getAttributes().getNamedItem("url").getNodeValue());
							smiles.add(hash);
						}
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
					LayoutInflater inflater = LayoutInflater.from(Smiles.this);
					// Rounds up so that a partial last page exists: 50 smiles give ceil(50/24.0) =
					// 3 pages holding 24, 24 and 2.
					int pagesCount = (int) Math.ceil(smiles.size() / SMILES_PER_PAGE);
					for(int i = 0; i < pagesCount; i++){
						View page = inflater.inflate(R.layout.smiles, null);
						GridView gridView = (GridView) page.findViewById(R.id.smiles_grid);
						Display display = getWindowManager().getDefaultDisplay();
						gridView.setColumnWidth(MainActivity.getDisplayWidth(display) / 3);
						TextView pageTv = (TextView) page.findViewById(R.id.page);
						pageTv.setText((i + 1) + "/" + pagesCount);
						ArrayList<HashMap<String, String>> tmp = new ArrayList<HashMap<String, String>>();
						// Copies the slice for page i, from i*24 up to the end of the list or the
						// next page start, so for i = 2 with 50 smiles that is indices 48 and 49.
						for( int j = (int) (i * SMILES_PER_PAGE); (j < smiles.size()) && (j < (i * SMILES_PER_PAGE + SMILES_PER_PAGE)); j++){
							tmp.add(smiles.get(j));
						}
						GridAdapter adapter = new GridAdapter(Smiles.this, tmp);
						gridView.setAdapter(adapter);
						gridView.setOnItemClickListener(new OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								// The code is read back from the cell's code view, which getView
								// filled from this page's slice.
								String code = ((TextView) view.findViewById(R.id.code)).getText().toString();
								// Toggles the cell: an unselected code is highlighted and
								// appended, and a selected one loses its background and is
								// removed.
								int index = selectedSmiles.indexOf(code);
								if(index == -1){
									view.setBackgroundResource(R.drawable.smiles_selected);
									selectedSmiles.add(code);
								}
								else{
									setViewBackgroundDrawable(view, null);
									selectedSmiles.remove(index);
								}
								view.invalidate();
							}
						});
						pages.add(page);
					}
					// The pager was given its adapter while pages was empty, so it needs this call
					// to pick up the new count.
					pagerAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	public void onStop(){
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	
	class GridAdapter extends BaseAdapter {
		private Context mContext;
		private ArrayList<HashMap<String, String>> pSmiles = new ArrayList<HashMap<String, String>>();

		public GridAdapter(Context context, ArrayList<HashMap<String, String>> smiles) {
			mContext = context;
			pSmiles = smiles;
		}
		@Override
		public int getCount() {
			return pSmiles.size();
		}
		@Override
		public Object getItem(int position) {
			return pSmiles.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.smiles_item, parent, false);
			}
			final ImageView smileView = (ImageView) convertView.findViewById(R.id.smile);
			TextView codeView = (TextView) convertView.findViewById(R.id.code);
			HashMap<String, String> smile = pSmiles.get(position);
			codeView.setText(smile.get("code"));
			// A recycled cell takes only the image of the smile that it shows now.
			smileView.setTag(smile.get("url"));
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
			DisplayImageOptions options = new DisplayImageOptions.Builder()
		        .showStubImage(android.R.drawable.stat_sys_download)
		        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		        .cacheInMemory()
		        .cacheOnDisc()
		        .build();
			imageLoader.loadImage(smile.get("url"), options, new ImageLoadingListener(){
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}
				@Override
				public void onLoadingFailed(String imageUri, View view,FailReason failReason) {
				}
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					// Skips the bitmap if the view has since been tagged with another url, and
					// otherwise scales it by the smileSize setting.
					if (imageUri.equals(smileView.getTag())) {
						smileView.setImageBitmap(MyArrayAdapter.getScaledBitmap(Smiles.this, loadedImage, smileSize));
					}
				}
				@Override
				public void onLoadingCancelled(String imageUri, View view) { }
			});
			// The background is set both ways so that a recycled cell does not keep the highlight
			// of the smile it showed before.
			if(selectedSmiles.contains(smile.get("code"))){
				convertView.setBackgroundResource(R.drawable.smiles_selected);
			}
			else{
				setViewBackgroundDrawable(convertView, null);
			}
			return convertView;
		}
	}
	
	public class SmilesPagerAdapter extends PagerAdapter {

	    @Override
	    public Object instantiateItem(View collection, int position) {
	        // Pages are built once and reused. The view is inserted into the pager and also
	        // returned as the key that isViewFromObject compares.
	        View v = pages.get(position);
	        ((ViewPager) collection).addView(v,0);
	        return v;
	    }
	    
	    /**
	     * Removing the view from the pager leaves it in pages, so instantiateItem can add it again
	     * later.
	     */
	    @Override
	    public void destroyItem(View collection, int position, Object view) {
	        ((ViewPager) collection).removeView((View) view);
	    }

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void finishUpdate(View container) {}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {}

		/**
		 * saveState returns null and restoreState ignores its argument, so the adapter keeps no
		 * state of its own across recreation.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {}
	}
	
	@Override
  protected void onResume(){
		super.onResume();
		// reload from the database; the list was saved there in onPause
		selectedSmiles.clear();
		dbHelper = new DBHelper(this);
		db = dbHelper.getWritableDatabase();
    Cursor c = db.query("smiles", new String[]{"code"}, null, null, null, null, null);
    // An empty table makes moveToFirst return false and leaves the selection empty.
    if (c.moveToFirst()) {
      do {
        selectedSmiles.add(c.getString(0));
      } while (c.moveToNext());
    } 
    c.close();
	  db.close();
	}

	@Override
	protected void onPause(){
   super.onPause();	
   // Until the smiles list has loaded, the saved selection is kept as it is.
   if (smiles.isEmpty()) {
     return;
   }
   dbHelper = new DBHelper(this);
   db = dbHelper.getWritableDatabase();
   // The table is cleared first, so afterwards it holds exactly the current selection.
   db.delete("smiles", null, null);
   ArrayList<String> added = new ArrayList<String>();
   // added skips duplicate codes, and each code is matched against smiles to find its url, so
   // codes not in the loaded list are not written.
   for(int i = 0; i < selectedSmiles.size(); i++)
      if(!added.contains(selectedSmiles.get(i))){
        HashMap<String, String> data = null;
        for(int j = 0; j < smiles.size(); j++){
          HashMap<String, String> tmp = smiles.get(j);
          if(tmp.get("code").equals(selectedSmiles.get(i))){
            data = tmp;
            break;  
          }
        }
        if(data != null){
          ContentValues cv = new ContentValues();
          cv.put("code", data.get("code"));
          cv.put("url", data.get("url"));
          db.insert("smiles", null, cv);
          added.add(selectedSmiles.get(i));  
        }
      }
      db.close();
	}
	
	@SuppressWarnings("deprecation")
  @SuppressLint("NewApi")
  void setViewBackgroundDrawable(View view, Drawable drawable) {
      // setBackground exists from API 16, and older versions use the deprecated
      // setBackgroundDrawable with the same effect.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          view.setBackground(drawable);
      } else {
          view.setBackgroundDrawable(drawable);
      }
  }
}
