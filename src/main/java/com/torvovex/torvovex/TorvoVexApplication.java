/*
 * Sets up process-wide state when the app starts and keeps it in public static fields that
 * adapters and other code read directly. onCreate initialises logging, the cache directories and
 * the API layer. It then collects device info only when all four runtime permissions are held.
 * After that come the UI helpers, the image loader, the share SDK clients, preferences, the cached
 * user and the push service, and last the crash handler. setUser replaces the current user: it
 * keeps user non-null, persists it and broadcasts a LoginEvent.
 */
package com.torvovex.torvovex;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import cn.jpush.android.api.JPushInterface;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.torvovex.torvovex.api.ApiManager;
import com.torvovex.torvovex.api.DownloadManager;
import com.torvovex.torvovex.app.AppUtils;
import com.torvovex.torvovex.app.CacheUtils;
import com.torvovex.torvovex.app.ClipboardUtils;
import com.torvovex.torvovex.app.CrashHandler;
import com.torvovex.torvovex.app.DimenUtil;
import com.torvovex.torvovex.app.FontUtils;
import com.torvovex.torvovex.app.Logger;
import com.torvovex.torvovex.model.UserInfo;
import com.torvovex.torvovex.event.LoginEvent;
import com.torvovex.candyworld.model.Pet;
import com.torvovex.www.R;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import org.greenrobot.eventbus.EventBus;

public class TorvoVexApplication extends Application {
	public static IWeiboShareAPI weiboApi;
	public static IWXAPI wxApi;
	public static Tencent tencentApi;
	
	/**
	 * Current user, shared app-wide; it is never null once onCreate or setUser has run, since both
	 * substitute an empty UserInfo. CommentListAdapter compares its id with each comment's author
	 * id.
	 */
	public static UserInfo user;
	public static SharedPreferences preferences;
	public static boolean debugMode, commentsChanged;
	public static Pet candyWorld;
	
	/**
	 * Shared by every adapter in this package that loads images: it shows a loading placeholder
	 * while fetching and keeps results both in memory and on disk.
	 */
	public static final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.mipmap.loading)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.build();

	private static void initImageLoader(Context context) {
		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
		config.threadPriority(3);
		config.denyCacheImageMultipleSizesInMemory();
		config.diskCache(new UnlimitedDiskCache(CacheUtils.cacheDir));
		config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
		config.diskCacheSize(50 * 1024 * 1024); // 50 MiB
		// LIFO runs the most recently queued load first, so rows that just scrolled into view are
		// served before rows already scrolled past.
		config.tasksProcessingOrder(QueueProcessingType.LIFO);
		config.memoryCache(new LruMemoryCache(20 * 1024 * 1024)); // 20 MiB
		config.memoryCacheSize(10 * 1024 * 1024); // 10 MiB
		config.memoryCacheSizePercentage(13);
		config.writeDebugLogs();
		ImageLoader.getInstance().init(config.build());
	}
	public static void setUser(UserInfo u) {
		// Passing null, as on logout, stores an empty UserInfo instead, so readers of user never
		// see null.
		if (u == null) {
			u = new UserInfo();
		}
		user = u;
		// Written under the same "user" key that onCreate reads back on the next launch; the
		// LoginEvent then lets subscribers refresh for the new user.
		CacheUtils.writeObject(user, "user");
		EventBus.getDefault().post(new LoginEvent(user));
	}
	@Override
	public void onCreate() {
		super.onCreate();
		Logger.init(this, 3);
		// Runs before initImageLoader, which reads CacheUtils.cacheDir, and before the cached user
		// is read back.
		CacheUtils.initDirectories(this);
		ApiManager.init(this);
		
		// Each denied permission clears the flag, so AppUtils.initAppInfo runs only when all four
		// are granted; for example, camera and storage granted but phone state denied skips it.
		boolean hasPermission = true; 
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			hasPermission = false;
		}
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			hasPermission = false;
		}
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			hasPermission = false;
		}
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			hasPermission = false;
		}
		if (hasPermission) {
			AppUtils.initAppInfo(this);
		}
		
		DimenUtil.init(this);
		FontUtils.setMonospaceFont(this, "fonts/lantinghei.TTF");
		ClipboardUtils.initClipboard(this);
		DownloadManager.setContext(this);
		initImageLoader(getApplicationContext());

		weiboApi = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_ID");
		weiboApi.registerApp();
		
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true); 
		wxApi.registerApp("YOUR_WECHAT_APP_ID");
		
		tencentApi = Tencent.createInstance("YOUR_QQ_APP_ID", this);
		
		preferences = getSharedPreferences("torvovex", Context.MODE_PRIVATE);
		// Read directly rather than through setUser, so startup neither rewrites the cache nor
		// posts a LoginEvent.
		user = (UserInfo) CacheUtils.readObjectOrDefault("user", new UserInfo());
		candyWorld = new Pet();
		
		JPushInterface.setDebugMode(true);
		JPushInterface.init(this);
		AppUtils.pushToken = JPushInterface.getRegistrationID(this);
		// Installed near the end of onCreate, so an exception thrown by the earlier steps does not
		// reach CrashHandler.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
		
		// 调试信息
		Logger.logInfo("TorvoVex", AppUtils.describeAppInfo());
	}
}
