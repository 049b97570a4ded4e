/*
 * Serves as the app's main screen. When created it starts SmarthomeService, and taps on the home
 * tiles open the matching feature screens. Options-menu items lead to messages, settings, an about
 * dialog or a full exit, and are told apart by their order value, which is matched against the
 * constants below. On each start and resume it reads shared flags on AppContextHelper to bring
 * back an ongoing video call or an active alarm, and on Lollipop and later it restarts the
 * service's notification.
 */
package com.ixdavo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.ixdavo.ihome.R;
import com.ixdavo.message.MessageActivity;
import com.ixdavo.smarthome.config.SystemConfigActivity;
import com.ixdavo.smarthome.control.ControlActivity;
import com.ixdavo.smarthome.control.ControlElevatorActivity;
import com.ixdavo.smarthome.control.ControlSceneActivity;
import com.ixdavo.smarthome.network.MonitorActivity;
import com.ixdavo.smarthome.network.VideoCallActivity;
import com.ixdavo.smarthome.security.SecurityAlarmActivity;
import com.ixdavo.smarthome.security.SecurityArrangeActivity;
import com.ixdavo.smarthome.service.SmarthomeService;
import com.ixdavo.smarthome.util.AppContextHelper;
import com.ixdavo.smarthome.util.Utility;

import java.lang.reflect.Field;

@SuppressLint("NewApi")
public class HomeActivity extends Activity {
	/**
	 * These are matched against MenuItem.getOrder() in onOptionsItemSelected, not against item
	 * ids, so the items in main_menu must carry these order values.
	 */
	private static final int MESSAGE = 1;
	private static final int SETTINGS = 2;
	private static final int ABOUT = 3;
	private static final int EXIT = 4;

	/**
	 * Shared by both click paths; each case overwrites it just before startActivity.
	 */
	private Intent targetIntent;
	/**
	 * Kept so the exit menu item can stop the same service this activity started.
	 */
	private Intent it;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ihome_main_layout);

		getActionBar().setTitle(R.string.app_name);
		getActionBar().setLogo(R.drawable.icon_main);
		// Forces the action bar overflow button to show; see setOverflowShowingAlways.
		setOverflowShowingAlways();
		
		it = new Intent(this, SmarthomeService.class);
		startService(it);
	}

	/**
	 * Picks the target screen from the clicked view's id and opens it; for example the home_scene
	 * tile leads to ControlSceneActivity.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.home_monitor:
			targetIntent = new Intent(HomeActivity.this, MonitorActivity.class);
			break;
		case R.id.home_security:
			targetIntent = new Intent(HomeActivity.this, SecurityArrangeActivity.class);
			break;
		case R.id.home_elevator:
			targetIntent = new Intent(HomeActivity.this, ControlElevatorActivity.class);
			break;
		case R.id.home_unlock:
			targetIntent = new Intent(HomeActivity.this, UnlockActivity.class);
			break;
		case R.id.home_videocall:
			targetIntent = new Intent(HomeActivity.this, VideoCallActivity.class);
			break;
		case R.id.home_smart:
			targetIntent = new Intent(HomeActivity.this, ControlActivity.class);
			break;
		case R.id.home_scene:
			targetIntent = new Intent(HomeActivity.this,
					ControlSceneActivity.class);
			break;
		}
		startActivity(targetIntent);
	}

	@SuppressLint("InflateParams")
	private void showAboutDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		View aboutView = getLayoutInflater().inflate(
				R.layout.home_about_layout, null);
		dialogBuilder.setView(aboutView);
		// show() both builds and displays the dialog, so the version label is filled in after the
		// dialog is already on screen.
		final AlertDialog aboutDialog = dialogBuilder.show();
		TextView versionName = (TextView) aboutView
				.findViewById(R.id.vesion_name);
		versionName.setText(Utility.getAppVersion(this));
		// Any key event, Back included, cancels and dismisses the dialog; returning false leaves
		// the event unconsumed.
		aboutDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				aboutDialog.cancel();
				aboutDialog.dismiss();
				return false;
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getOrder()) {
		// If AppContextHelper holds the service, its notification is stopped first. The service is
		// then stopped and System.exit ends the whole process.
		case EXIT:
			if (AppContextHelper.mService != null)
				AppContextHelper.mService.stopNotification();
			stopService(it);
			System.exit(0);
			break;
		case ABOUT:
			showAboutDialog();
			break;
		case MESSAGE:
			targetIntent = new Intent(this, MessageActivity.class);
			startActivity(targetIntent);
			break;
		case SETTINGS:
			targetIntent = new Intent(this, SystemConfigActivity.class);
			startActivity(targetIntent);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 显示溢出菜单三个按钮
	 */
	private void setOverflowShowingAlways() {
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			// Clears the hidden sHasPermanentMenuKey flag on the shared ViewConfiguration so the
			// action bar treats the device as having no menu key and draws the overflow button. If
			// the field is missing or not writable, the exception is only printed.
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			menuKeyField.setAccessible(true);
			menuKeyField.setBoolean(config, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.e("Build.VERSION.SDK_INT is  ", Build.VERSION.SDK_INT + "");
		// Brings the call screen back to the front while a video call is still running.
		if (AppContextHelper.isVideoCalling)
			AppContextHelper.showTalk();
		if (AppContextHelper.mService != null) {
			// On Lollipop and later the notification is stopped and started again each time this
			// screen starts.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				AppContextHelper.mService.stopNotification();
				AppContextHelper.mService.startNotification();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);

	}

	@Override
	protected void onResume() {
		// Reopens the alarm screen on every resume for as long as the alarm flag stays set.
		if (AppContextHelper.isAlarming)
			startActivity(new Intent(this, SecurityAlarmActivity.class));
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
