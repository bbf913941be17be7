/*
 * Checks the app's own signing certificate and sets UserKey.isDeveloping, the flag that gates all
 * LogSwitch output. isRight scans installed packages for this app's package name, builds an X.509
 * certificate from that package's first signature, and compares its serial number, as a decimal
 * string, with three fixed values.
 */
package com.galravio.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.galravio.data.UserKey;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

public class VerifySign {
	private final Context context;
	private final String TAG = this.getClass().getSimpleName();
	
	public VerifySign(Context context){
		this.context = context;
	}
	
	/**
	 * @return true 是正确的 ,false 是错误的
	 */
	public boolean isRight(){
		
		//获取安装的所有应用
		List<PackageInfo> appList = context.getPackageManager().getInstalledPackages(PackageManager.GET_SIGNATURES);
		
		try {
			for (PackageInfo packageInfo : appList) {
				String name = packageInfo.packageName;
				if(name.equals(context.getPackageName())){
					CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
					
					byte[] cert = packageInfo.signatures[0].toByteArray();
					//生成签名信息的证书
					X509Certificate x509Cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(cert));
					
					//获取自己的key
					String myKey = x509Cert.getSerialNumber().toString().trim();
					LogSwitch.e(TAG, "isRight", "The key is ="+myKey);
					// One of three known serials sets the flag and continues the loop. Any other
					// serial or any exception returns false. If no package matches, true is
					// returned with the flag unchanged.
					if(myKey.equals("546407758")){
						UserKey.isDeveloping = false;
						continue;
					}else if(myKey.equals("1128365561")){
						UserKey.isDeveloping = true;
						continue;
					}else if(myKey.equals("2064217196")){
						UserKey.isDeveloping = false;
						continue;
					}else{
						return false;
					}
				}
			}
		} catch (Exception e) {
			LogSwitch.e(TAG, "isRight", "Exception",e);
			return false;
		}
		return true;
	}
	
	
}
