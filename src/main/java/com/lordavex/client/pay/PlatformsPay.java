/*
 * Builds, but does not start, an Intent whose action is the "activity" entry of sdk.properties,
 * with the company and game IDs attached as extras.
 */
package com.lordavex.client.pay;

import android.content.Intent;

import com.lordavex.BaseGame;
import com.lordavex.util.ClientUtil;
import com.lordavex.util.Utils;

/**
 * 接入平台充值
 */
public class PlatformsPay extends BaseGame {
	public static Intent getPayActivity() {
		String activity = ClientUtil.getProperties("com/lordavex/sdk.properties")
				.get("activity").toString();
		Intent intent = new Intent(activity);
		intent.putExtra("gamecompany", Utils.getCompanyid());
		intent.putExtra("game", Utils.getGameId());
		return intent;
	}
}
