/*
 * Controls two curtains per room. A spinner of configured zones picks the room, two buttons pick
 * the curtain, and open, close and pause buttons send commands through smart.curtainControl. The
 * image shows the selected curtain's on/off state from smart.data. It is redrawn when the room or
 * curtain changes and whenever an UpdateDevicesState broadcast arrives. The receiver is registered
 * in onCreate and removed in onDestroy.
 */
package com.ixdavo.smarthome.control;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.ixdavo.ihome.R;
import com.ixdavo.smarthome.util.Constant;
import com.ixdavo.v700.smart;
import com.ixdavo.v700.smart_conf;

public class ControlCurtainActivity extends Activity
{
	private int roomNum;
	private int currentRoomIndex = 0; // 当前选择的房间，用于刷新当前界面
	private MyBroadcastReceiver receiver = null;
	private ImageView curtainLogoImg = null;
	/**
	 * Last on/off value read by refreshCurtainState for the selected room and curtain; the pause
	 * button sends it again.
	 */
	private int currentOperateState= 0;
	private int index = 0;   //0:1号窗帘; 1:2号窗帘
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.control_curtain_layout);
		
		curtainLogoImg = (ImageView) findViewById(R.id.curtain_logo_img);

		initRooms();
		
		receiver = new MyBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ixdavo.smarthome.UpdateDevicesState");
		registerReceiver(receiver, filter);
	}

	private void initRooms()
	{
		Spinner sp = (Spinner) findViewById(R.id.lamp_spinner);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.control_rooms_title);
		if(smart.conf.index == 0)
		{
			Toast.makeText(this, getString(R.string.room_alert_info), Toast.LENGTH_SHORT).show();
		}
		else
		{
			//控制功能中的下拉列表加载代码
			for(int i=0;i<smart.conf.index;i++)
			{
				roomNum = i+1;
			    // Label is the zone type's name plus the 1-based zone number, e.g. zoneName[type]
			    // followed by "2" for the second zone.
			    adapter.add(smart_conf.zoneName[smart.conf.zone[i].type]+roomNum);
			}
		}
		sp.setAdapter(adapter);
		sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				// For this ArrayAdapter the row id equals the position, so it is the zone index
				// used for smart.data and curtainControl.
				currentRoomIndex = (int) id;
				smart.refreshDeviceState(currentRoomIndex);
				// Redraws with whatever smart.data holds at this moment; the broadcast receiver
				// redraws again when later updates arrive.
				refreshCurtainState();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent){}
		});
	}
	
	private void refreshCurtainState()
	{
		// A value of 1 shows the open image and 0 the closed one for the selected curtain; any
		// other value leaves the image as it was.
		currentOperateState = smart.data.zone[currentRoomIndex].curtain.onoff[index];
		if(currentOperateState == 1)
		{
			if(index == 0)
				curtainLogoImg.setImageResource(R.drawable.curtain_logo_open);
			else
				curtainLogoImg.setImageResource(R.drawable.curtain_logo_open2);
		}
		else if(currentOperateState == 0)
		{
			if(index == 0)
				curtainLogoImg.setImageResource(R.drawable.curtain_logo_close);	
			else
				curtainLogoImg.setImageResource(R.drawable.curtain_logo_close2);	
		}
	}

	public void onClick(View view)
	{
		switch (view.getId())
		{
		// 1号窗帘
		case R.id.curtain0: // 代表1号窗帘
			index = 0;
			refreshCurtainState();
			break;
		// 2号窗帘
		case R.id.curtain1: // 代表2号窗帘
			index = 1;
			refreshCurtainState();
			break;
		// 下面是开，关，暂停控制(作用于当前选择的窗帘)
		case R.id.curtain_open: // 开
			smart.curtainControl(currentRoomIndex, index, 1);
			break;
		case R.id.curtain_close: // 关
			smart.curtainControl(currentRoomIndex, index, 0);
			break;
		case R.id.curtain_pause: // 暂停（先发送暂停，再重新发送之前保存的上一次状态）
			// currentOperateState changes only inside refreshCurtainState, so the second command
			// repeats the last state that was read, not the last button pressed. For example, a
			// curtain read as 1 gets pause, then 1.
			smart.curtainControl(currentRoomIndex, index, Constant.CURTAIN_PAUSE);
			smart.curtainControl(currentRoomIndex, index, currentOperateState);
			break;
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Pairs with registerReceiver in onCreate, so the receiver stays registered for the
		// activity's whole lifetime.
		unregisterReceiver(receiver);
	}

	private class MyBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (action.equals("com.ixdavo.smarthome.UpdateDevicesState"))
			{
				refreshCurtainState();
			}
		}
	}
}
