/*
 * Shows five scene buttons and highlights the one whose index equals smart.data.scene. Clicking a
 * button sends its scene number through smart.sceneControl. The highlight is redrawn on resume,
 * after asking smart to refresh room 0, and on each device-state broadcast. A receiver is
 * registered in onCreate and removed in onDestroy.
 */
package com.ixdavo.smarthome.control;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.ixdavo.ihome.R;
import com.ixdavo.v700.smart;

public class ControlSceneActivity extends Activity {


	
	// 所有的场景Button
	private View[] scenesBtn = new View[5];
	
	// 定义场景Button显示的名称
	private TextView[] scenesText = new TextView[5];
	
	// 定义设备状态刷新事件接收
	private MyBroadcastReceiver receiver = null;
	
	private int nMaxScene = 5;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.control_scene_layout);
        
        initScenesBtn();
        
        receiver = new MyBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ixdavo.smarthome.UpdateDevicesState");
        registerReceiver(receiver, filter);
        
        // 设置标题
		getActionBar().setTitle(getResources().getString(R.string.scene_t));
        
    }
    
	@Override
    public void onResume() {
		super.onResume();
		
		// Scene state is requested with room index 0. A negative smart.data.scene skips the redraw
		// and leaves the buttons as they were.
		smart.refreshDeviceState(0);
		
		if (smart.data.scene >= 0) {
			setSceneState();
		}
	}
    
    /**
     * 初始化场景对象
     */
    private void initScenesBtn() {
    	
    	scenesBtn[0] = findViewById(R.id.scene0);
    	scenesBtn[1] = findViewById(R.id.scene1);
    	scenesBtn[2] = findViewById(R.id.scene2);
    	scenesBtn[3] = findViewById(R.id.scene3);
    	scenesBtn[4] = findViewById(R.id.scene4);
    	
    	scenesText[0] = (TextView) findViewById(R.id.scene_t0);
    	scenesText[1] = (TextView) findViewById(R.id.scene_t1);
    	scenesText[2] = (TextView) findViewById(R.id.scene_t2);
    	scenesText[3] = (TextView) findViewById(R.id.scene_t3);
    	scenesText[4] = (TextView) findViewById(R.id.scene_t4);
    	
    	for (int i = 0; i < nMaxScene; i++) {
    		scenesBtn[i].setOnClickListener(btnClickListener);
    	}
    }
    
    private View.OnClickListener btnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View sceneBtn) {
			// Each button's tag must end in a digit, which becomes the scene number; a tag ending
			// in "3", for example, sends scene 3.
			String btnTag = (String) sceneBtn.getTag();
			int mode = Integer.parseInt(btnTag.substring(btnTag.length() - 1));
			// This redraw still uses the old smart.data.scene, so the newly chosen scene lights up
			// once the state broadcast arrives.
			setSceneState();
			smart.sceneControl(mode);
		}
	};
    
    private void setSceneState() {
    	for (int i = 0; i < nMaxScene; i++) {
    		
    		// Only the active scene gets the checked background and white text; every other button
    		// is reset to the plain background and black text.
    		if (smart.data.scene == i) {
    			scenesBtn[i].setBackgroundResource(R.drawable.scene_bg_check);
    			scenesText[i].setTextColor(getResources().getColor(R.color.white));
    		} else {
    			scenesBtn[i].setBackgroundResource(R.drawable.scene_bg);
    			scenesText[i].setTextColor(getResources().getColor(R.color.black));
    		}
    	}
    }
    
    private class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.ixdavo.smarthome.UpdateDevicesState")) {
				setSceneState();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean retval = true;
    	// 根据点击的id进行判断
    	if (item.getItemId() == android.R.id.home) {
    		finish();
    	} else {
    		retval = super.onOptionsItemSelected(item);
    	}
    	return retval;
    }
    
    
}
