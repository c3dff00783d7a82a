/*
 * Drives NetworkLibraryChineseClassicBooksActivity under Robolectric against the local BookServer.
 * It checks the requests that reach the server, the rows shown, search, paging on fling, the
 * rewarded-ad dialog, book downloads and going up to HomeActivity. Each test starts its own server
 * and routes AsyncTask work to a paused executor, so background fetches run only inside settle.
 * Any step that starts a fetch or a download is followed by settle. Assertions read the activity's
 * fields (lvBook, mAd, lReward, enqueue, listCover, strBookFile) directly, so those fields must
 * stay visible to this package.
 */
package org.geometerplus.android.fbreader.network;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.google.android.gms.ads.rewarded.RewardedAd;
import com.tw.whalin.chineseclassicbooksfree.HomeActivity;
import com.tw.whalin.chineseclassicbooksfree.R;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import bookserver.BookServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkLibraryTest {
	/**
	 * Tasks queued through AsyncTask wait here until settle calls runAll, then run on the test
	 * thread.
	 */
	private final PausedExecutorService executor = new PausedExecutorService();
	private BookServer server;
	private ActivityController<NetworkLibraryChineseClassicBooksActivity> controller;
	private NetworkLibraryChineseClassicBooksActivity activity;

	@Before
	public void setUp() throws Exception {
		server = BookServer.start();
		ShadowPausedAsyncTask.overrideExecutor(executor);
	}

	@After
	public void tearDown() {
		// The server binds port 18080 again for each test, so it must be stopped here or the next
		// setUp cannot bind it.
		server.stop();
	}

	private void open() {
		open(null);
	}

	private void open(Intent intent) {
		// A null intent is a plain launch. setup drives the activity through create to resume
		// before settle lets the first fetch finish.
		controller = Robolectric.buildActivity(NetworkLibraryChineseClassicBooksActivity.class, intent).setup();
		activity = controller.get();
		settle();
	}

	// 依裝置的順序: 先畫一個畫面, 再做背景工作, 它在下一個畫面的量測與排版之間做完, 再收到結果
	private void settle() {
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		ListView list = activity.lvBook;
		// forceLayout makes measure really run instead of reusing cached sizes. The EXACTLY specs
		// at the list's current size leave its bounds unchanged.
		list.forceLayout();
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		// Every queued task runs here. Its result is posted to the main looper and is handled in
		// the idle below.
		executor.runAll();
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private void goOffline() {
		// With no active network the activity acts offline. The server keeps running, so the
		// offline tests can show that nothing was requested.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	private String lastRequest() {
		// This throws IndexOutOfBoundsException if nothing has been requested yet.
		return server.requests.get(server.requests.size() - 1);
	}

	// 清單第 position 列顯示的 "書名/作者"
	private String row(int position) {
		// A new row is built from the adapter with no convertView, so any position works, even one
		// not on screen.
		View view = activity.lvBook.getAdapter().getView(position, null, activity.lvBook);
		return ((TextView) view.findViewById(android.R.id.text1)).getText() + "/"
				+ ((TextView) view.findViewById(android.R.id.text2)).getText();
	}

	private void assertProgressHidden(boolean hidden) {
		// The label and the bar must agree: GONE when hidden, VISIBLE otherwise, so INVISIBLE
		// fails either way.
		int visibility = hidden ? View.GONE : View.VISIBLE;
		assertEquals(visibility, activity.lblDownloading.getVisibility());
		assertEquals(visibility, activity.pbDownloading.getVisibility());
	}

	private void tapBook(int position) {
		// getChildAt counts visible rows, so the view matches the position only while the list is
		// scrolled to the top. idle runs the work the click posts, such as showing the dialog.
		activity.lvBook.performItemClick(activity.lvBook.getChildAt(position), position, position);
		shadowOf(getMainLooper()).idle();
	}

	// 在廣告對話框按下 button, 再等下載結束
	private void answerDialog(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog must be the ad question, so a stale or different dialog fails here
		// instead of being clicked.
		assertEquals(activity.getString(R.string.advideo), shadowOf(dialog).getMessage().toString());
		dialog.getButton(button).performClick();
		shadowOf(getMainLooper()).idle();
		// idle handles the button press, and settle then lets any download task finish.
		settle();
	}

	private File bookFile(String cover) {
		// A book is saved as files/chbook/<cover>.epub; for example, cover lunyu gives
		// files/chbook/lunyu.epub.
		return new File(activity.getFilesDir(), "chbook/" + cover + ".epub");
	}

	private void assertDownloaded(String cover, String base) throws Exception {
		// The last request must be base + cover + .epub, for example /tw/lunyu.epub. The saved
		// bytes must equal the server's copy, progress must be hidden and the latest toast must
		// say the book was downloaded.
		assertEquals(base + cover + ".epub", lastRequest());
		assertArrayEquals(Files.readAllBytes(BookServer.DIR.resolve("epub/" + cover + ".epub")),
				Files.readAllBytes(bookFile(cover).toPath()));
		assertProgressHidden(true);
		assertEquals(activity.getString(R.string.bookdownloaded), ShadowToast.getTextOfLatestToast());
	}

	private Intent searchIntent(String query) {
		return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
	}

	private void search(String query) {
		// newIntent delivers the search to the running activity through onNewIntent instead of a
		// new launch.
		controller.newIntent(searchIntent(query));
		settle();
	}

	// 像使用者一樣甩動清單, 等它停下來
	private void fling() {
		activity.lvBook.fling(20000);
		settle();
	}

	@Test
	public void opensLibraryWithFirstPage() {
		open();
		// Exactly one request is made, for page 0, and PAGE_SIZE (8) rows appear: row 0 is the
		// first book of page 0 and row 7 its last.
		assertEquals(List.of("/booklist?ver=1&page=0"), server.requests);
		assertEquals(BookServer.PAGE_SIZE, activity.lvBook.getCount());
		assertEquals("論語/孔子", row(0));
		assertEquals("史記/司馬遷", row(7));
		assertProgressHidden(true);
	}

	@Test
	public void offlineShowsOneRowAndAsksNothing() {
		goOffline();
		open();
		// Offline, the list holds one message row, with the text split over the two lines, and the
		// server sees no request at all.
		assertEquals(1, activity.lvBook.getCount());
		assertEquals("網路未連線/無法列出網路書庫", row(0));
		assertTrue(server.requests.isEmpty());
	}

	@Test
	public void flingToBottomAppendsNextPage() {
		open();
		fling();
		assertEquals("/booklist?ver=1&page=1", lastRequest());
		// Reaching the end asks for page 1. A count of 12 = 8 + 4 shows that page 1 is appended
		// after page 0, with row 8 its first book.
		assertEquals(12, activity.lvBook.getCount());
		assertEquals("論語/孔子", row(0));
		assertEquals("三國演義/羅貫中", row(8));
		assertEquals("儒林外史/吳敬梓", row(11));
	}

	@Test
	public void searchReplacesRowsAndScrollAddsNothing() throws Exception {
		// A search request carries searchbook with the URL-encoded UTF-8 query and no page
		// parameter.
		String laozi = "/booklist?ver=1&searchbook=" + URLEncoder.encode("老子", "UTF-8");
		open();
		search("老子");
		assertEquals(laozi, lastRequest());
		assertEquals(1, activity.lvBook.getCount());
		assertEquals("道德經/老子", row(0));
		fling();
		// Search results do not page: there are still only the page 0 and search requests, and one
		// row.
		assertEquals(2, server.requests.size());
		assertEquals(1, activity.lvBook.getCount());
		search("找不到的書");
		// A search with no match empties the list and adds no message row.
		assertEquals(0, activity.lvBook.getCount());
		// 由搜尋元件直接開啟書庫: 只查詢搜尋字串
		server.requests.clear();
		open(searchIntent("老子"));
		assertEquals(List.of(laozi), server.requests);
		assertEquals("道德經/老子", row(0));
	}

	@Test
	public void optionsMenuHoldsSearchViewWithSubmit() {
		open();
		// The platform action bar's id is internal to Android, so it is looked up by name.
		int actionBarId = activity.getResources().getIdentifier("action_bar", "id", "android");
		Toolbar toolbar = activity.getWindow().getDecorView().findViewById(actionBarId);
		SearchView searchView = (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();
		assertTrue(searchView.isSubmitButtonEnabled());
	}

	@Test
	public void rewardedAdDialogCancelThenOkDownloadsBook() throws Exception {
		open();
		tapBook(0);
		answerDialog(DialogInterface.BUTTON_NEGATIVE);
		// Cancel downloads nothing: only the page 0 request exists and no file is written.
		assertEquals(1, server.requests.size());
		assertFalse(bookFile("lunyu").exists());
		tapBook(0);
		// OK shows the ad, and the book then downloads from /tw/ because its cover has no _cn.
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertDownloaded("lunyu", "/tw/");
		assertFalse(activity.lReward);
	}

	// 第二本書時激勵廣告已用完: 不問就下載; 書檔名第一字之後有 _cn 的由 downloadcn 下載, 其餘由 downloadtw
	@Test
	public void noRewardedAdLoadedDownloadsAtOnceFromBaseOfCover() throws Exception {
		open();
		tapBook(0);
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertDownloaded("lunyu", "/tw/");
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		tapBook(1);
		settle();
		// Getting back the same dialog object proves that no second question was shown.
		assertEquals(shown, ShadowAlertDialog.getLatestAlertDialog());
		assertDownloaded("hongloumeng_cn", "/cn/");
		// 離線時下載失敗: 不說下載完成
		int toasts = ShadowToast.shownToastCount();
		goOffline();
		tapBook(2);
		settle();
		assertFalse(bookFile("mengzi").exists());
		// An unchanged toast count proves that no toast was shown at all, not only that its text
		// differs.
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void usedRewardedAdIsReloaded() {
		open();
		tapBook(0);
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		RewardedAd used = activity.mAd;
		assertFalse(used.isLoaded());
		// The pause and resume cycle must replace the used ad with a new one. idle runs the ad's
		// posted load callback.
		controller.pause().resume();
		shadowOf(getMainLooper()).idle();
		assertNotSame(used, activity.mAd);
		assertTrue(activity.mAd.isLoaded());
		// onRewarded takes the RewardItem of the older reward package. Calling it directly must
		// set lReward.
		activity.onRewarded(new com.google.android.gms.ads.reward.RewardItem() {});
		assertTrue(activity.lReward);
	}

	@Test
	public void coverOutsideBookFolderWritesAndDeletesNothing() throws Exception {
		open();
		File outside = new File(activity.getFilesDir(), "outside.epub");
		Files.write(outside.toPath(), "keep".getBytes());
		// The cover ../outside would resolve to files/outside.epub, outside chbook. Neither the
		// dialog path nor a direct DownloadBook call may touch that file.
		activity.listCover.set(0, "../outside");
		tapBook(0);
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		activity.DownloadBook();
		assertEquals("keep", new String(Files.readAllBytes(outside.toPath())));
		// Only the page 0 request reaches the server, and DownloadManager holds no request.
		assertEquals(1, server.requests.size());
		DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(0, shadowOf(downloads).getRequestCount());
		assertProgressHidden(true);
	}

	@Test
	public void downloadManagerCompletionHidesProgressOnlyOnSuccess() {
		open();
		// With strBookFile set, DownloadBook goes through DownloadManager. The _cn name takes
		// downloadcn + name as its source and files/chbook/<name> as its destination.
		activity.strBookFile = "xiyouji_cn.epub";
		activity.DownloadBook();
		DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(activity.enqueue));
		assertEquals(Uri.parse(activity.getString(R.string.downloadcn) + "xiyouji_cn.epub"), request.getUri());
		assertEquals(Uri.fromFile(new File(activity.getFilesDir(), "chbook/xiyouji_cn.epub")), request.getDestination());
		assertProgressHidden(false);
		Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		// A completion for a different id (enqueue + 1) must leave progress shown.
		activity.sendBroadcast(new Intent(complete).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, activity.enqueue + 1));
		shadowOf(getMainLooper()).idle();
		assertProgressHidden(false);
		// A failed status keeps progress shown. Only STATUS_SUCCESSFUL hides it and shows the
		// downloaded toast.
		request.setStatus(DownloadManager.STATUS_FAILED);
		activity.sendBroadcast(complete);
		shadowOf(getMainLooper()).idle();
		assertProgressHidden(false);
		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		activity.sendBroadcast(complete);
		shadowOf(getMainLooper()).idle();
		assertProgressHidden(true);
		assertEquals(activity.getString(R.string.bookdownloaded), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadsButtonOpensSystemDownloads() {
		open();
		ArrayList<View> buttons = new ArrayList<>();
		// The button is found by its visible text rather than by an id, and the first match is
		// clicked.
		activity.getWindow().getDecorView().findViewsWithText(buttons, activity.getString(R.string.downloads),
				View.FIND_VIEWS_WITH_TEXT);
		buttons.get(0).performClick();
		assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void leavingGoesUpToHome() {
		open();
		controller.pause().stop().destroy();
		// After destroy, no receiver for ACTION_DOWNLOAD_COMPLETE may remain registered.
		assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(
				new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).isEmpty());
		assertEquals(HomeActivity.class.getName(), activity.getParentActivityIntent().getComponent().getClassName());
	}
}
