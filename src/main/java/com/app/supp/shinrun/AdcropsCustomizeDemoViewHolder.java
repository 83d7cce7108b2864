/*
 * Only four public, mutable view references and no logic, so callers fill and read them directly.
 */
package com.app.supp.shinrun;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * 広告ウォールの 1 行分のビューを保持する
 */
public final class AdcropsCustomizeDemoViewHolder {
	public ImageView appIcon;
	public TextView appName;
	public TextView description;
	public ImageView imageView;
}
