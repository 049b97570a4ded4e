/*
 * Screen for choosing the armed mode: withdraw, out, at home or sleep. A click only passes the
 * mode number from the button's tag to security.setDefence. The highlighted button and the title
 * change only when freshDefenceState runs, from onResume or on the security-state broadcast. The
 * button list, both icon lists and the text array share one index order, and security.defence is
 * used directly as that index.
 */
package com.ixdavo.smarthome.security;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixdavo.ihome.R;
import com.ixdavo.v700.security;

import java.util.ArrayList;

/**
 * 布防界面
 */
public class SecurityArrangeActivity extends Activity {
	private Button mWithdraw = null;
	private Button mAtHome = null;
	private Button mOutHome = null;
	private Button mSleep = null;
	private TextView security_t = null;// 安防标题
	/**
	 * Index of the highlighted button; it starts at 0, so the first refresh turns off the withdraw
	 * button before lighting the current mode.
	 */
	private int mLastOpr = 0;
	private BtnClickListener listener = null;
	private MyBroadcastReceiver receiver = null;
	/**
	 * Size of every per-mode list and of security_texts, so a mode index must lie in 0..3.
	 */
	private int nMaxDefence = 4;

	private ArrayList<Button> securitys = null;
	private ArrayList<Integer> iconOnIds = null;
	private ArrayList<Integer> iconOffIds = null;
	private String security_texts[] = new String[nMaxDefence];

	/**
	 * 该函数在创建时用于初始化控件等。
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.security_arrange_layout);
		getActionBar().setTitle(getResources().getString(R.string.security_t));
		receiver = new MyBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ixdavo.smarthome.UpdateSecurityState");
		registerReceiver(receiver, filter);
	}

	/**
	 * 初始化按键
	 */
	private void initBtn() {
		mWithdraw = (Button) findViewById(R.id.security_withdraw);
		mAtHome = (Button) findViewById(R.id.security_at_home);
		mOutHome = (Button) findViewById(R.id.security_out);
		mSleep = (Button) findViewById(R.id.security_sleep);
		security_t = (TextView)findViewById(R.id.security_t);
		listener = new BtnClickListener();
		mWithdraw.setOnClickListener(listener);
		mAtHome.setOnClickListener(listener);
		mOutHome.setOnClickListener(listener);
		mSleep.setOnClickListener(listener);

		// The order here, withdraw, out, at home, sleep, differs from the order the buttons are
		// looked up in. It must match iconOnIds, iconOffIds and security_texts.
		securitys = new ArrayList<Button>(nMaxDefence);
		securitys.add(mWithdraw);
		securitys.add(mOutHome);
		securitys.add(mAtHome);
		securitys.add(mSleep);
	}

	/**
	 * 初始化显示图标
	 */
	private void initIconIds() {
		iconOnIds = new ArrayList<Integer>(nMaxDefence);
		iconOffIds = new ArrayList<Integer>(nMaxDefence);
		iconOnIds.add(R.drawable.security_withdraw_focus);
		iconOnIds.add(R.drawable.security_out_focus);
		iconOnIds.add(R.drawable.security_at_home_focus);
		iconOnIds.add(R.drawable.security_sleep_focus);

		iconOffIds.add(R.drawable.bg_security_withdraw_indicator);
		iconOffIds.add(R.drawable.bg_security_out_indicator);
		iconOffIds.add(R.drawable.bg_security_at_home_indicator);
		iconOffIds.add(R.drawable.bg_security_sleep_indicator);
		
		security_texts[0]  = getString(R.string.security_withdraw);
		security_texts[1]  = getString(R.string.security_out);
		security_texts[2]  = getString(R.string.security_at_home);
		security_texts[3]  = getString(R.string.security_sleep);
	}

	/**
	 * 刷新安防状态
	 */
	private void freshDefenceState() {
		changeDefenceState(security.defence);

		// Stored after the change so the next call turns this mode's button back off. For example,
		// defence 2 turns off button 0, lights at home and sets mLastOpr to 2.
		mLastOpr = security.defence;
	}

	/**
	 * 切换布防状态
	 * 
	 * @param defenceIndex
	 *            切换到的布防模式
	 */
	private void changeDefenceState(int defenceIndex) {
		// Turns off the old button before lighting the new one, so the same index for both ends
		// lit. A mode outside 0..3 makes these lookups throw.
		securitys.get(mLastOpr).setBackgroundResource(
				iconOffIds.get(mLastOpr).intValue());
		securitys.get(defenceIndex).setBackgroundResource(
				iconOnIds.get(defenceIndex).intValue());
		security_t.setText(security_texts[defenceIndex]);
	}

	private class BtnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Each button's tag must hold its mode number as a string, or parseInt throws. The
			// screen is not redrawn here.
			int defence = Integer.parseInt((String) v.getTag());
			security.setDefence(defence);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 广播接收器
	 */
	private class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					"com.ixdavo.smarthome.UpdateSecurityState")) {
				freshDefenceState();
			}
		}
	}

	/**
	 * 该函数在每次进入界面时会先执行onResume之后才能让用户看到界面。
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Views and lists are looked up and rebuilt on every resume; this has to come before
		// freshDefenceState, which reads them.
		initBtn();
		initIconIds();
		freshDefenceState();
	}

	/**
	 * 注销广播接收器
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate, so the receiver lives exactly as long as the
		// activity.
		unregisterReceiver(receiver);
	}
}
