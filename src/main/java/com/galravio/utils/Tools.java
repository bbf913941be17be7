/*
 * Collects independent Android helpers for screen metrics, the soft keyboard, connectivity,
 * package details, compass directions, line wrapping, marker scaling, and turning vehicle position
 * records and alarm codes into readable form. Most methods take a Context and keep no state; only
 * the keyboard helper caches a system service across calls. Debug and error output goes through
 * LogSwitch, so it appears only while UserKey.isDeveloping is true.
 */
package com.galravio.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;

import com.galravio.vmparty.R;

import org.json.JSONObject;

public class Tools {

	private final String TAG = this.getClass().getSimpleName();
	

	/**
	 * Fetched on the first hiddenKeyboard call and reused afterwards, whatever Context later calls
	 * pass.
	 */
	private InputMethodManager imm;
	/**
	 * isShow true forces the keyboard up for view; false hides it through view's window token.
	 */
	public void hiddenKeyboard(Context context,boolean isShow,final View view){
		if (imm == null) {
			imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		}
		if (isShow) {
			imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
		}else{
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	

	/**
	 * 像素值,带状态栏
	 */
	public int[] getDisplayPx(Context context){
		// context must be an Activity, otherwise the cast throws ClassCastException; both sizes
		// come from the default display.
		DisplayMetrics dm = new DisplayMetrics();
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		int[] px = {dm.widthPixels, dm.heightPixels};
		LogSwitch.d(TAG, "getDisplayPx", "px:"+px[0]+" x "+px[1]);
		return px;
	}
	
	
	/**
	 * 像素值，不带状态栏
	 */
	public int[] getDisplayPxWithoutStateBar(Context context){
		DisplayMetrics dm = new DisplayMetrics();
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		int[] px = {dm.widthPixels, dm.heightPixels};
		// 状态栏高度
		int statusBarHeight = 0;
		// The status bar height is looked up by name among the platform's dimen resources; when no
		// id is found (0) nothing is subtracted, so 1920 with a 72 px bar gives 1848.
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {// 根据资源ID获取响应的尺寸值
			statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
		}
		px[1] -= statusBarHeight;
		LogSwitch.d(TAG, "getDisplayPxWithoutStateBar", "px:"+px[0]+" x "+px[1]);
		return px;
	}
	
	
	/**
	 * 获取手机网络类型 2G 3G 4G WIFI
	 */
	public String getNetWorkType(Context context) {
		// Stays null when no network is active and connected, or when it is neither Wi-Fi nor
		// mobile.
		String netWorkType = null;
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			int networkType = networkInfo.getType();
			if (networkType == ConnectivityManager.TYPE_WIFI) {
				netWorkType = "WIFI";
			} else if (networkType == ConnectivityManager.TYPE_MOBILE) {
				// For mobile networks the subtype replaces the type, and the switch maps it to a
				// generation label.
				networkType = networkInfo.getSubtype();
				String strSubTypeName = networkInfo.getSubtypeName();
				switch (networkType) {
				case TelephonyManager.NETWORK_TYPE_1xRTT:
				case TelephonyManager.NETWORK_TYPE_EDGE:
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_CDMA:
				case TelephonyManager.NETWORK_TYPE_IDEN:
					netWorkType = "2G";
					break;
				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_EHRPD:
				case TelephonyManager.NETWORK_TYPE_HSPAP:
					netWorkType = "3G";
					break;
				case TelephonyManager.NETWORK_TYPE_LTE:
					netWorkType = "4G";
					break;
				default:
					// Unlisted subtypes fall back to their name: three names count as 3G, and any
					// other name is returned unchanged.
					if (strSubTypeName.equalsIgnoreCase("TD-SCDMA")
							|| strSubTypeName.equalsIgnoreCase("WCDMA")
							|| strSubTypeName.equalsIgnoreCase("CDMA2000")) {
						netWorkType = "3G";
					} else {
						netWorkType = strSubTypeName;
					}
					break;
				}
			}
		}

		return netWorkType;
	}
	
	
	
	public String getAngleDecribe(String angle) {
		// angle is whole degrees as text and parseInt throws on anything else. Each of eight
		// 45-degree sectors is centred on its heading, so 100 gives 东 (68 to 112). Values outside
		// 0 to 360 fall through to 北.
		int angleInt = Integer.parseInt(angle);
		if (0 <= angleInt && angleInt <= 22 || 338 <= angleInt
				&& angleInt <= 360) {
			return "北";
		} else if (23 <= angleInt && angleInt <= 67) {
			return "东北";
		} else if (68 <= angleInt && angleInt <= 112) {
			return "东";
		} else if (113 <= angleInt && angleInt <= 157) {
			return "东南";
		} else if (158 <= angleInt && angleInt <= 202) {
			return "南";
		} else if (203 <= angleInt && angleInt <= 247) {
			return "西南";
		} else if (248 <= angleInt && angleInt <= 292) {
			return "西";
		} else if (293 <= angleInt && angleInt <= 337) {
			return "西北";
		}
		return "北";
	}


	public JSONObject infoToJson(String info){
		JSONObject json = new JSONObject();
		// info must be non-null, since this split runs before the try; fields 0 to 6 are copied as
		// they are and field 7 holds six bracketed groups.
		String[] array = info.split("\\*");
		try {
			json.put("vehid", array[0]);
			json.put("plate", array[1]);
			json.put("vehtype", array[2]);
			
			json.put("tertype", array[3]);
			json.put("groupid", array[4]);
			json.put("groupname", array[5]);
			
			json.put("msgid", array[6]);
			
			// Splitting on ",[" turns "[lon:1,...,gpstime:12:30:05],[s],[a],[d],[x],[e]" into six
			// parts; removing ] and splitting the first part on commas then yields the seven
			// position pairs, with the leading [ still on lon.
			String[] array2 = array[7].split(",\\[");
			String[] array3 = array2[0].replaceAll("\\]", "").split(",");
			
			// Each pair keeps only the piece after its first colon, so "[lon:1" gives 1 despite
			// the leftover bracket.
			json.put("lon", array3[0].split(":")[1]);
			json.put("lat", array3[1].split(":")[1]);
			json.put("speed", array3[2].split(":")[1]);
			json.put("angle", array3[3].split(":")[1]);
			json.put("mileage", array3[4].split(":")[1]);
			json.put("highage", array3[5].split(":")[1]);
			// gpstime keeps everything after the first colon, so a time such as 12:30:05 stays
			// whole instead of being cut at its second colon.
			json.put("gpstime", array3[6].substring(array3[6].indexOf(":")+1, array3[6].length()));
			
			
			// The last five groups arrive as "s]" and the like; removing ] leaves their bare text,
			// the opening [ having been consumed by the split.
			String state = array2[1].replaceAll("\\]", "");
			json.put("state", state);
			
			
			String alarm = array2[2].replaceAll("\\]", "");
			json.put("alarm", alarm);
			
			
			String drivestate = array2[3].replaceAll("\\]", "");
			json.put("drivestate", drivestate);
			
			
			String sensor = array2[4].replaceAll("\\]", "");
			json.put("sensor", sensor);
			
			
			String expand = array2[5].replaceAll("\\]", "");
			json.put("expand", expand);
			
		} catch (Exception e) {
			LogSwitch.e(TAG, "infoToJson", "Exception", e);
			// A missing field, a pair without a colon or a JSON error is logged and returns null
			// rather than a partly filled object.
			json = null;
		}

		return json;
	}
	
	
	public String getAlarmInfo(String alarm){
		LogSwitch.i(TAG, "getAlarmInfo", "--alarm="+alarm);
		// alarm is a comma-separated list of indexes into the table below, so "1,3" gives "紧急报警
		// 超速报警 " with a trailing space. Index 0 maps to an empty entry. An index above 48, a
		// negative one or a non-numeric piece throws, and so does an empty alarm.
		String info = "";
		String[] alarmInfoArray = {	"", "紧急报警", "超速预警",
									"超速报警", "疲劳驾驶预警", "疲劳驾驶",
									"GPS模块故障", " GPS天线开路", "GPS天线短路", 
									"终端主电源欠压", "终端主电源掉电", "终端LCD或显示器故障",
									"TTS模块故障", "摄像头故障", "道路运输证IC卡模块故障",
									"当天累计驾驶超时", "入区域报警", "进出路线",
									"路段行驶时间不足", "路线偏离报警", "车辆VSS故障",
									"车辆油量异常", "车辆被盗", "车辆非法点火",
									"车辆非法位移", "碰撞预警", "侧翻预警",
									"非法开门报警", "出区域报警", "分段限速",
									"进入该线路报警", "区域排班数据", "非法卸料报警",
									"区域时间", "碰撞报警", "防拆除报警",
									"掉电报警", "天线开路报警", "超出区域报警",
									"上线报警", "行驶报警", "停车报警",
									"出省报警", "进区域报警", "出区域报警",
									"偏离路线报警", "进入路线报警", "分段限速报警",
									"区域超速报警"
		};
		
		String[] alarmInfoNum = alarm.split(",");
		for (int i = 0; i < alarmInfoNum.length; i++) {
			info += alarmInfoArray[Integer.parseInt(alarmInfoNum[i])]+" ";
		}
		return info;
	} 
	
	/**
	 * 获取旋转动画
	 */
	public Animation getRotateAnimation(Context context){
		// Loads the app's sw_rotate animation and replaces its interpolator with a linear one, so
		// it runs at constant speed.
		Animation operatingAnim = AnimationUtils.loadAnimation(context, R.anim.sw_rotate);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		return operatingAnim;
	}
	
	
	
	/**
	 * 软件名称
	 */
	public String getSoftName(Context context){
		// Stays null if the package lookup fails, whereas getSoftVersion falls back to an empty
		// string.
		String softName = null;
		try {
			PackageManager packageManage = context.getApplicationContext().getPackageManager();
			ApplicationInfo applicationInfo = packageManage.getApplicationInfo(context.getPackageName(), 0);
	        softName = (String)packageManage.getApplicationLabel(applicationInfo);
	    } catch (PackageManager.NameNotFoundException e) {
            LogSwitch.e(TAG, "getSoftName", "NameNotFoundException",e);
        }
		return softName;
	}
	
	/**
	 * 软件版本号
	 */
	public String getSoftVersion(Context context){
		String version = "";
		try {
			PackageManager  packageManage = context.getPackageManager();
			PackageInfo packInfo = packageManage.getPackageInfo(context.getPackageName(),0);
			version = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
            LogSwitch.e(TAG, "getSoftVersion", "NameNotFoundException",e);
		}
		return version;
	}
	
	/**
	 * 软件版本号 int类型
	 */
	public int getSoftVersionInt(Context context){
		String version = "";
		try {
			PackageManager  packageManage = context.getPackageManager();
			PackageInfo packInfo = packageManage.getPackageInfo(context.getPackageName(),0);
			version = packInfo.versionName;
			// Every non-digit is stripped, so 1.2.10 becomes 1210; if the lookup fails, version
			// stays empty and parseInt throws NumberFormatException.
			version = version.replaceAll("[^0-9]", "");
		} catch (PackageManager.NameNotFoundException e) {
            LogSwitch.e(TAG, "getSoftVersion", "NameNotFoundException",e);
		}
		return  Integer.parseInt(version);
	}
	
	/**
	 * 获得屏幕分辨率
	 */
	public String getScreenSize(Context context){
		LogSwitch.v(TAG, "getScreenSize", null);
		DisplayMetrics dm = new DisplayMetrics();
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The result is the physical pixels, a run of spaces, then the dp sizes from dividing by
		// density and truncating: 1080x1920 at density 3.0 gives 1080x1920 followed by 360x640.
		String screenSize = dm.widthPixels+"x"+dm.heightPixels;
		
		//dp  真实像素除以厂家在设备配置中配置了该设备上 1dp 代表多少真实像素
		float density = context.getResources().getDisplayMetrics().density;
		screenSize += "      "+(int)(dm.widthPixels/density);
		screenSize += "x"+(int)(dm.heightPixels/density);
		LogSwitch.v(TAG, "getScreenSize", "屏幕分辨率:"+screenSize);
		return screenSize;
	}

	
	/**
	 * 判断GPS是否开启
	 * @param context
	 * @return true 表示开启
	 */
	public boolean isGPSOpen(Context context) {
	    LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
	    // Reports only whether the GPS provider is enabled; other location providers are not
	    // consulted.
	    boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	    return gps;
	}
	
	
	/**
	 * 字符串换行
	 * 
	 * @param mLength:每行字符数
	 * @param content:字符串内容
	 */
	public String lengthDivision(int mLength,String content) {
		// Cuts content into mLength-character lines joined by newlines, with none after the last,
		// so 4 and "abcdefghij" give abcd, efgh and ij. Empty content returns null, and mLength 0
		// throws ArithmeticException.
		String result=null;
		int length=0;
		String idStr =null;
		// The line count is a ceiling division: 10 characters at 4 per line give 2 with a
		// remainder, hence 3.
		if(content.length()%mLength!=0){//字符总长度不能被每行字符数整除则多一行
			length = content.length()/mLength+1;
		}else{
			length = content.length()/mLength;
		}
		for(int i=0;i<length;i++){
			if(content.length()>0){//字符总长度大于零
				int min;
				if(content.length()>mLength){//超过每行字符数就截取一行，否则全截取
					min=mLength;
				}else{
					min=content.length();
				}
				idStr = content.substring(0,min);
				// content is shortened after each cut so the next pass starts at the remaining
				// text.
				content = content.substring(min);
			}
			if(result==null){
				if(i!=length-1){
					result=idStr+"\n";
				}else{
					result=idStr;
				}
			}else{
				if(i!=length-1){
					result+=idStr+"\n";
				}else{
					result+=idStr;
				}
			}
		}
		return result;
	}

	/**
	 * 调整大小
	 */
	public Bitmap fitMarker(BitmapDrawable bd, int displayWidth) {
		Bitmap BitmapOrg = bd.getBitmap();

		int width = BitmapOrg.getWidth();
		int height = BitmapOrg.getHeight();

		// Only width sets the scale, and the same factor is applied to height to keep the aspect
		// ratio: displayWidth 1080 gives 72 px, so a 144-px-wide marker is halved.
		int newWidth = displayWidth / 15;

		float scaleWidth = ((float) newWidth) / width;

		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleWidth);
		return Bitmap.createBitmap(BitmapOrg, 0, 0, width, height, matrix, true);
	}
}
