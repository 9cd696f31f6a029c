/*
 * Gives each attachment entry in a JSON array a local UUID and merges two versions of such an
 * array. Entries marked un_upload carry the UUID as a prefix of their path ("uuid,path"). Uploaded
 * entries carry it in the _local_uuid field. maintainMajowWithUUID enforces this on the major
 * array, and getMergedAttachments runs it before doMerge matches entries against the minor array.
 * Form content arrays are walked field by field, with Attachment, Images and Record values fed
 * through the same merge, and the lookup methods reverse the encoding to find a file path for a
 * UUID.
 */
package com.daltavex.sns.util;

import android.content.Context;
import android.util.Log;

import com.daltavex.sns.QYESApplication;

import java.io.File;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttachUUIDUtil {

	/**
	 * Field that holds the UUID on entries without un_upload; un_upload entries keep theirs inside
	 * path instead.
	 */
	public static final String UUID_KEY = "_local_uuid";
	public static final String MERGE_TYPE_FORM = "form";
	public static final String MERGE_TYPE_MESSAGE = "msg";
	public static final String TAG = "AttachUUIDUtil";
	/**
	 * Fallback returned whenever input is null, empty or fails to parse, so callers always get a
	 * parseable array.
	 */
	private static final String EXPTY_ARRAY = "[]";
	

	/**
	 * 将uuid加入到path变量中,这样数据库存的时候已经记录了文件对应的uuid
	 * 这样前端界面显示的时候，只需要去除path即可解析出uuid用作唯一变量
	 * 
	 * @param path
	 * @return 添加后的全路径
	 */
	public static String addUUIDtoPath(String path) {
		// For example "/sdcard/a.jpg" becomes "<uuid>,/sdcard/a.jpg"; getFilePath and
		// getUUIDFromPath split it back at the first comma.
		return generateLocalId() + "," + path;
	}
	
	/**
	 * 确保每次UUID的格式一致
	 * @return
	 */
	public static String generateLocalId(){
		String ret = UUID.randomUUID().toString();
		return ret;
	}
	
	
	/**
	 * 从含有uuid存在的path中取出原来的path
	 * @param path
	 * @return 原来的path
	 */
	public static String getFilePath(String path){
		// Splits at the first comma, so "abc,/x/y.jpg" gives "/x/y.jpg", and a path with no comma
		// comes back unchanged.
		if (path.indexOf(",") >= 0) {
			return path.substring(path.indexOf(",")+1);
		}else{
			return path;
		}
	}
	
	/**
	 * 从json中获取UUID
	 * @param json
	 * @return
	 * @throws JSONException 
	 */
	private static String getUUID(JSONObject json) throws JSONException{
		//如果取到的时un_upload，说明还没有完成上传，不存在服务器返回的uuid，所以只好跟本地文件绑定，这样在finish的时候就能将两者关联
		if (json.has("un_upload")) {
			// For un_upload entries this returns the prefix that maintainMajowWithUUID placed in
			// path. That prefix is what doMerge compares against the minor array's _local_uuid
			// values.
			return getUUIDFromPath(json.getString("path"));
		}else{
			return json.getString(UUID_KEY);	
		}		
	}
	
	/**
	 * 
	 * 从path中获取UUID
	 * 以 UUID，原来path组成
	 * 如果path中没有uuid，则返回null
	 * @param path
	 * @return
	 */
	public static String getUUIDFromPath(String path){
		if (path.indexOf(",") >= 0) {
			return path.substring(0, path.indexOf(","));
		}else{
			return null;
		}
	}
	
	
	
	/**
	 * Matches on exact path equality and returns the first hit; entries without a path are
	 * skipped.
	 */
	private static JSONObject findJsonByPath(JSONArray arr,String key) throws JSONException{
		String theKey = "";
		for (int i = 0; i < arr.length(); i++) {
			JSONObject jsonObject = arr.getJSONObject(i);
			
			if (jsonObject.has("path")) {
				theKey = jsonObject.getString("path");
				if (key.equals(theKey)) {
					return jsonObject;
				}
			}
		}
		return null;
	}
	
	/**
	 * 从arr中査找UUID_KEY等于key的json
	 * @param arr
	 * @param key
	 * @return
	 * @throws JSONException
	 */
	private static JSONObject findJson(JSONArray arr, String key) throws JSONException {
		// Returns the first entry whose _local_uuid equals key, or null when none does.
		String theKey = "";
		for (int i = 0; i < arr.length(); i++) {
			JSONObject jsonObject = arr.getJSONObject(i);
			
			if (jsonObject.has(UUID_KEY)) {
				theKey = jsonObject.getString(UUID_KEY);
				if (key.equals(theKey)) {
					return jsonObject;
				}
			}
		}
		return null;
	}
	
	/**
	 * 
	 * @param ctx
	 * @param major
	 *            添加UUID主json
	 * @param minor
	 *            添加UUID次要数据
	 * @param isMajorFromServer
	 *            主json是否时服务器返回的数据
	 * @param mergeType
	 * @return merge 合并后的json
	 */
	public static String getMergedAttachments(Context ctx, String major,
			String minor, boolean isMajorFromServer, String mergeType) {

		// Normalizes the major array first, so it is "[]" or carries UUIDs before any merge. With
		// no minor this normalized array is the whole result.
		major = maintainMajowWithUUID(major, ctx, isMajorFromServer);
		if (minor != null && !"".equals(minor)) {
			try {
				JSONArray majorArr = new JSONArray(major);
				JSONArray minorArr = new JSONArray(minor);
				JSONArray newArr = new JSONArray();
				// The output follows the major array's order and count; minor entries with no
				// major counterpart are dropped.
				doMerge(newArr, majorArr, minorArr, mergeType);
				major = newArr.toString();
			} catch (JSONException e) {
				QYESApplication.showSimpleToast("Error Attachment Format");
				Log.e(TAG, "major="+major+"\n minor="+minor+" \n error:"+e.getMessage() );
				// A parse failure discards both inputs and yields "[]" after a toast.
				major = EXPTY_ARRAY;
			}

		}
		return major;
	}
	
	
	/**
	 * 提供组装表单合并后的json，这里处理 Attachment、Images、Record 类型的元素，以及值含有Service#的元素，并且以json方式返回
	 * @param ctx
	 * @param majorContent
	 * @param minorContent
	 * @param isMajorFromServer
	 * @return
	 */
	public static String getMergedAttachments4Form(Context ctx, String majorContent,
			String minorContent, boolean isMajorFromServer) {
		try {
			JSONArray majorContentJsonArray = new JSONArray(majorContent);
			JSONArray minorContentJsonArray = minorContent==null?null:new JSONArray(minorContent);
			JSONArray newContentArray  = new JSONArray();
			for (int i = 0; i < majorContentJsonArray.length(); i++) {
				JSONObject majorField = majorContentJsonArray.getJSONObject(i);
				//这里是表单提交后的回值单据。不存在合并的问题。
				//已被提交的表单不存在修改的问题。直接提交会服务器。不需要合并
				if (majorField.has("buttonCode") && majorField.get("buttonCode")!=null) {
					newContentArray.put(majorField);
					continue;
				}
				String component = majorField.getString("component");
				if (component == null) {
					throw new RuntimeException("component can't be bull");
				}
				// Only these three components hold file values and go through getMergedField;
				// other fields keep the major value unless it contains "Service#".
				if (component.equals("Attachment") || component.equals("Images")|| component.equals("Record")) {
					JSONObject minorField = findFiledInContent(minorContentJsonArray,majorField.getString("id"));
					newContentArray.put(getMergedField(majorField, minorField, isMajorFromServer, ctx));
				}else{
					String majorValue = majorField.has("showValue")?Utils.getString(majorField.getString("showValue")):Utils.getString(majorField.getString("value"));
					if (majorValue.contains("Service#") && minorContentJsonArray!=null) {
						JSONObject minorField = findFiledInContent(minorContentJsonArray,majorField.getString("id"));
						if (minorField != null) {
							// The choice between showValue and value for the minor field is made
							// by whether the major field has showValue. The result is written into
							// value.
							String minorValue = majorField.has("showValue")?Utils.getString(minorField.getString("showValue")):Utils.getString(minorField.getString("value"));
							majorField.put("value", minorValue);
						}
					}
					newContentArray.put(majorField);
				}
			}
			return newContentArray.toString();
		} catch (Exception e) {
			// Any failure, JSON or otherwise, is rethrown unchecked with the original as cause.
			throw new RuntimeException("Exception while getMergedAttachments4Form."+e.getMessage(),e);
		}
	}
	
	/**
	 * Reads showValue in preference to value from both fields and turns the literal string "null"
	 * into an empty container per component. It writes the merged text back into the major field's
	 * value.
	 */
	private static Object getMergedField(JSONObject majorField,
			JSONObject minorField, boolean isMajorFromServer, Context ctx) throws JSONException {
		String major = majorField.has("showValue")?majorField.getString("showValue"):majorField.getString("value");
		String minor = minorField ==null?null:(minorField.has("showValue")?minorField.getString("showValue"):minorField.getString("value"));
		if ("null".equals(minor)) {
			minor = null;
		}
		if (major == null) {
			throw new RuntimeException("major can't be null");
		}
		if ("null".equals(major)) {
			String component = majorField.getString("component");
			if ("Images".equals(component)) {
				major="[]";
			}else if("Record".equals(component)){
				major="{}";
			}else if("Attachment".equals(component)){
				major="[]";
			}
		}
		// A Record value is a single object, so it is wrapped in brackets to reuse the array merge
		// and unwrapped afterwards. For example "{...}" becomes "[{...}]" and then "{...}" again.
		// An empty "{}" skips the merge entirely.
		boolean isArray = major.startsWith("[");
		if(!isArray ){
			if (major.equals("{}")) {
				return majorField;
			}
			major="["+major+"]";
			minor = minor==null?null:"["+minor+"]";
		}
		String result =  getMergedAttachments(ctx, major, minor, isMajorFromServer , MERGE_TYPE_FORM);
		if (!isArray) {
			// If the merge fell back to "[]", this yields an empty string (substring(1,1)).
			result = result==null?null:result.substring(1,result.length() -1) ;
		}
		majorField.put("value", result);
		return majorField;
	}

	/**
	 * Matches minor fields by their "id"; a null array gives null.
	 */
	private static JSONObject findFiledInContent(JSONArray minorContentJsonArray,
			String id) throws JSONException {
		if (minorContentJsonArray != null) {
			for (int i = 0; i < minorContentJsonArray.length(); i++) {
				JSONObject jsonObject = minorContentJsonArray.getJSONObject(i);
				if (jsonObject != null && id.equals(jsonObject.getString("id"))) {
					return jsonObject;
				}
			}
			return null;
		}else{
			return null;
		}
	}

	/**
	 * 真正做合并的方法
	 * 
	 * @param newAttArr
	 * @param majorArr
	 * @param minorArr
	 * @param mergeType
	 * @throws JSONException 
	 */
	private static void doMerge(JSONArray newAttArr, JSONArray majorArr,
			JSONArray minorArr, String mergeType) throws JSONException {
		for (int i = 0; i < majorArr.length(); i++) {
			JSONObject currentJson = majorArr.getJSONObject(i);
			//正在上传的，直接取major,另外取用id用找到minor里的，以minor的为准
			JSONObject findResult = null;
			// An un_upload major entry is replaced by the minor entry with the same UUID once that
			// entry no longer has un_upload, meaning its upload finished. Otherwise the major
			// entry is kept.
			if (currentJson.has("un_upload")) {
				findResult = findJson(minorArr, getUUID(currentJson));
				if (findResult != null && !findResult.has("un_upload")) {
					newAttArr.put(findResult);
				}else{
					newAttArr.put(currentJson);
				}
			}else{
				//消息用～
				if (MERGE_TYPE_MESSAGE.equals(mergeType)) {
					findResult = findJsonByPath(minorArr,
							currentJson.getString("path"));
					if (findResult != null) {
						// 消息跟表单不一样。用的是path。所以得填补上uuid给 findResult
						findResult.put(UUID_KEY, currentJson.getString(UUID_KEY));
						newAttArr.put(findResult);
					} else {
						newAttArr.put(currentJson);
					}
				}else{
					//剩下的取major
					newAttArr.put(currentJson);
				}
			}
		}
		
			
	}
	
	/**
	 * 最核心方法，保证所有放到app的json都有一个唯一的UUID_KEY,防止出现没有UUID_KEY的数据传入app
	 * @param attach
	 * @param ctx
	 * @param isFromServer
	 * @return
	 */
	public static String maintainMajowWithUUID(String attach, Context ctx,
			boolean isFromServer) {
		String result = null;
		if (attach != null && !"".equals(attach)) {
			try {
				JSONArray arr = new JSONArray(attach);
				JSONArray arrNew = new JSONArray();
				for (int i = 0; i < arr.length(); i++) {
					JSONObject currentJson = arr.getJSONObject(i);
					//服务器返回的数据如果没有uuid，则加上uuid；本地数据没有uuid则报错
					if (!currentJson.has("un_upload")) {
						if (!currentJson.has(UUID_KEY)) {
							if (isFromServer) {
								currentJson.put(UUID_KEY,generateLocalId());
							}else{
								Log.e(TAG, "None Server Major Parameter Withnot UUID! "+ attach);
								QYESApplication.showSimpleToast("None Server Major Parameter Withnot UUID!");
							}
						}
					}else{
						//还没有上传的文件，把uuid拼到path里
						String thepath = (String)currentJson.get("path");
						if (thepath == null || "".equals(thepath)) {
							Log.e(TAG, "Null Path");
							// An un_upload entry with an empty path is dropped from the output,
							// not kept.
							continue;
						}
						// The comma test keeps the prefixing idempotent, so repeated calls do not
						// stack UUIDs.
						if (thepath.indexOf(",") < 0) {
							thepath = AttachUUIDUtil.addUUIDtoPath(thepath);
							currentJson.put("path", thepath);	
						}
					}
					
					arrNew.put(currentJson);
				}
				result = arrNew.toString();
			} catch (JSONException e) {
				Log.e(TAG, "Error Attachment Format."+"attach=" + attach + "  \n error="+e.getMessage());
				QYESApplication.showSimpleToast("Error Attachment Format");
				result = EXPTY_ARRAY;
			}
		} else {
			result = EXPTY_ARRAY;
		}
		return result;
	}
	
	/**
	 * 通过给出的路径，从路径中获取文件的名字
	 * @param path 路径
	 * @return 文件名字
	 */
	public static String getFileName(String path) {
		// With no separator lastIndexOf gives -1 and the whole path is returned; "/a/b.jpg" gives
		// "b.jpg".
		int slash = path.lastIndexOf(File.separator);
		return path.substring(slash + 1);
	}
	
	
	/**
	 * 从表单的数据json中，取出文件路径
	 * @param uuid
	 * @param content 有可能是Attachment，也有可能是Images，也有可能对象
	 * @return 文件路径
	 */
	public static String findFilePathByUUIDFromContent(String uuid, String content){
		String result = null;
		try {
			JSONArray arr = new JSONArray(content);
			JSONObject json=null;
			for (int i = 0; i < arr.length(); i++) {
				json = arr.getJSONObject(i);			
				// A field missing component or value throws, and the catch below turns the whole
				// search into null.
				String component = json.getString("component");
				String value = json.getString("value");
				JSONArray fileArr= null;//可能存在多个文件，如果有很多list,需要遍历
				JSONObject fileObject = null;	//需要获取取单个文件

				if("Attachment".equals(component)){
					fileArr = new JSONArray(value);
				}else if ("Images".equals(component)) {
					fileArr=new JSONArray(value);
				}else if ("Record".equals(component)) {
					fileObject = new JSONObject(value);
				}

				if (fileArr != null) {
					for (int jj = 0; jj < fileArr.length(); jj++) {
						JSONObject curentFileObject = fileArr.getJSONObject(jj);
						// Returns the first non-empty match across all fields in array order.
						result = findFilePathInFileObject(uuid, curentFileObject);
						if (!StringUtil.isNull(result)) {
							return result;
						}
					}
				}
				
				if (fileObject != null) {
					result = findFilePathInFileObject(uuid, fileObject);
					if (!StringUtil.isNull(result)) {
						return result;
					}
				}
				
			}
			result = null;
		} catch (Exception e) {
			result = null;
		}
		return result;
	}
	
	/**
	 * 获取文件路径，如果文件已经上传则直接取localPath
	 * 如果没有上传，则有un_upload,path是拼上uuid生成的path,直接从path里再截取即可
	 * @param uuid
	 * @param json
	 * @return 文件路径
	 * @throws JSONException
	 */
	private static String findFilePathInFileObject(String uuid, JSONObject json)
			throws JSONException {
		// un_upload entries are matched by the UUID prefix of path, and the path with the prefix
		// stripped is returned. Uploaded entries are matched by _local_uuid and return localPath.
		if (json.has("un_upload")) {
			String path = json.getString("path");
			if(uuid.equals(getUUIDFromPath(path))){
				return getFilePath(path);
			}
		}else{
			if (uuid.equals(json.getString(UUID_KEY))) {
				return json.getString("localPath");
			}
		}
		return null;
	}	
	
	/**
	 * 从attachment数据中取出对应的文件路径
	 * @param uuid
	 * @param attach
	 * @return
	 */
	public static String findFilePathByUUIDFromAttachment(String uuid, String attach){
		String result = null;	
		try {
			JSONArray arr = new JSONArray(attach);
			for (int jj = 0; jj < arr.length(); jj++) {
				JSONObject curentFileObject = arr.getJSONObject(jj);
				result = findFilePathInFileObject(uuid, curentFileObject);
				if (!StringUtil.isNull(result)) {
					return result;
				}
			}
			return null;
		} catch (Exception e) {
			result = null;
			e.printStackTrace();
		} 
		return result;
	}
	
	

}
