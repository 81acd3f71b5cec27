/*
 * Helpers for the external-storage download directory: GetSdPath builds and caches the path, and
 * createSdFile makes a fresh empty file there. automaticInstall opens an APK with a fixed name in
 * that directory for installation.
 */
package com.lordavex.fileutil;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class FileUtil {
	/**
	 * Only GetSdPath fills this, and createSdFile prepends it, so GetSdPath must run first.
	 */
	private static String sdPath;

	// 获取SD卡的路径
	public static String GetSdPath() {
		sdPath = Environment.getExternalStorageDirectory() + "/download/";
		return sdPath;
	}
	
	//创建文件
	public File createSdFile(String fileName) throws IOException {
		File file = new File(sdPath + fileName);
		// Any existing file with that name is deleted first, so each download starts from an empty
		// file.
		if (file.exists()) {
			file.delete();
		}
		file.createNewFile();
		return file;
	}
	
	//自动安装APK
	public static void automaticInstall(Context context) {
		String apkName = Environment.getExternalStorageDirectory() + "/download/YunYou_New.apk";
		File f = new File(apkName);
		if(f.exists()) {
			System.out.println("自动安装apk" + apkName);
			System.out.println("进入自动安装方法");
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(f),"application/vnd.android.package-archive");
			context.startActivity(intent);
		} else {
			System.out.println("文件不存在=======");
			Toast.makeText(context, "文件不存在", Toast.LENGTH_SHORT).show();
		}
	}
}
