/*
 * Runs the app end to end under Robolectric against a local BookServer and prints every list row
 * on screen as name / author. The AsyncTask executor is swapped for a paused one before any
 * activity starts, so the library's background fetch runs only at runAll. The main looper is idled
 * before runAll so posted startup work runs, and after it so the task's result reaches the list.
 * The server is stopped in finally even when a step throws.
 */
package org.geometerplus.android.fbreader.network;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tw.whalin.chineseclassicbooksfree.HomeActivity;
import com.tw.whalin.chineseclassicbooksfree.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import bookserver.BookServer;

// 啟動程式 (mvn -q test -Dtest=LibraryStart): Robolectric 當主機, 啟動書庫伺服器替身,
// 開啟首頁, 點按鈕進入網路書庫, 等清單出來後印出每一列 (書名 / 作者)
@RunWith(RobolectricTestRunner.class)
public class LibraryStart {
	@Test
	public void start() throws Exception {
		BookServer server = BookServer.start();
		try {
			PausedExecutorService executor = new PausedExecutorService();
			ShadowPausedAsyncTask.overrideExecutor(executor);
			Activity home = Robolectric.setupActivity(HomeActivity.class);
			((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0).performClick();
			// Robolectric only records the started intent and does not launch it, so the library
			// activity is built from that intent here.
			Activity library = Robolectric.buildActivity(NetworkLibraryChineseClassicBooksActivity.class,
					shadowOf(home).getNextStartedActivity()).setup().get();
			shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
			executor.runAll();
			shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
			ListView lvBook = library.findViewById(R.id.lvBook);
			// getChildCount counts only the rows laid out on screen, not every adapter item.
			for (int i = 0; i < lvBook.getChildCount(); i++) {
				View row = lvBook.getChildAt(i);
				System.out.println(((TextView) row.findViewById(android.R.id.text1)).getText() + " / "
						+ ((TextView) row.findViewById(android.R.id.text2)).getText());
			}
		} finally {
			server.stop();
		}
	}
}
