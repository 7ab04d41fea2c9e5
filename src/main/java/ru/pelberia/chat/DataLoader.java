/*
 * Fetches an XML document from the chat server over HTTP on a background thread and hands the
 * parsed DOM, with a result code, to an OnFinishListener on the UI thread. A loader sends a POST
 * with its form fields when it has any, otherwise a GET. Both add setMarkupType=xml and, when one
 * is set, the session id from MyApplication. Callers build a loader, optionally set a listener,
 * delay and progress dialog, then call start. Without a connection a retry/quit dialog is shown
 * instead of a request.
 */
package ru.pelberia.chat;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DataLoader {
	/**
	 * Result codes passed to OnFinishListener.onFinish; only RESULT_OK comes with a document,
	 * every other code with null.
	 */
	public static final int RESULT_OK = 0;
	public static final int RESULT_NO_INTERNET = 1;
	public static final int RESULT_BAD_ANSWER = 2;
	public static final int RESULT_CANCELED = 3;
	public static final int RESULT_EMPTY_DOCUMENT = 4;
	public static final int RESULT_ERROR = 5;
	private final int TIMEOUT = 30000;
	/**
	 * Set by stop() and read by the background task after parsing; once set, even a successfully
	 * parsed response is reported as RESULT_CANCELED.
	 */
	private boolean isStopped = false;
	private long delay = 0;

	/**
	 * Shared by all loaders and built by the first one whose init finds it empty; later instances
	 * reuse it.
	 */
	private static String USER_AGENT;

	public interface OnFinishListener {
		void onFinish(int result, Document document);
	}

	private Context mContext;
	private String mAddress;
	private HashMap<String, String> mPost;
	private OnFinishListener mOnFinishListener;
	private ProgressDialog mProgressDialog;
	private HttpGet httpget;
	private HttpPost httppost;

	DataLoader(Context context, String address) {
		mContext = context;
		mAddress = address;
		mPost = new HashMap<String, String>();
		init();
	}

	/**
	 * A null map is not checked here; the background task then fails on mPost.isEmpty(), which is
	 * caught and reported as RESULT_ERROR.
	 */
	DataLoader(Context context, String address, HashMap<String, String> post) {
		mContext = context;
		mAddress = address;
		mPost = post;
		init();
	}

	private void init() {
		if (TextUtils.isEmpty(USER_AGENT)) {
			USER_AGENT =
				"Chat Client " +
					Utils.getVersionName(mContext) + " (" + "Android " + Build.VERSION.RELEASE +
					" (" + Build.VERSION.SDK_INT + ");" + Build.MODEL + ";" + Build.MANUFACTURER + ";" +
					Build.PRODUCT + ";" + Utils.getDeviceId() + ")";
		}
	}

	/**
	 * The dialog is dismissed in onPostExecute or by the quit button; when the user cancels it,
	 * stop is called.
	 */
	public void showProgress() {
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage(mContext.getString(R.string.wait));
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				stop();
			}
		});
		mProgressDialog.show();
	}

	public void setOnFinishListener(OnFinishListener onFinishListener) {
		mOnFinishListener = onFinishListener;
	}

	/**
	 * Aborts whichever request object exists and is not yet aborted. The flag is set even when no
	 * request exists yet, so a task still in its delay sends its request anyway but reports
	 * RESULT_CANCELED if the response parses.
	 */
	public void stop() {
		if (httppost != null && !httppost.isAborted()) {
			httppost.abort();
		}
		if (httpget != null && !httpget.isAborted()) {
			httpget.abort();
		}
		isStopped = true;
	}

	@SuppressLint("NewApi")
	public void start() {
		if (isInternetAvailable()) {
			AsyncTask<Void, Void, Result> task = new AsyncTask<Void, Void, Result>() {

				@Override
				protected Result doInBackground(Void... params) {
					Log.d("Chat", "doInBackground");
					Result result = new Result();
					// The wait from setDelay happens on the background thread; an interrupt ends
					// it early and the request still goes ahead.
					if (delay > 0) {
						try {
							Thread.sleep(delay);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					DefaultHttpClient httpclient = new DefaultHttpClient();
					try {
						HttpParams httpParameters = httpclient.getParams();
						HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT);
						HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT);
						HttpResponse response;
						String address = mAddress;
						String sid = ((MyApplication) mContext.getApplicationContext()).getSID();
						// An empty post map selects GET; any entry selects POST, with the fields
						// form-encoded as UTF-8.
						if (!mPost.isEmpty()) {
							Log.d("Chat", "Method: POST");
							httppost = new HttpPost(address);
							httppost.setHeader("User-Agent", USER_AGENT);
							List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(mPost.size());
							for (Map.Entry<String, String> entry : mPost.entrySet()) {
								nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
							}
							nameValuePairs.add(new BasicNameValuePair("setMarkupType", "xml"));
							if (!TextUtils.isEmpty(sid)) {
								nameValuePairs.add(new BasicNameValuePair("PHPSESSID", sid));
							}
							UrlEncodedFormEntity form = new UrlEncodedFormEntity(nameValuePairs, "utf-8");
							form.setContentEncoding("UTF-8");
							httppost.setEntity(form);
							response = httpclient.execute(httppost);
						} else {
							Log.d("Chat", "Method: GET");
							if (address.endsWith("?")) {
							} else if (address.endsWith("&")) {
							} else {
								if (address.contains("?")) {
									address += "&";
								} else {
									address += "?";
								}
							}

							address += "setMarkupType=xml";
							if (!TextUtils.isEmpty(sid)) {
								address += "&PHPSESSID=" + sid;
							}
							httpget = new HttpGet(address);
							httpget.setHeader("User-Agent", USER_AGENT);
							response = httpclient.execute(httpget);
						}
						// The session id is masked as "***" in the log; for POST the logged
						// address carries no parameters.
						Log.d("Chat", TextUtils.isEmpty(sid) ? address : address.replace(sid, "***"));
						int statusCode = response.getStatusLine().getStatusCode();
						// Any status other than 200 ends here with RESULT_BAD_ANSWER and a toast
						// built from the server_error format and the code; the body is not read.
						if (statusCode != HttpStatus.SC_OK) {
							Log.d("Chat", "Status code: " + statusCode);
							result.toast = String.format(mContext.getString(R.string.server_error), statusCode);
							result.result = RESULT_BAD_ANSWER;
							return result;
						} else {
							String xmlString = EntityUtils.toString(response.getEntity());
							DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
							factory.setExpandEntityReferences(false);
							DocumentBuilder db = factory.newDocumentBuilder();
							InputSource inStream = new InputSource();
							inStream.setCharacterStream(new StringReader(xmlString));
							Document document = db.parse(inStream);
							if (isStopped) {
								result.result = RESULT_CANCELED;
								return result;
							} else {
								if (document == null) {
									result.result = RESULT_EMPTY_DOCUMENT;
									return result;
								} else {
									result.result = RESULT_OK;
									result.document = document;
									return result;
								}
							}
						}
					} catch (ArrayIndexOutOfBoundsException e) {
						e.printStackTrace();
					} catch (NullPointerException e) {
						e.printStackTrace();
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					} catch (SAXException e) {
						e.printStackTrace();
					} catch (DOMException e) {
						e.printStackTrace();
					} finally {
						// Runs on every exit from the try, the early returns included, so each
						// task's client releases its connections.
						httpclient.getConnectionManager().shutdown();
					}
					// Reached only after one of the caught exceptions; the user sees the generic
					// error_query toast.
					result.result = RESULT_ERROR;
					result.toast = mContext.getString(R.string.error_query);
					return result;
				}

				@Override
				protected void onPostExecute(Result result) {
					super.onPostExecute(result);

					// Runs on the UI thread: the toast is shown first, then the listener is
					// called, and the progress dialog is dismissed last.
					if (!TextUtils.isEmpty(result.toast)) {
						Toast.makeText(mContext, result.toast, Toast.LENGTH_SHORT).show();
					}
					if (mOnFinishListener != null) {
						mOnFinishListener.onFinish(result.result, result.document);
					}
					// dismiss can throw IllegalArgumentException when the dialog's window is no
					// longer attached; that is only logged.
					try {
						if (mProgressDialog != null && mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				}
			};
			// From Honeycomb on, plain execute runs tasks one at a time, so the thread pool
			// executor lets several loaders work in parallel.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			} else {
				task.execute((Void[]) null);
			}
		} else {
			// No usable network: Retry calls start again and so rechecks the connection, while
			// Quit dismisses any progress dialog and reports RESULT_NO_INTERNET with a null
			// document.
			try {
				AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
				alert.setMessage(R.string.internet_not_available);
				alert.setTitle(R.string.app_name);
				alert.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						start();
					}
				});
				alert.setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}
						if (mOnFinishListener != null) {
							mOnFinishListener.onFinish(RESULT_NO_INTERNET, null);
						}
					}
				});
				alert.show();
			} catch (NullPointerException e) {
				// If the dialog cannot be built, a toast through the application context tells the
				// user instead; a failure of that toast is only logged.
				try {
					Toast.makeText(MyApplication.getContext(), R.string.internet_connection_error, Toast.LENGTH_SHORT).show();
				} catch (RuntimeException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	private class Result {
		int result;
		Document document;
		String toast;
	}

	private boolean isInternetAvailable() {
		try {
			ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null && cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected()) {
				return true;
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return false;
	}

	public static String getUserAgent() {
		return USER_AGENT;
	}

	/**
	 * Milliseconds to sleep before the request; zero or a negative value means no wait.
	 */
	public void setDelay(int milliseconds) {
		delay = milliseconds;
	}
}
