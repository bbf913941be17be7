/*
 * Shows a street-view panorama centred on the coordinates passed in the intent, with the vehicle
 * plate shown and the address filled in later by reverse geocoding. The panorama's three listener
 * callbacks drive a control panel's fade-in and fade-out. A scene change marks loading as
 * unfinished and fades the panel in. A successful finish marks it finished and fades it out. A
 * failed finish shows the no-street image instead. Camera moves either bring the panel back or
 * restart its fade-out. The finished flag is shared by these callbacks and by the end handler of
 * the appear animation.
 */
package com.activity.home;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.galravio.amap.GeoCoder;
import com.galravio.interfas.CoderResult;
import com.galravio.vmparty.R;
import com.tencent.tencentmap.streetviewsdk.StreetViewPanorama;
import com.tencent.tencentmap.streetviewsdk.StreetViewPanoramaCamera;
import com.tencent.tencentmap.streetviewsdk.StreetViewPanoramaView;

public class StreetActivity extends Activity implements StreetViewPanorama.OnStreetViewPanoramaChangeListener ,StreetViewPanorama.OnStreetViewPanoramaFinishListner,
	StreetViewPanorama.OnStreetViewPanoramaCameraChangeListener,View.OnClickListener{

	private StreetViewPanoramaView mPanoramaView;
	private StreetViewPanorama mPanorama;
	private Animation controlAppear;
	private Animation controlVanish;
	private RelativeLayout mControlPanel;
	private TextView vehplate,vehaddress,back;
    /**
     * Built from the intent's "lat" and "lon" strings; getAddress reads it to look up the address.
     */
    private LatLng latlng;
    private String lon,lat;
    private ImageView nostreet;
    /**
     * True only from a successful OnStreetViewPanoramaFinish until the next
     * onStreetViewPanoramaChange.
     */
    private boolean streetViewPanoramaState = false;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_street);
		init();
	}
	
	private void init(){
		vehplate = (TextView)findViewById(R.id.activity_street_vehicle_plate);
		vehaddress = (TextView)findViewById(R.id.activity_street_vehicle_address);
		mPanoramaView = (StreetViewPanoramaView) findViewById(R.id.panorama_view);
		mPanorama = mPanoramaView.getStreetViewPanorama();
		// Both extras must be present and parse as decimals; Double.parseDouble throws on null or
		// malformed text, so a bad intent fails in onCreate.
		lon = getIntent().getStringExtra("lon");
		lat = getIntent().getStringExtra("lat");
		// LatLng takes latitude first, then longitude, the same order setPosition uses below.
		latlng = new LatLng(Double.parseDouble(lat),Double.parseDouble(lon));
		vehplate.setText("车牌:"+getIntent().getStringExtra("plate"));
		vehaddress.setText("地址:加载中...");
		mPanorama.setPosition(Double.parseDouble(lat),Double.parseDouble(lon)); // 设置街景图的中心位置
		mPanorama.setOnStreetViewPanoramaChangeListener(this);
		mPanorama.setOnStreetViewPanoramaFinishListener(this);
		mPanorama.setOnStreetViewPanoramaCameraChangeListener(this);
		mControlPanel = (RelativeLayout) findViewById(R.id.layout_orientation_panel);
		mControlPanel.setAnimationCacheEnabled(true);
		mControlPanel.setPersistentDrawingCache(RelativeLayout.PERSISTENT_ANIMATION_CACHE);
		back = (TextView)findViewById(R.id.activity_street_textview_back);
		back.setOnClickListener(this);
		nostreet = (ImageView)findViewById(R.id.activity_street_img_bg);
		
		//全景视图设置
		mPanorama.setPanningGesturesEnabled(true); //启用/停用拖拽手势
		mPanorama.setIndoorGuidanceEnabled(false); //启用/停用室内目录  
    	mPanorama.setStreetGalleryEnabled(false);// 设置是否启用街景画廊  
    	mPanorama.setScenceNameEnabled(false); // 是否显示场景标注  
    	mPanorama.setIndoorLinkPoiEnabled(false); // 是否支持从室内西景带POI标注到室内  
    	mPanorama.setUserNavigationEnabled(true);// 是否支持街景开始用户导航  
    	mPanorama.setZoomGesturesEnabled(true);
    	mPanorama.setStreetNamesEnabled(true); //设置是否启用街景标签
		// The listeners registered above use controlAppear and controlVanish, which are assigned
		// only by this call.
		setAnimation();
		getAddress();
	}
	
	/**
	 * The address arrives later through the CoderResult callback, which replaces the "加载中..."
	 * placeholder; nothing happens if latlng is null.
	 */
	public void getAddress() {
		if(latlng!=null){
			new GeoCoder(this, latlng, new CoderResult() {  
                public void address(String address, String city_code) {
                    // A null result is replaced with failure text, so the label always leaves the
                    // loading state.
                    if (address == null) {
                    	address = "获取地址失败...";
                    }
                    String newstr="",payname ="";
                    // Copies the string one character at a time, giving the same text as the
                    // input.
                    for(int i=0;i<address.length();i++){
                    	newstr = address.substring(i, i+1);
                    	payname += newstr;
                    }
                    // Drops one trailing newline only, e.g. "Road 5\n" becomes "Road 5"; "Road
                    // 5\n\n" keeps one newline.
                    if(payname.endsWith("\n")){
                    	payname = payname.substring(0, payname.length()-1);
                    }
                    vehaddress.setText("地址:"+payname);
                }
            });
		}
	}
	
	private void setAnimation() {
		controlAppear = AnimationUtils.loadAnimation(this,R.anim.control_appear);
        controlAppear.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				mControlPanel.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				// If loading finished while the panel was fading in, the vanish animation is
				// attached so the panel hides again.
				if (isStreetViewPanoramaFinish()){
					mControlPanel.setAnimation(controlVanish);
				}
			}});
	        
        controlVanish = AnimationUtils.loadAnimation(this, R.anim.control_vanish);
        controlVanish.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				// GONE is the state the callbacks test to decide whether to replay controlAppear.
				mControlPanel.setVisibility(View.GONE);
			}});

    }
	
	private void setStreetViewPanoramaState(boolean panoramaState) {
		streetViewPanoramaState = panoramaState;
	}
	 
	private boolean isStreetViewPanoramaFinish() {
		return streetViewPanoramaState;
	}
    	@Override
    	public void OnStreetViewPanoramaFinish(boolean isSuccess) {
    		Log.i("change", "panorama finish");
    		// On success the flag is set before the fade-out starts, so a later appear animation
    		// that ends will queue the fade-out again.
    		if(isSuccess){
    		setStreetViewPanoramaState(true);
    		mControlPanel.startAnimation(controlVanish);
    		}else{
    			nostreet.setVisibility(View.VISIBLE);
    		}
    	}
    	@Override
    	public void onStreetViewPanoramaChange(String panoramaId) {
    		// Clearing the flag stops controlAppear's end handler from hiding the panel while the
    		// new scene loads.
    		setStreetViewPanoramaState(false);
	        if (mControlPanel.getVisibility() == View.GONE) {
	            mControlPanel.startAnimation(controlAppear);
	        }
    	}
    	
    	@Override
		public void onStreetViewPanoramaCameraChange(StreetViewPanoramaCamera arg0) {
			// All view and animation work is posted to the UI thread, whatever thread the SDK
			// calls from.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (mControlPanel.getVisibility() == View.GONE) {
	                    mControlPanel.startAnimation(controlAppear);
	                } else {
	                	// A visible panel has controlVanish restarted from its beginning. While
	                	// that is the panel's running animation, the GONE at its end is pushed
	                	// back.
	                	controlVanish.reset();
	                	controlVanish.start();
	                }
				}
			});
		}

		@Override
		public void onClick(View v) {
			// Only the back label is handled; tapping it closes the activity.
			switch (v.getId()) {
			case R.id.activity_street_textview_back:
				finish();
				break;

			}
		}
}
