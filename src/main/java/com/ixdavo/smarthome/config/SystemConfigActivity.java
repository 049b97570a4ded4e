/*
 * Hosts the system settings screen. Four buttons swap their page fragment into R.id.rightView, a
 * separate button starts SysQR2DReader, and the action bar home item closes the activity.
 */
package com.ixdavo.smarthome.config;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;

import com.ixdavo.ihome.R;

public class SystemConfigActivity extends FragmentActivity
{
	private FragmentManager fragmentManager = getSupportFragmentManager();
	/**
	 * Each page fragment is created once per activity instance, so going back to a page shows the
	 * same object again.
	 */
	Fragment familycfgFragment = new FamilyConfigFragment();
	Fragment sipcfgFragment = new SipConfigFragment();
	Fragment othercfgFragment = new OtherConfigFragment(); 
	Fragment stateQueryFragment = new StateQueryFragment(); 
	Intent  QRIntent;
	View    QR_Code;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_config_activity_layout);
		//初始化后默认选择家居配置
		RadioButton rb = (RadioButton) findViewById(R.id.config_family);
		// A click issued from code at start runs the family button's click handling just as a user
		// tap would.
		rb.performClick();
		
		//二维码按钮打开二维码扫描窗口
		QRIntent = new Intent(this, SysQR2DReader.class);
		QR_Code = findViewById(R.id.config_QR);
		QR_Code.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SystemConfigActivity.this.startActivity(QRIntent);
			}
		});
		
		getActionBar().setTitle(getResources().getString(R.string.systemconfigactivity_title));
	}

	public void onClick(View view)
	{
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// An id not listed below leaves the transaction empty; it is still committed, and the
		// current page stays.
		switch (view.getId())
		{
		case R.id.config_family:
			fragmentTransaction.replace(R.id.rightView, familycfgFragment);
			break;
		case R.id.config_sip:
			fragmentTransaction.replace(R.id.rightView, sipcfgFragment);
			break;
		case R.id.config_other:
			fragmentTransaction.replace(R.id.rightView, othercfgFragment);
			break;
		case R.id.config_state:
			fragmentTransaction.replace(R.id.rightView, stateQueryFragment);
			break;
		}
		fragmentTransaction.commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
