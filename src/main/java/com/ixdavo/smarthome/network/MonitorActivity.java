/*
 * Lets the user pick a unit or flat camera numbered 1 to 10 with radio buttons and arrows. It
 * builds two device identifiers from the stored building, unit, floor and family settings, sends a
 * SIP query and a device query through talk, and polls every 200 ms on a Timer thread. The first
 * result to arrive starts a SIP call or a monitor request, followed by a mute request. Without a
 * result the poll reports failure after more than 10 ticks. The field mode and the timer are
 * shared between the UI and timer threads under the activity's lock. Messages are passed back to
 * the UI through a Handler.
 */
package com.ixdavo.smarthome.network;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixdavo.ihome.R;
import com.ixdavo.v700.dxml;
import com.ixdavo.v700.talk;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("HandlerLeak")
public class MonitorActivity extends Activity {
	
	private static final int UNIT = 1;

	private static final int FLAT = 2;

	/**
	 * 0 is idle, reset on start and resume. 1 is set by tStart while waiting for query results. 2
	 * is set once a call or monitor request has gone out.
	 */
	public int mode = 0;
	
	private TextView dev_t;
	private ImageView left;
	private ImageView right;
	private ImageView monitor_object;
	
	/**
	 * Each camera type keeps its own number, so switching radio buttons brings back the number
	 * last chosen for that type.
	 */
	private int nUnitCameraIndex = 1;
	private int nFlatCameraIndex = 1;
	
	// 保存布局当前选中的id
	private int nCurrCheckedId = 0;
	
	private RadioGroup mRadioGroup = null;
	private Button mStartBtn = null;

	private TextView searchMsg = null;
	
	// 查询并发起监视的Timer
	private Timer mTimer = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.network_monitor_layout);
        
		initObjects();
		
		// 设置标题
		getActionBar().setTitle(R.string.monitor_t);
	}
	
	private void initObjects() {
		dev_t = (TextView) findViewById(R.id.monitor_id);
		left = (ImageView) findViewById(R.id.monitor_left);
		monitor_object = (ImageView) findViewById(R.id.monitor_image_id);
		left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both arrows change the number of whichever type is checked, clamped to the range
				// 1 to 10.
				if (((RadioButton) findViewById(R.id.unit_check)).isChecked()) {
					if (nUnitCameraIndex > 1) {
						nUnitCameraIndex--;
						dev_t.setText(getString(R.string.unit) + nUnitCameraIndex);
					}
				} else {
					if (nFlatCameraIndex > 1) {
						nFlatCameraIndex--;
						dev_t.setText(getString(R.string.flat) + nFlatCameraIndex);
					}
				}
			}
		});
		
		right = (ImageView) findViewById(R.id.monitor_right);
		right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (((RadioButton) findViewById(R.id.unit_check)).isChecked()) {
					if (nUnitCameraIndex < 10) {
						nUnitCameraIndex++;
						dev_t.setText(getString(R.string.unit) + nUnitCameraIndex);
					}
				} else {
					if (nFlatCameraIndex < 10) {
						nFlatCameraIndex++;
						dev_t.setText(getString(R.string.flat) + nFlatCameraIndex);
					}
				}
			}
		});
		
		mRadioGroup = (RadioGroup) findViewById(R.id.radioGroup1);
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				nCurrCheckedId = checkedId;
				switch (checkedId) {
				case R.id.unit_check:
					dev_t.setText(getString(R.string.unit) + nUnitCameraIndex);
					monitor_object.setImageResource(R.drawable.moniter_unit);
					break;
				case R.id.flat_check:
					dev_t.setText(getString(R.string.flat) + nFlatCameraIndex);
					monitor_object.setImageResource(R.drawable.moniter_flat);
					break;
				default:
					break;
					
				}
			}
		});
		
		mStartBtn = (Button) findViewById(R.id.start_monitor);
		mStartBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This switch uses the id saved by the radio listener, not the radio buttons'
				// current state.
				switch (nCurrCheckedId) {
				case R.id.unit_check: 
					startMonitor(nUnitCameraIndex, UNIT);
					break;
				case R.id.flat_check:
					startMonitor(nFlatCameraIndex, FLAT);
					break;
				default:
					break;
				}
			}
		});
		
		searchMsg = (TextView) findViewById(R.id.monitor_search_msg);
		
		((RadioButton) findViewById(R.id.unit_check)).setChecked(true);
		
	}

	/**
	 * Shares the activity lock with the timer task, so a new search cannot interleave with a poll
	 * tick.
	 */
	private synchronized void startMonitor(int nCameraIndex, int nCameraType) {
		
		// 显示正在搜索的提示信息
		searchMsg.setText(R.string.searching);
		String d700 = null;
		String d600 = null;
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		
		switch (nCameraType) {
		case UNIT:
			// With building "3", unit "1" and camera 2, d700 is "3"+"01"+"99"+"02" = "3019902" and
			// d600 is "M"+"0003"+"01"+"1"+"0000" = "M00030110000". A non-numeric stored setting
			// makes parseInt throw.
			d700 = Integer.parseInt(pref.getString("talk.building", getString(R.string.default_loudonghao)))
			+ String.format("%02d", Integer.parseInt(pref.getString("talk.unit", getString(R.string.default_danyuanhao)))) +
			"99" + String.format("%02d", nCameraIndex);
			d600 = "M" + String.format("%04d", Integer.parseInt(pref.getString("talk.building", getString(R.string.default_loudonghao)))) +
			String.format("%02d", Integer.parseInt(pref.getString("talk.unit", getString(R.string.default_danyuanhao)))) + Integer.toString(nCameraIndex - 1) + "0000";
			break;
		case FLAT:
			// With camera 2, building 3, unit 1, floor 5 and family 4, d700 is
			// "2"+"003"+"01"+"05"+"04" = "2003010504". d600 uses "B" and the same layout as the
			// unit case.
			d700 = Integer.toString(nCameraIndex) + String.format("%03d",  Integer.parseInt(pref.getString("talk.building", getString(R.string.default_loudonghao)))) +
			String.format("%02d", Integer.parseInt(pref.getString("talk.unit", getString(R.string.default_danyuanhao)))) + 
			 String.format("%02d", Integer.parseInt(pref.getString("talk.floor", getString(R.string.default_louchenghao)))) +
			 String.format("%02d", Integer.parseInt(pref.getString("talk.family", getString(R.string.default_fangjianhao))));
			
			d600 = "B" + String.format("%04d",  Integer.parseInt(pref.getString("talk.building", getString(R.string.default_loudonghao)))) +
					String.format("%02d", Integer.parseInt(pref.getString("talk.unit", getString(R.string.default_danyuanhao)))) + Integer.toString(nCameraIndex - 1) + "0000";
			break;
		default:
			break;
		}
		
		// Clears earlier results so the poll reacts only to answers that arrive after these two
		// requests.
		talk.queryResult.sip.url = null;
		talk.queryResult.d600.name = null;
		talk.queryResult.d600.ip = null;
		dxml xml1 = new dxml();
		dxml xml2 = new dxml();
		
		xml1.setText("/params/id", d700);
		talk.request("/talk/sip/query", xml1.toString());
		xml2.setText("/params/name", d600);
		talk.request("/talk/device/query", xml2.toString());
		tStart();
			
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
	
	@Override
	public void onStart(){
		super.onStart();
		searchMsg.setText("");
		mode = 0;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Both onStart and onResume clear the message and return to idle.
		searchMsg.setText("");
		mode = 0;
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stops polling while hidden, so no call is placed once the screen is gone.
		tStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		tStop();
	}

    private void tStart() {
    	// Cancels any earlier timer, so at most one poll runs. Its task then sees that mTimer has
    	// changed and does nothing.
    	tStop();
    	
    	mode = 1;
    	// mTimer must be assigned before the task is created, because the task captures it at
    	// construction.
    	mTimer = new Timer();
    	// The first tick comes at 200 ms and one comes every 200 ms after that. The eleventh tick
    	// pushes timeout past 10, so failure is reported at about 2.2 s.
    	mTimer.schedule(new MonitorTimer(), 200, 200);
    }

    /**
     * Uses the same lock as run, so cancelling cannot race a tick in progress.
     */
    private synchronized void tStop() {
    	if (mTimer != null) {
    		mTimer.cancel();
    		mTimer = null;
    	}
    }
	
    private Handler showMsg = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Sent from the timer thread, because only the main thread may touch searchMsg. 0
			// shows failure, 1 shows searching, and 2 clears the text.
			switch (msg.what) {
			case 0:
				searchMsg.setText(R.string.search_failed);
				break;
			case 1:
				searchMsg.setText(R.string.searching);
				break;
			case 2:
				searchMsg.setText("");
				break;
			default:
				break;
			}
		};
	};

    public class MonitorTimer extends TimerTask {

    	private int timeout = 0;
    	private final Timer timer = mTimer;

    	@Override
    	public void run() {
    		synchronized (MonitorActivity.this) {
    			// A task whose timer was stopped or replaced meanwhile is stale: it leaves the call alone.
    			if (timer != mTimer) {
    				return;
    			}
    			timeout++;
    			if (timeout > 10) {
    				showMsg.sendEmptyMessage(0);
    				tStop();
    			}
    			else {
    				if (mode == 1) {
    					// A SIP address takes priority; the device name and IP are used only when
    					// both are present and no SIP address has arrived.
    					if (talk.queryResult.sip.url != null) {
    						talk.talk_mode = 2;
    						mode = 2;
    						dxml xml = new dxml();
    						xml.setText("/params/url", talk.queryResult.sip.url);
    						talk.request("/talk/sip/call", xml.toString());
    					
    					}
    					else if (talk.queryResult.d600.name != null && talk.queryResult.d600.ip != null) {
    						talk.talk_mode = 2;
    						mode = 2;
    						dxml xml = new dxml();
    						xml.setText("/params/name", talk.queryResult.d600.name);
    						xml.setText("/params/ip", talk.queryResult.d600.ip);
    						xml.setInt("/params/mode", 1);
    						talk.request("/talk/monitor", xml.toString());
    					}
    				}
    				// Runs in the same tick in which mode became 2, so the mute request follows
    				// the call immediately and polling ends.
    				if (mode == 2) {
    					dxml xml = new dxml();
    					xml.setInt("/params/mode", 0);
    					xml.setInt("/params/enable", 1);
    					talk.request("/talk/mute",  xml.toString());
    					showMsg.sendEmptyMessage(2);
    					tStop();
    				}
    			}  		
    		}
    	}
    }    
}
