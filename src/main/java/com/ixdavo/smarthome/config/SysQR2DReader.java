/*
 * Reads 2D codes from the camera preview and writes the decoded proxy and address values into the
 * default shared preferences. onCreate registers the activity for surface callbacks.
 * surfaceCreated opens the camera and attaches it to the surface. surfaceChanged restarts the
 * preview with this activity as the frame callback and, when auto focus is supported, starts
 * TimerRunnable. onPreviewFrame decodes each frame until one holds a valid payload, then stores
 * it, sets bResult and finishes. surfaceDestroyed and onStop release the camera and null mCamera,
 * and that ends the focus loop.
 */
package com.ixdavo.smarthome.config;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.ixdavo.ihome.R;
import com.ixdavo.v700.talk;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.StringTokenizer;

@SuppressLint("DefaultLocale")
public class SysQR2DReader extends Activity implements SurfaceHolder.Callback,Camera.PreviewCallback
{
	/**
	 * Opened in surfaceCreated and released then set to null in surfaceDestroyed or onStop; the
	 * other methods check it for null, and TimerRunnable stops rescheduling once it is null.
	 */
	private Camera mCamera;
	private SurfaceView mPreview = null;
	private SurfaceHolder mSurfaceHolder;
	/**
	 * Editor over the default shared preferences; onPreviewFrame puts the proxy key and all six
	 * address keys, then commits them in one call.
	 */
	private SharedPreferences.Editor sys_edit = null;
	private Handler mTimer;
	private TimerRunnable mTimerRun;
	/**
	 * Set once a frame's code is stored. onPreviewFrame then ignores later frames, so the settings
	 * are written only once.
	 */
	private Boolean bResult = false;
	/**
	 * One reader is reused for every frame; the finally block in onPreviewFrame resets it after
	 * each decode attempt.
	 */
	private MultiFormatReader qrReader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_config_qrcode);
		//载入系统编辑资源
		sys_edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
		
		mPreview = (SurfaceView) findViewById(R.id.system_config_qrcode_preview);
		mSurfaceHolder = mPreview.getHolder();
		mSurfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
		mSurfaceHolder.addCallback(this);
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		mTimer = new Handler();
		mTimerRun = new TimerRunnable();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		if (mCamera != null)
		{
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera)
	{
		if(bResult)
		{
			return;
		}
	    Camera.Size size = mCamera.getParameters().getPreviewSize();
	    mCamera.setDisplayOrientation(90);
	    int w = size.width;
	    int h = size.height;
	    // Uses the first w*h bytes of the preview buffer as the luminance of the whole frame, with
	    // no cropping and no horizontal flip.
	    PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, w, h, 0, 0, w, h, false);
	    if(source != null)
	    {
	    	BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		    try
		    {
		    	Result result = qrReader.decodeWithState(bitmap);
		    	if(result != null)
		    	{
		    		String s = result.getText();
		    		Log.e("QR2D Text: ", s);
		    		//分割建筑信息与地址信息
		    		StringTokenizer stt = new StringTokenizer(s,"|");
		    		// At most 64 pipe-separated parts are kept. StringTokenizer skips empty parts,
		    		// so "a||b" still yields two.
		    		String type[] = new String[64];
		    		int tt_index = 0;
		    		while(stt.hasMoreTokens() && tt_index < type.length)
		    		{
		    			type[tt_index] = stt.nextToken();
		    			tt_index++;
		    		}
		    		// Needs at least two parts, e.g. "x|1,2,3,4,5,y". Split on commas, the first
		    		// part gives the proxy in its first field. The second part must give at least
		    		// six fields, stored in order as building 1, unit 2, floor 3, family 4, sync 5
		    		// and manage server y. Text that fails either count is ignored and later
		    		// frames are tried.
		    		if(tt_index >= 2)
		    		{
		    			//获取二维码配置
		    			stt = new StringTokenizer(type[0],",");
		    			String sipip[] = new String[128];
		    			for(tt_index = 0;stt.hasMoreTokens() && tt_index < sipip.length;tt_index++)
		    			{
		    				sipip[tt_index] = stt.nextToken();
		    			}
		    			int sip_count = tt_index;
		    			
		    			stt = new StringTokenizer(type[1],",");
		    			String addr[] = new String[128];
		    			for(tt_index = 0;stt.hasMoreTokens() && tt_index < addr.length;tt_index++)
		    			{
		    				addr[tt_index] = stt.nextToken();
		    			}
		    			if(sip_count >= 1 && tt_index >= 6)
		    			{
		    				sys_edit.putString("sip.proxy.ip", sipip[0]);
		    				sys_edit.putString("talk.building", addr[0]);
		    				sys_edit.putString("talk.unit", addr[1]);
		    				sys_edit.putString("talk.floor", addr[2]);
		    				sys_edit.putString("talk.family", addr[3]);
		    				sys_edit.putString("talk.sync", addr[4]);
		    				sys_edit.putString("manage.server.ip", addr[5]);
		    				// The values are committed before talk.setConfig is called with this
		    				// activity, so they are already in the preferences at that point.
		    				sys_edit.commit();
		    				talk.setConfig(SysQR2DReader.this);
		    				bResult = true;
		    				Toast.makeText(SysQR2DReader.this, "配置信息已成功更新", Toast.LENGTH_LONG).show();
		    				finish();
		    			}
		    		}
		    	}
		    }
		    catch(ReaderException re)
		    {
		    	//本帧未识别到二维码
		    }
			finally
			{
				qrReader.reset();
			}
	    }
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	    if (mCamera != null)
	    {
	      mCamera.stopPreview();
	      // The preview is stopped before the callback is set and then restarted, so after a
	      // surface change frames go to onPreviewFrame again.
	      mCamera.setPreviewCallback(this);
	      mCamera.startPreview();
	      mCamera.autoFocus(null);
	      Camera.Parameters p = mCamera.getParameters();
	      // The periodic focus loop starts only when the camera lists the "auto" focus mode.
	      if(p.getSupportedFocusModes().contains("auto")) 
	      {
	    	  p.setFocusMode("auto");
	    	  mCamera.setParameters(p);
	    	  mTimer.postDelayed(mTimerRun, 3000);
	      }
	    }
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
	    if(mCamera == null)
	    {
	    	mCamera = Camera.open();
	    	// A null camera ends the activity before any preview is set up.
	    	if(mCamera == null)
	    	{
	    		finish();
	    	}
	    	else
	    	{
				try
				{
					mCamera.setPreviewDisplay(mSurfaceHolder);
				}
				catch (IOException e)
				{
					if (mCamera != null)
					{
						mCamera.release();
						mCamera = null;
					}
					e.printStackTrace();
				}
	    	}
	    }
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
	    if (mCamera != null)
	    {
	      mCamera.setPreviewCallback(null);
	      mCamera.stopPreview();
	      mCamera.release();
	      mCamera = null;
	    }
	}
	
	/**
	 * Triggers autofocus every 3000 ms by posting itself again before each focus call. It stops at
	 * the first tick after the camera has been released.
	 */
	public class TimerRunnable implements Runnable
	{
		@Override
		public void run()
		{
			if(mCamera != null)
			{
				mTimer.postDelayed(this, 3000);
				mCamera.autoFocus(null);
			}
		}
	}
}
