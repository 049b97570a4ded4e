/*
 * Edits six intercom address settings kept in the default SharedPreferences under talk.* keys. The
 * text fields are filled from stored values, or from string-resource defaults, when the view is
 * built and again on each resume. The OK button first requires the four address fields to be whole
 * numbers. saveTalkCfg then puts them into the shared editor and commits only if the device code
 * is a positive integer. talk.setConfig is called after saveTalkCfg returns, whatever it decided.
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
import android.widget.EditText;
import android.widget.Toast;

import com.ixdavo.ihome.R;
import com.ixdavo.v700.talk;

@SuppressLint("CommitPrefEdits")
public class FamilyConfigFragment extends Fragment {

	private SharedPreferences pref = null;
	/**
	 * One editor is made in onCreate and reused for every save; puts stay pending in it until a
	 * commit.
	 */
	private SharedPreferences.Editor editor = null;
	private View layoutView = null;
	private Context mContext = null;

    private EditText louchenghao;
    private EditText loudonghao;
    private EditText danyuanhao;
    private EditText fangjianhao;
    private EditText deviceno;
    private EditText synchronizeno;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // The application context outlives the fragment and is used here for the preferences and
        // the toasts.
        mContext = getActivity().getApplicationContext();
     
		pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		editor = pref.edit();
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        layoutView = inflater.inflate(R.layout.system_config_family_layout, container, false);
    	loudonghao = (EditText) layoutView.findViewById(R.id.system_config_talk_loudonghao);
        danyuanhao = (EditText) layoutView.findViewById(R.id.system_config_talk_danyuanhao);
        louchenghao = (EditText) layoutView.findViewById(R.id.system_config_talk_louchenghao);
        fangjianhao = (EditText) layoutView.findViewById(R.id.system_config_talk_fangjianhao);
        deviceno = (EditText) layoutView.findViewById(R.id.system_config_talk_deviceno);
        synchronizeno = (EditText) layoutView.findViewById(R.id.system_config_talk_synchronizeno);
        
        ((Button) layoutView.findViewById(R.id.system_config_addressno_setting_okBtn)).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				String ldh=loudonghao.getText().toString().trim();
				String dyh=danyuanhao.getText().toString().trim();
				String lch=louchenghao.getText().toString().trim();
				String fjh=fangjianhao.getText().toString().trim();
				// All four address fields must be whole numbers (an empty one fails) that fit an
				// int, as talk.setConfig parses them. The device code is checked later, in
				// saveTalkCfg.
				String number = "-?\\d{1,9}";
				if(ldh.matches(number)&&dyh.matches(number)&&lch.matches(number)&&fjh.matches(number)){
					saveTalkCfg(layoutView);
					talk.setConfig(mContext);
				}else{
					Toast.makeText(mContext, R.string.talk_config_null_error, Toast.LENGTH_SHORT).show();
				}
			}
        	
        });
        
        restoreTalkCfg(layoutView);
        
        return layoutView;
    }
    @Override
    public void onResume(){
    	// Reloads the stored values on every resume, which replaces any unsaved text in the
    	// fields.
    	restoreTalkCfg(layoutView);
    	super.onResume();
    }
    private void restoreTalkCfg(View currCfgView) {
        loudonghao.setText(pref.getString("talk.building", getString(R.string.default_loudonghao)));
        danyuanhao.setText(pref.getString("talk.unit", getString(R.string.default_danyuanhao)));
        louchenghao.setText(pref.getString("talk.floor", getString(R.string.default_louchenghao)));
        fangjianhao.setText(pref.getString("talk.family", getString(R.string.default_fangjianhao)));
        deviceno.setText(pref.getString("talk.dcode", getString(R.string.default_deviceno)));
        synchronizeno.setText(pref.getString("talk.sync", getString(R.string.default_synchronizeno)));
    }
    
    @SuppressLint("DefaultLocale")
	private void saveTalkCfg(View currCfgView) {
    	// These four puts happen before the device-code check, so a rejected code leaves them
    	// pending in the editor until the next commit.
    	editor.putString("talk.building" , loudonghao.getText().toString().trim());
    	editor.putString("talk.unit" , danyuanhao.getText().toString().trim());
    	editor.putString("talk.floor" , louchenghao.getText().toString().trim());
    	editor.putString("talk.family" , fangjianhao.getText().toString().trim());
    	String dcode = deviceno.getText().toString().trim();
    	// The device code must be a positive integer: "12" passes, "0" or "-3" fail, and so does
    	// text that is not an int, such as a number too large for one.
    	boolean valid = false;
    	try {
    		// The length test stops at empty text. Any other text that is not an int makes valueOf
    		// throw; the catch below leaves valid false.
    		valid = dcode.length()>0&&Integer.valueOf(dcode)>0;
    	} catch (NumberFormatException e) {
    	}
    	if(valid){
    		editor.putString("talk.dcode" , dcode);
    		// The sync value is stored as typed, with no check.
    		editor.putString("talk.sync" , synchronizeno.getText().toString().trim());
    		// commit writes all pending puts at once, including the four address values, and
    		// returns only after the write.
    		editor.commit();
    		Toast.makeText(mContext,getString(R.string.settingsuccess),Toast.LENGTH_SHORT).show();
    	}else{
    		Toast.makeText(mContext,getString(R.string.talk_config_dcode_error),Toast.LENGTH_SHORT).show();
    	}
    }
}
