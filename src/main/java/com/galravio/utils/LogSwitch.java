/*
 * Gates logcat output behind two shared switches: the static UserKey.isDeveloping flag, which
 * VerifySign.isRight sets from the signing certificate, and the threshold log. Each method prints
 * only when the flag is true and log exceeds that method's level. The message is a fixed prefix,
 * the method name with "()", a line break, then the text.
 */
package com.galravio.utils;

import android.util.Log;

import com.galravio.data.UserKey;

/**
 * 打印开关
 */
public class LogSwitch{
	/**
	 * 打印控制台
	 */
	public static int log = 6;
	
	/**
	 * Higher log values enable more methods: at 6 every level prints, at 3 only v and d print, and
	 * at 1 nothing prints.
	 */
	private final static int verboseLevel = 1;//详细,最低
	private final static int debugLevel = 2;
	private final static int infoLevel = 3;
	private final static int warnLevel = 4;
	private final static int errorLevel = 5;//错误,最高
	
	private static final String author = "小明说-->";
	private static final String sign = "()\n-->>";
	
	
	/**
	 * A null describe is appended as the text null, which is what getScreenSize produces with its
	 * first call.
	 */
	public static void v(String className,String methodName,String describe){
		if (UserKey.isDeveloping) {
			if (log > verboseLevel) {
				Log.v(className, author+ methodName + sign + describe);
			}
		}
	}
	
	public static void d(String className,String methodName,String describe){
		if (UserKey.isDeveloping) {
			if (log > debugLevel) {
				Log.d(className, author+ methodName + sign + describe);
			}
		}
	}
	
	public static void i(String className,String methodName,String describe){
		if (UserKey.isDeveloping) {
			if (log > infoLevel) {
				Log.i(className, author+ methodName + sign + describe);
			}
		}
	}
	
	public static void w(String className,String methodName,String describe){
		if (UserKey.isDeveloping) {
			if (log > warnLevel) {
				Log.w(className, author+ methodName + sign + describe);
			}
		}
	}
	
	public static void e(String className,String methodName,String describe){
		if (UserKey.isDeveloping) {
			if (log > errorLevel) {
				Log.e(className, author+ methodName + sign + describe);
			}
		}
	}
	
	public static void e(String className,String methodName,Throwable err) {
		if (UserKey.isDeveloping) {
			if (log > errorLevel) {
				// The throwable is concatenated through its toString, so only its class and
				// message appear and no stack trace is printed.
				Log.e(className, author+ methodName + sign + err);
			}
		}
	}
	
	public static void e(String className,String methodName,String describe,Throwable err) {
		if (UserKey.isDeveloping) {
			if (log > errorLevel) {
				Log.e(className, author+ methodName + sign + describe + "↓");
				// The stack trace comes from this second call, tagged with the method name plus
				// "():" and an empty message.
				Log.e(methodName+"():", "", err);
			}
		}
	}
}
