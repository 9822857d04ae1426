package com.torvovex.torvovex;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import cn.jpush.android.api.JPushInterface;

import com.c.a.a.a.a.b;
import com.c.a.b.a.g;
import com.c.a.b.c_2;
import com.c.a.b.d_2;
import com.c.a.b.e_2;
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

/**
 * Process-wide state held in static fields. onCreate fills them, so read them only after the
 * application has been created.
 */
public class TorvoVexApplication extends Application {
	public static IWeiboShareAPI weiboApi;
	public static IWXAPI wxApi;
	public static Tencent tencentApi;
	
	public static UserInfo user;
	public static SharedPreferences preferences;
	public static boolean debugMode, commentsChanged;
	public static Pet candyWorld;
	
	public static final c_2 displayOptions = new c_2.a_2()
			.a(R.mipmap.loading)
			.a(true)
			.b(true)
			.a();

	/**
	 * onCreate calls this after CacheUtils.initDirectories, so CacheUtils.cacheDir is read after
	 * the directories are set up.
	 */
	private static void initImageLoader(Context context) {
		e_2.a_2 config = new e_2.a_2(context);
		config.a(3);
		config.a();
		config.a(new b(CacheUtils.cacheDir));
		config.a(new com.c.a.a.a.b.c());
		config.d(50 * 1024 * 1024); // 50 MiB
		config.a(g.LIFO);
		config.a(new com.c.a.a.b.a.b(20 * 1024 * 1024)); // 20 MiB
		config.b(10 * 1024 * 1024); // 10 MiB
		config.c(13);
		config.b();
		d_2.a().a(config.c());
	}
	/**
	 * A null argument becomes an empty UserInfo, so user is never null after this call. The user
	 * is stored under "user" (the key onCreate reads back) before the LoginEvent is posted, so
	 * subscribers see the stored value.
	 */
	public static void setUser(UserInfo u) {
		if (u == null) {
			u = new UserInfo();
		}
		user = u;
		CacheUtils.writeObject(user, "user");
		EventBus.getDefault().post(new LoginEvent(user));
	}
	@Override
	public void onCreate() {
		super.onCreate();
		Logger.init(this, 3);
		CacheUtils.initDirectories(this);
		ApiManager.init(this);
		
		// AppUtils.initAppInfo runs only when all four permissions are granted; one denied
		// permission skips it for this process.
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
		// Uses the same key setUser writes, with an empty UserInfo as the fallback.
		user = (UserInfo) CacheUtils.readObjectOrDefault("user", new UserInfo());
		candyWorld = new Pet();
		
		JPushInterface.setDebugMode(true);
		JPushInterface.init(this);
		AppUtils.pushToken = JPushInterface.getRegistrationID(this);
		// Installed last, so a failure in an earlier onCreate step does not reach CrashHandler.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
		
		// 调试信息
		Logger.logInfo("TorvoVex", AppUtils.describeAppInfo());
	}
}
