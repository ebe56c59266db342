/*
 * Lists the storage locations known to StorageOptions, one row each with label and path, plus a
 * final Expert-Mode row. Each resume re-reads the locations and binds a fresh adapter. The adapter
 * reads StorageOptions' static count, labels and paths directly, so they must be filled before the
 * list draws.
 */
package com.wellanix.libs.appmonster;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.wellanix.libs.appmonster.utils.StorageOptions;

public class StorageSelector extends Activity implements AdapterView.OnItemClickListener{
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.storage_selector);
	}
 
	@Override
	protected void onResume() {
		super.onResume();
		// Runs before the adapter is created because the adapter reads StorageOptions.count,
		// labels and paths; doing it in onResume rebuilds the rows every time the screen comes
		// back.
		StorageOptions.determineStorageOptions();
		SimpleAdapter mAdapter = new SimpleAdapter();
		((ListView)findViewById(R.id.list)).setAdapter(mAdapter);
		((ListView)findViewById(R.id.list)).setOnItemClickListener(this);
	}
 
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
	
	}
 
	class SimpleAdapter extends BaseAdapter {
 
		public int getCount() {
			// One row more than the number of locations: with count 2 there are 3 rows, and
			// position 2 becomes the Expert-Mode row.
			return StorageOptions.count + 1;
		}
 
		public Object getItem(final int position) {
			return StorageOptions.labels[position];
		}
 
		public long getItemId(final int position) {
			return position;
		}
 
		public View getView(final int position, final View view, final ViewGroup parent) {
			// A recycled row still holds the text it last showed, which is why both branches below
			// set both text fields.
			View v = view;
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.list_item_sdcard, null);
			}
			// the last row is the extra expert-mode entry
			if (position > StorageOptions.count -1) {
				((TextView) v.findViewById(R.id.item1)).setText("Expert-Mode");
				((TextView) v.findViewById(R.id.item2)).setText("...");
			} else {
				((TextView) v.findViewById(R.id.item1)).setText(StorageOptions.labels[position]);
				((TextView) v.findViewById(R.id.item2)).setText(StorageOptions.paths[position]);
			}
			return v;
		}
	}
}
