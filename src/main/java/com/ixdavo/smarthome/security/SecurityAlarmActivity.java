/*
 * Full-screen alarm screen: on first resume it starts a looping alarm sound and an animation, and
 * every second it lists the zones in an alarming state with their sensor type. Both buttons post
 * STOP_ANIM to animHandler, which clears the alarm, stops the sound and the animation and
 * finishes; the withdraw button disarms the system first. A receiver for the security-state
 * broadcast posts WITHDRAW when the system has been disarmed elsewhere, and that message clicks
 * the close button. AppContextHelper.isAlarming is set while the alarm runs, and the back key is
 * ignored while it is set.
 */
package com.ixdavo.smarthome.security;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdavo.ihome.R;
import com.ixdavo.smarthome.util.AppContextHelper;
import com.ixdavo.smarthome.util.Constant;
import com.ixdavo.v700.alarm_zone;
import com.ixdavo.v700.security;

import java.util.Timer;
import java.util.TimerTask;

public class SecurityAlarmActivity extends Activity{
	private final static int START_ANIM = 0;
	private final static int STOP_ANIM = 1;
	private final static int WITHDRAW = 2;
	private Button alarmWithdraw = null;
	private Button alarmClose = null;
	private TextView zone_index = null;
	private ImageView iv = null;
	private BtnClickListener btnListener = null;
	private AnimationDrawable anim = null;
	private MediaPlayer alarmPlayer = null;
	private Timer timer;
	private boolean isStarted = false;
	private MyBroadcastReceiver receiver = null;
	/**
	 * Runs on the thread that built the activity, so the timer thread can update the text view
	 * through it. The list is rebuilt from empty on each tick; for example zone index 0 in state 1
	 * adds "1:", its sensor name and two spaces.
	 */
	private Handler updateAlarmHandler = new Handler(){	
	    public void handleMessage(Message msg) {	
	    	zone_index.setText("");
		      for (int i = 0; i < security.max_zone; i++) {
		    	  // zone states 1 and 2 are the alarming ones
		    	  if (security.io_st[i] == 1 || security.io_st[i] == 2) {
		    		  alarm_zone currZone = security.zone[i];	
		    		  zone_index.setText(zone_index.getText().toString() + (i+1) +":"+alarm_zone.sensorString[currZone.sensor]+"  ");
					}
			      }
	    }	
	};	
	
	/**
	 * Fires on the Timer's own thread, where views must not be touched, so it only posts a message
	 * to updateAlarmHandler.
	 */
	private TimerTask updateAlarmTask = new TimerTask(){
		@Override
		public void run() {
			updateAlarmHandler.sendMessage(updateAlarmHandler.obtainMessage());
		}	
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets the alarm show over the lock screen, wake the display and keep it lit while this
		// screen is open.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON| 
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED| 
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);        
		setContentView(R.layout.security_alarm_layout);
		setTitle(R.string.alarm_activity_title);
	        
	    alarmPlayer = new MediaPlayer();
	    zone_index = (TextView)this.findViewById(R.id.zone_info);
	    
	    btnListener = new BtnClickListener();
	    alarmWithdraw = (Button) this.findViewById(R.id.alarm_withdraw);
	    alarmClose = (Button) this.findViewById(R.id.alarm_close);
	    alarmWithdraw.setOnClickListener(btnListener);
	    alarmClose.setOnClickListener(btnListener);
	    
	    iv = (ImageView) findViewById(R.id.alarm_animation);
	    
	    // The layout's image must carry an AnimationDrawable, or this cast throws.
	    anim = (AnimationDrawable) iv.getDrawable();
	    
	    timer = new Timer();
	    // First refresh runs at once, then every 1000 ms until onDestroy cancels the timer.
	    timer.schedule(updateAlarmTask, 0, 1000);
	    
	    receiver = new MyBroadcastReceiver();
	    IntentFilter filter = new IntentFilter();
	    filter.addAction("com.ixdavo.smarthome.UpdateSecurityState");
	    registerReceiver(receiver, filter);
	}
	/**
	 * All start and stop work runs here on the main thread, so onResume, the buttons and the
	 * receiver only post message codes.
	 */
	Handler animHandler = new Handler(){		    
	    		@Override
				public void handleMessage(Message msg) {	
				switch(msg.what){
				case START_ANIM:{
					AppContextHelper.isAlarming = true;
					// Starting only when not running keeps a repeated START_ANIM from restarting
					// the animation.
					if(!anim.isRunning())
						anim.start();
					try{
						// A player already playing is left alone; reset returns it to idle so a
						// new data source can be set. Any failure loading or playing alarm.wav is
						// only logged, and the animation keeps running without sound.
						if ((alarmPlayer != null) && (!alarmPlayer.isPlaying())) {
							alarmPlayer.reset();
							alarmPlayer.setLooping(true);
							AssetFileDescriptor afd = getAssets().openFd("alarm.wav");
							alarmPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
							afd.close();
							alarmPlayer.prepare();
							alarmPlayer.start();
						}
					}catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
				case STOP_ANIM: {
					
					AppContextHelper.isAlarming = false;
					// The security alarm state is reset whichever button was used. The player is
					// released here only if it was playing; otherwise onDestroy releases it.
					security.clear();
					if (anim.isRunning()) {
						anim.stop();
						iv.clearAnimation();
						iv.destroyDrawingCache();
					}
					try {
						if ((alarmPlayer != null) && (alarmPlayer.isPlaying())) {
							alarmPlayer.stop();
							alarmPlayer.release();
							alarmPlayer = null;
						}
					}catch (Exception e) {
						e.printStackTrace();
					}
					finish();
					break;
				}
				
				case WITHDRAW:{
					AppContextHelper.isAlarming = false;
					// Reuses the close path, so a disarm from elsewhere ends the alarm exactly as
					// the close button does.
					alarmClose.performClick();
					break;
					
				}
				}
				}
	        };
	@Override
	protected void onResume() {
		super.onResume();
		// isStarted keeps a later resume, for example after the screen was covered, from starting
		// the alarm again.
		if(!isStarted){
			isStarted = true;
			animHandler.sendEmptyMessage(START_ANIM);
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Returning false without calling super keeps the alarm screen up while alarming;
	    // onBackPressed is empty as well, so the back key does not close this screen.
	    if (keyCode == KeyEvent.KEYCODE_BACK&&AppContextHelper.isAlarming) {   
	        return false;       
	    }
	    return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onBackPressed() {
	    return;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
		// Destroyed while alarming (e.g. on rotation): the sound and the zone refresh end with it.
		timer.cancel();
		if (alarmPlayer != null) {
			alarmPlayer.release();
			alarmPlayer = null;
		}
	}

	private class BtnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.alarm_withdraw:{
				security.setDefence(Constant.SECURITY_WITHDRAW);
				// Also assigns the field directly so it reads withdrawn as soon as the click is
				// handled, whatever setDefence does with it.
				security.defence = Constant.SECURITY_WITHDRAW;
				animHandler.sendEmptyMessage(STOP_ANIM);
				break;
			}
			case R.id.alarm_close:{
				// Close leaves the armed mode unchanged and only stops the alarm.
				isStarted = false;
				animHandler.sendEmptyMessage(STOP_ANIM);
				break;
			}
			default:
				break;
			}
		}

	}
	
	private class MyBroadcastReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.ixdavo.smarthome.UpdateSecurityState")){
				// Only a disarm ends the alarm; other state updates are ignored.
				if(security.defence == Constant.SECURITY_WITHDRAW)
					animHandler.sendEmptyMessage(WITHDRAW);	
			}		
		}	
	}
	
}
