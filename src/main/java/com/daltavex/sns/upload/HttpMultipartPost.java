/*
 * Uploads one or more files to the application file server with a progress dialog, then registers
 * each one as an attachment and copies it into a local downloads folder. For each file,
 * doInBackground sends the upload and expects a three-part comma reply. It then calls
 * saveAttachment and expects JSON whose content is a numeric id. Most hosts receive that id after
 * the first file succeeds. CreateShangquanActivity instead has every success collected in strList.
 * The background step fills the shared fields that onPostExecute passes to the host, which it
 * picks by exact class.
 */
package com.daltavex.sns.upload;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.CreateNoteActivity;
import com.daltavex.sns.activity.CreateShangquanActivity;
import com.daltavex.sns.activity.NewsDetailActivity;
import com.daltavex.sns.activity.ShangquanCmtActivity;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.FileUtil;
import com.daltavex.sns.util.HttpUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The optional List parameter holds local paths; without it, the constructor's single path is
 * uploaded.
 */
public class HttpMultipartPost extends AsyncTask<List<String>, Integer, String> {
	private final static String TAG = "HttpMultipartPost";

	private ProgressDialog dialog;

	private Activity context;

	/**
	 * Overwritten for each file and again with the copied path, so onPostExecute sees the last
	 * one.
	 */
	private String filepath;
	private String cloudPath;
	private String cloudFileNum;
	private String cloudType;
	private int flag;
	private int timeLong;
	private long totalSize;
	private String type;
	private String fQyescode;
	/**
	 * Each row holds seven comma-joined fields, which onPostExecute splits back for
	 * CreateShangquanActivity.
	 */
	private List<String> strList = new ArrayList<String>();

	/**
	 * The type argument is overwritten in doInBackground, so its value is never sent.
	 */
	public HttpMultipartPost(Activity context, String type, String filepath,
			int flag, int timeLong, String fQyescode) {
		this.context = context;
		this.type = type;
		this.filepath = filepath;
		this.flag = flag;
		this.timeLong = timeLong;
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

	@Override
	protected String doInBackground(List<String>... params) {
		List<String> filepathList = null;
		String fileId = null;
		try {
			// With no list, the constructor's path becomes a one-item list.
			if (params != null && params.length != 0) {
				filepathList = params[0];
			} else {
				filepathList = new ArrayList<String>();
				filepathList.add(filepath);
			}
			for (String f : filepathList) {

				String _filepath = f;				
				filepath = _filepath;
				// The name after the last separator, e.g. "/sd/rec.amr" gives "rec.amr".
				String filename = filepath.substring(filepath
						.lastIndexOf(File.separator) + 1);
				CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(
						new CustomMultiPartEntity.ProgressListener() {

							@Override
							public void transferred(long num) {
								// The percent of totalSize sent so far, as in HeadPicturePost.
								publishProgress((int) ((num / (float) totalSize) * 100));
							}
						});
				// We use FileBody to transfer an image
				File file = new File(filepath);
				multipartContent.addPart("uploaded_file", new FileBody(file));
				// Measured once the only part is added, so it is the full size used for progress
				// and in the strList row.
				totalSize = multipartContent.getContentLength();
				
				// The type is the text after the last dot, e.g. "rec.amr" gives "amr". A file
				// name with no dot sends "unknow".
				type = "unknow";
				if (filename.contains(".")) {
					type = filename.substring(filename.lastIndexOf(".") + 1);
				}

				HttpResponse httpResponse = ApplicationFileServiceInvoker
						.uploadFile(type, multipartContent, fQyescode, filepath);
				if (HttpUtil.isAvaliable(httpResponse)) {
					String result = EntityUtils.toString(httpResponse
							.getEntity());					
					// A reply of "1" aborts the loop through the catch below, which shows a toast
					// and returns null.
					if (result.equals("1")) {
						throw new Exception("token is wrong");
					}
					
					// A reply such as "12,x/y.amr,amr" sets cloudFileNum "12", cloudPath "x/y.amr"
					// and cloudType "amr"; any other field count aborts the loop.
					String[] re = result.split(",");
					if(re.length != 3){
						if(QyesApp.debug){
							ExceptionHandler.saveExceptionInfo2File("上传文件失败（cloudFileNum，cloudPath，cloudType）result is " + result, "Server", "", "");
						}
						throw new Exception("result is " + result);
					}

					cloudFileNum = result.split(",")[0];
					cloudPath = result.split(",")[1];
					cloudType = result.split(",")[2];
					
					// The raw reply is passed on whole, together with the local name, size,
					// timeLong and company code.
					HttpResponse saveResponse = ApplicationServiceInvoker
							.saveAttachment(result, "message", file.getName(),
									file.length(), timeLong, fQyescode);
					
					if (HttpUtil.isAvaliable(saveResponse)) {
						String s = EntityUtils.toString(saveResponse.getEntity());
						JSONObject jsonObj = new JSONObject(s);
						String res = jsonObj.getString("result");
						// Any other result value, or an unavailable response, skips this file
						// silently and the loop continues.
						if("true".equals(res)){
							// Any exception inside this block, including a non-numeric id, is
							// rethrown as "fileId is wrong:" followed by s.
							try {								
								s = jsonObj.getString("content");
								// the file id must be numeric
								Integer.parseInt(s);								
								// When external storage is not mounted nothing is copied or
								// returned, and the file counts as not uploaded.
								if (Environment.getExternalStorageState().equals(
										Environment.MEDIA_MOUNTED)) {
									// The copy goes to
									// <appDir>/downloads/<account>/<cloudFileNum>_<name>, e.g.
									// "12_rec.amr".
									String pathName = QyesApp.getAppDir()
											+ File.separator + "downloads"
											+ File.separator + QyesApp.curAccount;
									File directory = new File(pathName);
									// When mkdirs fails, this file is skipped without an error.
									if(!directory.exists()){
										boolean success = directory.mkdirs();// 新建路径
										if (success) {
											pathName += File.separator + cloudFileNum + "_" + file.getName(); 
											
											if(FileUtil.copyFile(filepath, pathName)){
												filepath = pathName;
												// Row order: local copy path, cloudPath,
												// cloudFileNum, id, totalSize, timeLong, original
												// name.
												strList.add(filepath + "," + cloudPath+ "," + cloudFileNum+ "," + s+ "," + totalSize+ "," + timeLong + "," + filename);
												// Hosts other than CreateShangquanActivity return
												// here, so list entries after the first success are
												// not uploaded.
												if (!context.getClass().toString()
														.equals(CreateShangquanActivity.class.toString()))
													return s;
											}
										}
									}
									else {
										pathName += File.separator + cloudFileNum + "_" + file.getName(); 
										if(FileUtil.copyFile(filepath, pathName)){
											filepath = pathName;
											strList.add(filepath + "," + cloudPath+ "," + cloudFileNum+ "," + s+ "," + totalSize+ "," + timeLong + "," + filename);
											if (!context.getClass().toString()
													.equals(CreateShangquanActivity.class.toString()))
												return s;
										}
									}
								}
							} catch (Exception ex) {								
								throw new Exception("fileId is wrong:" + s);
							}
						}
					}
				}
			}
			// Reaching the end returns this fixed non-null marker for these two hosts, so
			// onPostExecute takes its success branch; other hosts get null.
			if(context.getClass().equals(CreateShangquanActivity.class)|| context.getClass().equals(ShangquanCmtActivity.class)
					)
				return "商圈";			
		} catch (Exception e) {
			if (e != null && e.getMessage() != null) {
				Log.e(TAG, e.getMessage());
				final Exception e1 = e;
				// Toasts need the UI thread, while this catch runs in the background.
				context.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(context, e1.getMessage(), Toast.LENGTH_LONG).show();
					}
				});
			}
		}
		// fileId is never assigned, so this always returns null and leads to the failure branch.
		return fileId;
	}

	@Override
	protected void onPostExecute(String fileId) {
		super.onPostExecute(fileId);
		if (dialog != null) {
			dialog.dismiss();
		}

		if (fileId != null) {
			// Class equality is exact, so only these activities receive results; any other host
			// gets nothing on success.
			if (context.getClass().equals(CreateNoteActivity.class)) {
				((CreateNoteActivity) context).addResult(fileId, filepath,
						cloudPath, cloudFileNum, cloudType, flag, timeLong);
			}

			if (context.getClass().equals(NewsDetailActivity.class)) {
				((NewsDetailActivity) context).addResult(fileId, filepath,
						cloudPath, cloudFileNum, cloudType, flag, timeLong);
			}			
			if (context.getClass().equals(CreateShangquanActivity.class)) {				
				// Each row is split back into its seven fields in the order written above.
				for(String str : strList){
					((CreateShangquanActivity) context).addResult(str.split(",")[0],
							str.split(",")[1], str.split(",")[2], str.split(",")[3], str.split(",")[4], str.split(",")[5], str.split(",")[6]);
				}
			}
			// Uses the shared fields left by the last processed file.
			if (context.getClass().equals(ShangquanCmtActivity.class)) {				
				((ShangquanCmtActivity) context).addResult(filepath, cloudPath, cloudFileNum, timeLong);
			}

		} else {
			Toast.makeText(context, R.string.upload_failed, Toast.LENGTH_SHORT)
					.show();
			//如果是录音文件上传失败，则删除本地的录音文件
			if(filepath != null && filepath.endsWith(".amr")) {
				File file = new File(filepath);
				file.delete();
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		// The value is the percent from the listener, shown against the max of 100.
		if (dialog != null) {
			dialog.setProgress(progress[0]);
		}
	}
}
