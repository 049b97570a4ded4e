/*
 * Lets the user unlock one of four doors of either the unit kind or the flat kind, with the kind
 * chosen through the unlock_unit and unlock_flat views. Each door button's tag holds its index. A
 * click turns that index and the current kind into a device number built from the stored building,
 * unit, floor and room preferences, then calls utils.unlock on a background thread and reports the
 * result in a toast. devSelect switches the kind and relabels the buttons, and onCreate simulates
 * a click on the unit view when the screen opens.
 */
package com.ixdavo;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.ixdavo.ihome.R;
import com.ixdavo.v700.utils;

public class UnlockActivity extends Activity {
	private Button[] dev = new Button[4];
	/**
	 * 0 selects unit doors and 1 selects flat doors; for any other value getID builds nothing and
	 * returns null.
	 */
	private int devType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unlock);

		for (int i = 0; i < dev.length; i += 1) {
			// This relies on unlock_dev1 to unlock_dev4 having consecutive resource IDs.
			dev[i] = (Button) findViewById(R.id.unlock_dev1 + i);
			dev[i].setOnClickListener(DeviceClickListener);
			// devType is still 0 here, so these first labels read unit 0 to unit 3.
			dev[i]
					.setText(devType == 0 ? ((getString(R.string.unit)) + " " + i)
							: ((getString(R.string.flat)) + " " + i));
		}
		findViewById(R.id.unlock_unit).performClick();// 模拟点击事件
	}

	/**
	 * 按钮点击时事件
	 */
	public View.OnClickListener DeviceClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The tag must hold an integer string, since parseInt throws otherwise.
			final String devId = getID(Integer.parseInt(v.getTag().toString()));

			new Thread() {

				@Override
				public void run() {
					// The unlock call runs off the UI thread and the toast goes back through
					// runOnUiThread. devId and check belong to this click alone.
					final boolean check = utils.unlock(devId);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (check)
								Toast.makeText(UnlockActivity.this,
										R.string.unlock_success,
										Toast.LENGTH_SHORT).show();
							else
								Toast.makeText(UnlockActivity.this,
										R.string.unlock_failed,
										Toast.LENGTH_SHORT).show();
						}
					});
				}
			}.start();
		}
	};

	/**
	 * 选择类型的单元门和楼口门
	 * 
	 * @param v
	 */
	public void devSelect(View v) {
		switch (v.getId()) {
		case R.id.unlock_unit:
			devType = 0;
			for (int i = 0; i < dev.length; i += 1) {
				dev[i].setText((getString(R.string.unit)) + " " + i);
			}
			break;
		case R.id.unlock_flat:
			devType = 1;
			for (int i = 0; i < dev.length; i += 1) {
				dev[i].setText((getString(R.string.flat)) + " " + i);
			}
			break;
		}
	}

	/**
	 * 按当前类型 (devType: 0 单元门, 1 楼口门) 生成设备号
	 * 
	 * @param i
	 *            设备序号
	 */
	public String getID(int i) {
		SharedPreferences properties = PreferenceManager
				.getDefaultSharedPreferences(this);// 实例化SharedPreferences
		String s = null;
		// Unit door: the building as stored without padding, the unit padded to two digits, the
		// literal 99, then the index in two digits. Building 3, unit 2 and index 1 give 3029901.
		if (devType == 0) {
			s = (Integer.parseInt(properties.getString("talk.building",
					getString(R.string.default_loudonghao))))
					+ String.format("%02d", Integer.parseInt(properties
							.getString("talk.unit",
									getString(R.string.default_danyuanhao))))
					+ "99" + String.format("%02d", i);
		} else if (devType == 1) {
			// Flat door: the index, the building in three digits, then the unit, floor and room in
			// two digits each. Index 2, building 3, unit 2, floor 5 and room 1 give 2003020501.
			// Any stored value that is not an integer makes parseInt throw.
			s = Integer.toString(i)
					+ String.format("%03d", Integer.parseInt(properties
							.getString("talk.building",
									getString(R.string.default_loudonghao))))
					+ String.format("%02d", Integer.parseInt(properties
							.getString("talk.unit",
									getString(R.string.default_danyuanhao))))
					+ String.format("%02d", Integer.parseInt(properties
							.getString("talk.floor",
									getString(R.string.default_louchenghao))))
					+ String.format("%02d", Integer.parseInt(properties
							.getString("talk.family",
									getString(R.string.default_fangjianhao))));
		}
		return s;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean b = true;

		// The action bar's home button closes this screen; other items get the default handling.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			b = super.onOptionsItemSelected(item);
			break;
		}

		return b;
	}
}
