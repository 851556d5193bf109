/*
 * Fetches a remote JSON config on a worker thread, stores per-SDK on/off flags, compares the
 * announced version code with the installed one, and reports the result back through the calling
 * thread's Handler. When the codes differ and both the caller and the config allow auto-update, it
 * queues an APK download with DownloadManager, waits for the completion broadcast, and opens the
 * package installer on the file. Static fields carry state between steps: doinit sets apkurl and
 * apkname for download, and download sets downloadUpdateApkFilePath for the receiver, so updateApp
 * does nothing until an init has stored a URL.
 */
package com.ralrorix.appupdate;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import com.ralrorix.appupdate.util.HttpRequest;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SdkManager {
	
	private static final String TAG="SdkManager";
	/**
	 * Synchronized because doinit writes it on a worker thread while getSdkStatus may read it
	 * elsewhere; a repeated name keeps the last value, and names missing from a later response
	 * keep their earlier flag.
	 */
	private static Map<String,Boolean> sdks = Collections.synchronizedMap(new HashMap<String,Boolean>());
	public interface InitCallback{
		 /**
		  * code is 200 on success, or -1 with hasNewVersion false when fetching or parsing fails.
		  */
		 public void onResult(int code,boolean hasNewVersion);
	     }
	private static volatile String apkurl=null;
	private static volatile String apkname=null;
	private static volatile boolean hasnewversion=false;
	
	public static void init(final Activity act,final String url,final boolean autoupdate,InitCallback callback)
	{
		// Created on the calling thread, which must have a Looper, so init is meant to be called
		// from a thread such as the main thread.
		final Handler  handler  = new Handler();
		 // Re-posts results from the worker thread onto the Handler's thread; with a null callback
		 // results are dropped.
		 final InitCallback  postingCallback  = new InitCallback() {
			 
	           @Override
	           public void onResult (final int code, final boolean hasNewVersion) {
	               if (callback != null) {
	                   handler.post(new Runnable() {
	                       @Override
	                       public void run () {
	                           callback.onResult(code, hasNewVersion);
	                       }
	                   });
	               }
	           }
	       };
	    new Thread(){  
	           public void run(){  
	        	   doinit(handler,act,url,autoupdate,postingCallback);
	           }  
	       }.start();  
	}
	
	private static void  doinit(Handler handler,Activity act,String url,boolean autoupdate,InitCallback callback)
	{
		String rsp;
		try {
			 // Any network, JSON or missing-key failure jumps to the catch below.
			 rsp = HttpRequest.get(url);
			 JSONObject  json = new JSONObject(rsp);
			JSONArray  array = json.getJSONArray("sdks");
			for(int i=0;i<array.length();i++)
			{
				JSONObject  obj = array.getJSONObject(i);
				String sdkname = obj.getString("name");
				boolean use= obj.getBoolean("use");
				sdks.put(sdkname, use);
			}
			int  curcode  = json.getInt("versioncode");
			// For example versioncode 12 gives apkname "v12" and a download file named v12.apk.
			apkname="v"+curcode;
			apkurl = json.getString("url");
			hasnewversion  = false;
			// Any mismatch counts as new: a remote 12 against an installed 11 or 13 both set the
			// flag.
			if(curcode!=packageCode(act))
			{
				hasnewversion=true;
			}
			if(callback!=null)
			callback.onResult(200, hasnewversion);
			// optBoolean yields false when the key is absent, so auto-update stays off unless the
			// config enables it.
			boolean enableautoupdate = json.optBoolean("enbleautoupdate");
			if(hasnewversion&&autoupdate&&enableautoupdate)
			{
				SdkManager.updateApp(act);
			}
		   
			
		} catch (Exception e) {
			e.printStackTrace();
			if(callback!=null)callback.onResult(-1,false);
		}
	
	}
	
	/**
	 * 获取应用程序版本号
	 */
	public static int packageCode(Context context) {
		 PackageManager manager = context.getPackageManager();
		 // Remains 0 if the package cannot be found.
		 int code = 0;
		 try {
		 PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
		 code = info.versionCode;
		 } catch (PackageManager.NameNotFoundException e) {
		 e.printStackTrace();
		 }
		 return code;
		 }
	public static String getApkUrl()
	{
		return  apkurl;
	}
	/**
	 * Returns 1 for enabled, 0 for disabled, and -1 for a name not in the last config or before
	 * any config loaded.
	 */
	public static int getSdkStatus(String sdkname)
	{
		Boolean use = sdks.get(sdkname);
		if(use==null)return -1;
		return use?1:0;
	}
	public static  boolean isHasNewVersion()
	{
		return hasnewversion;
	}
	
	 /**
     * 下载
     */
    private static void download(Context  context ,String apkUrl) {
        // A null URL, as before a successful init, queues nothing.
        if (TextUtils.isEmpty(apkUrl)) {
            return;
        }
        Uri uri = Uri.parse(apkUrl);
        try {
	        //创建下载任务
	        DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
	        DownloadManager.Request request = new DownloadManager.Request(uri);
	        //在下载管理界面中可见
	        request.setVisibleInDownloadsUi(true);
	        //设置通知标题
	        request.setTitle("应用更新");
	        //设置MIME类型
	        request.setMimeType("application/vnd.android.package-archive");
	        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
	            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
	        }
	        // The path and receiver are only set up when external storage is mounted.
	        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	            String filePath = context.getExternalFilesDir(null).getAbsolutePath();
	            //设置下载的路径
	            downloadUpdateApkFilePath = filePath + File.separator + apkname+ ".apk";
	            File file = new File(downloadUpdateApkFilePath);
	            if (file.exists()) {
	                file.delete();
	            }
	            Uri fileUri = Uri.fromFile(file);
	            //设置下载路径
	            request.setDestinationUri(fileUri);
	            
	            //将下载请求添加到下载队列，返回一个下载ID
	            long id = downloadManager.enqueue(request);
	          
				// Each download gets its own receiver bound to its id, registered on the given
				// context.
				DownloadReceiver downloadReceiver= new DownloadReceiver();
				downloadReceiver.downloadId = id;
				IntentFilter filter = new IntentFilter();
				filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
				context.registerReceiver(downloadReceiver, filter);
	
	        } else {
	            Log.i(TAG, "没有SD卡");
	        }
        } catch (Exception e) {
        	e.printStackTrace();
        	e.printStackTrace();
        }
    }
    
    /**
     * Holds only the most recent path, so every pending receiver installs whichever file was
     * queued last.
     */
    private static String downloadUpdateApkFilePath;

    
	public static class DownloadReceiver extends BroadcastReceiver {
		private long downloadId = -1;
		public DownloadReceiver() {
			
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// DOWNLOAD_COMPLETE is broadcast for every download on the device, so only the
			// matching id proceeds.
			if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) {
				return;
			}
			// Unregistering on the first match makes the install run once per download.
			context.unregisterReceiver(this);
			if (!TextUtils.isEmpty(downloadUpdateApkFilePath)) {
				installNormal(context,downloadUpdateApkFilePath);
			}
		}
	}
    /**
     * 普通安装
     *
     */
    private static  void installNormal(Context context ,String apkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        //判读版本是否在7.0以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //适配7.0版本
            File file = new File(apkPath);
            // Needed because the context from a broadcast receiver is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // From Android N, file URIs passed to other apps are rejected, so a content URI is
            // built; the manifest must declare a FileProvider with this authority.
            Uri apkUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", file);

            // Lets the installer read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile((new File(apkPath))), "application/vnd.android.package-archive");
        }
        context.startActivity(intent);
    }
    /**
     * 更新软件
     */
    public static void updateApp(Context context) {
        // Uses the URL from the last successful init.
        download(context,apkurl);
    }
}
