/*
 * Builds and sends two kinds of report mail through MailSender, using one fixed account and
 * recipient. sendException collects every file in the app's crash folder on external storage into
 * one text body, adding app, device and phone details. When that mail goes out, it deletes the
 * crash folder recursively. When there is nothing to send, or the send fails, the files stay on
 * disk. sendFeed wraps user feedback with app and device details and returns whether the send
 * succeeded, without touching any files. Both bodies share the device block from getLocalInfo.
 */
package com.galravio.mail;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.galravio.utils.LogSwitch;
import com.galravio.utils.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 发送邮件
 * 发送运行异常或Feed信息，异常信息发送成功之后会清除日志文件
 *
 */
public class SendMail {
	private final String TAG = this.getClass().getSimpleName();
	/**
	 * Supplies the package name, the system services and the argument for each Tools lookup.
	 */
	private Context context;
	private Tools tools;
	// 目标邮箱地址，默认接收信息邮箱账号
	private final String dstAdd = "receiver@mail.example";
	// 网易邮箱账户信息
	private final String userName = "mailuser";
	/**
	 * Both mail builders copy this account name and password into the bean, with validation turned
	 * on.
	 */
	private final String userPwd = "YOUR_MAIL_PASSWORD";

	public SendMail(Context context) {
		this.context = context;
		tools = new Tools();
	}

	/**
	 * 发送异常邮件
	 * 
	 */
	public void sendException() {

		// Null here means storage is not mounted, or the crash folder is missing or lists no
		// files.
		MailBean mail = makeMail();
		if (mail == null) {
			LogSwitch.i(TAG, "send", "没有日志文件,你叫我发什么!");
		} else {
			// 发送信息
			MailSender mailSender = new MailSender();
			// Only a successful send clears the logs, so failed reports are retried with the same
			// files next time.
			if (mailSender.sendTextMail(mail)) {
				LogSwitch.i(TAG, "send", "发送邮件成功!");
				// 如果发送成功，就清空异常日志目录
				String fileDir = Environment.getExternalStorageDirectory()
						.getPath();
				// Same path as getCrashFile builds, and deleteFiles removes the crash directory
				// itself along with its contents.
				deleteFiles(new File(fileDir + "/" + context.getPackageName()
						+ "/crash/"));
			} else {
				// 如果发送不成功，则保留日志文件
				LogSwitch.e(TAG, "send", "发送邮件失败!");
			}
		}
	}

	/**
	 * 发送Feed邮件
	 * 
	 * @param content
	 *            :正文内容
	 * @param sender
	 *            :发件人:联系方式
	 */
	public boolean sendFeed(String content, String sender) {
		boolean result = false;
		MailBean mail = makeFeedMail(content, sender);
		// 发送信息
		MailSender mailSender = new MailSender();
		// Unlike sendException, nothing is deleted here, and the boolean simply mirrors
		// sendTextMail.
		if (mailSender.sendTextMail(mail)) {
			result = true;
		}
		return result;
	}

	/**
	 * 建立邮件对象
	 * 
	 * @param content
	 *            :正文内容
	 * @param sender
	 *            :联系人
	 */
	private MailBean makeFeedMail(String content, String sender) {
		MailBean mail = new MailBean();
		mail.setMailServerHost("smtp.163.com");
		mail.setMailServerPort("25");
		mail.setValidate(true);
		// 设置邮箱用户名
		mail.setUserName(userName);
		// 登陆邮箱密码
		mail.setUserPwd(userPwd);
		// 邮件发送人
		mail.setFromAddress("sender@mail.example");
		// 邮件接收人
		mail.setToAddress(dstAdd);
		// The subject has a FeedBack_Android_ prefix followed by the app name, which sets it apart
		// from exception mails.
		String mailTheme = "FeedBack_Android_" + tools.getSoftName(context);
		mail.setMailTheme(mailTheme);

		// 邮件内容
		String formance = "";
		// 软件包名
		formance += "软件包名:" + context.getPackageName() + "\n";
		// 软件版本
		formance += "软件版本:" + tools.getSoftVersion(context) + "\n";
		// 发送日期
		String formator = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat dateFormat = new SimpleDateFormat(formator,
				Locale.getDefault());
		formance += "发送日期:" + dateFormat.format(new Date()) + "\n";
		// 联系方式
		formance += "联系人:" + sender + "\n";
		// getLocalInfo already ends with a newline, so this extra one leaves a blank line before
		// the body text.
		formance += getLocalInfo() + "\n";
		// 正文内容
		formance += "正文:" + content + "\n";

		mail.setMailContent(formance);
		return mail;
	}

	/**
	 * 建立异常邮件对象，没有日志文件时返回null
	 */
	private MailBean makeMail() {
		MailBean mail = new MailBean();
		mail.setMailServerHost("smtp.163.com");
		mail.setMailServerPort("25");
		mail.setValidate(true);
		// 设置邮箱用户名
		mail.setUserName(userName);
		// 登陆邮箱密码
		mail.setUserPwd(userPwd);
		// 邮件发送人
		mail.setFromAddress("sender@mail.example");
		// 邮件接收人
		mail.setToAddress(dstAdd);
		String mailTheme = "Exception_Android_" + tools.getSoftName(context);
		mail.setMailTheme(mailTheme);

		// The server, account and subject are set before this check, but the whole bean is dropped
		// when there is no log text.
		String exceptionLog = getCrashFile();
		if (exceptionLog != null) {
			// 邮件内容
			String formance = "";
			// 软件包名
			formance += "软件包名:" + context.getPackageName() + "\n";
			// 软件版本
			formance += "软件版本:" + tools.getSoftVersion(context) + "\n";
			// 发送日期
			String formator = "yyyy-MM-dd HH:mm:ss";
			SimpleDateFormat dateFormat = new SimpleDateFormat(formator,
					Locale.getDefault());
			formance += "发送日期:" + dateFormat.format(new Date()) + "\n";
			// 电话号码
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// A null from either telephony call is appended as the text null by string
			// concatenation.
			String phoneNumber = tm.getLine1Number();
			formance += "电话号码:" + phoneNumber + "\n";
			// 手机串号
			String deviceid = tm.getDeviceId();
			formance += "手机串号:" + deviceid + "\n";
			// 获取版本信息
			formance += getLocalInfo() + "\n";
			// 日志内容
			formance += exceptionLog;

			mail.setMailContent(formance);
		} else {
			mail = null;
		}
		return mail;
	}

	/**
	 * Concatenates every crash file into one string: each file adds its name with a leading slash,
	 * a newline, its UTF-8 content and three newlines. It returns null when storage is not mounted
	 * or the directory is absent.
	 */
	private String getCrashFile() {
		// 判断SDcard是否存在
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			String fileDir = Environment.getExternalStorageDirectory()
					.getPath();
			String filePath = fileDir + "/" + context.getPackageName()
					+ "/crash/";

			File crashFileDir = new File(filePath);
			if (crashFileDir.exists()) {
				String crashLog = null;
				File[] crashFileList = crashFileDir.listFiles();
				if (crashFileList != null && crashFileList.length != 0) {
					// An existing but empty or unlistable directory keeps crashLog null, so
					// callers treat it like no logs.
					crashLog = "";
					for (int i = 0; i < crashFileList.length; i++) {
						String tempFile = crashFileList[i].toString();
						// Keeps the text from the last slash onward, so /sdcard/pkg/crash/a.log
						// becomes /a.log.
						tempFile = tempFile.substring(
								tempFile.lastIndexOf("/"), tempFile.length());
						crashLog += tempFile + "\n";
						try (FileInputStream fis = new FileInputStream(
								crashFileList[i].toString())) {
							// The buffer is sized from available() and filled by a single read
							// call.
							byte[] buffer = new byte[fis.available()];
							fis.read(buffer);
							crashLog += new String(buffer, "UTF-8") + "\n\n\n";
						} catch (FileNotFoundException e) {
							// When a file cannot be read, its name is already appended, so the
							// name appears with no content after it.
							LogSwitch.e(TAG, "getCrashFile",
									"FileNotFoundException", e);
						} catch (IOException e) {
							LogSwitch.e(TAG, "getCrashFile", "IOException",
									e);
						}
					}
				}
				return crashLog;
			}
		}

		return null;
	}

	// 获取设备信息(手机品牌、型号、屏幕大小、系统版本)
	private String getLocalInfo() {
		// Builds four labelled lines, the last reading like 系统版本:9 (SDK:28) when the release is 9
		// and the SDK level is 28.
		String formance = "";
		formance += "手机品牌:" + Build.BRAND + "\n";
		formance += "手机型号:" + Build.MODEL + "\n";
		formance += "屏幕大小:" + tools.getScreenSize(context) + "\n";
		formance += "系统版本:" + Build.VERSION.RELEASE;
		formance += " (SDK:" + Build.VERSION.SDK_INT + ")\n";
		return formance;
	}

	/**
	 * Depth-first delete that removes all children before their directory, and does nothing for a
	 * path that is neither a file nor a directory.
	 */
	private void deleteFiles(File file) {
		if (file.isFile()) {
			file.delete();
		} else if (file.isDirectory()) {
			File tempFile[] = file.listFiles();
			// A directory that is empty, or whose listing fails, is deleted straight away.
			if (tempFile == null || tempFile.length == 0) {
				file.delete();
				return;
			}
			for (int i = 0; i < tempFile.length; i++) {
				deleteFiles(tempFile[i]);
			}
			// The results of File.delete are ignored, so the directory stays in place if any child
			// could not be removed.
			file.delete();
		}
	}
}
