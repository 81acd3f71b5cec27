/*
 * Downloads a file over HTTP on a background thread, saves it under the external-storage download
 * directory, then triggers an APK install. doInBackground opens the stream through
 * getInputStreamFromURL, which records Content-Length in totalLength. It then hands the stream to
 * write2SdFromInput, which checks the bytes written against that length. onPreExecute and
 * onPostExecute show toasts, and onPostExecute installs on success and clears BoncYyGame's
 * downloading flag after either outcome.
 */
package com.lordavex.fileutil;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.lordavex.BoncYyGame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FileDownloader extends AsyncTask<String, Integer, Integer> {

	private String urlStr;
	private String path;
	private String fileName;

	private Context context;

	/**
	 * Set from Content-Length by getInputStreamFromURL, which gives -1 when the server omits it.
	 * write2SdFromInput reads this value, so the stream must be opened first.
	 */
	private int totalLength;
	private long localFilelength;
	private int count = 0;

	public FileDownloader(String urlStr, String path, String fileName,
			Context context, long localFilelength) {
		super();
		this.urlStr = urlStr;
		this.path = path;
		this.fileName = fileName;
		this.context = context;
		this.localFilelength = localFilelength;
		System.out.println("AysncTask的构造方法         ------------");
	}

	@Override
	protected void onPreExecute() {
		Toast.makeText(context, "云游平台下载中，请安装完毕后再次点击充值", Toast.LENGTH_LONG)
				.show();
		super.onPreExecute();
	}

	@Override
	protected Integer doInBackground(String... params) {

		System.out.println("进入donInbackground*********");
		count++;
		System.out.println("count的值：  " + count);
		InputStream inputStream = null;
		try {
			inputStream = getInputStreamFromURL(urlStr);
			System.out.println("wangzhi :" + urlStr);
			// 1 only when the whole file was written; no reply or a broken download gives 0.
			if (inputStream != null && write2SdFromInput(path, fileName, inputStream) != null) {
				return 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			System.out.println("inputStream关闭");
		}
		return 0;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {

		super.onProgressUpdate(values);
		
	}

	@Override
	protected void onPostExecute(Integer result) {

		super.onPostExecute(result);
		if (result == 1) {
			Toast.makeText(context, "下载完成，安装完毕后请再次点击菜单-充值！", Toast.LENGTH_LONG).show();
			FileUtil.automaticInstall(context);
		} else {
			Toast.makeText(context, "下载失败，请稍后再次点击充值", Toast.LENGTH_LONG).show();
		}
		// Runs after success and failure alike, so the downloading flag is cleared whatever the
		// result.
		BoncYyGame.setDownloading(false);
	}

	/**
	 * 写文件
	 */
	public File write2SdFromInput(String path, String fileName,
			InputStream input) {
		File file = null;
		OutputStream output = null;
		int leng = 0;
		// The download directory is created only when external storage is mounted. Calling
		// GetSdPath here also sets the path that createSdFile builds on.
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			String sdPath = FileUtil.GetSdPath();
			File filePath = new File(sdPath);
			if (!filePath.exists()) {
				filePath.mkdirs();
			}

		}
		try {
			file = new FileUtil().createSdFile(fileName);
			System.out.println("fileName   " + fileName);
			output = new FileOutputStream(file);
			System.out.println("write2SdFromInput" + file);
			// Copies in 5120-byte chunks until read returns -1, with leng totalling the bytes
			// written.
			int fileSize = 1024 * 5;
			byte buffer[] = new byte[fileSize];
			while (true) {
				int size = input.read(buffer);
				if (size == -1) {
					break;
				}

				output.write(buffer, 0, size);
				// Example: with a Content-Length of 10240, reads of 5120 and 3000 followed by -1
				// give leng 8120. The check below then throws, the file is deleted and null comes
				// back, so doInBackground returns 0.
				leng = leng + size;
			}
			output.flush();
			// A body shorter than its Content-Length: the connection dropped.
			if (totalLength >= 0 && leng != totalLength) {
				throw new IOException("download broke off after " + leng + " of " + totalLength + " bytes");
			}
		} catch (Exception e) {
			e.printStackTrace();
			// No partial file is returned or left to install.
			if (file != null) {
				file.delete();
			}
			file = null;
		} finally {
			try {
				if (output != null) {
					output.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return file;
	}

	public InputStream getInputStreamFromURL(String urlStr) {
		HttpURLConnection urlConn = null;
		InputStream inputStream = null;
		try {
			System.out.println(urlStr);
			URL url = new URL(urlStr);
			urlConn = (HttpURLConnection) url.openConnection();
			System.out.println("urlStr===========" + urlStr);
			// The 5000 ms limit applies to connecting, not to reading the body.
			urlConn.setConnectTimeout(5000);
			urlConn.setRequestMethod("GET");
			urlConn
					.addRequestProperty("Accept",
							"image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
			urlConn.connect();
			System.out.println("================================="
					+ urlConn.getResponseCode());
			totalLength = urlConn.getContentLength();
			// getInputStream throws on an HTTP error status, and every exception is caught here,
			// so callers get null instead of an exception.
			inputStream = urlConn.getInputStream();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return inputStream;
	}
}
