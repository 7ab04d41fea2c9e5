/*
 * Runs the chat app's main screen: it applies the saved theme, builds a two-page pager (chat and
 * "who where") with a sliding side menu and optional title strip, and hands the application object
 * ("kernel") its context, its listeners and its start. When the kernel asks for authentication,
 * the listener here picks or creates an account through AccountManager, fetches a token on a
 * worker thread and passes it back before restarting the kernel. The options menu and the
 * send-message dialog read the pager fragments and the local SQLite tables of smiles and
 * templates. A GCM registration ID is requested in the background when none is stored for the
 * current version code. exit() tears the app down and may clear the cache directory.
 */
package ru.pelberia.chat;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.viewpagerindicator.IconPagerAdapter;
import com.viewpagerindicator.TitlePageIndicator;

import ru.pelberia.didrov.authenticator.AccountGeneral;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Document;

public class MainActivity extends SlidingFragmentActivity {
	/**
	 * Used both as the adapter's page count and as the offscreen page limit, so both pages stay
	 * alive and their tags in fragmentTags keep pointing at live fragments.
	 */
	private final int FRAGMENTS_COUNT = 2;
	/**
	 * Fragment tags indexed by pager position, filled by PagerAdapter.instantiateItem and read by
	 * getFragment; the list is empty until the pager has created its pages.
	 */
	ArrayList<String> fragmentTags = new ArrayList<String>();
	private MyApplication kernel;
	private SharedPreferences prefs;
	private AccountManager mAccountManager;
	/**
	 * Set by the kernel's onStop callback; with exactly one account, the authentication listener
	 * then opens the add-account flow instead of asking for a token again.
	 */
	protected boolean kernelWasStopped;
	/**
	 * Height in pixels of the title container, measured after the first layout pass and also
	 * broadcast to listeners; stays 0 when titles are hidden.
	 */
	public int internalFragmentPadding = 0;
	MenuItem menuLetters, menuFilter;
	ViewPager viewPager;
	SQLiteDatabase db;

	
	GoogleCloudMessaging gcm;
	/**
	 * Written by the background registration task and passed on to the kernel by
	 * sendRegistrationIdToBackend.
	 */
	static String gcmRegId;
	String PROJECT_NUMBER = "YOUR_GCM_PROJECT_NUMBER";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	public static final String PROPERTY_REG_ID = "registration_id";
	AtomicInteger msgId = new AtomicInteger();
	public static final String EXTRA_MESSAGE = "message";
	
	/**
	 * Computed once, when the class loads, from the external storage path; clearCache deletes
	 * entries below it.
	 */
	final static String APP_DIRECTORY_PATH = Environment.getExternalStorageDirectory().getPath() + "/Android/data/ru.pelberia.mafia/";

	/**
	 * Static so the static setTheme can read it; onCreate loads it from the "Theme" preference,
	 * and only "white" and "black" pick a style, so the default "blue" keeps the theme the
	 * activity already has.
	 */
	static String THEME = "blue";

	/**
	 * Records that the keep-screen-on flag was added, so exit() knows to clear it.
	 */
	private boolean isKeepScreenOn = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("Chat", "Application start");
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The theme has to be applied before super.onCreate and setContentView, otherwise the
		// views would inflate with the old theme.
		THEME = prefs.getString("Theme", "blue");
		setTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		setBehindContentView(R.layout.menu);
		// These two views live in the sliding menu (the behind view), so they can only be found
		// after setBehindContentView.
		setMenuClickListener(R.id.menu_settings, PrefActivity.class);
		setMenuClickListener(R.id.menu_about, AboutActivity.class);
		// The writable database stays open for the activity's lifetime; it feeds the smiles and
		// templates dialogs and is closed in onDestroy.
		DBHelper dbHelper = new DBHelper(this);
		db = dbHelper.getWritableDatabase();

		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setOffscreenPageLimit(FRAGMENTS_COUNT);
		PagerAdapter pagerAdapter = new PagerAdapter(super.getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(0);
		// Fullscreen touch mode lets the menu be dragged open from anywhere on the content, which
		// is why the page listener below turns sliding off away from page 0.
		getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		setupSlidingMenu();

		// Sliding is enabled only on page 0 and disabled on every other page, so the menu can be
		// dragged open only while the chat page is shown.
		ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				switch (position) {
				case 0:
					getSlidingMenu().setSlidingEnabled(true);
					break;
				default:
					getSlidingMenu().setSlidingEnabled(false);
					break;
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

		};
		final TitlePageIndicator titleIndicator = (TitlePageIndicator) findViewById(R.id.title);

		// With titles shown, the page listener is attached to the TitlePageIndicator, which takes
		// over the pager's listener; with titles hidden it goes straight on the pager instead.
		if (prefs.getBoolean("ShowTitles", true)) {
			titleIndicator.setVisibility(View.VISIBLE);
			final LinearLayout titleContainer = (LinearLayout) findViewById(R.id.titleContainer);
			if (THEME.equals("blue")) {
				titleIndicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Block);
				// Sizes are scaled by screen density, e.g. 12 * 2.0 = 24 px text on a density-2
				// screen; the footer line height of 0 hides the line in this theme.
				float density = getResources().getDisplayMetrics().density;
				titleIndicator.setFooterLineHeight(0 * density);
				titleIndicator.setTextSize(12 * density);
				titleIndicator.setViewPager(viewPager);
				titleIndicator.setOnPageChangeListener(onPageChangeListener);
				// This top padding is 10 raw pixels and is not scaled by density.
				titleContainer.setPadding(0, 10, 0, 0);

				titleIndicator.setTopPadding(1 * density);
				titleIndicator.setFooterIndicatorPadding(2 * density);
				titleIndicator.setBackgroundColor(0xFF01A0A4);
				titleIndicator.setTextColor(0xFFFFFFFF);
				titleIndicator.setSelectedColor(0xFF000000);
				titleIndicator.setFooterColor(0xFF01BCEF);
			} else {
				if (THEME.equals("black")) {
					titleIndicator.setTextColor(0xAAFFFFFF);
					titleIndicator.setSelectedColor(0xFFFFFFFF);
					titleIndicator.setFooterColor(0xFFFFFFFF);
				} else {
					titleIndicator.setTextColor(0xAA000000);
					titleIndicator.setSelectedColor(0xFF000000);
					titleIndicator.setFooterColor(0xFF000000);
				}
				float density = getResources().getDisplayMetrics().density;
				titleIndicator.setFooterLineHeight(1 * density);
				titleIndicator.setFooterIndicatorHeight(2 * density);
				titleIndicator.setTextSize(12 * density);
				titleIndicator.setViewPager(viewPager);
				titleIndicator.setOnPageChangeListener(onPageChangeListener);
			}

			// Set internalFragmentPadding
			ViewTreeObserver vto = titleContainer.getViewTreeObserver();
			// The container's height is known only after layout, so it is read in this callback,
			// stored and broadcast as the "padding" extra of "activity-fragment-intent"; the
			// listener then removes itself so the broadcast goes out once.
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				@SuppressLint("NewApi")
				public void onGlobalLayout() {
					MainActivity.this.internalFragmentPadding = titleContainer.getBottom() - titleContainer.getTop();
					Intent intent = new Intent("activity-fragment-intent");
					intent.putExtra("padding", MainActivity.this.internalFragmentPadding);
					LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(intent);
					ViewTreeObserver obs = titleContainer.getViewTreeObserver();
					// The removal method was renamed in Jelly Bean, so older API levels need the
					// older name.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
						obs.removeOnGlobalLayoutListener(this);
					} else {
						obs.removeGlobalOnLayoutListener(this);
					}
				}
			});
		} else {
			titleIndicator.setVisibility(View.GONE);
			viewPager.setOnPageChangeListener(onPageChangeListener);
		}
		// Defaults to off; when the flag is added, isKeepScreenOn is set so exit() can clear it.
		if (prefs.getBoolean("KeepScreenOn", false)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			isKeepScreenOn = true;
		}

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// An ongoing notification with ID 1 relaunches this activity as a launcher intent carrying
		// the "notification" extra; exit() cancels ID 1.
		if (prefs.getBoolean("ShowNotification", false)) {
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.ic_launcher_square).setContentTitle(getString(R.string.app_name)).setOngoing(true);
			Intent intent = new Intent(this, MainActivity.class);
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.putExtra("notification", true);
			PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
			mBuilder.setContentIntent(pIntent);
			mNotificationManager.notify(1, mBuilder.build());
		}
		// Notification ID 2 is cancelled on every start, whether or not the ongoing notification
		// is enabled.
		mNotificationManager.cancel(2);

		mAccountManager = AccountManager.get(this);
		kernel = ((MyApplication) this.getApplication());
		// The kernel gets the activity context before any listener is registered or start() is
		// called.
		kernel.setActivityContext(this);
		kernel.addOnReadyListener(new MyApplication.StateListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onStop() {
				// Only this flag changes on stop; the authentication listener reads it later.
				MainActivity.this.kernelWasStopped = true;
				return;
			}
		});

		// Эта функция сработает, если запрос авторизации будет перенаправлен пользователю.
		kernel.setOnAuthenticationNeededListener(new MyApplication.OnKernelEventListener() {
			@Override
			public void onKernelEvent() {
				Log.d("Chat", "Authentication needed");
				// Branches by account count: with several, a chooser lists each as "login [account
				// name]"; with one, a token is requested unless the kernel was stopped; with none,
				// the add-account flow opens.
				final Account[] availableAccounts = authenticationGetAccounts();
				if (availableAccounts.length > 1) {
					String[] name = new String[availableAccounts.length];
					for (int i = 0; i < availableAccounts.length; i++)
						name[i] = mAccountManager.getUserData(availableAccounts[i], "login") + " [" + availableAccounts[i].name + "]";
					// BadTokenException is thrown when the dialog's window token is no longer
					// valid, e.g. if the activity is finishing; it is only logged and no dialog
					// appears.
					try {
						AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
						alert.setTitle(R.string.choose_account);
						alert.setAdapter(new ArrayAdapter<String>(MainActivity.this, android.R.layout.simple_list_item_1, name),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										authenticationGetToken(availableAccounts[which]);
									}
								});

						alert.setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								exit();
							}
						});
						alert.setNeutralButton(R.string.authorization, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								Log.d("Chat", "Auth button");
								authenticationAddAccount();
							}
						});
						alert.show();
					} catch (WindowManager.BadTokenException e) {
						e.printStackTrace();
					}
				} else if (availableAccounts.length == 1) {
					if (MainActivity.this.kernelWasStopped) {
						Log.d("Chat", "Stopped, 1 account");
						authenticationAddAccount();
					} else {
						authenticationGetToken(availableAccounts[0]);
					}
				} else {
					Log.d("Chat", "No accounts");
					authenticationAddAccount();
				}
			}
		});
		// Started only after the authentication listener is set, so an authentication request from
		// the kernel has somewhere to go.
		kernel.start();
		// Registration runs only when Play Services are available and getRegistrationId returns
		// "", i.e. no ID is stored or it was stored under another version code.
		if (checkPlayServices() && getRegistrationId(this).length() == 0)
			registerInBackground();
	}

	private void setMenuClickListener(int id, final Class<?> activity) {
		findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, activity));
			}
		});
	}

	// Возвращает список существующих аккаунтов
	private Account[] authenticationGetAccounts() {
		// Uses the same account type string that authenticationAddAccount passes to addAccount, so
		// newly added accounts show up here.
		return mAccountManager.getAccountsByType("ru.didrov");
	}

	// Происходит запрос токена для заданного аккаунта и обработка результатов
	private void authenticationGetToken(final Account account) {
		Log.d("Chat", "getToken Activity");
		// The activity is passed so the authenticator can show its own UI; getResult on the future
		// blocks, so it is called on the worker thread below and never on the UI thread.
		final AccountManagerFuture<Bundle> future = mAccountManager.getAuthToken(account, AccountGeneral.AUTHTOKEN_TYPE, null, this,
				null, null);

		// On success the token and account go to the kernel and it is restarted on the UI thread;
		// any exception from getResult shows a toast and restarts the add-account flow.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Log.d("Chat", "getToken Activity Result");
					final Bundle bnd = future.getResult();
					MainActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							kernel.setAuthenticated(bnd.getString(AccountManager.KEY_AUTHTOKEN), account);
							kernel.start();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					MainActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(MainActivity.this, R.string.error_cannot_authenticate, Toast.LENGTH_SHORT).show();
							authenticationAddAccount();
						}
					});

				}
			}
		});
		thread.start();
	}

	// Открывает окно авторизации для создания нового аккаунта и обработка результатов
	private void authenticationAddAccount() {
		Log.d("Chat", "AddAccount");
		// The callback is given no handler, so AccountManager runs it on the main thread, which is
		// why it can show toasts directly.
		mAccountManager.addAccount("ru.didrov", AccountGeneral.AUTHTOKEN_TYPE, null, null, this,
				new AccountManagerCallback<Bundle>() {
					@Override
					public void run(AccountManagerFuture<Bundle> future) {
						Log.d("Chat", "AddAccountCall");
						Bundle bnd;
						try {
							bnd = future.getResult();
							final Account[] accounts = authenticationGetAccounts();
							for (int i = 0; i < accounts.length; i++) {
								// The new account is found by matching its name against
								// KEY_ACCOUNT_NAME; the kernel is told not to revalidate before
								// the token is requested.
								if (accounts[i].name.equals(bnd.getString(AccountManager.KEY_ACCOUNT_NAME))) {
									kernel.doNotRevalidateToken();
									authenticationGetToken(accounts[i]);
									return;
								}
							}
						} catch (OperationCanceledException e) {
							e.printStackTrace();
							// Cancelling the add-account screen quits the whole app, which breaks
							// the retry loop below.
							exit();
							return;
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Reached on any other failure or when no account name matches; the flow
						// reopens, so it repeats until an account is added or the user cancels.
						Toast.makeText(MainActivity.this, R.string.error_cannot_authenticate, Toast.LENGTH_SHORT).show();
						authenticationAddAccount();
					}
				}, null);
	}

	/**
	 * Any value other than "white" or "black" leaves the wrapper's theme unchanged.
	 */
	static void setTheme(ContextThemeWrapper ctw) {
		if (THEME.equals("white"))
			ctw.setTheme(R.style.AppTheme);
		else if (THEME.equals("black"))
			ctw.setTheme(R.style.AppBlackTheme);
	}

	/**
	 * Supplies the two pages and their titles and records each fragment's tag, so getFragment can
	 * later look up the live instance.
	 */
	class PagerAdapter extends FragmentPagerAdapter implements IconPagerAdapter {

		public PagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// super.instantiateItem returns the fragment the FragmentManager already holds for
			// this position when there is one, so the tag comes from the live instance; it
			// replaces the stored tag at that index or is appended when the list is shorter.
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			if (position < fragmentTags.size())
				fragmentTags.set(position, fragment.getTag());
			else
				fragmentTags.add(fragment.getTag());
			return fragment;
		}

		@Override
		public Fragment getItem(int position) {
			// Only positions 0 and 1 create fragments; getCount keeps the pager within that range.
			Fragment fragment = null;
			switch (position) {
			case 0:
				fragment = Fragment.instantiate(MainActivity.this, MainChat.class.getName());
				break;
			case 1:
				fragment = Fragment.instantiate(MainActivity.this, WhoWhere.class.getName());
				break;

			}
			return fragment;
		}

		@Override
		public int getCount() {
			return FRAGMENTS_COUNT;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Indexed by position; getCount keeps position at 0 or 1.
			String[] titles = { "Чат", "Кто где?" };
			return titles[position];
		}

		@Override
		public int getIconResId(int index) {
			// 0 means no icon for any page.
			return 0;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics session tracking is tied to start and stop.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The menu width is recomputed on each resume; the Play Services result is ignored here
		// and only logged.
		setupSlidingMenu();
		checkPlayServices();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the database opened in onCreate.
		db.close();
	}

	public void setupSlidingMenu() {
		// 250 dp converted to pixels for the current screen, e.g. 500 px at density 2.0.
		getSlidingMenu().setBehindWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, getResources()
				.getDisplayMetrics()));
	}

	/**
	 * Deletes children before the directory itself, since File.delete fails on a non-empty
	 * directory; listFiles returns null for a non-directory or unreadable path, and then only the
	 * delete is tried.
	 */
	private static void deleteDirectory(File dir) {
		File[] dirs = dir.listFiles();
		if (dirs != null) {
			for (int i = 0; i < dirs.length; i++) {
				if (dirs[i].isDirectory())
					deleteDirectory(dirs[i].getAbsoluteFile());
				else
					dirs[i].delete();
			}
		}
		dir.delete();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back with the menu hidden either asks for confirmation (the "ConfirmExit" default is
		// true) and consumes the key, or exits at once; with the menu showing, the key goes to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && !getSlidingMenu().isMenuShowing()) {
			if (prefs.getBoolean("ConfirmExit", true)) {
				AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
				alert.setMessage(R.string.exit_question);
				alert.setTitle(R.string.app_name);

				alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						exit();
					}

				});
				alert.setNegativeButton(R.string.no, null);
				alert.show();
				return true;
			} else
				exit();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main, menu);
		menuLetters = menu.findItem(R.id.menu_letters);
		menuFilter = menu.findItem(R.id.menu_filter_game);
		// The refresh item is hidden unless the "ShowRefreshButton" preference is on.
		menu.findItem(R.id.menu_refresh).setVisible(prefs.getBoolean("ShowRefreshButton", false));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			kernel.refreshChat(true, null);
			break;
		case R.id.menu_letters: {
			// Opens the mailbox page in an external viewer, with the kernel's session ID added as
			// a query parameter.
			Intent openlink = new Intent(Intent.ACTION_VIEW, Uri.parse("http://wap.didrov.ru/mail.php?mbox=1&PHPSESSID="
					+ kernel.getSID()));
			startActivity(openlink);
			break;
		}
		case R.id.menu_write_message: {
			showSendMessageDialog(null);
			break;
		}
		case R.id.menu_filter_game: {
			// Position 0 is the MainChat page according to getItem; getFragment returns null until
			// the pager has created it, and then the item only falls through to super.
			final Fragment fragment = getFragment(0);
			if (fragment != null) {
				// An unchecked item opens the filter dialog; a checked one is unchecked and the
				// filter is reset with constraint 0.
				if (!item.isChecked()) {
					final MenuItem fItem = item;
					final String[] items = getResources().getStringArray(R.array.filter_menu_items);
					// Every filter option starts checked each time the dialog opens.
					final boolean[] checkedItems = new boolean[items.length];
					for (int i = 0; i < checkedItems.length; i++) {
						checkedItems[i] = true;
					}
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					alert.setTitle(R.string.filter_menu_header);
					// The listener is empty because the checked state is read from the list view
					// when OK is pressed.
					alert.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						}
					});
					alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							int constraint = 0;
							// Builds a bitmask with bit k set for each checked position k, e.g.
							// positions 0 and 2 give 1 + 4 = 5; with nothing checked the
							// constraint is 0 and the menu item ends up unchecked.
							SparseBooleanArray sbArray = ((AlertDialog) dialog).getListView().getCheckedItemPositions();
							for (int i = 0; i < sbArray.size(); i++) {
								int key = sbArray.keyAt(i);
								if (sbArray.get(key))
									constraint += (int) Math.pow(2, key);
							}
							fItem.setChecked(constraint > 0);
							((MyArrayAdapter.MyFilter) ((MainChat) fragment).mAdapter.getFilter()).filter(constraint);

						}
					});
					alert.show();
					return true;
				} else {
					item.setChecked(false);
					((MyArrayAdapter.MyFilter) ((MainChat) fragment).mAdapter.getFilter()).filter(0);
					return true;
				}
			}
			break;
		}

		case R.id.menu_moderator: {
			// The moderator request needs a non-empty reason; it posts moder=1, the kernel's room
			// ID and the reason as "cause", and a toast reports whether the result was RESULT_OK.
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.moderator);
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			final EditText reason = (EditText) dialog.findViewById(R.id.comment);
			reason.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Touching the field clears its error; returning false lets the EditText still
					// handle the touch normally.
					reason.setError(null);
					v.performClick();
					return false;
				}
			});
			Button call = (Button) dialog.findViewById(R.id.call);
			call.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (reason.length() > 0) {
						dialog.dismiss();
						HashMap<String, String> post = new HashMap<String, String>();
						post.put("moder", "1");
						post.put("rm", kernel.getRoomId());
						post.put("cause", reason.getText().toString());
						kernel.requestPost(MainActivity.this, true, "http://wap.chat.didrov.ru/chat.php", post,
								new DataLoader.OnFinishListener() {
									@Override
									public void onFinish(int result, Document document) {
										if (result == DataLoader.RESULT_OK)
											Toast.makeText(MainActivity.this, R.string.moderator_called, Toast.LENGTH_SHORT).show();
										else
											Toast.makeText(MainActivity.this, R.string.moderator_not_called, Toast.LENGTH_SHORT)
													.show();
									}
								});
					} else
						reason.setError(getString(R.string.error_empty_reason));
				}
			});
			dialog.show();
			break;
		}
		}
		// Every case that does not return early also reaches the superclass handler.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * string, when not null, pre-fills the message field.
	 */
	void showSendMessageDialog(String string) {
		final Dialog dialog = new Dialog(MainActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.write_message);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		final CheckBox sendToCompanions = (CheckBox) dialog.findViewById(R.id.send_to_companions);
		// The send-to-companions box is shown only when kernel.getBad() is true.
		sendToCompanions.setVisibility(kernel.getBad() ? View.VISIBLE : View.GONE);
		final EditText message = (EditText) dialog.findViewById(R.id.message);
		if (string != null)
			message.setText(string);
		message.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				message.setError(null);
				v.performClick();
				return false;
			}
		});
		ImageButton template = (ImageButton) dialog.findViewById(R.id.template);
		// Both buttons insert at the message field's cursor through pasteIntoCurPos.
		setTemplatesClickListener(MainActivity.this, db, template, message);
		ImageButton smiles = (ImageButton) dialog.findViewById(R.id.smiles);
		setSmilesClickListener(MainActivity.this, db, smiles, message);
		Button send_message = (Button) dialog.findViewById(R.id.send_message);
		send_message.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog closes only on RESULT_OK; on failure it stays open with the text kept
				// and a toast is shown.
				if (message.length() > 0) {
					kernel.sendMessage(MainActivity.this, message.getText().toString(), null, null, sendToCompanions.isChecked(), new DataLoader.OnFinishListener() {
						@Override
						public void onFinish(int result, Document document) {
							if (result == DataLoader.RESULT_OK)
								dialog.dismiss();
							else
								Toast.makeText(MainActivity.this, R.string.message_not_sent, Toast.LENGTH_SHORT).show();
						}
					});
				} else
					message.setError(getString(R.string.error_empty_message));
			}
		});
		dialog.show();
	}

	/**
	 * Returns null for any position without a recorded tag, and also when the FragmentManager has
	 * no fragment with that tag.
	 */
	Fragment getFragment(int pos) {
		return (pos < fragmentTags.size()) ? getSupportFragmentManager().findFragmentByTag(fragmentTags.get(pos)) : null;
	}

	/**
	 * Checks whether the device has the Google Play Services APK and logs the
	 * reason if it doesn't.
	 */
	private boolean checkPlayServices() {
		// Returns true only for SUCCESS; recoverable and unsupported errors both return false and
		// differ only in what is logged.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				Log.i("Chat", GooglePlayServicesUtil.getErrorString(resultCode));
			} else {
				Log.i("Chat", "This device does not support Play services.");
				return false;
			}
			return false;
		}
		return true;
	}

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * shared preferences.
	 */
	private void storeRegistrationId(Context context, String regId) {
		// The version code is saved alongside the ID so getRegistrationId can discard an ID stored
		// under another version.
		final SharedPreferences prefs = getGcmPreferences(context);
		int appVersion = getAppVersion(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		// commit writes synchronously; this method is called from the background registration
		// task.
		editor.commit();
	}

	/**
	 * Gets the current registration ID for application on GCM service, if there
	 * is one.
	 * <p>
	 * If result is empty, the app needs to register.
	 * 
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGcmPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (TextUtils.isEmpty(registrationId)) {
			Log.i("Chat", "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i("Chat", "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// The checked exception is wrapped in a RuntimeException, so callers need no handling.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * @return Application's {@code SharedPreferences}.
	 */
	private SharedPreferences getGcmPreferences(Context context) {
		// A separate preferences file named after this class, so the GCM data is kept apart from
		// the default preferences read in onCreate.
		return getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	/**
	 * Passes the registration ID to the kernel.
	 */
	private void sendRegistrationIdToBackend() {
		kernel.setGcmRegId(gcmRegId);
	}

	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID and the app versionCode in the application's
	 * shared preferences.
	 */
	private void registerInBackground() {
		// gcm.register blocks on the network, so it runs in doInBackground and the GCM instance is
		// created lazily; on IOException nothing is stored or sent, so the next onCreate tries
		// again, and onPostExecute only logs the outcome.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(MainActivity.this);
					}
					gcmRegId = gcm.register(PROJECT_NUMBER);
					msg = "Device registered, registration ID=" + gcmRegId;

					// The kernel gets the ID before it is saved locally.
					sendRegistrationIdToBackend();

					// Persist the regID - no need to register again.
					storeRegistrationId(MainActivity.this, gcmRegId);
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				Log.i("Chat", msg);
			}
		}.execute(null, null, null);
	}

	/**
	 * Cancels the ongoing notification, clears the screen flag, finishes, clears the cache when
	 * "ClearCacheOnExit" is on (its default), then ends the process with System.exit, taking the
	 * kernel down too.
	 */
	void exit() {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(1);
		if (isKeepScreenOn)
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		finish();
		if (prefs.getBoolean("ClearCacheOnExit", true))
			clearCache();
		System.exit(0);
	}
	
	/**
	 * Deletes every entry under the app directory except "smiles", then deletes its "personal"
	 * subfolder, so other smiles data survives; a missing directory gives null from listFiles and
	 * the loop is skipped.
	 */
	static void clearCache() {
		File dir = new File(APP_DIRECTORY_PATH);
		File[] dirs = dir.listFiles();
		if (dirs != null) {
			for (int i = 0; i < dirs.length; i++) {
				if (!dirs[i].getName().equals("smiles")) {
					if (dirs[i].isDirectory())
						deleteDirectory(dirs[i].getAbsoluteFile());
					else
						dirs[i].delete();
				}
			}
		}
		deleteDirectory(new File(APP_DIRECTORY_PATH + "smiles/personal/"));
	}

	@SuppressLint("NewApi")
	static int getDisplayWidth(Display display) {
		int width;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			width = size.x;
		} else {
			width = display.getWidth();
		}
		return width;
	}

	/**
	 * On each click the smiles table is queried again; the url and code lists are filled in the
	 * same row order, so a grid position indexes both, and a tap inserts the code with a space on
	 * each side.
	 */
	static void setSmilesClickListener(final Context context, final SQLiteDatabase db, ImageButton smiles, final EditText message) {
		smiles.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Cursor c = db.query("smiles", new String[] { "url", "code" }, null, null, null, null, null);
				// With no rows the cursor is closed and a "no smiles" alert is shown instead of
				// the grid.
				if (c.getCount() > 0) {
					final ArrayList<String> selectedSmilesUrl = new ArrayList<String>();
					final ArrayList<String> selectedSmilesCode = new ArrayList<String>();
					if (c.moveToFirst()) {
						do {
							selectedSmilesUrl.add(c.getString(0));
							selectedSmilesCode.add(c.getString(1));
						} while (c.moveToNext());
					}
					c.close();
					final Dialog dialog = new Dialog(context);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					GridView gridView = new GridView(context);
					// The "InsertSmileSize" preference scales the cell size, e.g. the default 3
					// gives 3 * 10 + 50 = 80, used as the column width and passed to GridAdapter.
					int dpSmileMaxSize = PreferenceManager.getDefaultSharedPreferences(context).getInt("InsertSmileSize", 3) * 10
							+ 50;
					gridView.setNumColumns(4);
					gridView.setColumnWidth(dpSmileMaxSize);
					gridView.setStretchMode(GridView.STRETCH_SPACING);
					GridAdapter adapter = new GridAdapter(context, dpSmileMaxSize, selectedSmilesUrl);
					gridView.setAdapter(adapter);
					gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							MainActivity.pasteIntoCurPos(message, " " + selectedSmilesCode.get(position) + " ");
							dialog.dismiss();
						}
					});
					dialog.setContentView(gridView);
					dialog.show();
				} else {
					c.close();
					AlertDialog.Builder alert = new AlertDialog.Builder(context);
					alert.setMessage(R.string.no_smiles);
					alert.setPositiveButton(R.string.ok, null);
					alert.show();
				}
			}
		});
	}

	/**
	 * Each template row becomes a map keyed by column name (id, name, template); the list shows
	 * the name, and picking one pastes its template text and closes the dialog.
	 */
	static void setTemplatesClickListener(final Context context, final SQLiteDatabase db, ImageButton template, final EditText message) {
		template.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Cursor c = db.query("templates", new String[] { "id", "name", "template" }, null, null, null, null, null);
				if (c.getCount() > 0) {
					final ArrayList<HashMap<String, String>> templates = new ArrayList<HashMap<String, String>>();
					if (c.moveToFirst()) {
						do {
							HashMap<String, String> tmp = new HashMap<String, String>();
							for (int i = 0; i < c.getColumnCount(); i++) {
								tmp.put(c.getColumnName(i), c.getString(i));
							}
							templates.add(tmp);
						} while (c.moveToNext());
					}
					c.close();
					SimpleAdapter simpleAdapter = new SimpleAdapter(context, templates, R.layout.templates_list_item,
							new String[] { "name" }, new int[] { R.id.name });
					AlertDialog.Builder alert = new AlertDialog.Builder(context);
					// -1 means no row is preselected.
					alert.setSingleChoiceItems(simpleAdapter, -1, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							HashMap<String, String> tmp = templates.get(which);
							MainActivity.pasteIntoCurPos(message, tmp.get("template"));
							((Dialog) dialog).dismiss();
						}
					});
					alert.show();
				} else {
					// With no rows the cursor is closed and a "no templates" alert is shown.
					c.close();
					AlertDialog.Builder alert = new AlertDialog.Builder(context);
					alert.setMessage(R.string.no_templates);
					alert.setPositiveButton(R.string.ok, null);
					alert.show();
				}
			}
		});
	}

	/**
	 * Selection start can be after the end when text was selected backwards, so min and max order
	 * them, e.g. start 7 and end 3 replace the range 3 to 7; with no selection both are the cursor
	 * and the text is simply inserted there.
	 */
	static void pasteIntoCurPos(EditText editText, String text) {
		int start = editText.getSelectionStart();
		int end = editText.getSelectionEnd();
		editText.getText().replace(Math.min(start, end), Math.max(start, end), text, 0, text.length());
	}

}
