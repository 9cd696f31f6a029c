package com.daltavex.sns.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.daltavex.sns.R;

import java.io.File;

/**
 * Plain stand-in for the in-app camera: instead of taking a picture, the path of an existing
 * picture file is typed in. The result carries it as "path".
 */
public class CameraActivity extends BaseActivity {

	private EditText pathEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera);
		pathEditText = (EditText) findViewById(R.id.path_edit);
		findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String path = pathEditText.getText().toString().trim();
				if (path.length() == 0 || !new File(path).isFile()) {
					Toast.makeText(CameraActivity.this, R.string.file_not_exist, Toast.LENGTH_SHORT).show();
					return;
				}
				Intent data = new Intent();
				data.putExtra("path", path);
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}
}
