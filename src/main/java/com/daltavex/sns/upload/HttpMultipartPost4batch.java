package com.daltavex.sns.upload;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.NewsDetailActivity;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.FileUtil;
import com.daltavex.sns.util.HttpUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Uploads a batch of files in turn in one task, the same way as HttpMultipartPost does for one
 * file: upload to the file server, register as attachment, keep a local copy. Every file that
 * went through is handed to the host activity's addResult once the batch is done. Each entry of
 * the list holds "filePath" and "flag" (1 picture, 2 file, 3 voice).
 */
public class HttpMultipartPost4batch extends AsyncTask<Void, Integer, List<String[]>> {
	private final static String TAG = "HttpMultipartPost4batch";

	private ProgressDialog dialog;

	private Activity context;

	private List<Map<String, String>> paramList;
	private String fQyescode;
	private long totalSize;
	/** Batch files are pictures or files, never recordings. */
	private int timeLong = -1;
	private boolean failed = false;

	public HttpMultipartPost4batch(Activity context, List<Map<String, String>> paramList, String fQyescode) {
		this.context = context;
		this.paramList = paramList;
		this.fQyescode = fQyescode;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog = new ProgressDialog(context);
		dialog.setMessage(context.getResources().getString(R.string.waiting));
		dialog.setCancelable(false);
		dialog.setIndeterminate(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMax(100);
		dialog.show();
	}

	/**
	 * @return one entry per uploaded file: fileId, local path, cloudPath, cloudFileNum,
	 *         cloudType, flag
	 */
	@Override
	protected List<String[]> doInBackground(Void... params) {
		List<String[]> results = new ArrayList<String[]>();
		for (Map<String, String> param : paramList) {
			String filepath = param.get("filePath");
			String flag = param.get("flag");
			try {
				String[] result = upload(filepath, flag);
				if (result != null) {
					results.add(result);
				} else {
					failed = true;
				}
			} catch (Exception e) {
				failed = true;
				if (e.getMessage() != null) {
					Log.e(TAG, e.getMessage());
					final Exception e1 = e;
					// doInBackground runs off the UI thread, so the toast is posted to it.
					context.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(context, e1.getMessage(), Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
		return results;
	}

	/**
	 * Uploads one file and registers it; null when the reply is not usable or no local copy
	 * could be made.
	 */
	private String[] upload(String filepath, String flag) throws Exception {
		CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(
				new CustomMultiPartEntity.ProgressListener() {

					@Override
					public void transferred(long num) {
						publishProgress((int) ((num / (float) totalSize) * 100));
					}
				});
		File file = new File(filepath);
		multipartContent.addPart("uploaded_file", new FileBody(file));
		totalSize = multipartContent.getContentLength();

		String type = "unknow";
		if (file.getName().contains(".")) {
			type = file.getName().substring(file.getName().lastIndexOf(".") + 1);
		}

		HttpResponse httpResponse = ApplicationFileServiceInvoker
				.uploadFile(type, multipartContent, fQyescode, filepath);
		if (!HttpUtil.isAvaliable(httpResponse)) {
			return null;
		}
		String result = EntityUtils.toString(httpResponse.getEntity());
		// A reply of "1" means the token was rejected.
		if (result.equals("1")) {
			throw new Exception("token is wrong");
		}
		// file number, cloud path and cloud type
		String[] re = result.split(",");
		if (re.length != 3) {
			if (QyesApp.debug) {
				ExceptionHandler.saveExceptionInfo2File("上传文件失败（cloudFileNum，cloudPath，cloudType）result is " + result, "Server", "", "");
			}
			throw new Exception("result is " + result);
		}
		String cloudFileNum = re[0];
		String cloudPath = re[1];
		String cloudType = re[2];

		HttpResponse saveResponse = ApplicationServiceInvoker.saveAttachment(result, "message",
				file.getName(), file.length(), timeLong, fQyescode);
		if (!HttpUtil.isAvaliable(saveResponse)) {
			return null;
		}
		JSONObject jsonObj = new JSONObject(EntityUtils.toString(saveResponse.getEntity()));
		if (!"true".equals(jsonObj.getString("result"))) {
			return null;
		}
		String fileId = jsonObj.getString("content");
		try {
			// the file id must be numeric
			Integer.parseInt(fileId);
		} catch (NumberFormatException ex) {
			throw new Exception("fileId is wrong:" + fileId);
		}
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return null;
		}
		// The local copy is named "<cloudFileNum>_<name>" under downloads/<account>.
		String pathName = QyesApp.getAppDir() + File.separator + "downloads"
				+ File.separator + QyesApp.curAccount;
		File directory = new File(pathName);
		if (!directory.exists() && !directory.mkdirs()) {
			return null;
		}
		pathName += File.separator + cloudFileNum + "_" + file.getName();
		if (!FileUtil.copyFile(filepath, pathName)) {
			return null;
		}
		return new String[] { fileId, pathName, cloudPath, cloudFileNum, cloudType, flag };
	}

	@Override
	protected void onPostExecute(List<String[]> results) {
		super.onPostExecute(results);
		if (dialog != null) {
			dialog.dismiss();
		}
		if (context instanceof NewsDetailActivity) {
			for (String[] r : results) {
				((NewsDetailActivity) context).addResult(r[0], r[1], r[2], r[3], r[4],
						Integer.parseInt(r[5]), timeLong);
			}
		}
		if (failed) {
			Toast.makeText(context, R.string.upload_failed, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		if (dialog != null) {
			dialog.setProgress(progress[0]);
		}
	}
}
