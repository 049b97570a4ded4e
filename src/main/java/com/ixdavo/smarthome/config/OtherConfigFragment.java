/*
 * Edits the management server address, video bitrate, talk user and password, and an auto-start
 * flag, all kept in the default SharedPreferences. onCreateView fills the fields from stored
 * values or resource defaults and wires two controls. The OK button runs saveOtherCfg, which
 * checks the address with Utility.checkIp and checks the bitrate range. It commits only if both
 * checks pass, otherwise swaps in a fresh editor, and talk.setConfig is called either way. The
 * auto-start box commits its value on each change, without the button.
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

@SuppressLint("CommitPrefEdits")
public class OtherConfigFragment extends Fragment {

	private SharedPreferences pref = null;
	/**
	 * Shared by the checkbox and saveOtherCfg; saveOtherCfg may replace it with a fresh editor to
	 * drop pending puts.
	 */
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
        layoutView = inflater.inflate(R.layout.system_config_other_layout, container, false);
        
        Button mBtn = (Button) layoutView.findViewById(R.id.system_config_addressno_setting_okBtn);
        mBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveOtherCfg(layoutView);
				talk.setConfig(mContext);
			}
			
		});
        
        // The listener is set before restoreOtherCfg runs. Restoring a stored value that differs
        // from the layout's initial state fires it and commits that same value back.
        CheckBox mCB = (CheckBox)layoutView.findViewById(R.id.auto_start);
        mCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Commits immediately, apart from the OK button. A refused save leaves no puts
				// pending in the shared editor, so only the box is written.
				editor.putBoolean("auto_start", isChecked).commit();
				editor.commit();
			}
		});
        restoreOtherCfg(layoutView);
        
        return layoutView;
    }

    /**
     * Runs only from onCreateView, so the fields are reloaded when the view is rebuilt, not on
     * resume.
     */
    private void restoreOtherCfg(View currCfgView) {
        
        //restore other config
        EditText host_ip = (EditText)currCfgView.findViewById(R.id.system_config_other_manage_server_ip);
        host_ip.setText(pref.getString("manage.server.ip", getString(R.string.default_manage_server_ip)));
        
        EditText bitrate = (EditText)currCfgView.findViewById(R.id.system_config_other_video_bitrate);
        bitrate.setText(pref.getString("video_bitrate", getString(R.string.default_video_bitrate)));
        EditText user = (EditText)currCfgView.findViewById(R.id.system_config_talk_user);
        user.setText(pref.getString("talk.user", getString(R.string.default_talk_user)));
        EditText passwd = (EditText)currCfgView.findViewById(R.id.system_config_talk_passwd);
        passwd.setText(pref.getString("talk.password", getString(R.string.default_talk_password)));
        CheckBox mCB = (CheckBox)currCfgView.findViewById(R.id.auto_start);
        // An absent key counts as enabled.
        mCB.setChecked(pref.getBoolean("auto_start", true));
    }
    
    private void saveOtherCfg(View currCfgView) {
    	String hostIp = ((EditText)(currCfgView.findViewById(R.id.system_config_other_manage_server_ip))).getText().toString().trim();
    	String brStr = ((EditText)(currCfgView.findViewById(R.id.system_config_other_video_bitrate))).getText().toString().trim();
    	// User and password are put unconditionally but only committed when the checks below pass.
    	editor.putString("talk.user", ((EditText)(currCfgView.findViewById(R.id.system_config_talk_user))).getText().toString().trim());
    	editor.putString("talk.password", ((EditText)(currCfgView.findViewById(R.id.system_config_talk_passwd))).getText().toString().trim());
    	// Starts true; either failed check below clears it.
    	boolean result = true;
    	if(!Utility.checkIp(hostIp)) {
    		result = false;
    		Toast.makeText(mContext, getString(R.string.other_manager_server_error), Toast.LENGTH_SHORT).show();
    	} else {
    		// The address is put only after it passes checkIp.
    		editor.putString("manage.server.ip", hostIp);

    	}
    	// The bitrate must be an integer from 128000 to 512000 inclusive. 256000 is stored as
    	// "256000"; 64000 is rejected, and so is text that is not an int.
    	if (brStr.length() > 0) {
    		Integer br;
    		try {
    			br = Integer.parseInt(brStr);
    		} catch (NumberFormatException e) {
    			// Text that fails to parse becomes 0, which the range test below rejects.
    			br = 0;
    		}
    		if (br < 128000 || br > 512000) {
    			result = false;
    			Toast.makeText(mContext, getString(R.string.bitrate_range_error), Toast.LENGTH_SHORT).show();
    		} else {
    			// Stores the parsed value, so "0256000" is saved as "256000".
    			editor.putString("video_bitrate", "" + br);
    		}
    	} else {
    		// Empty text gets its own message, apart from the range error.
    		result = false;
    		Toast.makeText(mContext, getString(R.string.bitrate_error), Toast.LENGTH_SHORT).show();
    	}
    	// Commits only when both checks pass. Each failed check has already shown its own toast;
    	// its puts are dropped with the editor, so no later commit writes them.
    	if (result) {
    		Toast.makeText(mContext, getString(R.string.settingsuccess), Toast.LENGTH_SHORT).show();
    		editor.commit();
    	} else {
    		editor = pref.edit();
    	}
    }
}
