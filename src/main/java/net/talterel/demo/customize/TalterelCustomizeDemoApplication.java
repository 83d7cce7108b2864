/*
 * Android runs this before creating any activity, so SDK setup comes before the wall opens.
 */
package net.talterel.demo.customize;

import android.app.Application;

import net.talterel.sdk.AdcController;

/**
 * アプリケーション起動時に広告 SDK を初期化する
 */
public final class TalterelCustomizeDemoApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		AdcController.setup(this);
	}
}
