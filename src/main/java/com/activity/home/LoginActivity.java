/*
 * Runs a login screen. On creation it starts a background exception-mail task, asks a version
 * server whether a newer build exists, then sizes the widgets from the screen and prefills the
 * form from a JSON array of saved users passed in the launching intent. A login tap checks that
 * account, password and invite code are non-empty. When the invite changed or no saved user
 * exists, it first fetches the login and center server addresses into UserKey, then userLogin
 * sends the credentials. On success the user record goes to QueryData if saving is on, and
 * MonitorActivity starts.
 */
package com.activity.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galravio.adapter.LoginAdapter;
import com.galravio.data.QueryData;
import com.galravio.data.UserKey;
import com.galravio.interfas.HttpResult;
import com.galravio.interfas.LoginResult;
import com.galravio.mail.SendMail;
import com.galravio.net.HttpRequest;
import com.galravio.utils.LogSwitch;
import com.galravio.utils.ToastUtil;
import com.galravio.utils.Tools;
import com.galravio.vmparty.R;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 登陆界面
 */

public class LoginActivity extends Activity implements OnClickListener {
	private ImageView ivIcon;
	private TextView tvLogin, textViewCancle, textViewState, textViewButton;
	private ImageView ivLogin, dropdown, imageViewButton;
	private RelativeLayout layoutLogin;
	private EditText etAccount, etPassword, etInvite;
	private LinearLayout layoutAccount, layoutPwd, layoutInvite;
	/**
	 * Saved users parsed from the intent extra, each element a JSON string; the last prefills the
	 * form, and the dropdown lists every element that has an account.
	 */
	private JSONArray arrayobject;
	/**
	 * Saved or newly built user record; while it is null, every login tap first queries the invite
	 * endpoint.
	 */
	private JSONObject objectUser;
	/**
	 * Set true by the text watcher when the invite text differs from the saved record; once true,
	 * each later login tap re-queries the invite endpoint.
	 */
	private boolean isInviteChanged;
	private View autologin, savauser;
	/**
	 * String flags holding "yes" or "no"; turning auto-login on also forces saving on, and isAuto
	 * is written into the saved record as its state field.
	 */
	private String isAuto = "no";
	private String isSava = "yes";
	private ListView mListview;
	private LoginAdapter loginAdapter;
	private int dis_width, dis_height;
	/**
	 * Index 0 is the size for an empty field and index 1 the size once text is typed; initData
	 * fills both.
	 */
	private float[] textSize;
	private final Context context;
	private final String TAG;
	private View view_updata;
	private PopupWindow windowUpdate;
	private final int Key_AppDownload = 3;
	/**
	 * Third comma-separated field of the update response, later handed to the downloader.
	 */
	private String addressAPK;
	private Intent installIntent;
	/**
	 * Set when the update popup is dismissed, so that a download finishing afterwards does not
	 * open the installer on its own.
	 */
	private boolean isExit;
	/**
	 * Last invite endpoint response; on a successful login its server addresses and image paths
	 * are copied into the saved record.
	 */
	private JSONObject objectInvite;
	private List<String> list = new ArrayList<>();
	private PopupWindow popupWindow;

	/**
	 * Both finals are set here, before any field initializer callback can run, so the anonymous
	 * listeners below can use context as this activity.
	 */
	public LoginActivity() {
		TAG = this.getClass().getSimpleName();
		context = this;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: initWidget creates windowUpdate, which checkUpdate may show, and the
		// views and screen sizes that initData reads.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		/** 发送异常信使 */
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the main thread so the mail task cannot block activity startup.
				new SendMail(context).sendException();
			}
		}).start();
		initWidget();
		checkUpdate();
		initData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ToastUtil.show(context, null);
	}

	/**
	 * 初始化所有控件
	 */
	private void initWidget() {
		// Only looks up views and builds the update popup; all sizing happens later in initData.
		view_updata = findViewById(R.id.view_updata);
		ivIcon = (ImageView) findViewById(R.id.activity_login_imageview_icon);
		layoutAccount = (LinearLayout) findViewById(R.id.activity_login_layout_accout);
		layoutPwd = (LinearLayout) findViewById(R.id.activity_login_layout_pwd);
		layoutInvite = (LinearLayout) findViewById(R.id.activity_login_layout_invite);
		etAccount = (EditText) findViewById(R.id.activity_login_edittext_account);
		etPassword = (EditText) findViewById(R.id.activity_login_edittext_password);
		etInvite = (EditText) findViewById(R.id.activity_login_edittext_invite);
		autologin = findViewById(R.id.activity_login_view_autologin);
		savauser = findViewById(R.id.activity_login_view_user);
		dropdown = (ImageView) findViewById(R.id.dropdown);
		// For one build name the invite row is hidden and a fixed code is prefilled, so the
		// non-empty invite check still passes.
		if (getResources().getString(R.string.myname).equals("DemoApp")) {
			layoutInvite.setVisibility(View.GONE);
			etInvite.setText("DEMO01");
		}
		layoutLogin = (RelativeLayout) findViewById(R.id.activity_login_layout_login);
		tvLogin = (TextView) findViewById(R.id.activity_login_textview_login);
		ivLogin = (ImageView) findViewById(R.id.activity_login_imageview_loading);

		Tools tools = new Tools();
		// Screen size without the status bar; every widget size in initData is derived from these
		// two values.
		int[] displayPx = tools.getDisplayPxWithoutStateBar(context);
		dis_width = displayPx[0];
		dis_height = displayPx[1];

		View view = LinearLayout.inflate(context, R.layout.layout_update, null);
		// Full-screen focusable popup that stays hidden until checkUpdate finds a newer version.
		windowUpdate = new PopupWindow(view, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, true);		
		windowUpdate.setOutsideTouchable(false);
		windowUpdate.setFocusable(true);
		windowUpdate.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_trans));
		windowUpdate.setContentView(view);
		// Any dismissal, whether from the cancel text or the back key, finishes the activity, so
		// the login screen cannot be used while an update is pending.
		windowUpdate.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				isExit = true;
				finish();
			}
		});
		textViewCancle = (TextView) view.findViewById(R.id.layout_update_textview_cancle);
		textViewCancle.setOnClickListener(this);
		textViewState = (TextView) view.findViewById(R.id.layout_update_textview_update);
		textViewButton = (TextView) view.findViewById(R.id.layout_update_textview_button);
		imageViewButton = (ImageView) view.findViewById(R.id.layout_update_imageview_button);
		imageViewButton.setOnClickListener(this);
	}

	/**
	 * 初始化所有数据
	 */

	private void initData() {
		/** 窗名(logo)样式设置-1 */
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) ivIcon.getLayoutParams();
		// Integer division runs first: a width of 1080 gives 1080 / 3 = 360, then 360 * 2 = 720,
		// so the logo becomes 1080 by 720.
		linearParams.width = dis_width;
		linearParams.height = dis_width / 3 * 2;
		ivIcon.setLayoutParams(linearParams);

		/** 账号样式设置-1 */
		LinearLayout.LayoutParams linearParamsuer = (LinearLayout.LayoutParams) layoutAccount.getLayoutParams();
		linearParamsuer.width = LinearLayout.LayoutParams.FILL_PARENT;
		// A height of 1800 gives rows of 120 px, and the same height is reused for the password,
		// invite and login rows.
		linearParamsuer.height = dis_height / 15;
		layoutAccount.setLayoutParams(linearParamsuer);
		/** 下拉列表按钮样式设置 */
		LinearLayout.LayoutParams linearParamsdrop = (LinearLayout.LayoutParams) dropdown.getLayoutParams();
		linearParamsdrop.width = dis_width / 24;
		linearParamsdrop.height = dis_height / 24;
		dropdown.setLayoutParams(linearParamsdrop);
		/** 密码样式设置 */
		LinearLayout.LayoutParams linearParamspwd = (LinearLayout.LayoutParams) layoutPwd.getLayoutParams();
		linearParamspwd.width = LinearLayout.LayoutParams.FILL_PARENT;
		linearParamspwd.height = dis_height / 15;
		layoutPwd.setLayoutParams(linearParamspwd);

		/** 邀请码样式设置 */
		LinearLayout.LayoutParams linearParamsInvite = (LinearLayout.LayoutParams) layoutInvite.getLayoutParams();
		linearParamsInvite.width = LinearLayout.LayoutParams.FILL_PARENT;
		linearParamsInvite.height = dis_height / 15;
		layoutInvite.setLayoutParams(linearParamsInvite);
		/** 自动登陆样式设置 */
		RelativeLayout.LayoutParams linearParamsauto = (RelativeLayout.LayoutParams) autologin.getLayoutParams();
		// Checkbox side is a height divided by 24; for 1800 that is 1800 / 12 / 2 = 75 px.
		linearParamsauto.width = dis_height / 12 / 2;
		linearParamsauto.height = dis_height / 12 / 2;
		autologin.setLayoutParams(linearParamsauto);
		/** 保存用户样式设置 */
		RelativeLayout.LayoutParams linearParamssave = (RelativeLayout.LayoutParams) savauser.getLayoutParams();
		linearParamssave.width = dis_height / 12 / 2;
		linearParamssave.height = dis_height / 12 / 2;
		savauser.setLayoutParams(linearParamssave);
		autologin.setOnClickListener(this);
		savauser.setOnClickListener(this);

		dropdown.setOnClickListener(this);

		/** 登陆样式设置 */
		LinearLayout.LayoutParams linearParamslogin = (LinearLayout.LayoutParams) layoutLogin.getLayoutParams();
		linearParamslogin.height = dis_height / 15;
		layoutLogin.setLayoutParams(linearParamslogin);
		// For a height of 1800 the row is 120 px, and 120 / 2.5 = 48, so the label text is 48 px.
		tvLogin.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) ((dis_height / 15) / 2.5));
		ivLogin.setVisibility(View.GONE);
		/** 设置登陆监听事件 */
		final HttpRequest httpRequest = new HttpRequest(context);
		layoutLogin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = etAccount.getText().toString();
				if (content.length() == 0) {
					ToastUtil.show(context, "请输入您的用户名");
				} else {
					content = etPassword.getText().toString();
					if (content.length() == 0) {
						ToastUtil.show(context, "请输入您的密码");
					} else {
						content = etInvite.getText().toString();
						if (content.length() == 0) {
							ToastUtil.show(context, "请输入邀请码");
						} else {
							// The invite check runs only when the invite was edited or no saved
							// record exists; otherwise the server addresses loaded from the intent
							// are reused.
							if (isInviteChanged || objectUser == null) {
								String address = "http://app.vendor.example/";
								// The trimmed invite text is appended to the query without URL
								// encoding.
								address += "v1/Invite?Invite="+ etInvite.getText().toString().trim();
								httpRequest.doSend(address, new HttpResult() {
									@Override
									public void result(int requestCode,	String content) {
										/**
										 * 融合中心地址，登陆服务器地址，验证邀请码地址，都是一个返回的
										 */
										if (requestCode == HttpRequest.HTTP_DONE && content.length() > 0) {
											// One response supplies the login server, the center
											// server and the relative paths of the two images.
											try {
												objectInvite =new JSONObject(content);
												// 登陆服务器地址
												UserKey.AddressLoginServer = objectInvite.optString("web");
												// 融合中心服务器
												UserKey.AddressRealServer = objectInvite.optString("center");
												
												//根据服务器返回的启动图片地址和登陆图片地址加载图片
												String urlLoad = objectInvite.optString("load");
												// Image paths arrive relative, so each is prefixed
												// with the same base host used for the invite
												// request.
												urlLoad = "http://app.vendor.example/"+ urlLoad;
												List<String> address = new ArrayList<>();
												address.add(urlLoad);
												
												String urlLogin = objectInvite.optString("login");
												urlLogin = "http://app.vendor.example/"+ urlLogin;
												// userLogin is called only after
												// UserKey.AddressLoginServer is set, because it
												// builds its URL from that value; the image download
												// gets a null callback, so its outcome is ignored
												// here.
												address.add(urlLogin);

												/** 如果是密码错误也会先把参数先初始化 */
												userLogin();
												/** 顺带把登陆图标下载下来 */
												new HttpRequest(context).downLoadFile(address, 0, null);
												
											} catch (Exception e) {
												LogSwitch.e(TAG, "result","Exception", e);
												ToastUtil.show(context, "连接失败");
											}
										} else {
											// Failure comes before userLogin disables the fields,
											// so only the button label and spinner need restoring.
											ToastUtil.show(context, "连接失败");
											tvLogin.setText("登录");
											ivLogin.setVisibility(View.GONE);
										}
									}
								});

							} else {
								userLogin();// 邀请码未变，直接登录
							}
						}
					}
				}
			}
		});
		textSize = new float[2];
		// Integer division: a height of 1800 gives 120 / 6 = 20 and 120 / 5 = 24, which
		// setTextSize treats as scaled pixels.
		textSize[0] = (dis_height / 15) / 6;
		textSize[1] = (dis_height / 15) / 5;
		etAccount.addTextChangedListener(watcher);
		etPassword.addTextChangedListener(watcher);
		// The extra holds a JSON array string of saved users; the last element is taken as the
		// most recent.
		String user = getIntent().getStringExtra("intent");
		try {
			if (user != null) {
				savauser.setBackgroundResource(R.drawable.choice);
				isSava = "yes";
				arrayobject = new JSONArray(user);
				String username = arrayobject.getString(arrayobject.length() -1);
				objectUser = new JSONObject(username);
				etInvite.setText(objectUser.optString("invite"));
				etAccount.setText(objectUser.optString("account"));
				etAccount.setSelection(etAccount.getText().toString().length());
				etPassword.setText(objectUser.optString("pwd"));
				// A missing state key or any value other than yes leaves auto-login off.
				if (!(objectUser.has("state") && objectUser.optString("state").equals("yes"))) {
					autologin.setBackgroundResource(R.drawable.unchoice);
					isAuto = "no";
				} else {
					autologin.setBackgroundResource(R.drawable.choice);
					isAuto = "yes";
					// 当前自动登陆被选中，默认保存密码为真
					isSava = "yes";
				}
				//请登录服务，初始化相应地址
				UserKey.AddressLoginServer = objectUser.optString("web");
				// Loads the stored addresses into UserKey so that userLogin can run without
				// another invite query.
				UserKey.AddressRealServer = objectUser.optString("center");				
				Drawable loginImage = null;
				String loginimg = objectUser.optString("loginimg");
				// Keeps only the part after the last slash; with no slash lastIndexOf returns -1,
				// so the whole string is kept.
				loginimg = loginimg.substring(loginimg.lastIndexOf("/") + 1,
						loginimg.length());
				String filename = "apk";
				String sdStatus = Environment.MEDIA_MOUNTED;
				if (Environment.getExternalStorageState().equals(sdStatus)) {
					String path = Environment.getExternalStorageDirectory()
							.toString();
					path += "/" + context.getPackageName() + "/" + filename
							+ "/";
					// createFromPath returns null when the file cannot be decoded, in which case
					// the logo keeps its layout image.
					loginImage = BitmapDrawable
							.createFromPath(path + loginimg);
				}
				if (loginImage != null) {
					ivIcon.setImageDrawable(loginImage);
				}
			}
			// The invite watcher is attached only after the prefill, so the setText above does not
			// mark the invite as changed.
			etInvite.addTextChangedListener(watcher);
		} catch (Exception e) {
			LogSwitch.e(TAG, "initData", "Exception", e);
		}
	}

	/**
	 * 登陆函数
	 */
	private void userLogin() {
		/** 开始登陆动画 */
		ivLogin.setVisibility(View.VISIBLE);
		// The spinner shows and all inputs plus the login row are disabled until httpResult or
		// getLoginResult re-enables them.
		ivLogin.setAnimation(new Tools().getRotateAnimation(context));
		ivLogin.animate();
		ToastUtil.show(context, "登录中,请稍后");
		tvLogin.setText("登录中");
		etAccount.setEnabled(false);
		etPassword.setEnabled(false);
		etInvite.setEnabled(false);
		layoutLogin.setEnabled(false);
		String address = UserKey.AddressLoginServer;
		// Account and password are URL-encoded before being placed in the query string.
		String transcodingname = URLEncoder.encode(etAccount.getText().toString());
		String transcodingpwd = URLEncoder.encode(etPassword.getText().toString());
		// The path is appended directly to the stored server address, so that address must end
		// where the path should start.
		address += "validate?user=" + transcodingname;
		address += "&psw=" + transcodingpwd;
		new HttpRequest(context).doSend(address, httpResult);
	}

	/**
	 * 登陆结果 --- 成功则保存用户的相关信息
	 */
	private HttpResult httpResult = new HttpResult() {
		@Override
		public void result(int requestCode, String content) {
			/** 无论成功失败都把登陆动画取消 */
			ivLogin.clearAnimation();
			// The spinner is cleared for every result code, including failures.
			ivLogin.setVisibility(View.GONE);
			if (requestCode == HttpRequest.HTTP_DONE) {//返回正确
				// On a server error getLoginResult itself shows the message and re-enables the
				// inputs, so nothing more is done here.
				if (getLoginResult(content)) {
					try {
						if (objectUser == null) {
							objectUser = new JSONObject();
						}
						objectUser.putOpt("account",etAccount.getText().toString().trim());
						objectUser.putOpt("pwd",etPassword.getText().toString().trim());
						objectUser.putOpt("invite", etInvite.getText().toString().trim());
						// objectInvite stays null when login reused the saved record, whose
						// addresses are already present in objectUser.
						if (objectInvite != null) {
							objectUser.putOpt("center",objectInvite.optString("center"));
							objectUser.putOpt("web",objectInvite.optString("web"));
							objectUser.putOpt("loadimg",objectInvite.optString("load"));
							objectUser.putOpt("loginimg",objectInvite.optString("login"));
						}
						/** 保存用户的登陆记录 */
						if (isSava.equals("yes")) {
							content = objectUser.toString();
							if (content != null) {
								// Drops the closing brace and appends the state field, so
								// {"account":"a"} with auto-login off becomes
								// {"account":"a","state":"no"}.
								content = content.substring(0,content.length() - 1);
								content += ",\"state\"" + ":" + "\"" + isAuto + "\"}";
								QueryData queryData = new QueryData(context);
								String account =etAccount.getText().toString().trim();
								// The record is stored in the User table keyed by the trimmed
								// account; the dropdown later reads it back with selectLast.
								queryData.update("User", account, content);
							}
						}
					} catch (Exception e) {
						LogSwitch.e(TAG, "result", "Exception", e);
					}
					Intent intent = new Intent();
					intent.putExtra("loginData", "");
					intent.setClass(context, MonitorActivity.class);
					startActivity(intent);
					// Finishing removes the login screen, so back from MonitorActivity does not
					// return here.
					finish();
				}
			} else {
				/** 返回错误则提醒用户 */
				ToastUtil.show(context, "网络连接失败");
				tvLogin.setText("登录");
				etAccount.setEnabled(true);
				etPassword.setEnabled(true);
				etInvite.setEnabled(true);
				layoutLogin.setEnabled(true);
			}
		}		
	};

	/**
	 * 输入框内容变化监听事件
	 */
	private TextWatcher watcher = new TextWatcher() {
		// One watcher is shared by all three fields, and each change recomputes the text size of
		// every field.
		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			int size;
			String content = etAccount.getText().toString();
			size = content.length();
			if (size <= 0) {
				etAccount.setTextSize(textSize[0]);
			} else {
				etAccount.setTextSize(textSize[1]);
			}
			content = etPassword.getText().toString();
			size = content.length();
			if (size <= 0) {
				etPassword.setTextSize(textSize[0]);
			} else {
				etPassword.setTextSize(textSize[1]);
			}
			/** 如果邀请码改变了则是要验证一次邀请码 */
			content = etInvite.getText().toString();
			// A change is detected only against an existing saved record; the flag is set and
			// never cleared here.
			if (objectUser != null) {
				if (!content.equals(objectUser.optString("invite"))) {
					isInviteChanged = true;
				}
			}
			size = content.length();
			if (size <= 0) {
				etInvite.setTextSize(textSize[0]);
			} else {
				etInvite.setTextSize(textSize[1]);
			}
		}
	};

	/**
	 * 登陆之后的结果处理
	 */
	private boolean getLoginResult(String data) {
		// Any reply containing an ErrorCode key counts as a failure and its Detail text is shown;
		// any other parsable JSON is stored as UserKey.JsonUser, and unparsable text returns
		// false.
		boolean flag;// true -- 登录成功 false-- 产生错误
		try {
			JSONObject object = new JSONObject(data);
			if (object.has("ErrorCode")) {
				ToastUtil.show(context, object.optString("Detail"));
				tvLogin.setText("登录");
				etAccount.setEnabled(true);
				etPassword.setEnabled(true);
				etInvite.setEnabled(true);
				layoutLogin.setEnabled(true);
				flag = false;
			} else {
				UserKey.JsonUser = object;
				flag = true;
			}
		} catch (Exception ex) {
			LogSwitch.e(TAG, "getLoginResult", ex);
			flag = false;
		}
		return flag;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dropdown:
			try {
				// Rebuilds the account list from every saved entry, skipping entries that have no
				// account key.
				if (arrayobject != null && arrayobject.length() > 0) {
					if (list != null) {
						list.clear();
					}
					for (int i = 0; i < arrayobject.length(); i++) {
						JSONObject obj = new JSONObject(arrayobject.getString(i));
						String name = "account";
						if (obj.has(name)) {
							list.add(obj.optString(name));
						}

					}
					showPopupWindow(list);
				}
			} catch (Exception e) {
				// A malformed entry stops the popup from showing, and no message is given.
				break;
			}
			break;
		case R.id.activity_login_view_user:
			// Saving cannot be turned off while auto-login is on, which keeps the rule that
			// auto-login implies saving.
			if (isSava.equals("no")) {
				savauser.setBackgroundResource(R.drawable.choice);
				isSava = "yes";
			} else {
				if (isAuto.equals("no")) {
					savauser.setBackgroundResource(R.drawable.unchoice);
					isSava = "no";
				}
			}
			break;
		case R.id.activity_login_view_autologin:
			// Turning auto-login on also turns saving on, while turning it off leaves saving as it
			// was.
			if (isAuto.equals("no")) {
				autologin.setBackgroundResource(R.drawable.choice);
				isAuto = "yes";
				if (isSava.equals("no")) {
					savauser.setBackgroundResource(R.drawable.choice);
					isSava = "yes";
				}
			} else {
				autologin.setBackgroundResource(R.drawable.unchoice);
				isAuto = "no";
			}
			break;
		case R.id.layout_update_textview_cancle:
			windowUpdate.dismiss();
			break;
		case R.id.layout_update_imageview_button:
			String buttonName = textViewButton.getText().toString();
			// The label doubles as state: "更新" starts the download and "安装" opens the installer
			// prepared by updateThis.
			if (buttonName.equals("更新")) {
				textViewButton.setText("下载中");
				// Disabled to prevent repeat downloads; only a connection failure in updateThis
				// enables it again.
				textViewButton.setEnabled(false);
				updateThis();
			} else {
				if (buttonName.equals("安装")) {
					if (installIntent != null) {
						startActivity(installIntent);
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The popup is half the screen wide and anchored below the account field; its adapter reports
	 * the chosen account through result.
	 */
	@SuppressLint("InflateParams")
	private void showPopupWindow(List<String> list) {
		View contentView = LayoutInflater.from(context).inflate(
				R.layout.login_popu, null);
		mListview = (ListView) contentView.findViewById(R.id.list);
		loginAdapter = new LoginAdapter(context, list, result);
		mListview.setAdapter(loginAdapter);
		popupWindow = new PopupWindow(contentView, (dis_width / 2),
				LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.prompt_bg));
		popupWindow.showAsDropDown(etAccount);
	}

	LoginResult result = new LoginResult() {
		@Override
		public void result(String data) {
			// Loads the latest stored record for the chosen account, refills all three fields,
			// then clicks login, so the usual empty-field checks and invite logic run.
			popupWindow.dismiss();
			String user = new QueryData(context).selectLast("User", data);
			if (user != null && user.length() > 0) {
				try {
					JSONObject obj = new JSONObject(user);
					etInvite.setText(obj.optString("invite"));
					etAccount.setText(obj.optString("account"));
					etAccount.setSelection(etAccount.getText().toString()
							.length());
					etPassword.setText(obj.optString("pwd"));
					layoutLogin.performClick();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
	/**
	 * Only two build names have an update server; any other name returns without a check.
	 */
	private void checkUpdate() {
		/** 登陆之前判断一下是否需要升级 */
		String address = "";
		String appName = context.getResources().getString(R.string.myname);
		if (appName != null) {
			if (appName.equals("DemoApp")) {
				address = "http://203.0.113.10:8128";
			} else {
				if (appName.equals("SampleApp")) {
					address = "http://app.vendor.example:8888";
				} else {
					return;
				}
			}
		} else {
			return;
		}
		HttpRequest loginCheck = new HttpRequest(context);
		loginCheck.doSend(address, new HttpResult() {
			@Override
			public void result(int requestCode, String content) {
				// The reply must contain an address tag holding "mode,version,url"; the offset 9
				// is the length of "<address>".
				if (content != null && content.contains("address")) {
					String result = content.substring(content.indexOf("<address>") + 9,content.indexOf("</address>"));
					String[] formatList = result.split(",");
					int versionLocal = new Tools().getSoftVersionInt(context);
					int versionServer;
					// Non-digits are stripped, so "v1.2.3" becomes 123, which is compared with the
					// local version as an integer.
					String vs = formatList[1].replaceAll("[^0-9]", "");
					versionServer = Integer.parseInt(vs);
					// The popup is shown for any newer version, whatever the mode field holds.
					if (versionServer > versionLocal) {
						Message msg = new Message();
						addressAPK = formatList[2];
						if (formatList[0].equals("0")) {
							msg.what = Key_AppDownload;
						} else {
							if (formatList[0].equals("1")) {
								msg.what = Key_AppDownload;
							}
						}
						windowUpdate.showAsDropDown(view_updata);
					}
				}
			}
		});
	}

	/**
	 * Downloads addressAPK and reports progress, completion or failure through the popup's status
	 * text and button.
	 */
	private void updateThis() {
		HttpRequest httpDownload = new HttpRequest(context);
		List<String> listDownload = new ArrayList<String>();
		listDownload.add(addressAPK);
		httpDownload.downLoadFile(listDownload,
				0, new HttpResult() {
					@Override
					public void result(int requestCode, String content) {
						if (requestCode == HttpRequest.HTTP_LOADPERCENT) {
							textViewState.setText("已下载" + content + "%,请稍后...");
						} else {
							if (requestCode == HttpRequest.HTTP_DONE) {
								textViewState.setText("已下载完成。");
								textViewButton.setText("安装");
								// On completion the callback content is the local path of the
								// downloaded file.
								Uri uri = Uri.fromFile(new File(content));
								installIntent = new Intent("android.intent.action.VIEW");
								installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								installIntent.setDataAndType(uri,"application/vnd.android.package-archive");
								// The installer opens automatically unless the popup was
								// dismissed; otherwise the install button can still launch it.
								if (!isExit) {
									startActivity(installIntent);
								}
							} else {
								// A failed download sets the label back to the update text and
								// enables the button again, so the user can retry.
								if (requestCode == HttpRequest.HTTP_CONNECTFAIL) {
									textViewState.setText("下载失败。");
									textViewButton.setText("更新");
									textViewButton.setEnabled(true);
								}
							}
						}
					}
				});
	}
}
