/*
 * Static entry point a game calls to log in, pay and log out through a separately installed
 * companion platform app. initOffline or initOnline stores the Context and the mode; offline mode
 * reads the platform's saved login from its shared preferences and trades it for a session through
 * GameLogin. doPay, gotoPayPage and doLogout all read the shared static session, userId and
 * status, so an init method must run before them. When the platform or its saved login is missing,
 * dialogs offer to launch it or to download and install its APK.
 */
package com.lordavex;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;
import android.widget.Toast;

import com.lordavex.client.CodeInfo;
import com.lordavex.client.game.GameLogin;
import com.lordavex.client.game.GameLogout;
import com.lordavex.client.game.GamePay;
import com.lordavex.fileutil.FileDownloader;
import com.lordavex.fileutil.FileUtil;
import com.lordavex.util.Utils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class BoncYyGame {

	/**
	 * Every dialog and intent below uses this; it stays null until initOffline or initOnline runs.
	 */
	public static Context context;
	/**
	 * Set by readSharedPreferences and read again later by gotoPayPage, so it holds whatever the
	 * last read loaded.
	 */
	private static SharedPreferences preferences;
	public static String session;
	public static String userId;
	/**
	 * Only "1" lets doPay go ahead; any other value shows the not-registered dialog.
	 */
	public static String status;
	/**
	 * True while a FileDownloader task runs, so gotoPayPage shows a toast instead of opening a
	 * second download dialog.
	 */
	private static boolean downloading=false;
	private static String payCode = "";
	/**
	 * Account returned by a successful login, kept apart from userId, which holds the id read from
	 * preferences.
	 */
	private static String userID = "";
	public static boolean onlineFlag = true;
	/**
	 * Cleared once the download dialog has been shown by gameSession or declined, so reLoadDia
	 * does not offer the download again.
	 */
	private static boolean offerDownload = true;
	
	/**
	 * 		离线的登陆情况获取session
	 * @param context Activity上下文
	 * 
	 */
	public static void initOffline(Context context){
		BoncYyGame.context = context;
		onlineFlag = false;
		// Logs in at once; if there is no saved login this shows a dialog and leaves session as an
		// empty string.
		session =  gameSession();
	}
	
	public static void setDownloading(boolean downloading) {
		BoncYyGame.downloading = downloading;
	}

	/**
	 * 在线模式初始化
	 * @param context Activity上下文
	 */
	public static void initOnline(Context context){
		BoncYyGame.context = context;
		onlineFlag = true;
	}
	
	/**
	 * 		SDK - 支付
	 * @param context		Activity上下文
	 * @param Count			支付金额
	 * @param callBack		回调URL地址
	 * @param order_id		订单号
	 * @param oth			订单用户自定义内容
	 * @param isAlert		交易成功与失败时是否提示信息
	 * @return boolean		返回支付是否成功
	 */
	public static boolean doPay(Context context,String Count,String callBack, String order_id, String oth, boolean isAlert){
		boolean result = false;
		int payCount = 0;
		try{
			// An amount that cannot be parsed leaves payCount at 0, so "abc" or "" gets the
			// zero-or-empty alert.
			payCount = Integer.parseInt(Count);
		}catch(Exception e){}
		
		if(payCount==0){ 
			if(isAlert){
				alert("提示", "请输入正确金额，金额不能为0或者空！");	
			}
		} else if(payCount<0) {
			if(isAlert){
				alert("提示", "请输入正确金额，金额小于等于零！");
			}
		} else {
			System.out.println("判断用户登录？");
			// In offline mode isLogin may retry the whole login, which can show dialogs before
			// payment starts.
			if(isLogin()){
				System.out.println("用户已经登录！状态："+status);
				if(!status.equals("1")){
					System.out.println("用户非注册用户。");
					dialogNotReg();
				}else{
					GamePay gamePay = new GamePay();
					try{
						System.out.println("开始支付");
						// Payment takes three steps: a token for the amount, a first order and
						// then a confirmation; if either of the last two returns false, control
						// falls through to the failure branch.
						String token = gamePay.getToken(session, "1", payCount);
						System.out.println("支付TOKEN:"+token);
						if(gamePay.order(token)){
							System.out.println("一次确认成功！");
							if(gamePay.confimOrder(callBack, order_id, oth)){
								System.out.println("支付成功。");
								payCode = gamePay.getPayCode();
								if(isAlert){			
									alert("交易成功", CodeInfo.readCode(payCode));	
								}
								// This is the only path that returns true; result itself is never
								// changed, so every other path returns false.
								return true;
							}
						}
						payCode = gamePay.getPayCode();
						System.out.println("交易失败！"+CodeInfo.readCode(payCode));
						if(isAlert){
							alert("交易失败", CodeInfo.readCode(payCode));	
						}
						
					}
					catch (Exception e) {
						e.printStackTrace();
						System.out.println("支付发生异常！");
					}
				}	
			}else{
				// Shown even when isAlert is false.
				alert("支付失败", "请先登录再进行支付！");
			}
		}
		return result;
	}

	//充值
	public static void gotoPayPage(Context context)throws Exception{															
		if(readSharedPreferences()){												//-------判断是否具有登陆信息。
			System.out.println("userId： " + BoncYyGame.userId);
			// The pay page opens only when the saved user matches the current userId; otherwise
			// the platform is launched so the user can sign in with the matching account.
			if (preferences.getString("userId", "blank").equals(userId)) {
				try{
					Intent intent = new Intent("android.intent.yunyouActivity");
					intent.putExtra("chongzhi", "chongzhi");
					intent.putExtra("exit", "front");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}catch(ActivityNotFoundException e){
					e.printStackTrace();
				} 
			} else {
				launchYyGame();
			}
		} else if (isExistsYyGame()) {
			dialogNotReg();
		} else {
				System.out.println("gotoUrl的downloading：      "+downloading);
				if(downloading){
					System.out.println("if (downloading) gotoUrl的downloading"+downloading);
	    			Toast.makeText(context, "平台正在下载，完成后将自动启动安装，请稍后...", Toast.LENGTH_LONG).show();         	
	            } else {
	            	dialogDownloadApk();
	            }
		}
	}	


	/**
	 * 读取登录信息并登录，获取session
	 */
	private static String gameSession(){	
		if (readSharedPreferences()){								//-------判断是否具有登陆信息。
			try {	
				GameLogin gameLogin = new GameLogin();
				System.out.println("获取用户TOKEN" + userId);
				String token = gameLogin.getLoginToken(userId);
				System.out.println("返回的token" + token);
				System.out.println(userId);
				// On success userID takes the account; every other path returns "", which isLogin
				// treats as logged out.
				if (gameLogin.doLogin(token)) {
					userID = gameLogin.getAccount();
					return gameLogin.getSessionId();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if(!isExistsYyGame()){								//-------判断客户端是否存在。	
			dialogDownloadApk();
			System.out.println(" gameSession()+ if (!isExistsYyGame()");
			offerDownload = false;
		}else{
			dialogLaunchGame();
			System.out.println("getSesssiuon  ***********************");
		}
		return "";
	}
	

	private static boolean readSharedPreferences() {

		boolean result1 = true; 
		
		try {		
			
			// Reads the preferences of the platform package, not this app's own; if that package
			// is missing, NameNotFoundException makes the result false.
			Context otherContext = context.createPackageContext("com.lordavex.activity", Context.CONTEXT_IGNORE_SECURITY);
			System.out.println("输出 readSharedPreferences()的值：    "+otherContext.toString());
			preferences = otherContext.getSharedPreferences("loginuserinfo", Context.MODE_PRIVATE); 
			// Online mode only checks that a userId is present and returns early, leaving the
			// static userId and status as they were.
			if(onlineFlag){
				System.out.println("BoncYyGame.onlineFlag():    "+preferences.getString("userId", "blank"));
				return !preferences.getString("userId", "blank").equals("blank");
			} 
			userId = preferences.getString("userId", "blank");
			
			status = preferences.getString("status", "blank");
			// "blank" is the default for a missing key, so either value being absent counts as no
			// saved login.
			if ("blank".equals(userId) || "blank".equals(status)) {
				System.out.println("进入     blank ");
				result1 = false;
			}
			
			Log.v("sn", "readSharedPreferences() userId = "+userId);
			Log.v("sn", "readSharedPreferences() status = "+status);
		} catch (PackageManager.NameNotFoundException e) {
			result1 = false;
			e.printStackTrace();
		}
		Log.v("sn", "readSharedPreferences() result1 = "+result1);
		return result1;
		
	}
	/**
	 * 用户是否登陆
	 * @return boolean  true：登录  false：未登录
	 */
	public static boolean isLogin(){
		if(session!=null&&!session.equals("")){
			return true;
		}
		else if(context!=null&&!onlineFlag){
			initOffline(context);
			return session!=null&&!session.equals("");
		}
		return false;
	}
		public static boolean doLogout() throws Exception{
			System.out.println("当前会话："+session);
			// With no session, logout reports success without any network call.
			if(session!=null&&!session.equals("")){
				GameLogout gameLogout = new GameLogout();
				String token = gameLogout.getLogOutToken(session);
				System.out.println("---------->"+token);
				boolean out = gameLogout.doLogOut(token);
				// The session is cleared only when the server confirms the logout, so a failed
				// logout keeps it usable.
				if (out) session = null;
				return out;
			}else{
				session = null;
				return true;
			}
		}
		private static boolean isExistsYyGame(){
			boolean result = false;
			
			Intent intent = new Intent("android.intent.action.VIEW");
			intent.setClassName("com.lordavex.activity", "com.lordavex.activity.LogoPage");
			// The platform counts as installed when the explicit LogoPage component resolves to at
			// least one activity.
			List<ResolveInfo> acts = context.getPackageManager().queryIntentActivities(intent, 0);
			if(acts.size()>0){
				System.out.println("客户端存在。");
				result = true;
			}else{
				System.out.println("客户端不存在。");
			}
			return result;
		}	
	private static void launchYyGame(){
		Intent intent = new Intent("android.intent.action.VIEW");
		ComponentName cn = new ComponentName("com.lordavex.activity", "com.lordavex.activity.LogoPage");
		intent.setComponent(cn); 
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// These extras tell the platform it was opened by the SDK for registration.
		intent.putExtra("exit", "front");
		intent.putExtra("sdk", "regist");
		try{ 
			context.startActivity(intent);
		} catch(ActivityNotFoundException e){
			e.printStackTrace();
		} 		
	}
	
	private static void dialogLaunchGame(){
		new AlertDialog.Builder(context)
		.setCancelable(false)
		.setTitle("提示")
		.setMessage("用户信息不存在，是否启动云游平台进行注册或者登录？\n非注册用户将无法购买道具和充值。" )
		.setPositiveButton("确定", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				launchYyGame();				
			}
		}) 
		.setNegativeButton("取消", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
				// Cancelling ends the whole process, so a user without platform login cannot
				// continue in offline mode.
				System.exit(0);
			}
		})
		.show();
	}
	
	private static void dialogNotReg(){
		new AlertDialog.Builder(context)
		.setCancelable(false)
		.setTitle("提示")
		.setMessage("对不起，您非云游戏平台注册用户，请登录平台进行注册登录！" )
		.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				launchYyGame();				
			}
		}) 
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		})
		.show();
	}
	public static void dialogDownloadApk(){
		new AlertDialog.Builder(context)
		.setCancelable(false)
		.setTitle("提示")
		.setMessage("云游平台不存在，该程序需要平台支持\n是否下载安装云游戏平台 ？")
		.setPositiveButton("确定",new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog,int which) {
				try {
					// The APK is fetched from the configured server root, and failures are only
					// printed.
					gotoURL(Utils.getServerURL() + "/" + "YunYou_New.apk");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		})
		.setNegativeButton("取消", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog,int which) {
				dialog.dismiss();
				// Declining turns off further offers from reLoadDia.
				offerDownload = false;
			}
		})
		.show();
	}
	
	private static void alert(String title,String info){
		new AlertDialog.Builder(context)
		.setTitle(title) 
		.setMessage(info)
		.setPositiveButton("确定", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.cancel();
			}
		})
		.show();
	}
	private static void gotoURL(String urlStr) throws IOException {
    	String name = "YunYou_New.apk";
    	long length = 0;
		int totalLength = 0;
		
		// A local APK is reused only if its size equals the server's Content-Length.
		File f = new File(FileUtil.GetSdPath()+name);
    	if(f.exists()){
    		try {
    			URL url = new URL(urlStr);
	    		HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
	    		urlConn.setConnectTimeout(5000);
	    		urlConn.connect();
				totalLength = urlConn.getContentLength();
				length = f.length();
				System.out.println("服务器上的文件的大小"+totalLength);
				System.out.println("本地文件的大小"+length);
				urlConn.disconnect();
            } catch (Exception e) {
            	totalLength = -1;	// size unknown: never taken for the local file's, so it is downloaded again
            }if(totalLength==length) {
				System.out.println("进入Download 文件已经存在");    			
    			FileUtil.automaticInstall(context);
    			downloading = false;
    			return;
    		}
    	}
    	// Set before the task starts so gotoPayPage sees the download in progress; this method
    	// never resets it on this path.
    	downloading = true;
		System.out.println("// 本地不存在，需要下载的downloading"+downloading);
    	String path = FileUtil.GetSdPath();
		// length is 0 when no local file exists, and otherwise the size of the file on disk.
		FileDownloader downloader = new FileDownloader(urlStr, path, name, context,length);
		System.out.println("执行AsyncTask*************");
		// The AsyncTask runs the download in the background, so this method returns before the
		// file arrives.
		downloader.execute();
		
	}
  	
    /** 
     * reLoadDia
     * 
     * @Description 动态重新加载弹出窗口：即将一个启动云游或者下载云游的窗口显示给用户
     */
    public static void reLoadDia() {
    	// Only offline mode shows these dialogs; online mode does nothing here.
    	if(!onlineFlag){
    		if(isExistsYyGame()){	//存在云游平台的情况下
    			// Shows the launch dialog only when the platform is installed but has no saved
    			// user or status.
    			if(!readSharedPreferences()){	//----------即不存在信息的情况下。
    				dialogLaunchGame();	//---------显示启动窗口。
    				System.out.println("==========================================");
    			}
    		}else if(offerDownload){
    			System.out.println("reLoadDia()  dialogDownloadApk  ");
    			dialogDownloadApk();
    		}
    	} 
    } 
    /**
     * 获取用户账号
     * @return 用户账号
     */
	public static String getUserID(){
		return userID;
	}
	/**
	 * 获取session
	 * @return session
	 */
	public static String getSession(){
		return session;
	}
   	
    }
