/*
 * Drives the ad wall end to end on Robolectric against a two-page XML feed. Page 1 holds ads 1 and
 * 2 and links to page 2, which holds ad 3 and ends the feed. After each launch, await polls until
 * background loads land, sleeping and idling the main looper between checks. Checks read the
 * ListView's visible children, the footer text, started VIEW intents, alert dialogs and SDK log
 * lines. Losing the network means clearing the active network info, and installing an app means
 * registering a package with the shadow package manager.
 */
package net.talterel.demo.customize.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.actkey.kyari.R;

import net.talterel.sdk.util.AdcUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Each test starts the app from its launch intent, on a feed written to a temp folder. */
@RunWith(RobolectricTestRunner.class)
public class TalterelCustomizeDemoViewListActivityTest {
	private static File feed;
	private final Context app = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void pointTheSdkAtTheFeed() throws Exception {
		feed = Files.createTempDirectory("feed").toFile();
		// Set before any launch, because the SDK stub reads this property whenever its list is
		// reset and uses the file: URI as page 1.
		System.setProperty("talterel.ad.url", new File(feed, "page1.xml").toURI().toString());
	}

	@Before
	public void writeFeed() throws Exception {
		// page2.xml resolves against page 1's URI into the same temp folder, and page 2 has no
		// next attribute, so loading it ends the feed.
		page("page1.xml", "next=\"page2.xml\" installedUrl=\"https://ads.test/installed\"", ad(1), ad(2));
		page("page2.xml", "", ad(3));
	}

	@Test
	public void startShowsFirstPageAndSendsEachImpressionOnce() throws Exception {
		TalterelCustomizeDemoViewListActivity activity = launch().get();
		// Page 1 holds two ads, so two rows mean its load has been applied on the main thread.
		awaitRows(activity, 2);
		assertEquals(List.of("Title 1", "Title 2"), texts(activity, R.id.talterel_list_view_appName));
		assertEquals(List.of("Description 1", "Description 2"), texts(activity, R.id.talterel_list_view_description));
		assertEquals("0 apps", footerText(activity));

		((ArrayAdapter<?>)activity.getListAdapter()).notifyDataSetChanged();
		// Idling lets the list lay its rows out again after the change notice, so any second send
		// is logged before the count.
		shadowOf(Looper.getMainLooper()).idle();
		// Two lines for two ads; a rebind that sent again would make it four.
		assertEquals(2, ShadowLog.getLogsForTag("AdcController").stream()
				.filter(log -> log.msg.startsWith("impression sent")).count());
	}

	@Test
	public void offlineAtOpenShowsInitMessageAndOkClosesTheWall() throws Exception {
		// The network goes before the launch, so the wall meets it missing while opening, not
		// during a later request.
		goOffline();
		TalterelCustomizeDemoViewListActivity activity = launch().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getText(R.string.talterel_list_view_error_dialog_msg_init_network),
				shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void footerTapLoadsNextPageThenShowsEndText() throws Exception {
		TalterelCustomizeDemoViewListActivity activity = launch().get();
		awaitRows(activity, 2);
		View progress = activity.findViewById(R.id.talterel_list_view_footer_progressbar);
		tapFooter(activity);
		// Read before any idle: the stub shows the bar on the calling thread before its loader
		// thread starts.
		assertEquals(View.VISIBLE, progress.getVisibility());
		awaitRows(activity, 3);
		assertEquals(View.GONE, progress.getVisibility());
		assertEquals(List.of("Title 1", "Title 2", "Title 3"), texts(activity, R.id.talterel_list_view_appName));
		// Page 2 names no next page, so the footer switches to the no-data text.
		assertEquals(app.getString(R.string.talterel_list_view_footer_text_view_no_data), footerText(activity));
	}

	@Test
	public void reloadButtonAndHeaderTapRefillFromFirstPage() throws Exception {
		// Pass 0 uses the reload button and pass 1 a tap on the header at position 0; both start
		// from two loaded pages.
		for (int trigger = 0; trigger < 2; trigger++) {
			TalterelCustomizeDemoViewListActivity activity = launch().get();
			awaitRows(activity, 2);
			tapFooter(activity);
			awaitRows(activity, 3);
			ListAdapter before = activity.getListAdapter();
			if (trigger == 0) {
				activity.findViewById(R.id.reloadBtn).performClick();
			} else {
				ListView list = activity.getListView();
				list.performItemClick(activity.findViewById(R.id.talterel_list_view_header), 0, 0);
			}
			assertEquals("3 apps", footerText(activity));
			// The trigger must swap in a new adapter rather than refill the old one.
			assertNotSame(before, activity.getListAdapter());
			awaitRows(activity, 2);
			assertEquals(List.of("Title 1", "Title 2"), texts(activity, R.id.talterel_list_view_appName));
		}
	}

	@Test
	public void adTapMarksTheRowAndOpensLinkOrInstalledUrl() throws Exception {
		// Installed before launch because the SDK stub decides whether an ad is installed while
		// parsing its page.
		installPackage("com.example.app2");
		TalterelCustomizeDemoViewListActivity activity = launch().get();
		awaitRows(activity, 2);

		// Position 1 is the first ad, since the header holds position 0; app1 is not installed, so
		// the ad's own link opens.
		tapRow(activity, 1);
		assertEquals("https://ads.test/click/1", nextStartedUrl(activity).toString());
		assertInstallImages(activity, R.drawable.talterel_install_button_tapped, R.drawable.talterel_install_button);

		tapRow(activity, 2);
		Uri installed = nextStartedUrl(activity);
		assertEquals("https://ads.test/installed", installed.buildUpon().clearQuery().build().toString());
		assertEquals("2", installed.getQueryParameter("articleId"));
		assertEquals("app2", installed.getQueryParameter("appId"));
		assertEquals("com.example.app2", installed.getQueryParameter("marketId"));
		assertEquals(AdcUtils.getEuid(), installed.getQueryParameter("euid"));
		// The tapped mark moved: row 1 is back to the plain image and row 2 shows the tapped one.
		assertInstallImages(activity, R.drawable.talterel_install_button, R.drawable.talterel_install_button_tapped);
	}

	@Test
	public void installButtonTapOpensLinkOrInstalledUrl() throws Exception {
		installPackage("com.example.app2");
		TalterelCustomizeDemoViewListActivity activity = launch().get();
		awaitRows(activity, 2);
		// imageView1 is each row's install button, and tapping it must open the same targets as
		// tapping the row.
		rows(activity).get(0).findViewById(R.id.imageView1).performClick();
		assertEquals("https://ads.test/click/1", nextStartedUrl(activity).toString());
		rows(activity).get(1).findViewById(R.id.imageView1).performClick();
		assertEquals("com.example.app2", nextStartedUrl(activity).getQueryParameter("marketId"));
	}

	@Test
	public void backButtonClosesTheWall() throws Exception {
		TalterelCustomizeDemoViewListActivity activity = launch().get();
		activity.findViewById(R.id.backBtn).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void requestFailureShowsNetworkMessageAndOkKeepsTheWall() throws Exception {
		TalterelCustomizeDemoViewListActivity activity = null;
		// Pass 0 fails the read itself and pass 1 finds no network on a reload; both must show the
		// same network message.
		for (int failure = 0; failure < 2; failure++) {
			if (failure == 0) {
				// Without page1.xml, reading the file: URL throws, and the stub passes that to the
				// error callback.
				new File(feed, "page1.xml").delete();
				activity = launch().get();
			} else {
				writeFeed();
				activity = launch().get();
				awaitRows(activity, 2);
				goOffline();
				activity.findViewById(R.id.reloadBtn).performClick();
			}
			// Waits because a failed read is reported from the loader thread, after the launch has
			// returned.
			await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(app.getText(R.string.talterel_list_view_error_dialog_msg_network), shadowOf(dialog).getMessage());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(dialog.isShowing());
			assertFalse(activity.isFinishing());
			// Clears the latest dialog so the next pass and the final null check see only new
			// dialogs.
			ShadowAlertDialog.reset();
		}

		// A failure that arrives after the user left the wall shows no dialog.
		activity.findViewById(R.id.backBtn).performClick();
		// The callbacks are called directly, as a late loader thread would, after the back button
		// finished the activity.
		activity.onAdcXMLRequestError(new Exception("late"));
		activity.onAdcXMLRequestTimeout(new Exception("late"));
		activity.onAdcRequestNotReachableStatusError();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void reopenShowsHeldListWithoutNewRequest() throws Exception {
		ActivityController<TalterelCustomizeDemoViewListActivity> first = launch();
		awaitRows(first.get(), 2);
		tapFooter(first.get());
		awaitRows(first.get(), 3);
		first.pause().stop().destroy();
		ShadowLog.reset();

		// Still in the same test, so the ad list the SDK stub keeps in static fields holds the
		// three ads from the first launch.
		TalterelCustomizeDemoViewListActivity activity = launch().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("Title 1", "Title 2", "Title 3"), texts(activity, R.id.talterel_list_view_appName));
		assertEquals(app.getString(R.string.talterel_list_view_footer_text_view_no_data), footerText(activity));
		// No requestDataList line means the held list was shown without loading page 1 again.
		assertTrue(ShadowLog.getLogsForTag("AdcController").stream().noneMatch(log -> log.msg.startsWith("requestDataList")));
	}

	@Test
	public void watchdogStartsOnPauseAndStopsOnResume() throws Exception {
		ActivityController<TalterelCustomizeDemoViewListActivity> controller = launch();
		controller.pause();
		// The stub logs only on a change, so the last line gives the current state.
		assertEquals("watchdog started", lastWatchdogLog());
		controller.resume();
		assertEquals("watchdog stopped", lastWatchdogLog());
	}

	@SuppressWarnings("unchecked")
	private ActivityController<TalterelCustomizeDemoViewListActivity> launch() throws Exception {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<?> launcher = Class.forName(intent.getComponent().getClassName());
		// setup takes the activity through create, start and resume before returning it. The cast
		// is unchecked because Class.forName yields Class<?>.
		return Robolectric.buildActivity((Class<TalterelCustomizeDemoViewListActivity>)launcher, intent).setup();
	}

	private void goOffline() {
		// A null active network makes every reachability check in the SDK stub report offline.
		shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	private void installPackage(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		// Registered with the shadow package manager, so a getPackageInfo lookup for this name
		// succeeds.
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/**
	 * For example, page("page2.xml", "", ad(3)) writes <ads > followed by one ad element and
	 * </ads>; the extra space is still valid XML.
	 */
	private static void page(String name, String attributes, String... ads) throws Exception {
		Files.writeString(new File(feed, name).toPath(),
				"<ads " + attributes + ">" + String.join("", ads) + "</ads>");
	}

	private static String ad(int n) {
		return "<ad articleId=\"" + n + "\" appId=\"app" + n + "\" marketId=\"com.example.app" + n
				+ "\" title=\"Title " + n + "\" description=\"Description " + n
				+ "\" icon=\"icon.png\" link=\"https://ads.test/click/" + n + "\"/>";
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of 10 ms, about 5 seconds. The sleep lets loader threads run, and
		// idle runs what they posted to the main thread.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static void awaitRows(TalterelCustomizeDemoViewListActivity activity, int count) throws InterruptedException {
		// Exact count: a wait for 2 rows fails if 3 are already shown.
		await(() -> rows(activity).size() == count);
	}

	/** The ListView's shown rows, without the header and the footer. */
	private static List<View> rows(TalterelCustomizeDemoViewListActivity activity) {
		ListView list = activity.getListView();
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Only children attached to the ListView are walked, so rows scrolled off screen are
			// left out; rows are told apart by holding imageView1.
			if (list.getChildAt(i).findViewById(R.id.imageView1) != null) {
				rows.add(list.getChildAt(i));
			}
		}
		return rows;
	}

	private static List<String> texts(TalterelCustomizeDemoViewListActivity activity, int id) {
		List<String> texts = new ArrayList<String>();
		for (View row : rows(activity)) {
			texts.add(((TextView)row.findViewById(id)).getText().toString());
		}
		return texts;
	}

	private static String footerText(TalterelCustomizeDemoViewListActivity activity) {
		return ((TextView)activity.findViewById(R.id.talterel_list_view_FooterTextView)).getText().toString();
	}

	private static void tapFooter(TalterelCustomizeDemoViewListActivity activity) {
		ListView list = activity.getListView();
		// The footer is the last position. With two ads the count is 4 (header, two ads, footer),
		// so this taps position 3.
		list.performItemClick(activity.findViewById(R.id.talterel_list_view_footer), list.getCount() - 1, 0);
	}

	private static void tapRow(TalterelCustomizeDemoViewListActivity activity, int position) {
		// The header holds position 0, so list position n is entry n - 1 of rows().
		activity.getListView().performItemClick(rows(activity).get(position - 1), position, 0);
	}

	private static Uri nextStartedUrl(TalterelCustomizeDemoViewListActivity activity) {
		// Removes the intent from the shadow's record of started activities.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		return started.getData();
	}

	private void assertInstallImages(TalterelCustomizeDemoViewListActivity activity, int... drawables) {
		List<View> rows = rows(activity);
		for (int i = 0; i < drawables.length; i++) {
			// Drawables loaded separately are distinct objects; equal constant state shows they
			// come from the same resource.
			assertEquals(app.getDrawable(drawables[i]).getConstantState(),
					((ImageView)rows.get(i).findViewById(R.id.imageView1)).getDrawable().getConstantState());
		}
	}

	private static String lastWatchdogLog() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AdcConversionSendWatchdog");
		return logs.get(logs.size() - 1).msg;
	}
}
