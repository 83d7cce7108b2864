/*
 * Stand-in for the ad SDK net.talterel.sdk: helpers on the list, URLs and this install's id.
 */
package net.talterel.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

import net.talterel.sdk.AdcController;

public final class AdcUtils {
	private AdcUtils() {
	}

	public static int getAppListCount() {
		return AdcController.getAdDataList().size();
	}

	public static String getInstalledListItemUrl() {
		return AdcController.getInstalledListItemUrl();
	}

	public static String addUrlParam(String url, String key, String value) {
		try {
			return url + (url.contains("?") ? "&" : "?") + key + "=" + URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** この端末のインストールごとの ID: 初回に作った UUID を SharedPreferences に保存する */
	public static String getEuid() {
		SharedPreferences prefs = AdcController.getContext().getSharedPreferences("talterel_sdk", Context.MODE_PRIVATE);
		String euid = prefs.getString("euid", null);
		if (euid == null) {
			euid = UUID.randomUUID().toString();
			prefs.edit().putString("euid", euid).commit();
		}
		return euid;
	}
}
