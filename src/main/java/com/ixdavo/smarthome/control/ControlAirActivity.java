/*
 * Lets the user pick a room from a spinner built from smart.conf and sends air conditioner
 * commands for two units in that room. Each command goes to smart.airControl with the room chosen
 * last.
 */
package com.ixdavo.smarthome.control;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.ixdavo.ihome.R;
import com.ixdavo.v700.smart;
import com.ixdavo.v700.smart_conf;

public class ControlAirActivity extends Activity
{
	private int roomNum;
	private int currentRoomIndex = 0; // 当前选择的房间，用于刷新当前界面
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.control_air_layout);
		initRooms();
	}

	private void initRooms()
	{
		Spinner sp = (Spinner) findViewById(R.id.room_spinner);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.control_rooms_title);
		
		// With no configured zones a toast is shown and the spinner stays empty, so
		// currentRoomIndex stays 0.
		if(smart.conf.index == 0)
		{
			Toast.makeText(this, getString(R.string.room_alert_info), Toast.LENGTH_SHORT).show();
		}
		else
		{
			for(int i=0;i<smart.conf.index;i++)
			{
				roomNum = i+1;
			    // One label per zone: the zone's type picks a name from zoneName and the 1-based
			    // number is appended. For example, zone 0 of type 2 becomes zoneName[2] followed
			    // by "1".
			    adapter.add(smart_conf.zoneName[smart.conf.zone[i].type]+roomNum);
			}
		}
		sp.setAdapter(adapter);
		sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				// For this ArrayAdapter the row id equals the position, so it is the zone index
				// later passed to airControl.
				currentRoomIndex = (int) id;
				smart.refreshDeviceState(currentRoomIndex);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent){}
		});
	}

	public void onClick(View view)
	{
		// The second airControl argument is the mode and the third picks unit 0 or unit 1 in the
		// selected room.
		switch (view.getId())
		{
		// 1号空调
		case R.id.air_dev0_cool: // 制冷
			smart.airControl(currentRoomIndex, 0,0);
			break;
		case R.id.air_dev0_wind: // 送风
			smart.airControl(currentRoomIndex, 2,0);
			break;
		case R.id.air_dev0_dry: // 除湿
			smart.airControl(currentRoomIndex, 1,0);
			break;
		case R.id.air_dev0_power: // 开关机
			smart.airControl(currentRoomIndex, 3,0);
			break;

		// 2号空调
		case R.id.air_dev1_cool: // 制冷
			smart.airControl(currentRoomIndex, 0,1);
			break;
		case R.id.air_dev1_wind: // 送风
			smart.airControl(currentRoomIndex, 2,1);
			break;
		case R.id.air_dev1_dry: // 除湿
			smart.airControl(currentRoomIndex, 1,1);
			break;
		case R.id.air_dev1_power: // 开关机
			smart.airControl(currentRoomIndex, 3,1);
			break;
		}
	}
	
	@Override public void onDestroy() 
	{
		super.onDestroy();
	}

}
