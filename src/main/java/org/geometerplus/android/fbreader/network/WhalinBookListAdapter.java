/*
 * Feeds a ListView from two parallel lists, showing each book's name and author in the two text
 * lines of the platform's simple_list_item_2 row. The count and getItem come from the names list
 * alone, so the authors list must be at least as long or getView throws. The lists are kept by
 * reference, so later changes by the caller show on the next getView call.
 */
package org.geometerplus.android.fbreader.network;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

// 網路書庫清單: 每一列顯示書名與作者
public class WhalinBookListAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private final List<String> listBookName;
	private final List<String> listAuthor;

	// listCover (書檔名) 只在下載時使用, 清單不顯示
	public WhalinBookListAdapter(Context context, List<String> listBookName, List<String> listAuthor, List<String> listCover) {
		this.inflater = LayoutInflater.from(context);
		this.listBookName = listBookName;
		this.listAuthor = listAuthor;
	}

	@Override
	public int getCount() {
		return listBookName.size();
	}

	@Override
	public Object getItem(int position) {
		return listBookName.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Recycled rows arrive as convertView, so both texts are set on every call and not
			// only after inflating.
			convertView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		((TextView) convertView.findViewById(android.R.id.text1)).setText(listBookName.get(position));
		((TextView) convertView.findViewById(android.R.id.text2)).setText(listAuthor.get(position));
		return convertView;
	}
}
