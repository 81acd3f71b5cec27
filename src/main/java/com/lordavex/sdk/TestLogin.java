/*
 * Test screen that reads a username and password from two text fields and passes them to
 * LoginGame.doLogin on a button click. It prints the user id on success or a failure message
 * otherwise.
 */
package com.lordavex.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lordavex.login.LoginGame;

/**
 * @function:进行登录测试
 */
public class TestLogin extends Activity {
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.testlogin);
		Button btnLogin = (Button) findViewById(R.id.button1);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				EditText nameEdit = (EditText) findViewById(R.id.editText1);
				EditText passwordEdit = (EditText) findViewById(R.id.editText2);
				// Any exception during login is caught and dropped, so nothing is printed in that
				// case.
				try {
					boolean loginFlag = LoginGame.doLogin(nameEdit.getText()
							.toString(), passwordEdit.getText().toString());
					if (loginFlag) {
						LoginGame.getCode();
						// After a true result, LoginGame holds the values from this login, so this
						// is the id of the user who just logged in.
						String uid = LoginGame.getUserId();
						System.out.println("登陆成功！"+uid);
					}else{
						System.out.println("登陆失败！");
					}
				} catch (Exception e) {
				}
			}
		});
	}
}
