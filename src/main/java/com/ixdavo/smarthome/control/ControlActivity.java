package com.ixdavo.smarthome.control;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixdavo.ihome.R;

/**
 * Smart-home hub: its three tabs open the lights, curtains and air screens.
 */
public class ControlActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.control_main_layout);
		open(R.id.text1, ControlLightActivity.class);
		open(R.id.text2, ControlCurtainActivity.class);
		open(R.id.text3, ControlAirActivity.class);
	}

	private void open(int id, final Class<?> target)
	{
		findViewById(id).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivity(new Intent(ControlActivity.this, target));
			}
		});
	}
}
