/*
 * Shows a paged list of books fetched as JSON from a remote catalogue, lets the user download a
 * chosen book's EPUB into the app's private "chbook" folder, and surrounds these flows with
 * banner, interstitial and rewarded ads. onCreate wires the list, its adapter, the row click
 * handler and a download-complete receiver, then starts GetBookTask, unless a search intent has
 * already started one through handleIntent. GetBookTask reads the shared page and json_url fields
 * and appends rows through addBook on the UI thread, and EndlessScrollListener raises page when
 * the list is scrolled to the bottom. Tapping a row sets strBookFile, and DownloadBookTask fetches
 * that file either at once or after a rewarded ad has been watched to its reward. Finishing the
 * screen may show an interstitial before navigating up to the parent.
 */
package org.geometerplus.android.fbreader.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NavUtils;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.tw.whalin.chineseclassicbooksfree.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkLibraryChineseClassicBooksActivity extends Activity {
	public static final boolean DEVELOPER_MODE = false;
	private static final String TAG = "NetLibChbooksActivity"; // Activiy名稱	
    /**
     * Set by onUserEarnedReward or onRewarded and read and cleared in onRewardedAdClosed, so a
     * book is downloaded only when the reward arrived before the ad closed.
     */
    public boolean lReward = false;  
    /**
     * Zero-based page number sent to the catalogue; a value of 0 makes GetBookTask.onPreExecute
     * clear the lists first, and a search resets it to 0.
     */
    int page = 0;
	int nowPosition = 0;
	int ItemCount= 0;
	int iSelpos;
	boolean lSearch = false; // 顯示搜尋結果時, 捲到底不再載入下一頁
	/**
	 * Built from the tapped row's cover value plus ".epub"; both download paths read it, and its
	 * "_cn" marker chooses the download base URL.
	 */
	String strBookFile; // 要下載的書檔名
	/**
	 * Empty means GetBookTask builds the paging URL itself; handleIntent fills it with a search
	 * URL, and both tasks clear it in onPostExecute.
	 */
	String json_url = "";

	ListView lvBook;
    /**
     * listBookName, listAuthor and listCover are parallel lists indexed by row position; addBook
     * appends to all three together so their lengths stay equal for the adapter.
     */
    List<String> listBookName;
    List<String> listAuthor;
    List<String> listCover;
    TextView lblDownloading;
    ProgressBar pbDownloading;
	BroadcastReceiver receiver;
	DownloadManager BookDownloader;
	/**
	 * DownloadManager id of the last request made by DownloadBook; the receiver filters its query
	 * by this id.
	 */
	long enqueue;
	WhalinBookListAdapter adapterBook;
	
	/**
	 * Replaced by a new instance on each loadRewardedVideoAd call; onResume and showVideoAd reload
	 * it when it is not loaded.
	 */
	RewardedAd mAd; // 激勵廣告
	RewardedAdLoadCallback adLoadCallback;

	private AdView adView;
		
	private InterstitialAd mInterstitialAd; // 插頁廣告

	//create FrameLayout and AdView
	private FrameLayout adContainerView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_network_library_chinese_classic_books);

		// 初始化廣告 Initialize the Mobile Ads SDK.
		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {
			}
		});
				
		// 載入插頁廣告-START
		mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_video_id));
        AdRequest adRequest = new AdRequest.Builder().build();
        // Load ads into Interstitial Ads
        mInterstitialAd.loadAd(adRequest);
        // Showing the interstitial defers the up-navigation to onAdClosed, so
        // toWatchIntersticialAd navigates up itself only when no interstitial is shown.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d(TAG,"插頁廣告載入完成");
            }
            @Override
            public void onAdClosed() {
                // Code to be executed when the interstitial ad is closed.
            	// 回到首頁
        		NavUtils.navigateUpFromSameTask(NetworkLibraryChineseClassicBooksActivity.this);
            }
        });
        // 載入插頁廣告-END
        
        // 載入激勵廣告-START
        adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                Log.d(TAG,"影片廣告已載入");
            }

            @Override
            public void onRewardedAdFailedToLoad(LoadAdError adError) {
            	Log.d(TAG,"影片廣告載入失敗");
            }
        };

        // adLoadCallback must be assigned before this call, because loadRewardedVideoAd passes it
        // to the new ad's load request.
        loadRewardedVideoAd();
        // 載入激勵廣告-END

        // 建立 adView
		Log.d(TAG,"建立 adView");
		adContainerView = findViewById(R.id.ad_view_container);
		// Create an AdView and put it into the FrameLayout.
		adView = new AdView(this);
		adView.setAdUnitId(getString(R.string.admob_id));
		adContainerView.addView(adView);
		
		// The AdView already has its unit id and sits in the container; loadBanner sets the
		// adaptive size before requesting an ad.
		loadBanner();
		
		lvBook = findViewById(R.id.lvBook);
		
	    listBookName = new ArrayList<String>();
	    listAuthor = new ArrayList<String>();
	    listCover = new ArrayList<String>();
	    lblDownloading = findViewById(R.id.lblDownloading);
	    pbDownloading = findViewById(R.id.pbDownloading);
	    
	    // 將 ListView onScrollListener 設定為 EndlessScrollListener
		lvBook.setOnScrollListener(new EndlessScrollListener());		
		// 設置在線書庫listview 中每本書事件處理 (下載書)
		lvBook.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {	            
				Log.i(TAG, "點擊要下載的書籍");
				// position indexes the parallel lists; tapping the offline placeholder row, whose
				// cover is "", gives the name ".epub".
				strBookFile = listCover.get(position) + ".epub";
				// 顯示宣告, 確認下載
				if (mAd.isLoaded()) {
				    // This branch runs only when a rewarded ad is ready: the user confirms in a
				    // dialog, the ad plays, and the download starts from onRewardedAdClosed.
				    RewardedAdCallback adCallback = new RewardedAdCallback() {
				        @Override
				        public void onRewardedAdOpened() {
				        	Log.d(TAG,"開啟影片廣告");
				        }

				        @Override
				        public void onRewardedAdClosed() {
				        	Log.d(TAG,"影片廣告關閉");
				        	// Closing the ad early leaves lReward false, so nothing is downloaded;
				        	// resetting it keeps the next ad from inheriting an old reward.
				        	if (lReward){
				        		lReward=false;
				        		// 再下載書籍
				        		new DownloadBookTask().execute();
				        	} 
				        }

				        @Override
				        public void onUserEarnedReward(RewardItem reward) {
				        	Log.d(TAG,"獎勵使用者");
				        	lReward=true;
				        }

				        @Override
				        public void onRewardedAdFailedToShow(AdError adError) {
				        	// 進入這行顯示看完整個廣告也不會下載書
				        	Log.d(TAG,"影片廣告播放失敗");
				        }
				    };
				    // The dialog cannot be dismissed by back or outside taps; Cancel closes it
				    // without downloading or showing the ad.
				    AlertDialog.Builder builder = new AlertDialog.Builder(NetworkLibraryChineseClassicBooksActivity.this);
					builder.setMessage(R.string.advideo).setCancelable(false)
					.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							mAd.show(NetworkLibraryChineseClassicBooksActivity.this, adCallback);
						}})
					.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.cancel();
						}});
						builder.create().show();
				}
				else {
					// With no rewarded ad loaded, the book downloads immediately without a dialog.
					new DownloadBookTask().execute();
				}
			}
		});
		
		// 設定為 adapterBook 畫面使用的變數
		adapterBook = new WhalinBookListAdapter
		(NetworkLibraryChineseClassicBooksActivity.this,listBookName, listAuthor, listCover);

		lvBook.setAdapter(adapterBook);
		
		// 設置有廣播下載是否完成
		receiver = new BroadcastReceiver() { 
			@Override
			public void onReceive(Context context, Intent intent) { 
				String action = intent.getAction(); 
				// enqueue and BookDownloader are assigned only in DownloadBook, so this matches
				// only downloads started there; the file written by DownloadBookTask is reported
				// by that task's own toast.
				if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) { 
					DownloadManager.Query query = new DownloadManager.Query(); 
					query.setFilterById(enqueue); 
					Cursor c = BookDownloader.query(query); 
					// No row for the id, or a status other than successful, leaves the progress
					// views as they are and shows no toast.
					if (c.moveToFirst()) { 
						int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS); 
						if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) { 
							// download is successful 
							Log.i(TAG, "下載完成");

							lblDownloading.setVisibility(View.GONE); 
							pbDownloading.setVisibility(View.GONE); 

							Toast.makeText(NetworkLibraryChineseClassicBooksActivity.this, getString(R.string.bookdownloaded), Toast.LENGTH_LONG).show();		 
						} 
					} 
				} 
			} 
		}; 
				
		// Paired with unregisterReceiver in onDestroy; the receiver lives as long as this activity
		// instance.
		registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)); 		
		
		// 查詢網路書庫有那些書; 由搜尋啟動時, 只由 handleIntent 查詢搜尋字串
		handleIntent(getIntent());
		// A search intent has already set lSearch and started its own GetBookTask, so the default
		// first page is skipped to avoid a second fetch.
		if (!lSearch) {
			new GetBookTask().execute();
		}
	    
	}	
	
	 // 顯示搜尋圖示
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
		   getMenuInflater().inflate(R.menu.options_menu, menu);
		   	
		   // Associate searchable configuration with the SearchView 
	   	   SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
	   	   SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
	   	   searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
	   	   // Lets the user submit the query with a button; the searchable info ties the SearchView
	   	   // to this activity's component.
	   	   searchView.setSubmitButtonEnabled(true);	  
		   
		   return true; // true表示選單才會被顯示
	 }
	 
	 @Override
	 protected void onResume(){
		    // A rewarded ad that was shown is no longer loaded, so returning to the screen
		    // requests a fresh one.
		    if (!mAd.isLoaded()) {
		    	loadRewardedVideoAd();
		    }
		    super.onResume();
		}
	 
	 @Override
	 protected void onDestroy() {			
			super.onDestroy();
			unregisterReceiver(receiver); // 解除下載廣播接收端
			// Runs after the receiver is removed, only when the user leaves this screen (not when it
			// is recreated, e.g. on rotation), and either shows the interstitial or returns to the
			// parent screen.
			if (isFinishing()) {
				toWatchIntersticialAd();
			}
	 }		 
	 
	 public void showDownload(View view) {
		   Intent i = new Intent();
		   i.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
		   startActivity(i);
	 }
	 
	 /**
	  * Returns true only when an active network exists and reports both connected and available; a
	  * null network info gives false.
	  */
	 private boolean isConnected() {
		  ConnectivityManager connMMgr = (ConnectivityManager)
		  getSystemService(Context.CONNECTIVITY_SERVICE); 
		  NetworkInfo activeInfo = connMMgr.getActiveNetworkInfo();
		  if (activeInfo != null && activeInfo.isConnected() && activeInfo.isAvailable()) {
		  return true;
		  } else {
		  return false;
		  }
	}
	
		@Override
	    protected void onNewIntent(Intent intent) {
	        handleIntent(intent);
	}

	   // 處理搜尋: 以查詢字串重新查詢網路書庫
	   private void handleIntent(Intent intent) {
	        // Only ACTION_SEARCH intents change state; any other intent leaves the list and fields
	        // untouched.
	        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
	            String query = intent.getStringExtra(SearchManager.QUERY);	           
	            try {
					// The app's versionCode is sent as ver and the query is URL-encoded as UTF-8;
					// if any step throws, json_url keeps its previous value.
					String sVer = Integer.toString(getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionCode);
					json_url = getResources().getString(R.string.netbooklist_url)+"?ver="+sVer+"&searchbook="+URLEncoder.encode(query, "UTF-8");
				} catch (Exception e) {
				}
	            // Resetting page to 0 makes the next fetch clear the current rows, so the results
	            // replace the list instead of extending it.
	            page = 0;
	            lSearch = true;
	            new GetBookTask().execute();
	        }
	    }	 
	 
     // 顯示激勵影音廣告
     public void showVideoAd(){
         // Only requests a new rewarded ad when the current one is not loaded; it never shows an
         // ad.
         if (!mAd.isLoaded()) {
        	 Log.d(TAG,"videoAd did not load");
        	 loadRewardedVideoAd();
         }
     }
     
     // 設定激勵影音紅利
     public void onRewarded(com.google.android.gms.ads.reward.RewardItem item) {
    	 Log.d(TAG,"獎勵使用者");
     	lReward=true;
     }

    /**
     * Called when a video is completed.
     */
    public void onRewardedVideoCompleted() {
    	 Log.d(TAG,"onRewardedVideoCompleted");        
    }
    
	// 下載書
	public void DownloadBook()
	{  	
		// Shows the progress views, removes any earlier copy of the book and hands the transfer to
		// DownloadManager; the broadcast receiver hides the views and shows the toast when it
		// completes.
		lblDownloading.setVisibility(View.VISIBLE);
		pbDownloading.setVisibility(View.VISIBLE);

		Log.i(TAG,"DownloadBook : strBookFile ==>"+strBookFile);
		
        String strDestination=this.getFilesDir().getPath() + "/chbook";
        
		File checkFile = new File(strDestination + "/" + strBookFile); 
		// A name resolving outside the chbook folder, for example one containing "..", is refused
		// after the progress views are hidden again.
		if (!isInsideBookFolder(checkFile)) {
			lblDownloading.setVisibility(View.GONE);
			pbDownloading.setVisibility(View.GONE);
			return;
		}
		if (checkFile.exists()){
			checkFile.delete();
		}
		BookDownloader = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);		
        
        Uri uriBook;
        // indexOf(...) > 0 needs "_cn" after the first character: "abc_cn.epub" gives 3 and the cn
        // base, while "_cn.epub" gives 0 and the tw base.
        if (strBookFile.indexOf("_cn")>0){
        	uriBook = Uri.parse(getResources().getString(R.string.downloadcn)+strBookFile); 
        }
        else {
        	uriBook = Uri.parse(getResources().getString(R.string.downloadtw)+strBookFile);
        }
        
		DownloadManager.Request reqBook = new DownloadManager.Request(uriBook);
        reqBook.setDestinationUri(Uri.parse("file://" + strDestination + "/" + strBookFile));
        // The returned id is kept so the completion broadcast can be matched to this request.
        enqueue = BookDownloader.enqueue(reqBook);
	}

	/**
	 * Compares canonical paths with a trailing separator, so ".../chbook/a.epub" passes while
	 * ".../chbook2/a.epub" and the folder itself do not; an IOException while resolving counts as
	 * outside.
	 */
	private boolean isInsideBookFolder(File file) {
		try {
			String base = new File(getFilesDir().getPath() + "/chbook").getCanonicalPath();
			return file.getCanonicalPath().startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
    
    
	// 背景工作在 UI thread 加入一本書, 並通知清單
	private void addBook(final String bookName, final String author, final String cover) {
		// The lists back the adapter, so they are changed and the adapter notified only on the UI
		// thread; each book is posted as one Runnable so the three lists never differ in length.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				listBookName.add(bookName);
				listAuthor.add(author);
				listCover.add(cover);
				adapterBook.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Fetches one page, or one search result set, of the catalogue: onPreExecute shows progress
	 * and may clear the list, doInBackground downloads and parses the JSON, and onPostExecute
	 * hides progress and clears json_url.
	 */
	private class GetBookTask extends AsyncTask <Void, Void, Void> {

        @Override
        protected void onPreExecute() {
			lblDownloading.setText(getResources().getString(R.string.downloading_booklist));
			lblDownloading.setVisibility(View.VISIBLE);
			pbDownloading.setVisibility(View.VISIBLE);
			// Only page 0 clears the rows; later pages append after the existing ones.
			if (page == 0) {
				Log.i(TAG, "清空 listBookName, listAuthor, listIntro, listCover");
				listBookName.clear();
			    listAuthor.clear();
			    listCover.clear();
			    adapterBook.notifyDataSetChanged();
			}
			nowPosition = listBookName.size();
        }
        
        @Override
        protected Void doInBackground(Void... urls) {
            Log.d(TAG,"GetBookTask begin...");
            Log.i(TAG, "在 thread 檢查是否連上網路");
            try {
            	String strBook="";
        		  // Without a network, a single placeholder row is added instead of fetching.
        		  if (isConnected()) {
        			Log.i(TAG, "thread 網路連線, 下傳網路書庫列表"); 
             	    try {       	    
             		String sVer = Integer.toString(getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionCode);
             		// A search fills json_url beforehand, and that URL has no page parameter. An
             		// empty value means normal paging. onPostExecute clears it; once a search has
             		// run, the scroll loads no more pages.
             		if (json_url.equals("")){
             			// For page 2 this appends "&page=2" after the version parameter; a search
             			// URL set earlier is used unchanged.
             			json_url = getResources().getString(R.string.netbooklist_url)+"?ver="+sVer+"&page="+page;
             		}
				    Log.i(TAG, "json_url == "+json_url);
				    URL url = new URL(json_url);
				    HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
				    try {
					Log.d(TAG,"urlConn 回應  get follow redir --> "+urlConn.getInstanceFollowRedirects());
					Log.d(TAG,"urlConn 回應  getRequestMethod --> "+urlConn.getRequestMethod());
                    
					// Any status other than 200 only logs, so the list keeps its previous rows.
					if ( urlConn.getResponseCode() == HttpURLConnection.HTTP_OK  ) {   								
						Log.d(TAG,"urlConn getInputStream");
					InputStream in = new BufferedInputStream(urlConn.getInputStream(),8 * 1024);
					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));

					 String line = null;
					 while ((line = bufferedReader.readLine()) != null) {
					 // Lines are joined without separators, which is harmless for JSON but drops
					 // the line breaks.
					 strBook=strBook+line;
					 }
					 bufferedReader.close();

					 Log.d(TAG, "strBook length: " + strBook.length() + ", strBook ==" + strBook);	              

					 try {
					 // Expects a top-level array of objects with bookname, author and cover; a
					 // missing key throws JSONException and stops the loop, but rows already
					 // posted stay in the list.
					 JSONArray book = new JSONArray(strBook);
					 // 將記錄存入 list
					 Log.d(TAG, "將記錄存入 list");

					 Log.d(TAG, "book.length() --> "+book.length());
					 for(int i=0;i<book.length();i++){
						 JSONObject b = book.getJSONObject(i);
						 addBook(b.getString("bookname"), b.getString("author"), b.getString("cover"));
					}
					return null;
					 }
					 catch (JSONException e) {
							 e.printStackTrace();
							 return null;
					}

					} else {
						Log.d(TAG,"書庫沒有書...");
					}
				    } catch (Exception e) {
						e.printStackTrace();
					}
             } catch (Exception e) {
				 Log.e(TAG, e.getMessage());
			}

        		  }// end of if (isConnected())
        		  else {
          			Log.d(TAG, "thread 網路未連線"); 
                    // 顯示網路未連線
      				addBook("網路未連線", "無法列出網路書庫", "");// 添加參數
      				} // end of else            			  
            } // end of try
            catch (Exception e) {
				 e.printStackTrace();
		    }
			return null;
		}

    	
        @Override
        protected void onProgressUpdate(Void... progress) {
             
        }

        @Override
        protected void onPostExecute(Void result) {
          
        	lblDownloading.setVisibility(View.GONE); 
			pbDownloading.setVisibility(View.GONE); 
			json_url="";
			adapterBook.notifyDataSetChanged();
        }
    }	
	
    // 檢查網路連線後下載書檔
    private class DownloadBookTask extends AsyncTask <Void, Void, Void> {
    	/**
    	 * Filled in onPreExecute on the UI thread from strBookFile, so a later tap does not change
    	 * the URL of a running task.
    	 */
    	String sUrl="";
    	boolean lDownloaded = false; // 整個書檔寫完才是下載完成
    	
    	@Override
        protected void onPreExecute() {
        	lblDownloading.setText(getResources().getString(R.string.bookdownloading));
			lblDownloading.setVisibility(View.VISIBLE); 
			pbDownloading.setVisibility(View.VISIBLE); 

			Log.i(TAG,"DownloadBookTask : strBookFile ==>"+strBookFile);
			
	        String strDestination=NetworkLibraryChineseClassicBooksActivity.this.getFilesDir().getPath() + "/chbook";
	        
			// The old copy is deleted only when the name resolves inside the chbook folder.
			File checkFile = new File(strDestination + "/" + strBookFile); 
			if (isInsideBookFolder(checkFile) && checkFile.exists()){
				checkFile.delete();
			}
			
            // Uses the same "_cn" rule as DownloadBook to choose between the two download bases.
            if (strBookFile.indexOf("_cn")>0){
            	sUrl = getResources().getString(R.string.downloadcn)+strBookFile;
            }
            else {
            	sUrl=getResources().getString(R.string.downloadtw)+strBookFile;
            }
        }
        
    	@Override
        protected Void doInBackground(Void... urls) {
            Log.d(TAG,"GetBookTask begin...");
            Log.i(TAG, "在 thread 檢查是否連上網路");
            
              try {
        		  if (isConnected()) {
        			Log.i(TAG, "thread 網路連線, 下傳網路書庫列表"); 
            
        			File Bookfile = new File(NetworkLibraryChineseClassicBooksActivity.this.getFilesDir().getPath() + "/chbook", strBookFile);
        			// Repeats the folder check on the background thread, so a name that resolves
        			// outside the folder is never written.
        			if (!isInsideBookFolder(Bookfile)) {
        				return null;
        			}
        			// Creates the chbook folder on the first download; if creation fails, opening
        			// the FileOutputStream throws and the outer catch logs it.
        			Bookfile.getParentFile().mkdirs();
        			URL url = new URL(sUrl);
        		    
        		    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        		        // Both streams are closed by try-with-resources before the catch and
        		        // finally run, so disconnect happens after the file is closed.
        		        try (BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream(), 8 * 1024);
        		        	BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(Bookfile))) {
        		        int b;
        		        while ((b = in.read()) != -1) {
            		          out.write(b);
        		        }
        		        } catch (IOException e) {
        		        	// Deleting the partial file keeps the folder free of truncated books;
        		        	// the rethrown exception is caught by the outer catch, leaving
        		        	// lDownloaded false.
        		        	Bookfile.delete(); // 下載失敗, 刪除不完整的書檔
        		        	throw e;
        		        } finally {
        		        	urlConnection.disconnect();
        		        }
        		        // Reached only after every byte has been copied and the streams closed
        		        // without error.
        		        lDownloaded = true;
        		        return null;
        		  }// end of if (isConnected())
        		  else {
            			// The offline placeholder row is added to the book list even though this
            			// task is a download.
            			Log.d(TAG, "thread 網路未連線"); 
                      // 顯示網路未連線
        				addBook("網路未連線", "無法列出網路書庫", "");// 添加參數
        				} // end of else            			  
          		  }
          		  catch (Exception e) {
  					e.printStackTrace();
  				} // end of catch
               return null;
            }
         
        @Override
        protected void onPostExecute(Void result) {        	
        	lblDownloading.setVisibility(View.GONE); 
			pbDownloading.setVisibility(View.GONE); 
			json_url="";
			adapterBook.notifyDataSetChanged();
			// The toast appears only for a complete file; failures and the offline case just hide
			// the progress views.
			if (lDownloaded) {
				Toast.makeText(NetworkLibraryChineseClassicBooksActivity.this, getString(R.string.bookdownloaded), Toast.LENGTH_LONG).show();
			}

      }

        @Override
        protected void onProgressUpdate(Void... progress) {
        }
    }	        
    
    
	 // 設定廣告-START
	 // Loads a banner ad.
	private void loadBanner() {
	    // Create a banner ad. The ad size and ad unit ID must be set before calling loadAd.
	    AdRequest adRequest = new AdRequest.Builder().build();

	    // Pass the AdRequest to the AdView object and load the ad.
	    AdSize adSize = getAdSize();
	    adView.setAdSize(adSize);
	    adView.loadAd(adRequest);
	    
	}
	
	private AdSize getAdSize() {
	    // Determine the screen width (less decorations) to use for the ad width.
	    Display display = getWindowManager().getDefaultDisplay();
	    DisplayMetrics outMetrics = new DisplayMetrics();
	    display.getMetrics(outMetrics);

	    float widthPixels = outMetrics.widthPixels;
	    float density = outMetrics.density;

	    // Converts pixels to density-independent width: 1080 px at density 2.625 gives 411.43,
	    // truncated to 411.
	    int adWidth =(int) (widthPixels / density);
	    return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
	  }

	 // 設定廣告-END
	
	public void onScrollStateChanged(AbsListView view, int scrollState) {		
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
	
	// 供ListView滾動到最後使用
	public class EndlessScrollListener implements AbsListView.OnScrollListener {
		/**
		 * Updated by onScroll and onScrollStateChanged; isScrollCompleted compares them to decide
		 * when the list end is reached.
		 */
		private int nowVisibleItemCount, nowScrollState, nowFirstVisibleItem, totalItem;
		private LinearLayout lBelow;
		private void isScrollCompleted() {
			// This fires when the last row is fully in view and scrolling has stopped. For
			// example, with 20 rows, the first visible at 12 and 8 visible, 20 - 12 == 8, so the
			// next page is requested. The check runs on every state change, so each idle stop at
			// the bottom advances the page again, unless search results are shown.
			if (totalItem - nowFirstVisibleItem == nowVisibleItemCount && this.nowScrollState == SCROLL_STATE_IDLE && !lSearch) {
			/*** 在這裡寫你的程式, 它會在捲軸捲到最底部, 並且停止後執行 ***/
				page = page +1;
				// 查詢網路書庫有那些書
				new GetBookTask().execute();
			}
		}
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// The new state is stored before the check so that a stop at the bottom is seen as
			// idle.
			this.nowScrollState = scrollState;
			this.isScrollCompleted();   
		}
		                
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		        // onScroll only records the position; the load decision waits for the next scroll
		        // state change.
		        this.nowFirstVisibleItem = firstVisibleItem;
				this.nowVisibleItemCount = visibleItemCount;
				ItemCount = nowVisibleItemCount;
			    this.totalItem = totalItemCount;
	    }
	}
	
	// 設定廣告-START
	// Toggle interstitial ad when the activity is destroyed.
	private void toWatchIntersticialAd() {
		int intRandom;
		// Math.random() * 3 + 1 lies in [1, 4), so the cast gives 1, 2 or 3 and the modulo maps 3
		// to 0, giving roughly a one-in-three chance of the interstitial.
		intRandom = (int) (Math.random() * 3 + 1);
		intRandom = intRandom % 3; // random from 0 to 2
		// The interstitial is shown only when it is loaded and the draw is 0; every other case
		// navigates up at once.
		if ((mInterstitialAd.isLoaded()) && intRandom==0) {
			mInterstitialAd.show();
		}
		else
			// 回到首頁
			NavUtils.navigateUpFromSameTask(this);
	      }
	// 設定廣告-END

	  public void loadRewardedVideoAd() {
		  // A new RewardedAd is created on each call, so a shown ad is replaced rather than
		  // reused; the load result only reaches adLoadCallback's log lines.
		  mAd = new RewardedAd(this,getString(R.string.video_ad_id));
		  mAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
	  }

}
