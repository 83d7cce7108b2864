/*
 * Binds ad entries from AdcController.getAdDataList() into list rows. getView inflates or recycles
 * a row, keeps its child views in a holder stored as the row's tag, fills in title, description,
 * icon and an install button, and sends an impression for any item not yet marked as sent. The
 * button's listener routes a click either to the activity or to AdcController.
 * notifyDataSetChanged also updates the activity's footer, so the adapter must be built with that
 * activity as its context.
 */
package net.talterel.demo.customize.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.supp.shinrun.AdcropsCustomizeDemoViewHolder;

import java.util.ArrayList;

import jp.actkey.kyari.R;

import net.talterel.demo.customize.activity.TalterelCustomizeDemoViewListActivity;
import net.talterel.sdk.AdcController;
import net.talterel.sdk.data.AdcAdData;

public final class TalterelCustomizeDemoAdDataAdapter extends ArrayAdapter<AdcAdData> {
	private LayoutInflater inflater;
	private ArrayList<AdcAdData> items;
	private TalterelCustomizeDemoViewListActivity activity;
	
	public TalterelCustomizeDemoAdDataAdapter(final Context context, final int textViewResourceId) {
		// getView reads rows from items, not from the list passed to super, so the row count and
		// the entries shown only match while both getAdDataList calls give the same contents.
		super(context, textViewResourceId, AdcController.getAdDataList());
		this.items = AdcController.getAdDataList();
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The context must be an TalterelCustomizeDemoViewListActivity, or this cast throws a
		// ClassCastException.
		this.activity = (TalterelCustomizeDemoViewListActivity)context;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		// ビュー (「1 行」に相当する UI 要素) を取得
        AdcropsCustomizeDemoViewHolder holder;
        View view = convertView;
        
        // A new row gets its holder stored as the tag. Recycled rows in the else branch depend on that
        // tag being set.
        if(view == null) {
        	// With a null parent, the layout parameters of the row's root are not applied.
        	view = inflater.inflate(R.layout.talterel_view_list, null);
        	holder = new AdcropsCustomizeDemoViewHolder();
        	holder.appIcon = (ImageView)view.findViewById(R.id.talterel_list_view_appIcon);
        	
        	holder.appName = (TextView)view.findViewById(R.id.talterel_list_view_appName);
        	holder.appName.setTypeface(Typeface.DEFAULT_BOLD);
        	
        	holder.description = (TextView)view.findViewById(R.id.talterel_list_view_description);
        	holder.imageView = (ImageView)view.findViewById(R.id.imageView1);
        	view.setTag(holder);
        }else{
        	holder = (AdcropsCustomizeDemoViewHolder)view.getTag();
        }

        // 表示すべきデータの取得
        final AdcAdData item = items.get(position);
        
        // For a null item the view is returned unchanged, so a recycled row keeps the text and
        // click listener of the item it showed before.
        if(item != null) {
        		
        	Log.d(
        			"TalterelCustomizeDemo",
        			items.size() + ":"
        			+ "AdcAdDataAdapter add(" + position + "):" + item.getTitle()
        		);
        	
            // アプリ名の表示
            if (holder.appName != null) {
                holder.appName.setText(item.getTitle());
            }

            // 説明の表示
            if (holder.description != null) {
                holder.description.setText(item.getDescription());
            }
            
            // アイコンの表示
            AdcController.setAppIcon(holder.appIcon, item.getImageIcon());

            // Install ボタン (Selector)
            Drawable drawable = getContext().getResources().getDrawable(R.drawable.talterel_install_button);
	        holder.imageView.setImageDrawable(drawable);
	        // A new listener is set on every bind, so a recycled row's button always acts on the
	        // item it currently shows.
	        holder.imageView.setOnClickListener(new AdcOnClickListener(item));

	        // インプレッション送信済のデータはインプレッションを再送しない
	        if( ! item.isImpSend() ){
	        	// getView runs again each time a row scrolls back into view; the isImpSend check
	        	// stops later binds from sending again once the flag is set.
	        	AdcController.sendImpression(item);
	        }
        }
        return view;
	}
	

	
	@Override
	public void notifyDataSetChanged() {
		// The base call tells the list to refresh first, then the activity's footer text is
		// updated.
		super.notifyDataSetChanged();
		
		// 終了テキスト設定
		activity.setFooterEndText();
		
		Log.d("TalterelCustomizeDemo", "TalterelCustomizeDemoAdDataAdapter notifyDataSetChanged");
	}
	
	class AdcOnClickListener implements View.OnClickListener {
		private AdcAdData data;
		
		public AdcOnClickListener(AdcAdData data) {
			this.data = data;
		}
		
		@Override
		public void onClick(final View v) {
			// An installed app is handed to the activity's installed-link handler; otherwise the
			// ad's link URL goes to AdcController.onClick.
			if(data.isInstalled()) { //インストール済み
				activity.jumpInstalledLink(data);
			} else { //広告のリンク先へ遷移
				
				AdcController.onClick(data.getLinkUrl());
			}
		}
	}
}
