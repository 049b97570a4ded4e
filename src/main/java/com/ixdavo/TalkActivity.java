/*
 * Shows the door-station call screen: it plays a ring or ringback tone, lets the user answer, hang
 * up, open the door or close, and draws the call video in a surface sized to the screen width.
 * Call state lives in static fields of talk and AppContextHelper. The live screen is kept in
 * talk_view so that static helpers such as stop() and playing() can act on it from outside. stop()
 * clears talk_view before finishing, which is how onStop tells an ended call, whose static state
 * it resets, from a screen that is merely hidden.
 */
package com.ixdavo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ixdavo.ihome.R;
import com.ixdavo.smarthome.util.AppContextHelper;
import com.ixdavo.v700.audio;
import com.ixdavo.v700.talk;

import java.util.HashMap;
import java.util.Map;

public class TalkActivity extends Activity {
	/**
	 * Set in onCreate and cleared only by stop(); null means no call screen is live.
	 */
	public static TalkActivity talk_view = null;

	public static Intent intent = null;

	private static MediaPlayer mPlayer = null;
	/**
	 * Set to 1 by playing() once audio is up, which makes player_start refuse to ring again; reset
	 * to 0 in onStop after stop().
	 */
	private static int mPlaying = 0;
	private Button btn_open, btn_answer, btn_close;
	private SurfaceView surfaceView = null;
	private Map<String, Integer> vScale = null;

	/**
	 * Computed on first use and kept for the whole process, so later changes in screen width are
	 * not picked up.
	 */
	private static Map<String, Integer> vScaleBig = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.talk_layout);

		if (!AppContextHelper.isVideoCalling) {
			startActivity(new Intent(TalkActivity.this, HomeActivity.class));
			finish();
		}

		// Lets an incoming call wake the screen, keep it on and show over the lock screen.
		getWindow()
				.addFlags(
						android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
								| android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
								| android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		talk_view = this;

		surfaceView = (SurfaceView) findViewById(R.id.talkSurfaceView);

		btn_answer = (Button) this.findViewById(R.id.talk_answer);
		btn_answer.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// While ringing, this button answers: the status moves to talking, the tone stops,
				// the start request goes out and audio starts. In any other state it hangs up.
				if (talk.mStatus == talk.sRinging) {
					talk.mStatus = talk.sTalking;

					TalkActivity.player_stop();

					talk.request("/talk/start", null);

					audio.start();

					btn_answer.setText(R.string.talk_hangup);
				} else {
					talk.request("/talk/stop", null);

					TalkActivity.stop();
					finish(); // 挂断停止通话
				}
			}
		});

		btn_open = (Button) this.findViewById(R.id.talk_unlock);
		btn_open.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				talk.request("/talk/open", null);
			}
		});

		btn_close = (Button) this.findViewById(R.id.talk_close);
		btn_close.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				TalkActivity.stop();
				finish();
			}
		});

		// Both the ringing and the ringback states start the tone; player_start picks the file
		// from talk.talk_mode.
		if (talk.mStatus == talk.sRinging)
			TalkActivity.player_start();
		else if (talk.mStatus == talk.sRingback)
			TalkActivity.player_start();

		if (talk.mStatus == talk.sRinging)
			btn_answer.setText(R.string.talk_answer);
		else
			btn_answer.setText(R.string.talk_hangup);
	}

	/**
	 * Unboxing width and height throws if the map lacks either key.
	 */
	private void resetVideoSize(Map<String, Integer> videoSize) {
		int vcWidth = videoSize.get("width");
		int vcHeight = videoSize.get("height");

		ViewGroup.LayoutParams lParams = surfaceView.getLayoutParams();
		lParams.width = vcWidth;
		lParams.height = vcHeight;
		surfaceView.setLayoutParams(lParams);
	}

	public static boolean player_start() {
		// Any earlier player is released first, so at most one tone plays at a time.
		player_stop();
		if(mPlaying == 1){
			return false;
		}
		try {
			mPlayer = new MediaPlayer();
			mPlayer.setLooping(true);

			AssetFileDescriptor afd;
			// Mode 1 plays ringback.wav and any other mode plays ring1.wav, both read from the
			// service's assets. A null service or a missing file lands in the catch and yields
			// false.
			if (talk.talk_mode == 1)
				afd = AppContextHelper.mService.getAssets().openFd(
						"ringback.wav");
			else
				afd = AppContextHelper.mService.getAssets().openFd("ring1.wav");

			mPlayer.setDataSource(afd.getFileDescriptor(), afd
					.getStartOffset(), afd.getLength());
			afd.close();
			mPlayer.prepare();
			mPlayer.start();

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public static void player_stop() {
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (!AppContextHelper.isVideoCalling) {
			finish();
		}
		// The video rectangle and surface are set up again on each start because onStop detaches
		// the surface.
		vScale = getScaleBigSize(TalkActivity.this);
		int vctWidth = vScale.get("width");
		int vctHeight = vScale.get("height");
		talk.setRect(0, 0, vctWidth, vctHeight);
		resetVideoSize(vScale);
		talk.setSurfaceView(surfaceView);

	}

	@Override
	public void onStop() {
		super.onStop();
		talk.stopSurfaceView();
		// The shared call statics are reset only after stop() has cleared talk_view; a screen that
		// is just hidden keeps them.
		if (talk_view == null) {
			intent = null;
			mPlaying = 0;
			talk.talk_mode = 0;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!AppContextHelper.isVideoCalling) {
			startActivity(new Intent(TalkActivity.this, HomeActivity.class));
			finish();
		} else {
			vScale = getScaleBigSize(TalkActivity.this);
			int vctWidth = vScale.get("width");
			int vctHeight = vScale.get("height");
			talk.setRect(0, 0, vctWidth, vctHeight);
			resetVideoSize(vScale);
			talk.setSurfaceView(surfaceView);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Because super is not called, the back key is not tracked and does not close the call
		// screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	public static Map<String, Integer> getScaleBigSize(Context context) {
		if (vScaleBig == null) {
			vScaleBig = new HashMap<String, Integer>();
			int nvWidth = getScreenDimension(context)[0];
			// Keeps a 352:240 aspect at full screen width. A 1080-pixel-wide screen gives 1080 *
			// 240 / 352 = 736 pixels of height, with integer division dropping the fraction.
			int nvHeight = nvWidth * 240 / 352;
			vScaleBig.put("width", nvWidth);
			vScaleBig.put("height", nvHeight);
		}

		return vScaleBig;
	}

	public static int[] getScreenDimension(Context context) {
		int vctWidth = context.getResources().getDisplayMetrics().widthPixels;
		int vctHeight = context.getResources().getDisplayMetrics().heightPixels;
		int[] dem = { vctWidth, vctHeight };
		return dem;
	}

	public static void playing() {
		// Marks audio as playing, blocks the calling thread for 200 ms, then stops the tone and
		// starts audio.
		mPlaying = 1;
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
		}

		TalkActivity.player_stop();
		audio.start();
	}

	public static void stop() {
		
		if (talk_view != null) {
			// talk_view is nulled before finish() so that this screen's onStop sees the call as
			// over. A second stop() call then skips the finish.
			TalkActivity activity = talk_view;
			talk_view = null;
			activity.finish();
		}

		TalkActivity.player_stop();
		talk.stop();
	}
}
