/*
 * Shows a grid of text choices passed in through the launching Intent and returns the one the user
 * taps to the caller. onCreate turns the "dataList" extra, a list of single-entry maps, into
 * listImageItem rows keyed "ItemId" and "ItemText". Both grid adapters read those rows, so
 * listImageItem must be built before SpinnerChooseAdapter is constructed. A tap packs the row's id
 * and text into the result extras "id" and "txt", uses the "location" extra as the result code,
 * and finishes.
 */
package com.obtatec.telepath;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SpinnerChooseDialog extends Activity {
	private GridView mLocationGV;
	private ImageView mCloseIV;// 关闭
	private int mLocation = 0;
	private ArrayList<HashMap<String, Object>> listImageItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature has to be requested before setContentView, or Android rejects the
		// request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// 在Activity里面设置主题（style）
		this.setTheme(R.style.dialog);
		setContentView(R.layout.locationchoose);
		mLocationGV = (GridView) findViewById(R.id.locationGV);
		mCloseIV = (ImageView) findViewById(R.id.close);
		mCloseIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 得到其他Module传递过来的数据
		Intent intent = getIntent();
		// The launching Intent must carry extras with "dataList"; a null bundle or list throws
		// before any row is built. A missing "location" leaves the code at 0.
		Bundle bundle = intent.getExtras();
		ArrayList<Map<Integer, String>> dataList = (ArrayList) bundle.getParcelableArrayList("dataList");
		mLocation = bundle.getInt("location", 0);
		listImageItem = new ArrayList<HashMap<String, Object>>();
		for (Map<Integer, String> map : dataList) {
			// Only the first key of each map becomes the id, so each map needs at least one entry;
			// an empty map makes next() throw NoSuchElementException.
			Integer key = map.keySet().iterator().next();
			HashMap<String, Object> hm = new HashMap<String, Object>();
			hm.put("ItemId", key);
			hm.put("ItemText", map.get(key));
			listImageItem.add(hm);
		}

		// 生成适配器的ImageItem 与动态数组的元素相对应
		SimpleAdapter saImageItems = new SimpleAdapter(this, listImageItem, R.layout.locationchooseitem, new String[] {
				"ItemText", }, new int[] { R.id.locationname });
		SpinnerChooseAdapter mSpinnerChooseAdapter = new SpinnerChooseAdapter(this);
		// A location of 10 shows rows with the item layout's own sizing, and every other value
		// uses the adapter that gives all rows one height based on the longest text.
		if (mLocation == 10) {
			mLocationGV.setAdapter(saImageItems);
		} else {
			mLocationGV.setAdapter(mSpinnerChooseAdapter);
		}

		mLocationGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Both adapters return the listImageItem HashMap for a position, so this cast
				// holds whichever adapter is set.
				HashMap<String, Object> item = (HashMap<String, Object>) parent.getItemAtPosition(position);
				int itemId = Integer.parseInt(item.get("ItemId").toString());
				String txt = item.get("ItemText").toString();
				Intent intent = new Intent();
				Bundle b = new Bundle();
				b.putInt("id", itemId);
				b.putString("txt", txt);
				intent.putExtras(b);// 将界面数据放到InentExtras里面
				// The caller receives back the location value it sent, as the result code.
				setResult(mLocation, intent);// 返回结果
				finish();
			}
		});
	}

	/**
	 * Grid adapter over listImageItem in which every row shares one text height, chosen once from
	 * the longest item text.
	 */
	private class SpinnerChooseAdapter extends BaseAdapter {
		private Context mContext;
		/**
		 * This is the floor for the longest text length, so lengths of 2 or less leave it
		 * unchanged.
		 */
		private int mMaxItemLenght = 2;
		private int mMaxItenHeight = 40;

		public SpinnerChooseAdapter(Context context) {
			mContext = context;
			// Finds the longest ItemText and then maps it to a height in pixels: up to 4
			// characters gives 30, 5 to 8 gives 55, and more gives 80. For example, if the longest
			// text is 6 characters it falls in the middle band, and every row gets height 55.
			for (int i = 0; i < listImageItem.size(); i++) {
				if (mMaxItemLenght < listImageItem.get(i).get("ItemText").toString().length()) {
					mMaxItemLenght = listImageItem.get(i).get("ItemText").toString().length();
				}
			}
			if (mMaxItemLenght <= 4) {
				mMaxItenHeight = 30;
			} else if (mMaxItemLenght > 4 && mMaxItemLenght <= 8) {
				mMaxItenHeight = 55;
			} else {
				mMaxItenHeight = 80;
			}
		}

		@Override
		public int getCount() {
			return listImageItem != null ? listImageItem.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return listImageItem != null ? listImageItem.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return listImageItem != null ? position : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) (mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			// A new row is inflated on every call and convertView is not reused; setHeight applies
			// the shared pixel height so that all rows line up.
			View view = inflater.inflate(R.layout.locationchooseitem, parent, false);
			TextView textView = (TextView) view.findViewById(R.id.locationname);
			textView.setHeight(mMaxItenHeight);
			textView.setText(listImageItem.get(position).get("ItemText").toString());
			return view;
		}

	}

}
