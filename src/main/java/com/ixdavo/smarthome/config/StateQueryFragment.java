package com.ixdavo.smarthome.config;

import android.support.v4.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdavo.ihome.R;
import com.ixdavo.smarthome.util.AppContextHelper;

/**
 * Shows the indoor synchronization state and the SIP registration, read each time the page shows.
 */
public class StateQueryFragment extends Fragment {

	private View layoutView = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		layoutView = inflater.inflate(R.layout.system_config_state_layout, container, false);
		return layoutView;
	}

	@Override
	public void onResume() {
		super.onResume();
		((TextView) layoutView.findViewById(R.id.device_state)).setText(
				AppContextHelper.isSynchronizedWithIndoor() ? R.string.state_success : R.string.state_fail);
		((TextView) layoutView.findViewById(R.id.sip_state)).setText(
				AppContextHelper.isSipConnection() ? R.string.sip_register : R.string.sip_unregister);
	}
}
