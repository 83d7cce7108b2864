/*
 * Shows an ad wall as a ListView with a header and a footer, filled by a custom adapter through
 * AdcController.requestDataList. Results come back through this activity's AdcXMLRequestListener
 * and AdcNetworkNotifyListener callbacks. The header and the reload button both reset the
 * controller's list, install a fresh adapter and request again. The footer asks for the next page
 * while one exists, or otherwise shows an end message. Tapping an ad marks its button and opens
 * either the ad link or a URL built for installed apps, and network failures show one shared alert
 * dialog on the main thread.
 */
package net.talterel.demo.customize.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.MessageFormat;

import jp.actkey.kyari.R;

import net.talterel.demo.customize.adapter.TalterelCustomizeDemoAdDataAdapter;
import net.talterel.sdk.AdcController;
import net.talterel.sdk.AdcConversionSendWatchdog;
import net.talterel.sdk.data.AdcAdData;
import net.talterel.sdk.exception.AdcInitNotReachableNextworkExcepsion;
import net.talterel.sdk.listener.AdcNetworkNotifyListener;
import net.talterel.sdk.listener.AdcXMLRequestListener;
import net.talterel.sdk.util.AdcUtils;

/**
 * アドクロス広告 広告ウォール(AdcViewList) サンプル実装 
 *
 * 独自のリスト表示で広告ウォールを実装する。 
 *
 */
public final class TalterelCustomizeDemoViewListActivity extends ListActivity implements AdcXMLRequestListener, AdcNetworkNotifyListener {

    /**
     * Log tag shared by every log call in this activity.
     */
    private static final String TAG = "TalterelCustomizeDemo";

    /**
     * The inner listeners read this field when they run, not a captured copy, so after a reload
     * they see the newly installed adapter.
     */
    private TalterelCustomizeDemoAdDataAdapter adapter = null;
    /**
     * The one error dialog, built in initAlertDialog; every error path only changes its message
     * and shows it, so it must exist before any request or callback can reach it.
     */
    private AlertDialog alert;
    /**
     * A no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread, so posted runnables can touch views whatever thread a callback arrives on.
     */
    private Handler handler = new Handler();
    
	public TalterelCustomizeDemoViewListActivity() {
		android.util.Log.d(TAG, "create instance TalterelCustomizeDemoViewListActivity");
	}
	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // Without an AdcController instance the activity finishes, and nothing below runs,
	    // including view setup and the request.
	    if(!AdcController.isInstance()){
	    	// AdcController のインスタンス化が行われていないためアクティビティを終了する
	    	finish();
	    }else{
	    	// エラー表示用ダイアログの初期化
	    	initAlertDialog();
	    	
	    	// setActivity can throw when the network is unreachable; setup then stops at the
	    	// dialog instead of building the list.
	    	try{
		    	AdcController.setActivity(this);
	    	}catch (AdcInitNotReachableNextworkExcepsion e){
	        	Log.w(TAG, "AdcViewList AdcInitNotReachableNextworkExcepsion:" + e.getLocalizedMessage());
	    		// ダイアログを閉じるとアクティビティを終了する
	    		alert.setMessage(getResources().getText(R.string.talterel_list_view_error_dialog_msg_init_network));
	    		// This button's handler finishes the activity, so after a failed init the user can
	    		// only read the message and leave.
	    		alert.setButton("OK", new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int which) {
	    				finish();
	    				return;
	    			}
	    		});
	    		alert.show();
	    		// Returning here keeps the header, adapter, request and button listeners from
	    		// being set up after a failed bind.
	    		return;
	        }
	    	
	    	// 広告ウォール用 ヘッダーの登録
	    	getListView().addHeaderView( getLayoutInflater().inflate(R.layout.talterel_view_header, null), null, true );
	    	
	    	// 広告ウォール用 フッターの登録
	    	getListView().addFooterView( getLayoutInflater().inflate(R.layout.talterel_view_footer, null), null, true );
	    	
	    	// 広告ウォール用 フッター 通知文字列設定
	    	// 広告ウォール内のアプリ件数を取得
	    	String defaultTextViewString = ((TextView)findViewById(R.id.talterel_list_view_FooterTextView)).getText().toString();
	    	// The footer's layout text serves as the MessageFormat pattern, and its {0}
	    	// placeholder, if present, receives the app count.
	    	MessageFormat mf = new MessageFormat(defaultTextViewString);
	    	// The count is turned into a String first, so MessageFormat inserts it without number
	    	// grouping: 1200 stays "1200" rather than becoming "1,200".
	    	String dmsg = mf.format( new String[] {new Integer(AdcUtils.getAppListCount()).toString()} );
	    	((TextView)findViewById(R.id.talterel_list_view_FooterTextView)).setText(dmsg);
	    	
	    	// アダプター
	        adapter = new TalterelCustomizeDemoAdDataAdapter(this, R.layout.talterel_view_list);
	        // The adapter is attached before any request so that the rows the SDK adds to it show
	        // up in the list.
	        setListAdapter(adapter);
	        
	        // 取得済みのリストがなければリストを取得する
	        if( AdcController.getAdDataList().size() == 0 ){
	        	// A null progress bar means the first load shows no footer spinner; only footer
	        	// clicks pass one.
	        	AdcController.requestDataList(this, adapter, null);
	        }else{
	        	// A list already held by AdcController is reused without a new request. Only the
	        	// footer is updated.
	        	// 次ページがない場合は終了メッセージを表示する
	        	setFooterEndText();
	        }
	        
	        // 戻るボタンと更新ボタンを設定する
    		Button backBtn = (Button)findViewById(R.id.backBtn);
    		backBtn.setOnClickListener( new View.OnClickListener() {
    			public void onClick(View v) {
    				Log.d(TAG, "backBtn");
    				finish();
    				return;
    			}
    		});
    		
    		Button reloadBtn = (Button)findViewById(R.id.reloadBtn);
    		reloadBtn.setOnClickListener( new View.OnClickListener() {
    			public void onClick(View v) {
    				Log.d(TAG, "reloadBtn");
    				
    				// 広告ウォール用 フッター 通知文字列設定
    				// 広告ウォール内のアプリ件数を取得
    				String defaultTextViewString = getApplicationContext().getResources().getText(R.string.talterel_list_view_footer_text_view).toString();
    		    	// The pattern comes from the string resource, not from the footer view,
    		    	// because by now that text may be the formatted count or the end message, with
    		    	// no placeholder left.
    		    	MessageFormat mf = new MessageFormat(defaultTextViewString);
    		    	String dmsg = mf.format( new String[] {new Integer(AdcUtils.getAppListCount()).toString()} );
    		    	((TextView)findViewById(R.id.talterel_list_view_FooterTextView)).setText(dmsg);
    		    	
    				// リストを取得し直す
    		    	AdcController.resetDataList();
    		    	// The old adapter is emptied and replaced before the new request, so fresh
    		    	// results go only into the adapter now on screen.
    		    	adapter.clear();
    		    	adapter = new TalterelCustomizeDemoAdDataAdapter(
    		    			TalterelCustomizeDemoViewListActivity.this,
    		    			R.layout.talterel_view_list);
    		    	setListAdapter(adapter);
    		        AdcController.requestDataList(TalterelCustomizeDemoViewListActivity.this, adapter, null);
    			}
    		});
    		
	        // Position counts the header row, so the item is read through the ListView's
	        // getItemAtPosition, which accounts for header views, rather than from the adapter
	        // directly.
	        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener(){
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)  {
	                    ListView lv = (ListView)parent;
	                    
	                    // 表示中の項目のボタン画像を全て元に戻す
	                    for(int i=0; i<lv.getChildCount(); i++){
	                    	// ヘッダとフッタは除く
	                    	if( lv.getChildAt(i).getId() == R.id.talterel_list_view_header ||
	                    		lv.getChildAt(i).getId() == R.id.talterel_list_view_footer ){
	                    		continue;
	                    	}

		            		// Each visible ad row goes back to the normal install image, so after
		            		// this click at most the tapped row shows the pressed state;
		            		// getChildCount covers only the rows on screen.
		            		ImageView imageView = (ImageView)lv.getChildAt(i).findViewById(R.id.imageView1);
		                	Drawable drawable = getResources().getDrawable(R.drawable.talterel_install_button);
		                	imageView.setImageDrawable(drawable);
	                    }
					
	                    // ヘッダクリック
	    				if(view.getId() == R.id.talterel_list_view_header){
		    				// The header click repeats the reload button's steps: it reformats the
		    				// footer, resets the list, installs a new adapter and requests without
		    				// a spinner.
		    				Log.d(TAG, "AdcViewList click header.");
		    				
		    				// 広告ウォール用 フッター 通知文字列設定
		    				// 広告ウォール内のアプリ件数を取得
		    				String defaultTextViewString = getApplicationContext().getResources().getText(R.string.talterel_list_view_footer_text_view).toString();
		    		    	MessageFormat mf = new MessageFormat(defaultTextViewString);
		    		    	String dmsg = mf.format( new String[] {new Integer(AdcUtils.getAppListCount()).toString()} );
		    		    	((TextView)findViewById(R.id.talterel_list_view_FooterTextView)).setText(dmsg);
		    				
		    		    	AdcController.resetDataList();
		    				adapter.clear();
		    		    	adapter = new TalterelCustomizeDemoAdDataAdapter(
		    		    			TalterelCustomizeDemoViewListActivity.this,
		    		    			R.layout.talterel_view_list);
		    		    	setListAdapter(adapter);
		    				
		    				// リストを取得する
		    		        AdcController.requestDataList(
		    		        		TalterelCustomizeDemoViewListActivity.this,
		    		        		adapter,
		    		                null);
	    				// フッタクリック
	    				}else if(view.getId() == R.id.talterel_list_view_footer){
		    				Log.d(TAG, "AdcViewList click footer.");
		    				
        					// While another page exists, it is requested with the footer's
        					// progress bar; otherwise only the end text is set.
        					if(AdcController.isNextAdData()){
        						ProgressBar footerProgress = (ProgressBar)findViewById(R.id.talterel_list_view_footer_progressbar);
        						AdcController.requestDataList( TalterelCustomizeDemoViewListActivity.this,
        													  adapter,
        													  footerProgress );
        					}else{
        						// 次ページがない場合は終了メッセージを表示する
        						setFooterEndText();
        					}
	    				// リストクリック
	    				}else{
			                AdcAdData item = (AdcAdData)lv.getItemAtPosition(position);
			                Log.d(TAG, "TalterelCustomizeDemoViewList click Item:"+item);
		                	
    						// タップされた項目のボタン画像を押下状態にする
	        				if(view.getId() != R.id.talterel_list_view_header && view.getId() != R.id.talterel_list_view_footer){
		        	        	// This runs after the reset loop above, so the tapped row's
		        	        	// pressed image is not overwritten.
		        	        	ImageView imageView = (ImageView)view.findViewById(R.id.imageView1);
		                    	Drawable drawable = getResources().getDrawable(R.drawable.talterel_install_button_tapped);
		                    	imageView.setImageDrawable(drawable);
	        				}
	        					
							// An ad for an app that is not installed opens its own link; an
							// installed one goes to the URL built by jumpInstalledLink.
							if(item.isInstalled() == false){
								// 広告のリンク先へ遷移する
								AdcController.onClick( item.getLinkUrl() );
							}else{
								// アプリがインストール済みの場合
								jumpInstalledLink(item);
							}
	    				}
					}
				});
	        
	        getListView().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id)  {
	                    ListView lv = (ListView)parent;
	                    
	                    for(int i=0; i<lv.getChildCount(); i++){
	                    	// ヘッダとフッタは除く
	                    	if( lv.getChildAt(i).getId() == R.id.talterel_list_view_header ||
	                    		lv.getChildAt(i).getId() == R.id.talterel_list_view_footer ){
	                    		continue;
	                    	}
	                    	
	                    	Log.d(TAG, "戻す2");
	                    }
	                    
	                    // ヘッダ選択
	    				if(view.getId() == R.id.talterel_list_view_header){
	    				// フッタ選択
	    				}else if(view.getId() == R.id.talterel_list_view_footer){
	    				// リスト選択
	    				}else{
	    				}
					}
					public void onNothingSelected(AdapterView<?> parent)   {
					}
				});
		}
	}

	/**
	 * エラー表示用の AlertDialog を作成する
	 */
	private void initAlertDialog(){
		// The title comes from a resource, and the OK button has an empty handler, so a click only
		// dismisses the dialog.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getResources().getText(R.string.talterel_list_view_error_dialog_title));
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		// Built once and reused, with later calls only changing the message and buttons.
		alert = dialog.create();
	}

	/**
	 * インストール済みの広告がクリックされた時、インストール済み用のURLへ遷移する。
	 * 
	 * @param item クリックされた広告の AdcAdData
	 */
	public void jumpInstalledLink(AdcAdData item) {
		// Starts from the SDK's installed-item URL and appends articleId, appId, marketId and euid
		// in that order; each addUrlParam result is the input to the next call.
		String url = AdcUtils.getInstalledListItemUrl();
		url = AdcUtils.addUrlParam(url, "articleId", item.getArticleId());
		url = AdcUtils.addUrlParam(url, "appId",     item.getAppId());
		url = AdcUtils.addUrlParam(url, "marketId",  item.getMarketId());
        url = AdcUtils.addUrlParam(url, "euid",  AdcUtils.getEuid());
		
		android.util.Log.d(TAG,"redirect installed url:" + url);
		AdcController.onClick(url);
	}
	
	/**
	 * 次ページがない場合、ListViewのFooterTextViewの文字列を変更する
	 */
	public void setFooterEndText(){
		// The method checks isNextAdData itself, so callers may call it at any time; while a next
		// page exists, the footer text is left unchanged.
		if( AdcController.isNextAdData() == false ){
			Log.d(TAG, "AdcViewList not next page.");
			TextView mFooterTextView = (TextView)findViewById(R.id.talterel_list_view_FooterTextView);
			mFooterTextView.setText(getApplicationContext().getResources().getText(R.string.talterel_list_view_footer_text_view_no_data));
		}
	}
	
	/**
	 * アクティビティがポーズ状態へ遷移時に呼ばれる。
	 */
	@Override
	protected void onPause() {
		// Starting the watchdog on pause and stopping it on resume means it runs only while this
		// activity is not in the foreground.
		super.onPause();
		android.util.Log.d(TAG, "TalterelCustomizeDemoViewList onPause");
		// watchdog を起動する
		AdcConversionSendWatchdog.start();
	}
	/**
	 * アクティビティがレジューム状態へ遷移時に呼ばれる。
	 */
	@Override
	protected void onResume() {
		super.onResume();
		android.util.Log.d(TAG, "TalterelCustomizeDemoViewList onResume");
		// watchdog を停止する
		AdcConversionSendWatchdog.stop();
	}
	
	/**
	 * リストの取得に成功したとき
	 */
	@Override
	public void onAdcXMLRequestSucceful(){
		// On success the activity only logs; the rows have already gone into the adapter passed to
		// requestDataList.
		android.util.Log.d(TAG, "TalterelCustomizeDemoViewList onAdcXMLRequestSucceful");
	}
	/**
	 * リストの取得にタイムアウトしたとき
	 */
	@Override
	public void onAdcXMLRequestTimeout(final Exception e){
		android.util.Log.e(TAG, "TalterelCustomizeDemoViewList onAdcXMLRequestTimeout", e);
		// The dialog is shown through the main-thread handler and skipped if the activity is
		// finishing or destroyed, since showing a dialog for a closed window is not allowed.
		handler.post( new Runnable(){
			public void run(){
				// 画面を離れた後に届いた場合は表示しない
				if(isFinishing() || isDestroyed()) return;
	    		alert.setMessage(getResources().getText(R.string.talterel_list_view_error_dialog_msg_network));
	    		alert.show();
			}
		});
	}
	/**
	 * リストの取得でエラーが発生したとき
	 */
	@Override
	public void onAdcXMLRequestError(final Exception e){
		android.util.Log.e(TAG, "TalterelCustomizeDemoViewList onAdcXMLRequestError", e);
		// Handled the same way as a timeout, with the same network message, posted to the main
		// thread and skipped once the activity is closing.
		handler.post( new Runnable(){
			public void run(){
				// 画面を離れた後に届いた場合は表示しない
				if(isFinishing() || isDestroyed()) return;
	    		alert.setMessage(getResources().getText(R.string.talterel_list_view_error_dialog_msg_network));
	    		alert.show();
			}
		});
	}
	/**
	 * ネットワークがサーバに繋がらない時はこのメソッドが呼ばれます
	 */
	@Override
	public void onAdcRequestNotReachableStatusError(){
		android.util.Log.d(TAG, "##### onAdcRequestNotReachableStatusError");
		// Raised when the server cannot be reached; it uses the same guarded main-thread path and
		// message as the request errors above.
		handler.post( new Runnable(){
			public void run(){
				// 画面を離れた後に届いた場合は表示しない
				if(isFinishing() || isDestroyed()) return;
	    		alert.setMessage(getResources().getText(R.string.talterel_list_view_error_dialog_msg_network));
	    		alert.show();
			}
		});
	}
}
