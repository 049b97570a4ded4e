/*
 * Edits the SIP user, password, proxy and on/off switch, held in the default SharedPreferences
 * under sip.* keys. onCreateView wires the OK button and the switch, then fills the fields from
 * stored values or resource defaults. The OK button saves the three text fields, always commits
 * and reports success, and then calls talk.setConfig. The switch commits "1" or "0" on each
 * change.
 */
package com.ixdavo.smarthome.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.ixdavo.ihome.R;
import com.ixdavo.smarthome.util.Utility;
import com.ixdavo.v700.talk;

@SuppressLint({"CommitPrefEdits", "DefaultLocale"})
public class SipConfigFragment extends Fragment {

	private SharedPreferences pref = null;
	private SharedPreferences.Editor editor = null;
	private Context mContext = null;

	private View layoutView = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        mContext = getActivity().getApplicationContext();
		pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		editor = pref.edit();
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        layoutView = inflater.inflate(R.layout.system_config_sip_layout, container, false);
    	
        Button mBtn = (Button)layoutView.findViewById(R.id.system_config_addressno_setting_okBtn);
    	mBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveSipCfg(layoutView);
				talk.setConfig(mContext);
			}
		});
    	CheckBox btn = (CheckBox)layoutView.findViewById(R.id.sip_switch_cb);
    	// Attached before restoreSipCfg runs. Restoring a stored state that differs from the
    	// layout's initial one fires this listener and commits the same value back.
    	btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					editor.putString("sip.switch", "1");
                    editor.commit();
				} else {
					editor.putString("sip.switch", "0");
                    editor.commit();
				}
			}
		});
        restoreSipCfg(layoutView);
        return layoutView;
    }


    private void restoreSipCfg(View currCfgView) {
    	
    	String sip_user = pref.getString("sip.user", getString(R.string.default_sip_user));
    	String sip_passwd = pref.getString("sip.password", getString(R.string.default_sip_password));
    	String sip_proxy = pref.getString("sip.proxy.ip", getString(R.string.default_sip_proxy));
    	EditText sipu = ((EditText)currCfgView.findViewById(R.id.system_config_sip_user));
    	sipu.setText(sip_user);
        ((EditText)currCfgView.findViewById(R.id.system_config_sip_passwd)).setText(sip_passwd);
        ((EditText)currCfgView.findViewById(R.id.system_config_sip_proxy_ip)).setText(sip_proxy);
        
        // The switch is kept as a string, and parseInt of the stored or default value sets the
        // box, which is checked only for 1. The listener writes only "1" or "0"; a non-numeric
        // value under this key would make parseInt throw NumberFormatException.
        String sipswitch = pref.getString("sip.switch", getString(R.string.default_sip_switch));
        if(Integer.parseInt(sipswitch)==1){
        	((CheckBox)currCfgView.findViewById(R.id.sip_switch_cb)).setChecked(true);
        }else{
        	((CheckBox)currCfgView.findViewById(R.id.sip_switch_cb)).setChecked(false);
        }

    }

    private void saveSipCfg(View currCfgView) {
    	editor.putString("sip.user", ((EditText)currCfgView.findViewById(R.id.system_config_sip_user)).getText().toString().trim());
    	editor.putString("sip.password", ((EditText)currCfgView.findViewById(R.id.system_config_sip_passwd)).getText().toString().trim());
    	String proxyIp = ((EditText)currCfgView.findViewById(R.id.system_config_sip_proxy_ip)).getText().toString().trim();
    	// The proxy text is lowercased before it is stored, so "SIP:Host" is kept as "sip:host".
    	proxyIp = proxyIp.toLowerCase();
    	boolean result = true;
	   	// No check is made on these values; the commit below always runs, with a success toast.
	   	editor.putString("sip.proxy.ip", proxyIp);
    	if(result) {
    		Toast.makeText(mContext,getString(R.string.settingsuccess),Toast.LENGTH_SHORT).show();
    		editor.commit();
    	}
    }
    // Splits on ':' and accepts only when the first part is exactly "sip" and the second passes
    // Utility.checkIp. For "sip:" plus a host and a port, the port part is ignored. Text with no
    // colon leaves aa with one element, so aa[1] throws ArrayIndexOutOfBoundsException.
    private boolean checkSip(String sip) {
    	String[] aa=sip.split(":");
    	String sipPrefix=aa[0]+":";
    	String sipSufix=aa[1];
    	if(sipPrefix.equals("sip:") && Utility.checkIp(sipSufix))
    		return true;
    	return false;
    }


}
