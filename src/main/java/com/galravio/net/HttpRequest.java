/*
 * Runs HTTP text requests and list downloads on a cached thread pool and reports results through a
 * Handler to an HttpResult callback. doSend fetches text with executeHttp, strips quotes and
 * backslash escaping, and posts HTTP_DONE with the text, or HTTP_CONNECTFAIL when the fetch yields
 * null. downLoadFile saves each URL of a list into an apk folder on external storage, posting
 * progress and chaining to the next index after each success. Both entry points overwrite the
 * shared httpResult field, which the handler reads only at delivery time, so the latest caller
 * receives every pending callback.
 */
package com.galravio.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;

import com.galravio.interfas.HttpResult;
import com.galravio.utils.LogSwitch;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * @类 名: 请求Http
 * @功 能: 在线程池中执行Http请求和文件下载，结果通过handler回调给HttpResult
 */
public class HttpRequest {
	// context

	private final Context context;
	// log标识
	private final String TAG = getClass().getSimpleName();
	/**
	 * Read by the handler on each delivery, not captured per request; null makes the handler log
	 * the payload instead.
	 */
	private HttpResult httpResult;

	// 请求错误
	public static final int HTTP_CONNECTFAIL = 0x12;
	// 请求超时
	public static final int HTTP_TIMEOUT = 0x11;
	// 请求成功
	public static final int HTTP_DONE = 0x10;
	// 请求下载百分比
	public static final int HTTP_LOADPERCENT = 0x15;
	// 下载完毕一个
	public static final int HTTP_LOADDONE = 0x16;
	// 文件保存失败
	public static final int HTTP_SAVEFAIL = 0x14;
	// 文件未保存
	public static final int HTTP_NOTSAVE = 0x13;
	// 线程池
	private ExecutorService executorService;

	/**
	 * Download folder path, resolved on the first downLoadFile call that finds storage mounted and
	 * reused afterwards.
	 */
	private String sdPath;
	/**
	 * These four fields belong to the running download; tasks of one chain do not overlap because
	 * each schedules the next only after closing its streams.
	 */
	private HttpURLConnection urlConnection;
	private FileOutputStream outputStream;
	private InputStream inputStream;
	private File fileSave;

	// handler
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only these four codes reach httpResult; HTTP_TIMEOUT, HTTP_SAVEFAIL and HTTP_NOTSAVE
			// are dropped. Built with no Looper argument, the handler delivers on the thread that
			// constructed this HttpRequest.
			if (msg.what == HTTP_DONE || msg.what == HTTP_LOADPERCENT || msg.what == HTTP_LOADDONE
					|| msg.what == HTTP_CONNECTFAIL) {
				if (httpResult != null) {
					// msg.obj is null for HTTP_CONNECTFAIL, so callers get a null string in that
					// case.
					httpResult.result(msg.what, (String) msg.obj);
				} else {
					LogSwitch.i(TAG, "handleMessage", (String) msg.obj);
				}
			}
		}
	};

	/**
	 * @param context
	 */
	public HttpRequest(Context context) {
		this.context = context;
		executorService = Executors.newCachedThreadPool();
	}

	/*********************************************************************
	 * 方法名称：doSend 功能描述：执行请求 输入参数：address String 请求的地址 输出参数：无
	 * 返回值：void
	 *********************************************************************/
	public void doSend(final String address, HttpResult httpResult) {

		this.httpResult = httpResult;
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				String response = executeHttp(address);
				Message msg = new Message();
                // executeHttp returns null on timeout, I/O failure or interruption, which maps to
                // HTTP_CONNECTFAIL.
                if (response!=null) {
                    // Strips one leading and one trailing double quote, so a quoted body becomes
                    // its bare text.
                    if (response.startsWith("\"")) {
                        response = response.substring(1, response.length());
                    }
                    if (response.endsWith("\"")) {
                        response = response.substring(0, response.length() - 1);
                    }
                    // Removes backslash escaping: longer backslash runs are first swapped for
                    // placeholder tokens, every remaining backslash is deleted, and the tokens are
                    // then turned back into backslashes.
                    response = response.replaceAll("\\\\\\\\", "711-2").replaceAll("\\\\\\\\\\\\", "711-3").replaceAll("\\\\\\\\\\\\\\\\", "711-4").replaceAll("\\\\", "").replaceAll("711-2", "\\\\").replaceAll("711-3", "\\\\\\\\").replaceAll("711-4", "\\\\\\\\\\\\");
                    msg.what = HTTP_DONE;
                    msg.obj = response;
                    handler.sendMessage(msg);
                }else {
                    msg.what = HTTP_CONNECTFAIL;
                    handler.sendMessage(msg);
                }


			}
		});
	}

	/*********************************************************************
	 * 方法名称：executeHttp 功能描述：获取Http返回字符串 输入参数：address String 请求的Url 输出参数：无
	 * 返回值：String 返回的字符串
	 *********************************************************************/
	private String executeHttp(String address) {
		String result = null;
		Message msg = new Message();
		try {
			// The thread policy is installed on the pool thread running this request, while the VM
			// policy applies to the whole process.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
				StrictMode
						.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites()
								.detectNetwork().build());
				StrictMode.setVmPolicy(
						new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyLog().build());
			}
			// 根据地址创建URL对象(网络访问的url)
			URL url = new URL(address);
			// 根据URL对象打开链接
			HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
			// 设置请求的超时时间
			httpURLConnection.setConnectTimeout(20000);
			httpURLConnection.setReadTimeout(20000);
			// 获得输入流
			InputStreamReader inputStreamReader = new InputStreamReader(httpURLConnection.getInputStream());
			// 获取字符串缓冲区
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			// 循环读取流
			StringBuffer strBuffer = new StringBuffer();
			String data;
			// readLine drops line terminators, so a multi-line body is joined without newlines;
			// the 10 ms pause per line slows long bodies.
			while ((data = bufferedReader.readLine()) != null) {
				strBuffer.append(data);
				Thread.sleep(10);
			}
			result = strBuffer.toString();
			// 关闭连接
			httpURLConnection.disconnect();
			// 关闭JAVA流
			inputStreamReader.close();
			bufferedReader.close();
		} catch (SocketTimeoutException e) {
			LogSwitch.e(TAG, "executeHttp", "ConnectTimeoutException", e);
			// The handler ignores HTTP_TIMEOUT, so the caller learns of the timeout only through
			// the null result that doSend reports as HTTP_CONNECTFAIL.
			msg.what = HTTP_TIMEOUT;
			handler.sendMessage(msg);
		} catch (IOException e) {
			// doSend reports the failure once the result comes back null.
			LogSwitch.e(TAG, "executeHttp", "IOException", e);
		} catch (InterruptedException e) {
			// Interruption of the sleep also leaves result null.
			LogSwitch.e(TAG, "InterruptedException", "IOException", e);
		}
		return result;
	}

	/**
	 * <p>
	 * 描述: 多个文件下载
	 * </p>
	 * 
	 * @param address
	 * @param i
	 */
	public void downLoadFile(final List<String> address, final int i, final HttpResult httpResult) {
		// An index at or past the list end ends the chain without any message.
		if (i < address.size()) {
			this.httpResult = httpResult;

			// If external storage is not mounted, sdPath stays null and is checked again on the
			// next call.
			if (null == sdPath) {
				String state = Environment.getExternalStorageState();
				if (state.equals(Environment.MEDIA_MOUNTED)) {
					File sdCardDir = Environment.getExternalStorageDirectory();// 获取SDCard根目录
					sdPath = sdCardDir.toString();
					sdPath = sdPath + "/" + context.getPackageName() + "/apk/";
					File imageFolder = new File(sdPath);
					if (!imageFolder.exists()) {
						imageFolder.mkdirs();
					}
				}
			}
			executorService.execute(new Runnable() {

				// 重写run()
				@Override
				public void run() {
					boolean isException = false;
					Message msg = new Message();
					try {
						// File name is the text after the last slash, e.g. a/b/c.apk saves as
						// c.apk; an existing file is overwritten.
						int start = address.get(i).lastIndexOf("/") + 1;
						int end = address.get(i).length();
						String appName = address.get(i).substring(start, end);
						fileSave = new File(sdPath + appName);
						if (!fileSave.exists()) {
							fileSave.createNewFile();
						}
						urlConnection = (HttpURLConnection) new URL(address.get(i)).openConnection();
						// Requesting no compression keeps getContentLength equal to the bytes
						// read, which the percentage relies on.
						urlConnection.setRequestProperty("Accept-Encoding", "identity");
						inputStream = urlConnection.getInputStream();
						outputStream = new FileOutputStream(fileSave);
						int total = 0;
						final int fileLength = urlConnection.getContentLength();
						// 每次读取的大小
						byte[] data = new byte[8192];
						int len;
						while (true) {
							len = inputStream.read(data);
							if (len == -1) {
								// 写出流
								outputStream.flush();
								outputStream.close();
								inputStream.close();
								urlConnection.disconnect();
								break;
							}
							// 把数据写出去
							outputStream.write(data, 0, len);
							Thread.sleep(50);
							total += len;
							// 计算百分比
							if (httpResult != null && fileLength > 0) {
								Message msgP = new Message();
								msgP.what = HTTP_LOADPERCENT;
								int percent = total * 100 / fileLength;
								msgP.obj = percent + "";
								handler.sendMessage(msgP);
							}
						}
					} catch (FileNotFoundException e) {
						LogSwitch.e(TAG, "downLoadImage", "FileNotFoundException", e);
						isException = true;
					} catch (IOException e) {
						LogSwitch.e(TAG, "downLoadImage", "IOException", e);
						isException = true;
					} catch (InterruptedException e) {
						isException = true;
					}
					if (!isException) {
						msg.what = HTTP_DONE;
						// 返回下载完毕的apk地址
						msg.obj = fileSave.toString();
						// The next file is scheduled before this file's HTTP_DONE is posted; a
						// failure stops the chain, leaving later files undownloaded.
						downLoadFile(address, i + 1, httpResult);
					} else {
						msg.what = HTTP_CONNECTFAIL;
					}
					handler.sendMessage(msg);
				}
			});
		}
	}

	public void destroy() {
		// Pending tasks still run and post messages; the handler just logs them instead of calling
		// back.
		httpResult = null;
	}
}
