/*
 * Builds business-card header buttons and body rows from a JSON menu config cached in shared
 * preferences. It fills separate lists for the user's own card ("self") and for another person's
 * card ("other"). In each array, element 0 supplies header buttons and elements 1 onward become
 * body rows. onPostExecute returns one pair of lists through the callback interface, chosen by
 * isMyself. The callback always runs, even after a failure, so it may receive empty or partly
 * filled lists.
 */
package com.daltavex.sns.async;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.cs.interf.DataForBizcardInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataForBizcardAsyncTask extends AsyncTask<Object, Integer, String> {
  private Context context = null;
  private DataForBizcardInterface dataForBizcardInterface = null;
  /**
   * Chooses which pair of lists onPostExecute delivers; both pairs are parsed regardless.
   */
  private Boolean isMyself=true;
  
  /**
   * Filled on the background thread and read in onPostExecute after doInBackground finishes; each
   * task instance fills them only once.
   */
  private List<Map<String, String>> headerList = new ArrayList<Map<String, String>>();
  private List<Map<String, String>> otherheaderList = new ArrayList<Map<String, String>>();
  private List<Map<String, String>> bodyList= new ArrayList<Map<String, String>>();
  private List<Map<String, String>> otherbodyList= new ArrayList<Map<String, String>>();
  

  public DataForBizcardAsyncTask(Boolean isMyself,Context context,
      DataForBizcardInterface dataForBizcardInterface) {
    this.context = context;
    this.dataForBizcardInterface = dataForBizcardInterface;
    this.isMyself = isMyself;
  }

  @Override
  protected String doInBackground(Object... arg0) {
    String msg = null;
    Context ctx = context;
    // Only the cached "tabMenuList" string is read; no network request is made.
    SharedPreferences datas = ctx
        .getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
    String config = datas.getString("tabMenuList", null);
    // A missing value or the literal text "null" yields the localized failure message, and all
    // four lists stay empty.
    if (config == null || config.equals("null")) {
      msg = ctx.getResources().getString(R.string.failed);
    } else {
      try {
        JSONObject jsonObject = new JSONObject(config);
        // Without "contactInfo" the task reports success with empty lists and no toast.
        if (!jsonObject.has("contactInfo")) {
          return null;
        }
        JSONObject bizcardDataObj = jsonObject.getJSONObject("contactInfo");
        JSONArray jsonArrayother = bizcardDataObj.getJSONArray("other");
        // The "other" array is parsed fully before "self", so a JSONException here leaves both
        // self lists empty.
        for (int j=0;j<jsonArrayother.length();j++)
        { if(j>0){
            Map<String, String> otherMap = new HashMap<String, String>();
            otherMap.put("key", jsonArrayother.getJSONObject(j).getString("key"));
            otherMap.put("index",jsonArrayother.getJSONObject(j).getString("index"));
            // A title is stored only for country codes CN, TW and GB; for any other locale, rows
            // have no "title" key.
            if(context.getResources().getConfiguration().locale.getCountry().equals("CN")){
            otherMap.put("title", jsonArrayother.getJSONObject(j).getJSONObject("title").getString("zh-Hans"));
            }
            if(context.getResources().getConfiguration().locale.getCountry().equals("TW")){
            otherMap.put("title", jsonArrayother.getJSONObject(j).getJSONObject("title").getString("zh-Hant"));
            }
            if(context.getResources().getConfiguration().locale.getCountry().equals("GB")){
            otherMap.put("title", jsonArrayother.getJSONObject(j).getJSONObject("title").getString("en"));
            }
            otherbodyList.add(otherMap);
            }
        	// Unlike the self array, the other array's first element may omit "button" without
        	// error.
        	if(j==0&&jsonArrayother.getJSONObject(j).getJSONObject("extraInfo").has("button")){
        			JSONArray jsonArrayButton = jsonArrayother.getJSONObject(j).getJSONObject("extraInfo").getJSONArray("button");
        			   for (int m = 0 ; m < jsonArrayButton.length() ; m++){
        				   Map<String, String> oterMap2 = new HashMap<String, String>();
        				   oterMap2.put("key", jsonArrayButton.getJSONObject(m).getString("key"));
        				   // Button text always uses "zh-Hans", whatever the device locale.
        				   oterMap2.put("text", jsonArrayButton.getJSONObject(m).getJSONObject("text").getString("zh-Hans"));
        				   otherheaderList.add(oterMap2);
        			   }   
        		 }
        }
      
       JSONArray jsonArrayself = bizcardDataObj.getJSONArray("self");
        for (int i=0;i<jsonArrayself.length();i++) {
          if(i>0)
          {	  Map<String, String> myMap = new HashMap<String, String>();
          		myMap.put("key", jsonArrayself.getJSONObject(i).getString("key"));
          		myMap.put("index",jsonArrayself.getJSONObject(i).getString("index"));
          		if(context.getResources().getConfiguration().locale.getCountry().equals("CN")){
          		myMap.put("title", jsonArrayself.getJSONObject(i).getJSONObject("title").getString("zh-Hans"));
          		}
                if(context.getResources().getConfiguration().locale.getCountry().equals("TW")){
                myMap.put("title", jsonArrayself.getJSONObject(i).getJSONObject("title").getString("zh-Hant"));
                }
                if(context.getResources().getConfiguration().locale.getCountry().equals("GB")){
                myMap.put("title", jsonArrayself.getJSONObject(i).getJSONObject("title").getString("en"));
                }
          		bodyList.add(myMap); 
          }
          if(i==0){
        	   // Here "extraInfo" and "button" are required; if either is missing, JSONException
        	   // stops parsing and keeps only the rows already added.
        	   JSONArray jsonArrayButton = jsonArrayself.getJSONObject(i).getJSONObject("extraInfo").getJSONArray("button");
        	   for (int j = 0 ; j < jsonArrayButton.length() ; j++){
        		   Map<String, String> myMap2 = new HashMap<String, String>();
        		   myMap2.put("key", jsonArrayButton.getJSONObject(j).getString("key"));
        		   myMap2.put("text", jsonArrayButton.getJSONObject(j).getJSONObject("text").getString("zh-Hans"));
        		   headerList.add(myMap2);
        	   }     
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return msg;
  }

 @Override
protected void onPostExecute(String msg) {
    super.onPostExecute(msg);
    // A toast appears only for the missing-config case; the lists are delivered either way, body
    // before header.
    if (msg != null) {
      Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
      if(isMyself){
       this.dataForBizcardInterface.getBodyData(bodyList);
       this.dataForBizcardInterface.getHeadData(headerList);
       }else{
       this.dataForBizcardInterface.getBodyData(otherbodyList);
    	this.dataForBizcardInterface.getHeadData(otherheaderList);
       }
    }
    else{
    	 if(isMyself){
    	       this.dataForBizcardInterface.getBodyData(bodyList);
    	       this.dataForBizcardInterface.getHeadData(headerList);
    	       }else{
    	       this.dataForBizcardInterface.getBodyData(otherbodyList);
    	    	this.dataForBizcardInterface.getHeadData(otherheaderList);
    	       }
    }
  }
}
