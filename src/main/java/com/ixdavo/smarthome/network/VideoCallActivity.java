/*
 * A dial pad builds a number in mInput, then places a call through the static talk API and polls
 * the result. callUser or callCenter clears talk's shared query fields, sends a "/talk/sip/query"
 * request, sets m_mode and starts a 200 ms Timer. Each CallTimer tick reads talk.queryResult and
 * talk.sipResult, sends "/talk/sip/call" once a URL appears, falls back or retries when it times
 * out, and posts status codes to showMsg, which updates the text on the UI thread. Timer, m_mode
 * and m_talk are shared by the UI and timer threads under the activity's lock.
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
import android.widget.TextView;

import com.ixdavo.ihome.R;
import com.ixdavo.smarthome.util.AppContextHelper;
import com.ixdavo.v700.dxml;
import com.ixdavo.v700.talk;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("DefaultLocale")
public class VideoCallActivity extends Activity {
	private SharedPreferences pref = null;
	private TextView mTextView = null;
	private String mId;
	/**
	 * Center ids run from 10001 up to 1000 plus this value, so at most five centers are tried in
	 * one center call.
	 */
	private static final int MAX_CENTER_NUM = 5;
	/**
	 * 0 for a user call and 1 for a center call; it is set before tStart and read by every
	 * CallTimer tick.
	 */
	private int m_mode = 0;
	/**
	 * 0 while waiting for a query result, 1 once a "/talk/sip/call" request has been sent.
	 */
	private int m_talk = 0;
	private StringBuffer mInput = new StringBuffer();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.network_video_call_layout);
		getActionBar().setTitle(R.string.video_call);
		
		mTextView = (TextView) findViewById(R.id.video_call_no);
		pref = PreferenceManager.getDefaultSharedPreferences(this);
	}
	
	/**
	 * Every key appends to or edits mInput; all keys but call then redraw it, so callUser's own
	 * "searching" or error text is not overwritten.
	 */
	public void onClick(View btn){
		switch (btn.getId()) {
		case R.id.del:
			if (mInput.length() > 0) {
				mInput.deleteCharAt(mInput.length() - 1);
			}
			break;
		case R.id.unit:
		case R.id.build:
			// A dash is added only in order: build after 1-4 digits, then unit after 1-2 more
			// digits, e.g. "12" build gives "12-", "12-3" unit gives "12-3-".
			String[] s = mInput.toString().split("-");
			String s2 = mInput.toString();
			int d = 0;
			for (int i = 0; i < s2.length(); i++) {
				if (s2.charAt(i) == '-') {
					d++;
				}
			}
			if(d==0 && s.length>0 && s[0].length()>0 && s[0].length()<=4 && btn.getId() == R.id.build)
			{
				mInput.append('-');
			}
			else if(d==1 && s.length>1 && s[1].length()>0 && s[1].length()<=2 && btn.getId() == R.id.unit)
			{
				mInput.append('-');
			}
			break;
		case R.id.call:
			callUser();
			break;
		case R.id.center:
			callCenter();
			break;
		case R.id.n1:
			mInput.append('1');
			break;
		case R.id.n2:
			mInput.append('2');
			break;
		case R.id.n3:
			mInput.append('3');
			break;
		case R.id.n4:
			mInput.append('4');
			break;
		case R.id.n5:
			mInput.append('5');
			break;
		case R.id.n6:
			mInput.append('6');
			break;
		case R.id.n7:
			mInput.append('7');
			break;
		case R.id.n8:
			mInput.append('8');
			break;
		case R.id.n9:
			mInput.append('9');
			break;
		case R.id.n0:
			mInput.append('0');
			break;
		default:
			break;
		}
		if(btn.getId() != R.id.call)
			mTextView.setText(mInput.toString());
	}

	public Timer mTimer = null;

	/**
	 * Shares the activity lock with CallTimer.run, so a tick never sees a half-cleared timer.
	 */
	private synchronized void tStop() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * First tick after 200 ms, then every 200 ms; 10 query ticks are about 2 s and 50 call ticks
	 * about 10 s.
	 */
	private void tStart() {
		tStop();
		// Each new CallTimer also restarts its tick count and center index.
		m_talk = 0;
		mTimer = new Timer();
		mTimer.schedule(new CallTimer(), 200, 200);
	}

	@SuppressLint("DefaultLocale")
	private synchronized void callUser() {
		if (mInput.length() > 0) {
			//判断用户是否有输入，没有的话不给拨号
			String[] idArray = checkInput(mInput.toString());
			if (idArray != null && idArray.length > 0) {
				switch (idArray.length) {
				case 1:
					mId = idArray[0];
					break;
				case 2:
					return;
				// Groups are packed to a fixed width, e.g. "12-3-45" gives "12" + "03" + "0045" =
				// "12030045".
				case 3:
					mId = String.format("%d%02d%04d", Integer.parseInt(idArray[0]), Integer.parseInt(idArray[1]), Integer.parseInt(idArray[2]));
					break;
				}
				mTextView.setText(mInput.toString() + " " + getString(R.string.searching));// 查找中...
				// Clearing these first keeps a URL left from an earlier query from being taken as
				// this query's answer.
				talk.sipResult = 0;
				talk.queryResult.sip.url = null;
				talk.queryResult.d600.name = null;
				talk.queryResult.d600.ip = null;
				dxml xml = new dxml();
				xml.setText("/params/id", mId);
				talk.request("/talk/sip/query", xml.toString());
				System.err.println("xml:::::::"+xml.toString());
				m_mode = 0;
				tStart();
			}
			else{
				// 输入错误
				mTextView.setText(mInput.toString() + " " + getString(R.string.input_error));
			}
		}
	}

	/**
	 * Because && binds tighter than ||, any two-group input is rejected, and three groups are
	 * rejected when a group exceeds 4, 2 or 4 digits; empty input returns null.
	 */
	private String[] checkInput(String str) {
		if (str == null || str.length() <= 0)
			return null;
		else {
			String[] s = str.split("-");
			if (s.length == 2 || s.length == 3
					&& (s[0].length() > 4 || s[1].length() > 2 || s[2].length() > 4))
				return null;
			return s;
		}
	}

	private synchronized void callCenter() {
		Message e = new Message();
		e.what = 3;
		// Shows center number 1, matching the first id 10001 below.
		e.obj = 1;
		showMsg.sendMessage(e);
		talk.sipResult = 0;
		talk.queryResult.sip.url = null;
		talk.queryResult.d600.name = null;
		talk.queryResult.d600.ip = null;
		mId = "10001";
		dxml xml = new dxml();
		xml.setText("/params/id", mId);
		xml.setInt("/params/proxy", 0);
		talk.request("/talk/sip/query", xml.toString());
		m_mode = 1;
		tStart();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			flag = super.onOptionsItemSelected(item);
			break;
		}
		return flag;
	}
	
	@SuppressLint("HandlerLeak")
	private Handler showMsg = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch(msg.what){
			case 0:
				mTextView.setText(getString(R.string.search_failed));
				break;
			case 1:
				mTextView.setText(mInput.toString() + " " + getString(R.string.ring));
				break;
			case 2:
				mTextView.setText(getString(R.string.success));
				break;
			case 3:
				String s = getString(R.string.center) + msg.obj.toString() + getString(R.string.searching);
				mTextView.setText(s);
				break;
			case 4:
				mTextView.setText(getString(R.string.busy));
			default:
				break;
			}
		}
	};

	public class CallTimer extends TimerTask {
		private static final int MAX_QUERY_TRY = 10;
		private static final int MAX_TALK_TRY = 50;
		/**
		 * Ticks since the current phase began; reset to 0 whenever a new query or call is sent.
		 */
		private int mTimerIdx = 0;
		/**
		 * Number of the center last queried; it starts at 1 because callCenter already asked for
		 * 10001.
		 */
		private int mCenterIdx = 1;
		/**
		 * tStart assigns mTimer before constructing this task, so the captured timer is the one
		 * that runs it.
		 */
		private final Timer timer = mTimer;

		@Override
		public void run() {
			synchronized (VideoCallActivity.this) {
				// A task whose timer was stopped or replaced meanwhile is stale: it leaves the call alone.
				if (timer != mTimer) {
					return;
				}
				mTimerIdx++;
				if (m_mode == 0) {
					if (m_talk == 0) {
						// After 10 ticks with no URL, a direct SIP call through the stored proxy
						// is tried if the switch is 1 and a SIP connection exists; otherwise the
						// search fails.
						if (mTimerIdx > MAX_QUERY_TRY) {
							int sip_switch = Integer.parseInt(pref.getString("sip.switch", getString(R.string.default_sip_switch)));// 打开或关闭sip电话的设置
							if ((sip_switch == 1) && (AppContextHelper.isSipConnection())) {
								talk.sipResult = 0;
								dxml p = new dxml();
								// The proxy is stored with or without "sip:": "sip:host" splits to
								// ["", "host"], "host" to ["host"]; both give "sip:<id>@host".
								String[] sipStr = pref.getString("sip.proxy.ip", getString(R.string.default_sip_proxy)).split("sip:");
								String url = "sip:" + mId + "@" + sipStr[sipStr.length - 1];
								p.setText("/params/url", url);
								talk.request("/talk/sip/call", p.toString());
								m_talk = 1;
								mTimerIdx = 0;
							} else {
								tStop();
								m_talk = 0;
								showMsg.sendEmptyMessage(0);// 提示查找失败
							}
						} else if (talk.queryResult.sip.url != null) {
							System.err.println("talk.queryResult.sip.url != null");
							talk.sipResult = 0;
							dxml p = new dxml();
							p.setText("/params/url", talk.queryResult.sip.url);
							p.setInt("/params/mode", talk.queryResult.sip.mode);
							talk.request("/talk/sip/call", p.toString());
							m_talk = 1;
							mTimerIdx = 0;
						}
					} else if (m_talk == 1) {
						// The call is dropped after 50 ticks or on any SIP status of 400 or more;
						// 486 is shown as busy, anything else as failure.
						if (mTimerIdx > MAX_TALK_TRY || talk.sipResult >= 400) {
							if (talk.sipResult == 486) {// busy
								showMsg.sendEmptyMessage(4);
							} else
								showMsg.sendEmptyMessage(0);// 提示查找失败
							tStop();
						}
					}
				} else if (m_mode == 1) {
					if (m_talk == 0) {
						if (mTimerIdx > MAX_QUERY_TRY) {
							// On timeout the next center is queried: mCenterIdx 1 queries 10002
							// and shows 2, up to mCenterIdx 4 querying 10005; at 5 the search ends
							// in failure.
							if (mCenterIdx >= MAX_CENTER_NUM) {
								tStop();
								showMsg.sendEmptyMessage(0);// 提示查找失败
							} else if (mCenterIdx < MAX_CENTER_NUM) {
								talk.queryResult.sip.url = null;
								talk.queryResult.d600.name = null;
								talk.queryResult.d600.ip = null;
								dxml xml = new dxml();
								xml.setText("/params/id", ("1000" + (mCenterIdx + 1)));
								xml.setInt("/params/proxy", 0);
								mTimerIdx = 0;
								m_talk = 0;
								talk.request("/talk/sip/query", xml.toString());
								Message e = new Message();
								e.what = 3;
								e.obj = (mCenterIdx + 1);
								showMsg.sendMessage(e);
								mCenterIdx++;
							}
						} else if (talk.queryResult.sip.url != null) {
							talk.sipResult = 0;
							mTimerIdx = 0;
							m_talk = 1;
							dxml p = new dxml();
							p.setText("/params/url", talk.queryResult.sip.url);
							p.setInt("/params/mode", talk.queryResult.sip.mode);
							talk.request("/talk/sip/call", p.toString());
						}
					} else if (m_talk == 1) {
						if (mTimerIdx > MAX_TALK_TRY || talk.sipResult >= 400) {
							// The failed call is stopped before the next center is queried, so two
							// calls are not left open.
							talk.request("/talk/stop", null);
							if (mCenterIdx >= MAX_CENTER_NUM) {
								tStop();
								showMsg.sendEmptyMessage(0);// 提示查找失败
							} else if (mCenterIdx < MAX_CENTER_NUM) {
								talk.queryResult.sip.url = null;
								talk.queryResult.d600.name = null;
								talk.queryResult.d600.ip = null;
								mTimerIdx = 0;
								m_talk = 0;
								dxml xml = new dxml();
								xml.setText("/params/id", ("1000" + (mCenterIdx + 1)));
								xml.setInt("/params/proxy", 0);
								talk.request("/talk/sip/query", xml.toString());
								Message e = new Message();
								e.what = 3;
								e.obj = (mCenterIdx + 1);
								showMsg.sendMessage(e);
								mCenterIdx++;
							}
						}
					}
				}
				if (m_talk == 1) {
					// 180 Ringing, or 200 when answered before any ringing, means the call is up, so
					// polling stops and the result stays as it is.
					if (talk.sipResult == 180 || talk.sipResult == 200) {
						System.err.println("监视 tStop（）");
						tStop();
					}
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws only the typed number, replacing any status text shown before the pause.
		mTextView.setText(mInput.toString());
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancelling here ends polling once the screen is hidden; a tick already waiting for the
		// lock then sees a different mTimer and returns.
		tStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
