package net.talterel.demo.customize;

import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import jp.actkey.kyari.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does, on Robolectric: the launch intent, after the manifest's Application.
 * Prints the footer and each row once the first page of the feed (-Dtalterel.ad.url) has loaded.
 * Not a test: surefire's default run skips it; run it with -Dtest=RunAdWall.
 */
@RunWith(RobolectricTestRunner.class)
public class RunAdWall {
	@Test
	public void run() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The manifest's launcher activity; the intent is null when the manifest declares none,
		// and the next line then fails.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<ListActivity> launcher = (Class<ListActivity>)Class.forName(intent.getComponent().getClassName());
		// setup() drives the activity through create, start and resume, as a real launch would.
		ListActivity wall = Robolectric.buildActivity(launcher, intent).setup().get();
		ListView list = wall.getListView();
		// the header and the footer are rows too: wait for the first ad
		for (int i = 0; i < 500 && list.getAdapter().getCount() <= 2; i++) {
			Thread.sleep(10);
			// Runs main-thread work posted meanwhile, such as the list update once the feed has
			// loaded.
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("footer: " + text(wall.getWindow().getDecorView(), R.id.talterel_list_view_FooterTextView));
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Only ad rows hold this view, so the header and the footer are skipped.
			if (row.findViewById(R.id.talterel_list_view_appName) != null) {
				System.out.println("row: " + text(row, R.id.talterel_list_view_appName)
						+ " | " + text(row, R.id.talterel_list_view_description));
			}
		}
	}

	private static String text(View parent, int id) {
		return ((TextView)parent.findViewById(id)).getText().toString();
	}
}
