/*
 * Lists the station titles from a string array. On a tap, it starts the activity whose class name
 * sits at the same index of station_classes, prefixed with the app's package name.
 */
package com.mivorio.dev516441.app480089;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

// The launcher: the list of stations; a tap opens the station's screen.
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		ListView list = (ListView) findViewById(R.id.station_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.station_titles)));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// station_titles and station_classes must line up index by index; an entry that names no
		// declared activity makes startActivity throw ActivityNotFoundException.
		String name = getResources().getStringArray(R.array.station_classes)[position];
		startActivity(new Intent().setClassName(this, getPackageName() + "." + name));
	}
}
