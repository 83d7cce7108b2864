/*
 * Stand-in for the ad SDK net.talterel.sdk, which can't be had: it reads the ads from an XML feed
 * whose first page is the system property talterel.ad.url (by default the sample feed in stubs/ads).
 */
package net.talterel.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import net.talterel.sdk.data.AdcAdData;
import net.talterel.sdk.exception.AdcInitNotReachableNextworkExcepsion;
import net.talterel.sdk.listener.AdcNetworkNotifyListener;
import net.talterel.sdk.listener.AdcXMLRequestListener;

public final class AdcController {
	private static final String TAG = "AdcController";
	private static final int TIMEOUT_MILLIS = 10000;
	private static final ArrayList<AdcAdData> adDataList = new ArrayList<AdcAdData>();
	private static Context context;
	private static Activity activity;
	private static Handler handler;
	private static String nextUrl;
	private static String installedListItemUrl;

	private AdcController() {
	}

	/** アプリケーション起動時に呼び、リストを空にして 1 ページ目から読み直す */
	public static void setup(Context appContext) {
		context = appContext.getApplicationContext();
		handler = new Handler(Looper.getMainLooper());
		resetDataList();
	}

	public static boolean isInstance() {
		return context != null;
	}

	public static void setActivity(Activity target) throws AdcInitNotReachableNextworkExcepsion {
		if (!isNetworkReachable()) {
			throw new AdcInitNotReachableNextworkExcepsion("no connected network");
		}
		activity = target;
	}

	public static ArrayList<AdcAdData> getAdDataList() {
		return adDataList;
	}

	public static void resetDataList() {
		adDataList.clear();
		nextUrl = System.getProperty("talterel.ad.url", "file:stubs/ads/page1.xml");
	}

	public static boolean isNextAdData() {
		return nextUrl != null;
	}

	/** 次のページを別スレッドで読み、メインスレッドでリストに追加する */
	public static void requestDataList(final AdcXMLRequestListener listener, final ArrayAdapter<AdcAdData> adapter,
			final ProgressBar progress) {
		if (!isNetworkReachable()) {
			if (listener instanceof AdcNetworkNotifyListener) {
				((AdcNetworkNotifyListener)listener).onAdcRequestNotReachableStatusError();
			}
			return;
		}
		if (progress != null) {
			progress.setVisibility(View.VISIBLE);
		}
		final String page = nextUrl;
		Log.d(TAG, "requestDataList " + page);
		new Thread(new Runnable() {
			public void run() {
				final ArrayList<AdcAdData> ads = new ArrayList<AdcAdData>();
				final String next;
				final String installedUrl;
				try {
					URL url = new URL(page);
					URLConnection connection = url.openConnection();
					connection.setConnectTimeout(TIMEOUT_MILLIS);
					connection.setReadTimeout(TIMEOUT_MILLIS);
					Element root;
					try (InputStream in = connection.getInputStream()) {
						root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
					}
					NodeList nodes = root.getElementsByTagName("ad");
					for (int i = 0; i < nodes.getLength(); i++) {
						Element ad = (Element)nodes.item(i);
						ads.add(new AdcAdData(ad.getAttribute("articleId"), ad.getAttribute("appId"),
								ad.getAttribute("marketId"), ad.getAttribute("title"), ad.getAttribute("description"),
								new URL(url, ad.getAttribute("icon")).toString(), new URL(url, ad.getAttribute("link")).toString(),
								isInstalled(ad.getAttribute("marketId"))));
					}
					next = root.hasAttribute("next") ? new URL(url, root.getAttribute("next")).toString() : null;
					installedUrl = root.getAttribute("installedUrl");
				} catch (SocketTimeoutException e) {
					hide(progress);
					listener.onAdcXMLRequestTimeout(e);
					return;
				} catch (Exception e) {
					hide(progress);
					listener.onAdcXMLRequestError(e);
					return;
				}
				handler.post(new Runnable() {
					public void run() {
						adDataList.addAll(ads);
						nextUrl = next;
						installedListItemUrl = installedUrl;
						if (progress != null) {
							progress.setVisibility(View.GONE);
						}
						adapter.notifyDataSetChanged();
						listener.onAdcXMLRequestSucceful();
					}
				});
			}
		}).start();
	}

	public static void onClick(String url) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/** 画像を別スレッドで読み、読めた場合だけメインスレッドで表示する */
	public static void setAppIcon(final ImageView view, final String url) {
		new Thread(new Runnable() {
			public void run() {
				final Bitmap bitmap;
				try (InputStream in = new URL(url).openStream()) {
					bitmap = BitmapFactory.decodeStream(in);
				} catch (Exception e) {
					Log.w(TAG, "icon not loaded: " + url, e);
					return;
				}
				if (bitmap != null) {
					handler.post(new Runnable() {
						public void run() {
							view.setImageBitmap(bitmap);
						}
					});
				}
			}
		}).start();
	}

	public static void sendImpression(AdcAdData data) {
		data.setImpSend(true);
		Log.d(TAG, "impression sent: " + data.getArticleId());
	}

	/** AdcUtils から使う */
	public static Context getContext() {
		return context;
	}

	/** AdcUtils から使う: 最後に読んだページの installedUrl */
	public static String getInstalledListItemUrl() {
		return installedListItemUrl;
	}

	private static boolean isNetworkReachable() {
		NetworkInfo info = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	private static boolean isInstalled(String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private static void hide(final ProgressBar progress) {
		if (progress != null) {
			handler.post(new Runnable() {
				public void run() {
					progress.setVisibility(View.GONE);
				}
			});
		}
	}
}
