package ru.pelberia.chat;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

public class Utils {

	private static final String[][] BBCODES = {
			{ "(?is)\\[b\\](.*?)\\[/b\\]", "<b>$1</b>" },
			{ "(?is)\\[i\\](.*?)\\[/i\\]", "<i>$1</i>" },
			{ "(?is)\\[u\\](.*?)\\[/u\\]", "<u>$1</u>" },
			{ "(?is)\\[s\\](.*?)\\[/s\\]", "<strike>$1</strike>" },
			{ "(?is)\\[color=([#\\w]+)\\](.*?)\\[/color\\]", "<font color=\"$1\">$2</font>" },
			{ "(?is)\\[url=([^\\]\"]+)\\](.*?)\\[/url\\]", "<a href=\"$1\">$2</a>" },
			{ "(?is)\\[url\\]([^\\[\"]+)\\[/url\\]", "<a href=\"$1\">$1</a>" },
			{ "(?is)\\[img\\]([^\\[\"]+)\\[/img\\]", "<img src=\"$1\">" },
			{ "\r?\n", "<br>" } };

	/**
	 * Turns BBCode such as "[B]name[/B], text" into the HTML that Html.fromHtml shows. The text's
	 * own markup is escaped first, so only BBCode makes tags.
	 */
	static String bbcode(String text) {
		if (text == null) {
			return "";
		}
		String html = TextUtils.htmlEncode(text);
		for (String[] code : BBCODES) {
			html = html.replaceAll(code[0], code[1]);
		}
		return html;
	}

	/**
	 * Pads a day, month or minute to two digits: 5 gives "05".
	 */
	static String padDate(int value) {
		return value < 10 ? "0" + value : String.valueOf(value);
	}

	static String getVersionName(Context context) {
		return AboutActivity.getVersionName(context);
	}

	static String getDeviceId() {
		try {
			return Settings.Secure.getString(MyApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return "";
	}
}
