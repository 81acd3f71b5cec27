/*
 * Sample activity showing the order of BoncYyGame calls: initOnline runs first in onCreate, then
 * buttons are wired to payment, logout-and-exit, opening the TestLogin screen and the recharge
 * page. All the work happens in click handlers, and the activity keeps no state of its own.
 */
package com.lordavex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lordavex.BoncYyGame;

/**
 * @function:此类为根据云游接口标准提供的SDK使用样例
 */
public class LaunchSDK extends Activity {
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launch_yy);
		// 1、在游戏开头初始化 初始化 SDK
		BoncYyGame.initOnline(this);
		// The user id is printed only when onlineFlag is false and isLogin returns true.
		if (!BoncYyGame.onlineFlag) {// 判断是否是在线环境
			if (BoncYyGame.isLogin()) {// 判断是否为登录用户
				System.out.println(BoncYyGame.getUserID());
			}
		}

		// 2、调出云游支付页面
		Button button = (Button) findViewById(R.id.btnPay);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText edit = (EditText) findViewById(R.id.editText1);
				// Passes the text of editText1 as the first argument, then three empty strings and
				// true; the result is only printed when it is true.
				boolean b = BoncYyGame.doPay(LaunchSDK.this, edit.getText()
						.toString(), "", "", "", true);
				if (b) {
					System.out.println("输出 doPay的值：" + b);
				}
			}
		});

		// 3、推出游戏时候实现BoncYySdk的退出
		Button btnExit = (Button) findViewById(R.id.button3);
		btnExit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					BoncYyGame.doLogout();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The process exits even when doLogout throws, because that exception is caught
				// and only printed first.
				System.exit(0);
			}
		});
		
		//4、登录请求，如果游戏不需要登录界面为空
		Button btnLogin = (Button) findViewById(R.id.button1);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the TestLogin screen by naming its class directly.
				Intent it = new Intent();
				it.setClass(LaunchSDK.this,TestLogin.class);
				LaunchSDK.this.startActivity(it);
			}
		});

		//5、充值请求，如果游戏中没有充值按钮或充值页面则可以忽略
		Button btnPay = (Button) findViewById(R.id.money);
		btnPay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					BoncYyGame.gotoPayPage(LaunchSDK.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
