/*
 * Shows one chat user's profile, chosen by the "uid" intent extra, with a box for sending them a
 * message and an options menu of profile actions. The profile arrives as an XML document from an
 * asynchronous request through the application object. parseUserInfo flattens it into a string
 * map, the map goes into a static cache keyed by uid, truncate prunes that cache, and set binds
 * the map to views. The cache is shared by every instance of this screen, so reopening a profile
 * shows cached data until the refresh item is used. onCreate must set db, prefs and kernel before
 * load runs, because the loading and binding code and their click handlers read those fields.
 */
package ru.pelberia.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UserInfo extends SherlockActivity {
	/**
	 * Shared profile cache: uid maps to the field map built by parseUserInfo. The "__id" entry in
	 * each map holds the creation time in milliseconds, and truncate evicts by that value.
	 */
	static HashMap<String, HashMap<String, String>> cachedUsersInfo = new HashMap<String, HashMap<String, String>>();
	/**
	 * Opened in onCreate only when the uid is valid and closed in onDestroy, so it stays null for
	 * a missing uid.
	 */
	SQLiteDatabase db;
	SharedPreferences prefs;
	/**
	 * Stays null when the intent has no "uid" extra, and that sends onCreate into the error-dialog
	 * branch.
	 */
	String uid = null;
	EditText message;
	private MyApplication kernel;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Applied before super.onCreate so the theme is in place before any view is inflated.
		MainActivity.setTheme(this);
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();

		if (intent.hasExtra("uid")) {
			uid = intent.getStringExtra("uid");
		}

		// With no usable uid the screen sets no content view and only shows an error dialog whose
		// OK button closes it. db, prefs and kernel stay null on this path.
		if (uid == null || uid.length() == 0) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage(R.string.error_uid);
			alert.setTitle(R.string.error);
			alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			alert.show();
		} else {
			setContentView(R.layout.user_info);
			DBHelper dbHelper = new DBHelper(this);
			db = dbHelper.getWritableDatabase();
			prefs =  PreferenceManager.getDefaultSharedPreferences(this);
			((RadioGroup)findViewById(R.id.message_type)).check(prefs.getBoolean("SendPrivate", false) ? R.id.radio_private_message : R.id.radio_to_all);
			kernel = (MyApplication) getApplication();

			try {
				// The message block shows only when the uid parses as an integer above 100 and is
				// not the logged-in user's own uid. For example, "42" hides it and "105" shows it.
				// A non-numeric uid throws, and then the block keeps the visibility the layout
				// gives it.
				findViewById(R.id.message_block).setVisibility(Integer.valueOf(uid) > 100 && !uid.equals(kernel.getUid()) ? View.VISIBLE : View.GONE);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

			message = (EditText) findViewById(R.id.message);

			// Touching the field clears the error that the empty-message check sets below.
			message.setOnTouchListener(new android.view.View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					message.setError(null);
					return false; /* false - распихивать событие far away просто, true - не распихивать, а тут уже взять и обработать */
				}
			});

			ImageButton smiles = (ImageButton) findViewById(R.id.smiles);
			MainActivity.setSmilesClickListener(this, db, smiles, message);

			ImageButton template = (ImageButton) findViewById(R.id.template);
			MainActivity.setTemplatesClickListener(this, db, template, message);

			findViewById(R.id.city).setSelected(true);

			Button send_message = (Button) findViewById(R.id.send_message);
			send_message.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (message.length() > 0) {
						// The radio choice becomes the fourth argument: "1" for a private message,
						// "0" for all. On RESULT_OK a non-null document counts as sent and closes
						// the screen. A null document shows "not sent" and keeps the screen open.
						// Any other result code does nothing here.
						kernel.sendMessage(UserInfo.this, message.getText().toString(), uid, ((RadioGroup) findViewById(R.id.message_type)).getCheckedRadioButtonId() == R.id.radio_private_message ? "1" : "0", false, new DataLoader.OnFinishListener () {
							public void onFinish(int result, Document doc) {
								if (result == DataLoader.RESULT_OK) {
									if (doc == null) {
										Toast.makeText(UserInfo.this, R.string.message_not_sent, Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(UserInfo.this, R.string.message_sent, Toast.LENGTH_SHORT).show();
										finish();
									}
								}
							}
						});
					} else {
						message.setError(getString(R.string.error_empty_message));
					}
				}
			});

			// First load may come straight from the static cache without a request.
			load(true);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics tracking is paired: started in onStart and stopped in onStop.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * With checkCache true and the uid cached, the cached map is bound at once. Otherwise the
	 * profile is requested for this uid and the current room id. A reply with at least one
	 * "userinfo" element is parsed, cached and bound. Any other outcome closes the screen.
	 */
	void load(final boolean checkCache) {
		if (checkCache && cachedUsersInfo.containsKey(uid)) {
			set(cachedUsersInfo.get(uid));
		} else {
			kernel.requestGet(this, true, "http://wap.chat.example/inside.php?uid=" + uid + "&rm=" + kernel.getRoomId(), new DataLoader.OnFinishListener() {
				public void onFinish(int result, Document doc) {
					if (result == DataLoader.RESULT_OK && doc.getElementsByTagName("userinfo").getLength() > 0) {
						HashMap<String, String> info = parseUserInfo(doc);

						// Stored before truncate runs so the new entry counts toward the limit.
						// Its "__id" is the newest timestamp, so eviction picks an older entry.
						cachedUsersInfo.put(uid, info);

						truncate();
						set(info);
					} else {
						// ошибка загрузки или ответ без профиля, закрываем окно
						finish();
					}
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// db is null when onCreate took the missing-uid branch.
		if (db != null) {
			db.close();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.user_info, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Refresh skips the cache, and a successful reply replaces the cached entry for this
			// uid.
			case R.id.menu_refresh:
				load(false);
				break;
			case R.id.menu_more:
				// Every row is a string map. Its "name" is the label shown, and either "url" or
				// "alg" decides what a click does.
				final ArrayList<HashMap<String, String>> listItems = new ArrayList<HashMap<String, String>>();

				// Server links exist only when the profile is cached. They are read from the JSON
				// string that parseUserInfo stored under "links", and only objects with a "name"
				// key become rows. Every key of such an object is copied as a string, so "url" or
				// "alg" attributes come through as well.
				if (cachedUsersInfo.containsKey(uid)) {
					HashMap<String, String> userInfo = cachedUsersInfo.get(uid);

					if (userInfo.containsKey("links")) {
						try {
							JSONArray jsonArray = new JSONArray(userInfo.get("links"));
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jsonObject = (JSONObject) jsonArray.get(i);

								if (jsonObject.has("name")) {
									HashMap<String, String> tmp = new HashMap<String, String>();

									Iterator<?> keys = jsonObject.keys();
									while (keys.hasNext()) {
										String key = (String) keys.next();
										tmp.put(key, jsonObject.getString(key));
									}

									listItems.add(tmp);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				// Three fixed rows are always appended after the server links: vote, ignore and
				// complain.
				HashMap<String, String> vote = new HashMap<String, String>();
				vote.put("name", "Проголосовать");
				vote.put("alg", "vote");
				listItems.add(vote);

				HashMap<String, String> ignore = new HashMap<String, String>();
				ignore.put("name", "Игнорировать");
				ignore.put("alg", "ignore");
				listItems.add(ignore);

				HashMap<String, String> complain = new HashMap<String, String>();
				complain.put("name", "Пожаловаться");
				complain.put("alg", "complain");
				listItems.add(complain);

				// Only the "name" value is shown, in the R.id.name view of each row.
				SimpleAdapter simpleAdapter = new SimpleAdapter(this, listItems, R.layout.templates_list_item, new String[] {"name"}, new int[] {R.id.name});

				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				// A checked item of -1 means no row starts selected. A click acts at once and then
				// dismisses the list.
				alert.setSingleChoiceItems(simpleAdapter, -1, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which >= 0 && which < listItems.size()) {
							HashMap<String, String> tmp = listItems.get(which);

							// "url" wins over "alg": a row with a url only opens it through an
							// ACTION_VIEW intent.
							if (tmp.containsKey("url")) {
								Intent openlink = new Intent(Intent.ACTION_VIEW, Uri.parse(tmp.get("url")));
								startActivity(openlink);
							} else if (tmp.containsKey("alg")) {
								// The "alg" value picks the action. friend_add, warn_message and
								// bookmark_add can only come from server links. An unknown value
								// does nothing except close the list.
								if (tmp.get("alg").equals("complain")) {
									// Complaint dialog: the reason must be non-empty. It is posted
									// with the uid, "dmn" set to "2", the room id as "cid", and
									// the text as "cause".
									final Dialog dialog2 = new Dialog(UserInfo.this);
									dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
									dialog2.setContentView(R.layout.complain);
									dialog2.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

									final EditText reason = (EditText) dialog2.findViewById(R.id.comment);

									reason.setOnTouchListener(new android.view.View.OnTouchListener() {
										@Override
										public boolean onTouch(View v, MotionEvent event) {
											reason.setError(null);
											return false; /* false - распихивать событие far away просто, true - не распихивать, а тут уже взять и обработать */
										}
									});

									Button btnComplain = (Button)dialog2.findViewById(R.id.complain);
									btnComplain.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											if (reason.length() > 0) {
												HashMap<String, String> post = new HashMap<String, String>();
												post.put("uid", uid);
												post.put("dmn", "2");
												post.put("cid", kernel.getRoomId());
												post.put("cause", reason.getText().toString());

												kernel.requestPost(UserInfo.this, true, "http://wap.example/fileanaction.php", post, new DataLoader.OnFinishListener() {
													public void onFinish(int result, Document doc) {
														if (result == DataLoader.RESULT_OK) {
															try {
																// The first "error" element decides the outcome. A
																// "code" attribute of "0" closes the dialog and
																// toasts the element's text. Any other code shows
																// that text as the field error and keeps the dialog
																// open. A missing element, attribute or text throws
																// NullPointerException, which is caught, so the
																// dialog stays.
																Node code_node = doc.getElementsByTagName("error").item(0);
																if (code_node.getAttributes().getNamedItem("code").getNodeValue().equals("0")) {
																	dialog2.dismiss();
																	Toast.makeText(UserInfo.this, code_node.getFirstChild().getNodeValue(), Toast.LENGTH_LONG).show();
																} else {
																	reason.setError(code_node.getFirstChild().getNodeValue());
																}
															} catch (NullPointerException e) {
																e.printStackTrace();
															}
														}
													}
												});
											} else {
												reason.setError(getString(R.string.error_empty_message));
											}
										}
									});

									Button btnCancel = (Button)dialog2.findViewById(R.id.cancel);
									btnCancel.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											dialog2.dismiss();
										}
									});

									dialog2.show();
								} else if (tmp.get("alg").equals("vote")) {
									// The profile's uid is sent both as "vUser" and as "uid", and
									// parseError toasts the server's message.
									kernel.requestGet(UserInfo.this, true, "http://wap.chat.example/inside.php?vUser=" + uid + "&rm=" + kernel.getRoomId() + "&uid=" + uid, new DataLoader.OnFinishListener() {
										public void onFinish(int result, Document doc) {
											if (result == DataLoader.RESULT_OK) {
												parseError(doc);
											}
										}
									});
								} else if (tmp.get("alg").equals("friend_add")) {
									// Friend request by GET, and the reply text is toasted through
									// parseError.
									kernel.requestGet(UserInfo.this, true, "http://wap.example/friends.php?frid=" + uid, new DataLoader.OnFinishListener() {
										public void onFinish(int result, Document doc) {
											if (result == DataLoader.RESULT_OK) {
												parseError(doc);
											}
										}
									});
								} else if (tmp.get("alg").equals("warn_message")) {
									// Warning dialog: unlike the complaint dialog, it closes
									// before the request is sent. The outcome is judged only by
									// the result code, and the response document is not read.
									final Dialog dialog2 = new Dialog(UserInfo.this);
									dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
									dialog2.setContentView(R.layout.warning_message);
									dialog2.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

									final EditText reason = (EditText) dialog2.findViewById(R.id.comment);

									reason.setOnTouchListener(new android.view.View.OnTouchListener() {
										@Override
										public boolean onTouch(View v, MotionEvent event) {
											reason.setError(null);
											return false; /* false - распихивать событие far away просто, true - не распихивать, а тут уже взять и обработать */
										}
									});

									Button btnSendWarning = (Button)dialog2.findViewById(R.id.send_warning);
									btnSendWarning.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											if (reason.length() > 0) {
												dialog2.dismiss();

												HashMap<String, String> post = new HashMap<String, String>();
												post.put("uid", uid);
												post.put("rm", kernel.getRoomId());
												post.put("uwarning", reason.getText().toString());

												kernel.requestPost(UserInfo.this, true, "http://wap.chat.example/inside.php", post, new DataLoader.OnFinishListener() {
													public void onFinish(int result, Document doc) {
														if (result == DataLoader.RESULT_OK) {
															Toast.makeText(UserInfo.this, R.string.warning_sent, Toast.LENGTH_SHORT).show();
														} else {
															Toast.makeText(UserInfo.this, R.string.warning_not_sent, Toast.LENGTH_SHORT).show();
														}
													}
												});
											} else {
												reason.setError(getString(R.string.error_empty_reason));
											}
										}
									});

									Button btnCancel = (Button)dialog2.findViewById(R.id.cancel);
									btnCancel.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											dialog2.dismiss();
										}
									});

									dialog2.show();
								} else if (tmp.get("alg").equals("ignore")) {
									final Dialog dialog2 = new Dialog(UserInfo.this);
									dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
									dialog2.setContentView(R.layout.ignore);
									dialog2.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

									// Pre-filled with "0". Any non-empty text is sent as
									// "hoursign" without a numeric check here.
									final EditText time = (EditText) dialog2.findViewById(R.id.time);
									time.setText("0");

									time.setOnTouchListener(new android.view.View.OnTouchListener() {
										@Override
										public boolean onTouch(View v, MotionEvent event) {
											time.setError(null);
											return false; /* false - распихивать событие far away просто, true - не распихивать, а тут уже взять и обработать */
										}
									});

									Button btnIgnore = (Button)dialog2.findViewById(R.id.ignore);
									btnIgnore.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											if (time.length() > 0) {
												HashMap<String, String> post = new HashMap<String, String>();

												post.put("byid", "1");
												post.put("igid", uid);
												post.put("hoursign", time.getText().toString());

												kernel.requestPost(UserInfo.this, true, "http://wap.example/ignore.php", post, new DataLoader.OnFinishListener() {
													public void onFinish(int result, Document doc) {
														if (result == DataLoader.RESULT_OK) {
															// The server message is toasted first. The dialog
															// then closes only when the error code is "0". The
															// "-1" default keeps it open if the element or
															// attribute is missing.
															parseError(doc);

															String code = "-1";
															try {
																code = doc.getElementsByTagName("error").item(0).getAttributes().getNamedItem("code").getNodeValue();
															} catch (NullPointerException e) {
																e.printStackTrace();
															}

															if (code.equals("0"))
																dialog2.dismiss();
														}
													}
												});
											} else {
												time.setError(getString(R.string.error_empty_message));
											}
										}
									});

									Button btnCancel = (Button)dialog2.findViewById(R.id.cancel);
									btnCancel.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											dialog2.dismiss();
										}
									});

									dialog2.show();
								} else if (tmp.get("alg").equals("bookmark_add")) {
									// Bookmark request by GET, with the uid passed twice, as
									// "bookmark" and as "uid".
									kernel.requestGet(UserInfo.this, true, "http://wap.example/search.php?bookmark=" + uid + "&uid=" + uid, new DataLoader.OnFinishListener() {
										public void onFinish(int result, Document doc) {
											if (result == DataLoader.RESULT_OK) {
												parseError(doc);
											}
										}
									});
								}
							}

							((Dialog)dialog).dismiss();
						}
					}
				});

				alert.show();
				break;
		}

		// Returns the superclass result even for handled items rather than true.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shared helper used to show the avatar. The display options cache the image in memory and on
	 * disk, and displayImage fills the view asynchronously.
	 */
	static void loadImage(Context context, String URL, ImageView imageView) {
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));

		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory()
				.cacheOnDisc()
				.build();

		imageLoader.displayImage(URL, imageView, options);
	}
	/**
	 * Toasts the text of the first "error" element. If the element or its text is missing, the
	 * NullPointerException is logged and nothing is shown. Used by the vote, friend_add, ignore
	 * and bookmark_add replies.
	 */
	void parseError(Document document) {
		try {
			Node code_node = document.getElementsByTagName("error").item(0);
			Toast.makeText(this, code_node.getFirstChild().getNodeValue(), Toast.LENGTH_LONG).show();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Acts only when the cache holds more than 10 entries, and then removes the one entry with the
	 * smallest "__id". After each call the cache therefore holds at most 11 entries. For example,
	 * eleven entries stamped 1000 to 1010 lose the one stamped 1000. oldRec of 0 means no
	 * candidate found yet. Entries whose "__id" is missing or non-numeric throw
	 * NumberFormatException and are skipped.
	 */
	public void truncate() {
		if (cachedUsersInfo.size() > 10) {
			String recId = null;
			long oldRec = 0;
			for (Map.Entry<String, HashMap<String, String>> entry : cachedUsersInfo.entrySet()) {
				try {
					long rec = Long.valueOf(entry.getValue().get("__id"));

					if (oldRec == 0 || oldRec > rec) {
						oldRec = rec;
						recId = entry.getKey();
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}

			if (recId != null && cachedUsersInfo.containsKey(recId))
				cachedUsersInfo.remove(recId);
		}
	}

	/**
	 * Builds a flat field map from the first "userinfo" element, starting with "__id" set to the
	 * current time for cache eviction. Each child element becomes one key. Its text is stored when
	 * its first child is text or CDATA. A childless element is stored as "". Otherwise its
	 * children become a JSON array string. Only the first child is checked, so an element whose
	 * first child is text is stored as text even if elements follow.
	 */
	public HashMap<String, String> parseUserInfo(Document document) {
		HashMap<String, String> info = new HashMap<String, String>();

		info.put("__id", String.valueOf(System.currentTimeMillis()));
		try {
			// With no "userinfo" element, the NullPointerException is caught and the map holds
			// only "__id". load checks for the element before calling this method.
			NodeList userinfo_root_nodes = document.getElementsByTagName("userinfo").item(0).getChildNodes();

			for (int i = 0; i < userinfo_root_nodes.getLength(); i++) {
				// A failure on one child is caught here, so the remaining fields are still read.
				try {
					Node node = userinfo_root_nodes.item(i);
					String name = node.getNodeName();

					if (node.hasChildNodes()) {
						if (node.getFirstChild().getNodeType() == Node.CDATA_SECTION_NODE || node.getFirstChild().getNodeType() == Node.TEXT_NODE) {
							String value = node.getFirstChild().getNodeValue();

							if (value != null && value.length() > 0) {
								info.put(name, value);
							} else {
								info.put(name, "");
							}
						} else {
							// Each child becomes one JSON object: its text under "__value" plus
							// every attribute under its own name. For example, a child with
							// attributes name="Site" and url="u" and no text gives
							// {"name":"Site","url":"u"}, because the missing text throws and is
							// caught before "__value" is set.
							JSONArray jsonArray = new JSONArray();

							NodeList childs = node.getChildNodes();

							for (int j = 0; j < childs.getLength(); j++) {
								Node n = childs.item(j);
								NamedNodeMap m = n.getAttributes();
								JSONObject jsonObject = new JSONObject();

								try {
									jsonObject.put("__value", n.getFirstChild().getNodeValue());
								} catch (NullPointerException e) {
									e.printStackTrace();
								} catch (DOMException e) {
									e.printStackTrace();
								} catch (JSONException e) {
									e.printStackTrace();
								}

								for (int k = 0; k < m.getLength(); k++) {
									try {
										jsonObject.put(m.item(k).getNodeName(), m.item(k).getNodeValue());
									} catch (DOMException e) {
										e.printStackTrace();
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}

								jsonArray.put(jsonObject);
							}

							// Stored as a JSON string so the map stays String to String. The menu
							// code parses the "links" array back.
							info.put(name, jsonArray.toString());
						}
					} else {
						info.put(name, "");
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return info;
	}

	/**
	 * Binds only keys listed in the map below, so "__id", "links" and any other keys are ignored.
	 * A non-empty value is formatted per field. An empty value shows "-", except for avatar and
	 * online, which keep their layout state.
	 */
	void set(HashMap<String, String> info) {
		for (Map.Entry<String, String> entry : info.entrySet()) {
			final String name = entry.getKey();
			final String value = entry.getValue();

			HashMap<String, Integer> map = new HashMap<String, Integer>();
			map.put("nick", R.id.nick);
			map.put("avatar", R.id.avatar);
			map.put("name", R.id.name);
			map.put("online", R.id.online);
			map.put("city", R.id.city);
			map.put("chatposts", R.id.posts);
			map.put("birthday", R.id.birthday);
			map.put("sex", R.id.sex);
			map.put("regdate", R.id.registration_date);
			map.put("votes", R.id.votes);
			map.put("gifts", R.id.gifts);

			if (map.containsKey(name)) {
				if (value != null && value.length() > 0) {
					switch (map.get(name)) {
						case R.id.avatar:
							final ImageView imageView = (ImageView) findViewById(R.id.avatar);

							loadImage(this, value, imageView);

							// Avatar tap: with the "InternalPhotoViewer" preference on, the url
							// goes to ViewPicture. Otherwise the image is downloaded, saved as a
							// JPEG and handed to an external viewer.
							imageView.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									if (prefs.getBoolean("InternalPhotoViewer", false)) {
										Intent intent = new Intent(UserInfo.this, ViewPicture.class);
										intent.putExtra("url", value);
										startActivity(intent);
									} else {
										final File photo = new File(MainActivity.APP_DIRECTORY_PATH + "tmp/");
										final ImageLoader imageLoader = ImageLoader.getInstance();
										imageLoader.init(ImageLoaderConfiguration.createDefault(UserInfo.this));

										final DisplayImageOptions options = new DisplayImageOptions.Builder()
														.showStubImage(android.R.drawable.stat_sys_download)
														.cacheInMemory()
														.cacheOnDisc()
														.build();
										// Only a completed load acts. Start, failure and cancel do
										// nothing, so a failed download has no visible result.
										imageLoader.loadImage(value, options, new ImageLoadingListener() {
											@Override
											public void onLoadingStarted(String uri, View view) {
											}
											@Override
											public void onLoadingFailed(String uri, View view, FailReason failReason) {
											}

											@Override
											public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
												try {
													photo.mkdirs();
													// The file name uses the logged-in user's uid, not
													// the profile uid, so each download overwrites the
													// same file in the tmp folder.
													File file = new File(photo, "photo_" + kernel.getUid() + ".jpg");
													FileOutputStream fos = new FileOutputStream(file);
													BufferedOutputStream bos = new BufferedOutputStream(fos);
													// JPEG quality 100, the highest setting for
													// Bitmap.compress.
													loadedImage.compress(Bitmap.CompressFormat.JPEG, 100, bos);
													bos.flush();
													bos.close();
													fos.close();

													Intent intent = new Intent();
													intent.setAction(android.content.Intent.ACTION_VIEW);
													intent.setDataAndType(Uri.fromFile(file), "image/*");
													startActivity(intent);
												} catch (FileNotFoundException e) {
													e.printStackTrace();
												} catch (IOException e) {
													e.printStackTrace();
												}
											}

											@Override
											public void onLoadingCancelled(String imageUri, View view) {
											}
										});

									}
								}
							});
							break;
						case R.id.online:
							((TextView) findViewById(R.id.online)).setText(value.equals("true") ? R.string.online : R.string.offline);
							break;
						case R.id.sex:
							// "1" maps to male and "2" to female. Any other non-empty value shows
							// the empty-field string. The copy text is the label shown, not the
							// raw code.
							int id = R.string.empty_field;

							if (value.equals("1")) {
								id = R.string.male;
							} else if (value.equals("2")) {
								id = R.string.female;
							}

							TextView textView = (TextView) findViewById(R.id.sex);
							textView.setText(id);
							setCopyAlg(textView, getString(id));
							break;
						case R.id.birthday:
						case R.id.registration_date:
							Calendar calendar = Calendar.getInstance();
							// The value must be whole Unix seconds, multiplied by 1000 for
							// milliseconds. It is shown as day/month/year in the device time zone,
							// with the month shifted up by one because Calendar months start at 0.
							// For example, "0" in a UTC zone gives day 1, month 1, year 1970.
							calendar.setTimeInMillis(Long.valueOf(value) * 1000);

							TextView textView2 = (TextView) findViewById(map.get(name));
							String date = Utils.padDate(calendar.get(Calendar.DAY_OF_MONTH)) + "/" + Utils.padDate(calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.YEAR);
							textView2.setText(date);
							setCopyAlg(textView2, date);
							break;
						default:
							// Remaining fields (nick, name, city, chatposts, votes, gifts) show
							// the raw value.
							TextView textView3 = (TextView) findViewById(map.get(name));
							textView3.setText(value);
							setCopyAlg(textView3, value);
							break;
					}
				} else {
					if (!(map.get(name) == R.id.avatar || map.get(name) == R.id.online))
						((TextView) findViewById(map.get(name))).setText("-");
				}
			}
		}
	}

	/**
	 * Attaches a long-press context menu with one copy item that puts data on the clipboard. data
	 * is the value given when the field was bound, and each call replaces the view's earlier
	 * listener.
	 */
	void setCopyAlg(View view, final String data) {
		view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				menu.add(getString(R.string.copy)).setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(android.view.MenuItem item) {
						ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
						cm.setText(data);
						return true;
					}
				});
			}
		});
	}
}
