/*
 * Shows a crash screen that lets the user close it, reopen the app at HomeActivity, or choose
 * whether an exception report is mailed. Tapping the whether_linear row flips the checked flag and
 * its yes/no image. Reopening starts HomeActivity, then calls sendMail, which reads that flag,
 * then finishes.
 */
package com.activity.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galravio.mail.SendMail;
import com.galravio.vmparty.R;

public class CollapseActvcity extends Activity implements View.OnClickListener{

	private LinearLayout collapse_linear;
	private LinearLayout whether_linear;
	private ImageView collapse_reopen,collapse_exit,whether_img;
	
	/**
	 * Starts true, so reopening mails the report unless the toggle row was tapped an odd number of
	 * times.
	 */
	private boolean checked = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.collapse_dialog);
		
		initView();
		
		initData();
	}

	private void initView() {
		collapse_linear = (LinearLayout)findViewById(R.id.collapse_linear);
		whether_linear = (LinearLayout)findViewById(R.id.whether_linear);
		
		collapse_reopen = (ImageView)findViewById(R.id.collapse_reopen);
		collapse_exit = (ImageView)findViewById(R.id.collapse_exit);
		whether_img = (ImageView)findViewById(R.id.whether_img);
		
	}

	private void initData() {
		collapse_linear.setOnClickListener(this);
		whether_linear.setOnClickListener(this);
		
		collapse_reopen.setOnClickListener(this);
		collapse_exit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
			switch (v.getId()) {
			case R.id.collapse_linear:
				finish();
				break;
			case R.id.collapse_reopen:
				startActivity(new Intent(CollapseActvcity.this,HomeActivity.class));
				sendMail();
				finish();
				break;
			case R.id.collapse_exit:
				finish();
				break;
			case R.id.whether_linear:
				// Each tap flips the flag and swaps the image so the image always matches the new
				// value.
				if(checked){
					checked = false;
					whether_img.setImageResource(R.drawable.no);
				}else{
					checked = true;
					whether_img.setImageResource(R.drawable.yes);
				}
				break;

			default:
				break;
			}
	}
		// 发送异常崩溃信息至邮箱
	public void sendMail(){
	   		// SendMail runs on a new thread so its work stays off the UI thread; the thread keeps
	   		// a reference to this activity, which onClick finishes right after this call returns.
	   		if(checked){
	   			new Thread(new Runnable() {
	   				
	   				@Override
	   				public void run() {
	   					new SendMail(CollapseActvcity.this).sendException();
	   				}
	   			}).start();
	   		}
	}
}
