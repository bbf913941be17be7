/*
 * Holds process-wide settings as static fields: the development flag that DiyApplication.onCreate
 * reads, the app keys, the server addresses and the current account as JSON. Fields that are not
 * final, such as the two server addresses and JsonUser, can be reassigned at runtime by any
 * caller.
 */
package com.galravio.data;

import org.json.JSONObject;

/** 全局变量 */
public class UserKey
{

	/** 开发模式开关 */
	public static boolean isDeveloping = true;

	public static final String HOME_APPKEY_NOR_CYA = "YOUR_APPKEY_NOR_CYA";

	public static final String HOME_APPKEY_NOR_BYCL = "YOUR_APPKEY_NOR_BYCL";

	/** 开发测试 */
	public static final String HOME_APPKEY_DEV = "YOUR_APPKEY_DEV";

	/** 服务器地址 */
	public static final String AddressUpdate_CYA = "http://app.example:8888";

	public static final String AddressUpdate_BYCL = "http://203.0.113.1:8128";

	/**
	 * 服务器(开放接口)<br/>
	 */
	public static String AddressLoginServer = "http://login.example/v1/";

	/**
	 * 服务器(开放接口)<br/>
	 */
	public static String AddressRealServer = "203.0.113.2:4509";

	/** 分享邀请码 */
	public static final String AddressInvite = "http://app.example/";

	/** 当前帐号信息 */
	public static JSONObject JsonUser;

}
