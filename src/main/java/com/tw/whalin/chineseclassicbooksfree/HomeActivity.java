/*
 * Shows a home screen that is one button, sized to its text, with no layout file. Tapping the
 * button starts NetworkLibraryChineseClassicBooksActivity.
 */
package com.tw.whalin.chineseclassicbooksfree;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.geometerplus.android.fbreader.network.NetworkLibraryChineseClassicBooksActivity;

// 首頁: 網路書庫的上一層, 一個按鈕開啟網路書庫
public class HomeActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Button btnLibrary = new Button(this);
		btnLibrary.setText(R.string.netlibrary);
		btnLibrary.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(HomeActivity.this, NetworkLibraryChineseClassicBooksActivity.class));
			}
		});
		// LibraryStart clicks the button as the first child of the content frame, so the button
		// must stay the content view.
		setContentView(btnLibrary, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}
}
