/*
 * Uploads a chosen head picture as an AsyncTask and shows a horizontal progress dialog. The kind
 * of upload depends on the exact class of the hosting activity. OrgInfoActivity and
 * CreateOrgActivity upload an organization icon, and any other host uploads the current user's
 * icon. The background step returns null only when the server body is exactly "true".
 * onPostExecute then asks the host to reset its image from the local file; otherwise it shows the
 * returned text as a toast.
 */
package com.daltavex.sns.upload;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.BizcardEditActivity;
import com.daltavex.sns.activity.WanSZLActivity;
import com.daltavex.sns.org.CreateOrgActivity;
import com.daltavex.sns.org.OrgInfoActivity;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.io.File;

import org.apache.http.HttpResponse;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;

/**
 * The HttpResponse varargs are never read; the task works only from its fields.
 */
public class HeadPicturePost  extends AsyncTask<HttpResponse, Integer, String> {

	private static final String tag = "uploadHeadPicture";

	private ProgressDialog dialog;

	private Activity activity;
	private String fileName;
	private String filepath;
	private String mQyescode;
	/**
	 * Written on the background thread and read by the progress listener while the entity is being
	 * sent.
	 */
	private long totalSize;

	/**
	 * The qyescode is used only on the CreateOrgActivity path.
	 */
	public HeadPicturePost(Activity activity,String fileName,String filepath, String qyescode) {
		this.activity = activity;
		this.fileName = fileName;
		this.filepath = filepath;
		mQyescode = qyescode;
	}
	
	/**
	 * Leaves mQyescode null, so this form suits hosts other than CreateOrgActivity, whose path
	 * sends that code.
	 */
	public HeadPicturePost(Activity activity,String fileName,String filepath) {
		this.activity = activity;
		this.fileName = fileName;
		this.filepath = filepath;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog = new ProgressDialog(activity);
		dialog.setMessage(activity.getResources().getString(R.string.waiting));
		dialog.setCancelable(false);
		dialog.setIndeterminate(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMax(100);
		// For CreateOrgActivity the dialog is built but never shown; onPostExecute still dismisses
		// it.
		if (!activity.getClass().toString().equals(CreateOrgActivity.class.toString()))
			dialog.show();
	}

	@Override
	protected String doInBackground(HttpResponse... params) {
		try {						
			CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(
					new CustomMultiPartEntity.ProgressListener() {

						@Override
						public void transferred(long num) {
							// Converts transferred bytes to a percent, e.g. 50,000 of 200,000
							// gives 25.
							publishProgress((int) ((num / (float) totalSize) * 100));
						}
					});
			// We use FileBody to transfer an image
			File file=new File(filepath);
			// The file part is named by fileName, and the same name is sent again as a text part.
			multipartContent.addPart(fileName, new FileBody(file));
			multipartContent.addPart("fileName", new StringBody(fileName));
			// Measured before the account and company parts below are added.
			totalSize = multipartContent.getContentLength();

			HttpResponse httpResponse =null;
			// The comparison matches the exact class only, so a subclass of these activities falls
			// through to the user branch.
			if (activity.getClass().toString().equals(OrgInfoActivity.class.toString())){
				multipartContent.addPart("loginId", new StringBody(QyesApp.curAccount));
				// OrgInfoActivity supplies the company code that is both sent in the entity and
				// used for the server URL.
				String qyescode = ((OrgInfoActivity) activity).getQyescode();
				multipartContent.addPart("companyCode", new StringBody(qyescode));
				httpResponse = ApplicationFileServiceInvoker.uploadOrgHeadIcon(
						multipartContent, qyescode);
			} else if(activity.getClass().toString().equals(CreateOrgActivity.class.toString())){
				multipartContent.addPart("loginId", new StringBody(QyesApp.curAccount));
				multipartContent.addPart("companyCode", new StringBody(mQyescode));
				httpResponse = ApplicationFileServiceInvoker.uploadOrgHeadIcon(
						multipartContent, mQyescode);
			}
			else {
				// A user icon is named after the current account and filed under QyesApp.qyescode.
				multipartContent.addPart("pictureName", new StringBody(
				QyesApp.curAccount));
				multipartContent.addPart("companyCode", new StringBody(QyesApp.qyescode));
				httpResponse = ApplicationFileServiceInvoker.uploadUserHeadIcon(
						multipartContent, QyesApp.qyescode);
			}
			// A missing response, or any body other than "true", falls through to the failure
			// text.
			if (HttpUtil.isAvaliable(httpResponse)) {
				String s = EntityUtils.toString(httpResponse.getEntity());
				if(s != null && "true".equals(s)){
					return null;					
				} 
			}
		}  catch (Exception e) {
			if (e != null){
				Log.e(tag, String.valueOf(e.getMessage()), e);
				// In debug builds the exception message is returned instead, so the user sees it
				// in the toast.
				if (QyesApp.debug && e.getMessage() != null){
					return e.getMessage();
				}
			}
		}
		return activity.getResources().getString(R.string.failed);
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		dialog.dismiss();
		// A null result means success; each known host redraws its icon from the local filepath.
		if (result == null) {
			if (activity.getClass().toString().equals(BizcardEditActivity.class.toString())) {
				((BizcardEditActivity)activity).resetHeadImg(filepath);
			} else if(activity.getClass().toString().equals(CreateOrgActivity.class.toString())) {
				((CreateOrgActivity)activity).resetHeadImg(mQyescode, filepath);
			}else if(activity.getClass().toString().equals(OrgInfoActivity.class.toString())) {
				((OrgInfoActivity)activity).resetHeadImg(filepath);
			} else if (activity.getClass().toString().equals(WanSZLActivity.class.toString())) {
				((WanSZLActivity)activity).resetHeadImg(filepath);
			}
		}
		else {
			Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		if (dialog != null) {
			// The value is the percent from the listener, shown against the dialog's max of 100.
			dialog.setProgress(progress[0]);
		}		
	}
}
