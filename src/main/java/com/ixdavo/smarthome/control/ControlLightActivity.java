/*
 * Shows eight light controls for the room picked in a spinner, drawing each light's state from
 * smart.data and sending commands through smart.lightControl. onCreate binds the views, fills the
 * spinner, then registers a receiver for device-state broadcasts. Choosing a room asks smart to
 * refresh it and redraws. A broadcast also redraws. Per-light labels are kept in shared
 * preferences under a key built from the light's resource entry name, "_room" and the room index.
 * A click toggles a light, a long press opens a rename dialog, and releasing a dragged seek bar
 * sends a level.
 */
package com.ixdavo.smarthome.control;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdavo.ihome.R;
import com.ixdavo.smarthome.util.EditItemNameDialog;
import com.ixdavo.smarthome.util.EditNameCallbackInterface;
import com.ixdavo.v700.smart;
import com.ixdavo.v700.smart_conf;

public class ControlLightActivity extends Activity {
	
	
	// 定义所有的灯控控件
	private ImageView[] lights = new ImageView[8];
	
	// 定义所有灯控的名称
	private TextView[] lights_text = new TextView[8];
	
	// 定义调光控件
	private SeekBar[] lights_sk = new SeekBar[8];
	
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	
	// 当前房间顺序
	private int currentRoomIndex = 0;
	
	// 当前显示的房间数
	private int roomNum;
	
	// 保存当前点击的灯控Button
	private View mCurrBtn = null;
	
	// 保存当前编辑的TextView
	private TextView mCurrTxtView = null;
	
	// 定义接受设备状态刷新事件
	private MyBroadcastReceiver receiver = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.control_light_layout);
    	
    	
    	// The editor is kept as a field so the rename callback can write labels into this same
    	// preferences file.
    	sp = getSharedPreferences("string", MODE_PRIVATE);
    	editor = sp.edit();
    	
    	// initLights must run before initRooms, because the spinner's selection callback redraws
    	// through the arrays that initLights fills.
    	initLights();
    	initRooms();
    	
    	
    	receiver = new MyBroadcastReceiver();
    	IntentFilter filter = new IntentFilter();
    	filter.addAction("com.ixdavo.smarthome.UpdateDevicesState");
    	// Paired with the unregisterReceiver call in onDestroy.
    	registerReceiver(receiver, filter);
    	
    }
	
	/**
	 * 对房间控件初始化
	 */
	private void initRooms() {
		Spinner sp = (Spinner) findViewById(R.id.lamp_spinner);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.control_rooms_title);
		// With no rooms the adapter stays empty, so no selection callback fires and the lights are
		// never redrawn.
		if (smart.conf.index == 0) {
			Toast.makeText(this, getString(R.string.room_alert_info),
					Toast.LENGTH_SHORT).show();
		} else {
			for (int i = 0; i < smart.conf.index; i++) {
				// Each label is the zone's type name followed by its 1-based position; the third
				// zone, for example, gets its type name plus "3".
				roomNum = i + 1;
				adapter.add(smart_conf.zoneName[smart.conf.zone[i].type]
						+ Integer.toString(roomNum));
			}
		}
		sp.setAdapter(adapter);
		sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// For an ArrayAdapter the id equals the position, so it indexes smart.data.zone
				// directly.
				currentRoomIndex = (int) id;
				smart.refreshDeviceState(currentRoomIndex);
				freshLightState();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	
	/**
	 * 对灯控对象初始化
	 */
	private void initLights() {
		for (int i = 0; i < lights.length; i++) {
			// 每组灯控的资源id间隔为4
			lights[i] = (ImageView) findViewById(R.id.light0 + i * 4);
			lights[i].setOnClickListener(lightClickListener);
			lights[i].setOnLongClickListener(lightLongClickListener);
			
			lights_sk[i] = (SeekBar) findViewById(R.id.light_sk0 + i * 4);
			lights_sk[i].setMax(100);
			lights_sk[i].setOnSeekBarChangeListener(SeekBarListener);
			
			lights_text[i] = (TextView) findViewById(R.id.light_t0 + i * 4);
			
			// 根据存储文件更新tv
			String[] s = getResources().getResourceName(lights[i].getId()).split("/");
			// Runs while currentRoomIndex is still 0, so the first labels come from room 0's keys
			// until a room is selected.
			lights_text[i].setText(
				sp.getString(s[1]
						+"_room" + Integer.toString(currentRoomIndex),
				getString(R.string.light) + Integer.toString(i + 1)));
		}
	}
	/**
	 * 刷新灯控的状态
	 */
	private void freshLightState() {
		for (int i = 0; i < lights.length; i++) {
			// 灯控Button的处理
			String[] s = getResources().getResourceName(lights[i].getId()).split("/");
			// An onoff value of 0 means off. A value of 1 means fully on and shows as 100. Any
			// other value is used as the level directly, so 40 gives progress 40.
			if (smart.data.zone[currentRoomIndex].light.onoff[i] == 0) {
				lights[i].setImageDrawable(getResources().getDrawable(R.drawable.light_off));
				lights_sk[i].setProgress(0);
			} else {
				lights[i].setImageDrawable(getResources().getDrawable(R.drawable.light_on));
				lights_sk[i].setProgress((smart.data.zone[currentRoomIndex].light.onoff[i] == 1) ? 100 :
					smart.data.zone[currentRoomIndex].light.onoff[i]);
			}
			// 对于灯控的文字处理
			lights_text[i].setText(sp.getString(s[1]
					+ "_room" + Integer.toString(currentRoomIndex),
				getString(R.string.light) + Integer.toString(i + 1)));
		}
	}
	
	private View.OnLongClickListener lightLongClickListener =  new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View btn) {
			// 获取当前的按钮
			mCurrBtn = btn;
			// 通过当前的按钮获取相应的TextView
			String resourceName = getResources().getResourceName(mCurrBtn.getId());
			// Only the last character of the entry name is parsed, so the index stays a single
			// digit from 0 to 7, which matches the eight-element arrays.
			int lightNum = Integer.parseInt(resourceName.substring(resourceName.length() - 1));
			// The label is kept in a field so that EditLightNameCallbackImpl knows which view to
			// update once the dialog finishes.
			mCurrTxtView = lights_text[lightNum];
			new EditItemNameDialog(new EditLightNameCallbackImpl(), ControlLightActivity.this,
					mCurrTxtView.getText().toString()).showEditDialog();
			return true;
		}
	};
	
	private class EditLightNameCallbackImpl implements EditNameCallbackInterface {
		
		
		@Override
		public void onEditFinished(String newName) {
			mCurrTxtView.setText(newName);
			String resourceName = getResources().getResourceName(mCurrTxtView.getId());
			// The label's resource name ends with the same digit as its light, as in "light_t3"
			// giving 3.
			int lightNum = Integer.parseInt(resourceName.substring(resourceName.length() - 1));
			
			// This key must match the one freshLightState reads, which is built from the image
			// view's entry name rather than from the label's.
			String name = "light" + Integer.toString(lightNum);
			editor.putString(name + "_room" + Integer.toString(currentRoomIndex), newName);
			// commit writes synchronously, so the name is on disk before the next redraw reads it
			// back.
			editor.commit();
		}
	}
	
	private SeekBar.OnSeekBarChangeListener SeekBarListener = new SeekBar.OnSeekBarChangeListener() {
		// 手离开屏幕
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Only a release that ends a user drag sends a command. A release at 0 sends nothing,
			// so lights are switched off by clicking, not by sliding.
			if (mFromUser) {
				if (seekBar.getProgress() > 0) {
					String resourceName = getResources().getResourceName(seekBar.getId());
					int lightChoose = Integer.parseInt(resourceName.substring(resourceName.length() - 1));
					smart.lightControl(currentRoomIndex, lightChoose, seekBar.getProgress());
				}
				mFromUser = false;
			}
		}
		
		private boolean mFromUser = false;
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}
		
		/*调光过程*/
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// setProgress calls from freshLightState report fromUser as false, which keeps redraws
			// from being sent back as commands.
			mFromUser = fromUser;
		}
	};
	
	private View.OnClickListener lightClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String resourceName = getResources().getResourceName(v.getId());
			int lightChoose = Integer.parseInt(resourceName.substring(resourceName.length() - 1));
			
			// The command toggles between 1, meaning fully on, and 0. The image changes only when
			// the state broadcast arrives and freshLightState runs.
			if (smart.data.zone[currentRoomIndex].light.onoff[lightChoose] == 0) {
				smart.lightControl(currentRoomIndex, lightChoose, 1);
			} else {
				smart.lightControl(currentRoomIndex, lightChoose, 0);
			}
		}
	};
	
	
	private class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter registers only this action, but the check keeps other intents from
			// triggering a redraw.
			if (intent.getAction().equals("com.ixdavo.smarthome.UpdateDevicesState")) {
				freshLightState();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}
	
}
