/*
 * Keeps files and the names shown in step: showDir rebuilds both for one folder, and the click
 * listener uses the tapped position to find the File. A folder goes back into showDir; anything
 * else ends the activity with its absolute path.
 */
package com.daltavex.sns.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.daltavex.sns.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * File picker. Starts at the external storage root; a tap on a folder opens it, a tap on ".."
 * goes up, and a tap on a file returns its path as "filePath".
 */
public class FileActivity extends BaseActivity {

	private static final String PARENT = "..";
	private TextView pathTextView;
	private ListView fileListView;
	/**
	 * Parallel to the adapter's names: entry i is the File for row i, including the parent at
	 * index 0 when there is one.
	 */
	private List<File> files = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file);
		pathTextView = (TextView) findViewById(R.id.pathTextView);
		fileListView = (ListView) findViewById(R.id.fileListView);
		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File file = files.get(position);
				if (file.isDirectory()) {
					showDir(file);
				} else {
					Intent data = new Intent();
					data.putExtra("filePath", file.getAbsolutePath());
					setResult(RESULT_OK, data);
					finish();
				}
			}
		});
		showDir(Environment.getExternalStorageDirectory());
	}

	private void showDir(File dir) {
		pathTextView.setText(dir.getAbsolutePath());
		files.clear();
		List<String> names = new ArrayList<String>();
		// The root has no parent, so no ".." row appears there.
		if (dir.getParentFile() != null) {
			files.add(dir.getParentFile());
			names.add(PARENT);
		}
		File[] children = dir.listFiles();
		// listFiles returns null for an unreadable folder or an I/O error; the list then holds
		// only the ".." row, if any.
		if (children != null) {
			// Sorted by File's natural pathname order.
			Arrays.sort(children);
			for (File child : children) {
				if (!child.isHidden()) {
					files.add(child);
					// A trailing separator marks folders, e.g. a folder DCIM is listed as "DCIM/".
					names.add(child.isDirectory() ? child.getName() + File.separator : child.getName());
				}
			}
		}
		fileListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}
}
