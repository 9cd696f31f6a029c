/*
 * Application class that prepares process-wide state at startup and routes UI work onto the main
 * thread. onCreate runs its steps in this order: it makes the app folder with its .nomedia entry,
 * builds the static globalHandler, and applies the saved language to the app's and each activity's
 * resources. It then picks the server environment outside release builds and sets up the crash
 * handler, database, screen size, image loader, WeChat API and ZhuMu SDK. Messages posted to
 * globalHandler carry an arg1 code of -100, -200 or -300 to open the logout screen, show a toast
 * or open the form conflict screen. logoutDialog wipes login state and returns to LoginActivity,
 * and dexTool copies libs.apk from assets and splices it into the class loader chain.
 */
package com.daltavex.sns;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.daltavex.sns.activity.LoginActivity;
import com.daltavex.sns.activity.LogoutDialogActivity;
import com.daltavex.sns.activity.ModifyFormConflictActivity;
import com.daltavex.sns.db.DatabaseManager;
import com.daltavex.sns.service.RebootNotificationService;
import com.daltavex.sns.service.environment.EnvironmentManager;
import com.daltavex.sns.util.CacheUtil;
import com.daltavex.sns.util.ExceptionHandler;
import com.daltavex.sns.util.I18NUtil;
import com.daltavex.sns.util.Utils;
import com.daltavex.sns.wx.WXConstants;
import com.android.zhumu.ZhuMuSDK;
import com.android.zhumu.ZhuMuSDKInitializeListener;
import com.igexin.sdk.PushManager;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class QYESApplication extends Application implements ZhuMuSDKInitializeListener {

	/**
	 * Set at the start of onCreate; getInstance returns null before then.
	 */
	private	static	QYESApplication	mInstance = null;

    /**
     * Bound to the main looper in onCreate, so messages sent from any thread are handled on the UI
     * thread; it is null until onCreate runs.
     */
    private static Handler globalHandler;
    
    /**
     * Pixel sizes of the default display, captured once in onCreate; nothing here refreshes them
     * on rotation.
     */
    private static int screenWidth;
    private static int screenHeight;

    /**
     * Built and registered by regToWX during onCreate, and released and nulled in onTerminate.
     */
    public IWXAPI api;
    
    public boolean m_bKeyRight = true;
    
    private Object parameter;//传递参数，二次开发
    
    /**
     * A single default-constructed instance; getWindowParams hands out this same object, so
     * changes made by one caller are seen by all.
     */
    private WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
    
    @SuppressLint("NewApi")
    private void dexTool() {
        // Private files/dlibs directory; mkdir is harmless when it already exists.
        File dexDir = new File (getFilesDir(), "dlibs");
        dexDir.mkdir();
        File dexFile = new File (dexDir, "libs.apk");

        File dexOpt = getCacheDir();
        try {
            InputStream ins = getAssets().open("libs.apk");
            // The asset is copied only when the stored file's length differs from the bytes the
            // asset stream reports, so an unchanged copy is not rewritten on every call.
            if (dexFile.length() != ins.available()) {
                FileOutputStream fos = new FileOutputStream(dexFile);
                int l;
                byte [] buf = new byte[4096];
                while ((l = ins.read(buf)) != -1) {
                    fos.write(buf, 0, l);
                }
                fos.close();
            }
            ins.close();
        } catch (Exception e) {
            // Any I/O failure aborts with an unchecked exception, so the class loader below is
            // never built from a partial file.
            throw new RuntimeException(e);
        }
        
        ClassLoader cl= getClassLoader();
        ApplicationInfo ai = getApplicationInfo();
        
        String nativeLibraryDir;
        // ApplicationInfo.nativeLibraryDir exists from API 9, so older releases fall back to the
        // fixed lib path under the app's data directory.
        if (Build.VERSION.SDK_INT > 8) {
            nativeLibraryDir = ai.nativeLibraryDir;
        } else {
            nativeLibraryDir = "/data/data/" + ai.packageName + "/lib/";
        }
        
        // Optimised dex output goes to the cache dir, and the new loader's parent is the app
        // loader's original parent, not the app loader itself.
        DexClassLoader dcl = new DexClassLoader(dexFile.getAbsolutePath(), dexOpt.getAbsolutePath(), nativeLibraryDir,  cl.getParent());
        
        // 将加载的dex插入到应用ClassLoader的父加载器位置
        try {
            // Replacing the private parent field makes the chain app loader → dcl → original
            // parent; with parent-first lookup, classes in libs.apk win over same-named classes in
            // the app's own dex.
            Field f = ClassLoader.class.getDeclaredField("parent");
            f.setAccessible(true);
            f.set(cl, dcl);
        } catch (Exception e) {

            throw new RuntimeException(e);
        }
    }

    public static Handler getGlobalHandler() {
        return globalHandler;
    }
    
    public static void showSimpleToast(String info) {
    	// arg1 -200 is the toast code in globalHandler, which shows msg.obj on the main thread;
    	// this needs onCreate to have run, since the handler is null before that.
    	Message msg = new Message();
    	msg.arg1 = -200;
    	msg.obj = info;
    	getGlobalHandler().sendMessage(msg);
    }

    /**
     * @desc:获取手机窗口属性
     * @return
     */
    public WindowManager.LayoutParams getWindowParams() {
    	return windowParams;
    }
    
    public void logoutDialog(final Context context, String msg){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// setCancelable(false) keeps the dialog up until OK is pressed, so back cannot skip the
		// logout.
		builder.create();
		builder.setCancelable(false);
		String tipMsg = msg;
		// An "INVALID" message is expected as "INVALID|<json>"; the pipe is escaped because split
		// takes a regex.
		if(null!=msg && msg.startsWith("INVALID")) {
			String[] infos = msg.split("\\|");
			// Any other split count, or a JSON parse failure caught below, leaves tipMsg as the
			// raw msg text.
			if(infos.length == 2) {
				JSONObject jsonObj;
				try {
					jsonObj = new JSONObject(infos[1]);
					String deviceInfo = jsonObj.getString("deviceInfo");
					// For example, {"deviceInfo":"","modifiedDate":"T"} fills invalid_token_tip
					// with ("T", "UNKNOWN").
					if(Utils.isEmpty(deviceInfo)) {
						deviceInfo = "UNKNOWN";
					}
					
					String loginTime = jsonObj.getString("modifiedDate");
					tipMsg = I18NUtil.getMessage(R.string.invalid_token_tip, new Object[]{loginTime, deviceInfo});
				} catch (Exception e) {
				}
				
			}
		} else {
			// A null message, or one not starting with "INVALID", always shows the generic
			// logout_tip text.
			tipMsg = context.getResources().getString(R.string.logout_tip).toString();
		}
		
		builder.setMessage(tipMsg).setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(android.content.DialogInterface dialog, int which) {
				// Clears the in-memory session so nothing keeps using the old token after logout.
				QyesApp.curAccount = null;
				QyesApp.token = null;
				// Getui push is switched off only when the push type is not JPush.
				if (QyesApp.PUSH_TYPE != QyesApp.JPUSH){
					PushManager.getInstance().turnOffPush(context);
				}
				QyesApp.stopPush = true;
				// Resets the remembered tab so the next login opens on the first radio button.
				QyesApp.radioBtnId = R.id.activity_group_radioButton0;
				dialog.dismiss();
				SharedPreferences sharedPref = QYESApplication.this.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
				SharedPreferences.Editor ed = sharedPref.edit();
				// Only the saved password is removed; other entries in "shangtan_cn", such as
				// language, stay.
				ed.remove("password");
				ed.commit();
				CacheUtil.clearCache();
				Intent intent = new Intent(context, LoginActivity.class);
				// NEW_TASK is needed because the activity is started from the Application context,
				// not from an Activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				QYESApplication.this.startActivity(intent);
				// A non-Activity context has nothing to finish, so only an Activity caller is
				// closed.
				if(context instanceof Activity){
					Activity activity = (Activity) context;
					activity.finish();
				}
			}
		});
		builder.show();
	}

    @Override
    public void onTerminate() {
       
        super.onTerminate();
        
		// Unregisters from WeChat and drops the reference so api is not reused after termination.
		if (api != null) {
			api.unregisterApp();
			api = null;
		}
		
    }

    @Override
    public void onCreate() {

        super.onCreate();
        startService(new Intent(getApplicationContext(), RebootNotificationService.class));
        
        mInstance = this;
        
        String appDirPath = QyesApp.getAppDir();
        File appDir = new File(appDirPath);
        if (!appDir.exists()) {
        	// .nomedia is only added when the folder was just created successfully; the else
        	// branch repairs an existing folder that lacks it.
        	if (appDir.mkdirs()) {
        		
        		/**
        		 * 添加.nomedia文件，防止系统Gallery应用扫描app的文件夹
        		 */
        		
        		final String appDirFilePath = appDirPath + File.separator + ".nomedia";
				File appDirFile = new File(appDirFilePath);
				// The .nomedia entry is made with mkdirs, so it is a directory, not a file.
				appDirFile.mkdirs();
        	}
        } else {
        	/*
        	 * 若发现app根目录下不存在.nomedia文件，就进行创建
        	 */
        	final String appDirFilePath = appDirPath + File.separator + ".nomedia";
			File appDirFile = new File(appDirFilePath);
			if(!appDirFile.exists()) {
				appDirFile.mkdirs();
			}
        }
        
        
        globalHandler = new Handler(mInstance.getMainLooper()) {
        	@Override
        	public void handleMessage(Message msg) {
        		super.handleMessage(msg);
        		ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
                
        		// Looks only at the top task; getRunningTasks is deprecated from API 21 and may
        		// then return only the caller's own tasks.
        		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
                 
        		// With no task info an empty ComponentName is used, so the check below fails and
        		// the logout screen is opened.
        		ComponentName topAct = taskInfo.isEmpty() ? new ComponentName("", "") : taskInfo.get(0).topActivity;
                
        		String classname = topAct.getClassName();
                
        		String packageName = topAct.getPackageName();
                 
        		if(msg.arg1 == -100) {
        			// Skips starting LogoutDialogActivity when it is already on top, so two logout
        			// screens are not stacked.
        			if(!(packageName.equals("com.daltavex.sns") && classname.equals(LogoutDialogActivity.class.getName()))) {
        				final Intent intent = new Intent(mInstance, LogoutDialogActivity.class);
        				intent.putExtra("msg", msg.obj.toString());
        				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		        startActivity(intent);
        			}
        		} else if (msg.arg1 == -200) {
        			Toast.makeText(mInstance.getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
        		} else if (msg.arg1 == -300) {
        		    Intent intent = new Intent(mInstance, ModifyFormConflictActivity.class);  
                    intent.putExtra("updateMsg", "true");
                    // msg.obj must be "rootMsgIdentity,formName"; for example, "42,Leave" gives
                    // rootMsgIdentity "42" and formName "Leave", while a value with no comma
                    // throws ArrayIndexOutOfBoundsException at index 1.
                    String rootMsgIdentity = msg.obj.toString().split(",")[0];
                    String formName = msg.obj.toString().split(",")[1];
                    intent.putExtra("formName", formName);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("rootMsgIdentity", rootMsgIdentity);
                    startActivity(intent);
        		}
        	}
        };

		SharedPreferences sharedPref = getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);

		//初始化语言环境
		String language = sharedPref.getString("language", Utils.getMobileLanguage().toString());
		if(null != language) {
			Configuration config = new Configuration(getResources().getConfiguration());
			// Values are compared with Locale.toString(), such as "zh_CN", "en", "zh_TW" and
			// "ru_RU"; any other value keeps the current locale, but it is still stored in
			// QyesApp.language.
			if(language.equals(Locale.SIMPLIFIED_CHINESE.toString())) {
				config.locale = Locale.SIMPLIFIED_CHINESE;
			} else if (language.equals(Locale.ENGLISH.toString())) {
				config.locale = Locale.ENGLISH;
			} else if(language.equals(Locale.TRADITIONAL_CHINESE.toString())) {
				config.locale = Locale.TRADITIONAL_CHINESE;
			}else if(language.equals(new Locale("ru", "RU").toString())){             //俄语
				config.locale = new Locale("ru", "RU");
			}

			QyesApp.language = language;
			// Changes the application's resources so later getString calls, including those in
			// logoutDialog, use the chosen language.
			getResources().updateConfiguration(config, getResources().getDisplayMetrics());
		}
		// The tab host's activities get resources of their own: each screen takes the language that
		// the app's resources hold (set here or in LanguageActivity) before it inflates its layout.
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				Configuration config = new Configuration(activity.getResources().getConfiguration());
				// The application's locale is read when each activity is created, so a later
				// change reaches activities created afterwards, not ones already open.
				config.locale = getResources().getConfiguration().locale;
				activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
			}
			public void onActivityStarted(Activity activity) {}
			public void onActivityResumed(Activity activity) {}
			public void onActivityPaused(Activity activity) {}
			public void onActivityStopped(Activity activity) {}
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
			public void onActivityDestroyed(Activity activity) {}
		});
		
		/**
		 * 添加语言包
		 */
		QyesApp.addLanguage();
		
		// Outside release builds, the first launch stores the default environment key, and later
		// launches switch back to the stored one.
		if(!"release".equals(QyesApp.devMode)) {
			String currentEnv = sharedPref.getString("currentEnv", null);
			Log.e("", "currentEnv=" + currentEnv);
			if(null == currentEnv) {
				sharedPref.edit().putString("currentEnv", EnvironmentManager.getInstance().getCurrentEnvironmentKey()).commit();
				
			} else {
				EnvironmentManager.getInstance().switchEnvironment(currentEnv);
			}
			
		}
		
		//注释此代码自己捕获Exception
		if(!QyesApp.debug) {
			// The custom crash handler is installed only when debug is false.
			ExceptionHandler exceptionHandler = ExceptionHandler.getInstance();
			exceptionHandler.init(getApplicationContext());
		}
		
		//数据库初始化
		DatabaseManager.init();

		//Init screen size
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // getWidth and getHeight are deprecated but give the display size in pixels at the current
        // orientation.
        setScreenWidth(wm.getDefaultDisplay().getWidth());
        setScreenHeight(wm.getDefaultDisplay().getHeight());

        // The image disk cache lives on external storage, under the same "shangtan_cn" name as the
        // preferences file.
        File cacheDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/shangtan_cn/ImgCache4Universal");
		// Three loader threads take the newest queued request first (LIFO), which favours images
		// that have just scrolled into view.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.diskCacheFileNameGenerator(new Md5FileNameGenerator()).memoryCache(new WeakMemoryCache()).memoryCacheSizePercentage(13)
				.diskCache(new UnlimitedDiscCache(cacheDir)).memoryCacheSize(2 * 1024 * 1024)
				.threadPoolSize(3)
				.threadPriority(3)
				.tasksProcessingOrder(QueueProcessingType.LIFO).diskCacheSize(50 * 1024 * 1024).diskCacheFileCount(100).writeDebugLogs().build();
		
		// ImageLoader must be initialised before any image is displayed, which is why this runs in
		// onCreate.
		ImageLoader.getInstance().init(config);
		
		//注册到微信
		 regToWX(this);
		 
		 ZhuMuSDK zhuMuSDK = ZhuMuSDK.getInstance();
		 // Passing this as the listener routes the result to onZhuMuSDKInitializeResult below.
		 zhuMuSDK.initSDK(this, this);
		 
    }

    // Callback for ZhuMuSDK initialization result.
    @Override
    public void onZhuMuSDKInitializeResult(int errorCode, int internalErrorCode) {
	// A zero errorCode stays silent; any other value shows both codes in a long toast.
	if (errorCode != 0) {
	    Toast.makeText(this, "Failed to initialize SDK. Error: " + errorCode
		    + ", internalErrorCode=" + internalErrorCode, Toast.LENGTH_LONG).show();
	}
    }

    public static QYESApplication getInstance(){
    	return mInstance;
    }
    
    /**
	 * 获取版本名称
	 * 
	 * @return
	 */
	public String getVersionName() {
		// Holds the versionName despite its variable name; it stays "unknown" if the package
		// cannot be found.
		String versionCode = "unknown";
		try {
			// ---get the package info---
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			versionCode = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			
		}
		return versionCode;
	}

    /**
     * @return the screenWidth
     */
    public static int getScreenWidth() {
        return screenWidth;
    }

    /**
     * @param screenWidth the screenWidth to set
     */
    public static void setScreenWidth(int screenWidth) {
        QYESApplication.screenWidth = screenWidth;
    }

    /**
     * @return the screenHeight
     */
    public static int getScreenHeight() {
        return screenHeight;
    }

    /**
     * @param screenHeight the screenHeight to set
     */
    public static void setScreenHeight(int screenHeight) {
        QYESApplication.screenHeight = screenHeight;
    }

    /**
     * @param parameter 二次开发用于传递参数
     */
    public void setParameter4transferActivity(Object parameter) {
    	// Holds one object for handing between screens; a new call overwrites it and nothing here
    	// clears it.
    	this.parameter = parameter;
    }
    
    /**
     * @return 返回二次开发参数
     */
    public Object getParameter4transferActivity() {
    	return this.parameter;
    }
    
    /**
	 * 注册到微信
	 * 
	 * 
	 */
	public void regToWX(Context context) {

		if ("dlk_xb" != null && "sjyj".equals("dlk_xb")) {
			api = WXAPIFactory.createWXAPI(context, WXConstants.APP_ID_FOR_SJYJ,
					false);
			api.registerApp(WXConstants.APP_ID_FOR_SJYJ);
			
		}else {
			api = WXAPIFactory.createWXAPI(context, WXConstants.getAPP_ID(),
					false);
			WXConstants.getAPP_ID();
			api.registerApp(WXConstants.getAPP_ID());
		}

	}
	
	public static IWXAPI getIWXAPIApi(Context context) {
		// Returns a new, unregistered instance on each call, unlike the api field, which regToWX
		// registers.
		IWXAPI api = WXAPIFactory.createWXAPI(context, WXConstants.getAPP_ID(),
				false);
		return api;
	}
}
