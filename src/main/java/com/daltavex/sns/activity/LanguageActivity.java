/*
 * Lets the user pick one of four interface languages, marks the current one with a check image,
 * and applies a new choice. The stored "language" preference decides which image starts visible in
 * initLanguageActivity and whether a tap does anything. When that preference is missing, the
 * device language from Utils.getMobileLanguage() is used instead. A tap on a different language
 * shows only that language's image and calls changeLanguage. changeLanguage updates
 * QyesApp.language, saves the choice, updates the resource configuration and relaunches the
 * package's launch activity.
 */
package com.daltavex.sns.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.util.Utils;

import java.util.Locale;

public class LanguageActivity extends BaseActivity{
	private Bitmap bgBitmap;
	
	private ImageView simpleChineseImage=null;
	private ImageView traditionChineseImage=null;
	private ImageView englishImage=null;
	private ImageView ruImage=null;
	
	private RelativeLayout simpleChinese=null;
	private RelativeLayout traditionChinese=null;
	private RelativeLayout english=null;
	private RelativeLayout russian=null;
	/**
	 * Holds the language value that a click handler last read. Each handler reloads it before
	 * comparing, so no stale value carries over between taps.
	 */
	private String temp=null;
	
	@Override
	protected void onDestroy() {
		if(bgBitmap!=null&&!bgBitmap.isRecycled()){
			 bgBitmap.recycle();
			 System.gc();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.language);
		
		simpleChineseImage = (ImageView)findViewById(R.id.simpleChineseImage);
		traditionChineseImage=(ImageView)findViewById(R.id.tranditionChineseImage);
		englishImage = (ImageView)findViewById(R.id.englishImage);
		ruImage = (ImageView)findViewById(R.id.ruImage);
		
		simpleChinese=(RelativeLayout)findViewById(R.id.simpleChinese);
		traditionChinese=(RelativeLayout)findViewById(R.id.traditionChinese);
		english=(RelativeLayout)findViewById(R.id.english);
		russian = (RelativeLayout)findViewById(R.id.ru_id);
		
		simpleChinese.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				temp=getParams("language");
				// Both "zh" and "zh_CN" count as simplified Chinese, so the tap is ignored when
				// either one is stored. Locale.SIMPLIFIED_CHINESE.toString() is "zh_CN", which is
				// the value changeLanguage saves.
				if(!"zh".equals(temp)&&!"zh_CN".equals(temp))
	           	{
	           	    simpleChineseImage.setVisibility(View.VISIBLE);
	           	    traditionChineseImage.setVisibility(View.INVISIBLE);
	           	    englishImage.setVisibility(View.INVISIBLE);
	           	    ruImage.setVisibility(View.INVISIBLE);
	           	    changeLanguage(Locale.SIMPLIFIED_CHINESE);
	           	}
			}
		});
		
		traditionChinese.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				temp=getParams("language");
	           	// Only "zh_TW" matches here, which is the exact string that
	           	// Locale.TRADITIONAL_CHINESE.toString() produces and changeLanguage stores.
	           	if(!"zh_TW".equals(temp))
	           	{
	           		simpleChineseImage.setVisibility(View.INVISIBLE);
	           		traditionChineseImage.setVisibility(View.VISIBLE);
	           	    englishImage.setVisibility(View.INVISIBLE);
	           	    ruImage.setVisibility(View.INVISIBLE);
	           	    changeLanguage(Locale.TRADITIONAL_CHINESE);
	           	}
			}
		});
		
		english.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				temp=getParams("language");
	           	if(!"en".equals(temp))
	           	{
	           	    simpleChineseImage.setVisibility(View.INVISIBLE);
	           	    traditionChineseImage.setVisibility(View.INVISIBLE);
	           	    ruImage.setVisibility(View.INVISIBLE);
	           	    englishImage.setVisibility(View.VISIBLE);
	           	    changeLanguage(Locale.ENGLISH);
	           	}
			}
		});
		
		russian.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				temp=getParams("language");
	           	// Accepts both "ru" and "ru_RU"; new Locale("ru", "RU") stringifies to "ru_RU",
	           	// which is what changeLanguage saves for this choice.
	           	if(!"ru".equals(temp)&&!"ru_RU".equals(temp))
	           	{
	           	    simpleChineseImage.setVisibility(View.INVISIBLE);
	           	    traditionChineseImage.setVisibility(View.INVISIBLE);
	           	    englishImage.setVisibility(View.INVISIBLE);
	           	    ruImage.setVisibility(View.VISIBLE);
	           	    changeLanguage(new Locale("ru", "RU"));
	           	}
			}
		});
		
		// Runs after the listeners are attached. It only sets one image VISIBLE and hides none,
		// and a stored value matching none of the exact strings below leaves every image as the
		// layout defines it.
		initLanguageActivity();
	}
	
	private void initLanguageActivity() 
	{
		String flag=getParams("language");
		if("zh".equals(flag) || "zh_CN".equals(flag))
		{
			simpleChineseImage.setVisibility(View.VISIBLE);
		}
		else if("zh_TW".equals(flag))
		{
			traditionChineseImage.setVisibility(View.VISIBLE);
		}
		else if("en".equals(flag))
		{
			englishImage.setVisibility(View.VISIBLE);
		}
		else if ("ru".equals(flag) || "ru_RU".equals(flag)) 
		{
			ruImage.setVisibility(View.VISIBLE);
		}
	}
	
	private String getParams(String name) 
	{
		// If "language" was never written, the device language string is returned instead, and it
		// must equal one of the exact strings compared in this class to mark a choice.
		SharedPreferences datas = getSharedPreferences("shangtan_cn", MODE_PRIVATE);
		return datas.getString(name,Utils.getMobileLanguage().toString());
	}
	
	private void changeLanguage(Locale locale)
	{
		Resources resources=getResources();
		// Copies the current configuration so that only the locale differs when it is applied
		// below.
		Configuration config=new Configuration(resources.getConfiguration());
		config.locale=locale;
		
		// Set before QyesApp.addLanguage runs so that call sees the new value, e.g. Locale.ENGLISH
		// gives "en".
		QyesApp.language=locale.toString();//语言对应
		QyesApp.addLanguage();
		
		SharedPreferences datas =getSharedPreferences("shangtan_cn", MODE_PRIVATE);
		SharedPreferences.Editor editor=datas.edit();
		editor.putString("language", QyesApp.language);
		editor.putBoolean("setLocale", true);
		// commit() writes synchronously, so the choice is persisted before the relaunch below
		// starts.
		editor.commit();
		
		// Applies the locale to this process's Resources, so screens created afterwards resolve
		// strings for it.
		resources.updateConfiguration(config, resources.getDisplayMetrics());
		
		Intent mainActivityIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
		// CLEAR_TOP finishes any activities above an existing instance of the launch activity in
		// its task, so those screens are rebuilt with the new locale.
		mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(mainActivityIntent);
	}
}
