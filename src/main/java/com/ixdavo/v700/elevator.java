/*
 * Sends an elevator call or permit request to a peer: it builds an id from the stored building and
 * unit numbers, asks talk for that id's SIP URL, waits for the /ui/sip/query handler in dmsg_event
 * to fill talk.queryResult.sip.url, then sends the command there via /talk/sip/sendto. The work
 * runs on one background thread at a time, tracked by the static mThread.
 */
package com.ixdavo.v700;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixdavo.ihome.R;
import com.ixdavo.smarthome.util.AppContextHelper;

public class elevator {

	private class ProcessThread implements Runnable {
		public int elev = 0;
		public int direct = 0;
		public String cmd = null;

		public void run() {
			SharedPreferences properties = PreferenceManager.getDefaultSharedPreferences(AppContextHelper.mService);
			int louhao = Integer.parseInt(properties.getString("talk.building", AppContextHelper.mService.getString(R.string.default_loudonghao)));
			int danyuan = Integer.parseInt(properties.getString("talk.unit", AppContextHelper.mService.getString(R.string.default_danyuanhao)));
			// For building 3 and unit 5 the id is "3" + "05" + "99" + "01", that is "3059901"; a
			// non-numeric stored value makes parseInt throw before any request is sent.
			String id = "" + louhao + String.format("%02d", danyuan) + "99" + String.format("%02d",1);
			// Clearing the URL first lets the query handler store the fresh answer, since it only
			// writes while url is null.
			talk.queryResult.sip.url = null;
			dxml p = new dxml();
			p.setText("/params/id", id);
			talk.request("/talk/sip/query", p.toString());
			
			// Polls up to ten times with 100 ms sleeps, about one second; if no URL arrives
			// nothing is sent.
			for(int i=0;i<10;i++){
				if(talk.queryResult.sip.url == null){
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {}
					continue;
				}
				if(cmd.equals("appoint")){
					do_appoint(talk.queryResult.sip.url,elev,direct);					
				}else if(cmd.equals("permit")){
					do_permit(talk.queryResult.sip.url);
				}
				break;					
			}
			
			// Reset at the end so the next appoint or permit call is accepted.
			mThread = null;
		}
	}
	
	public void do_appoint(String to,int elev,int direct) {
		dxml p = new dxml();
		SharedPreferences properties = PreferenceManager.getDefaultSharedPreferences(AppContextHelper.mService);
		int floor = Integer.parseInt(properties.getString("talk.floor", AppContextHelper.mService.getString(R.string.default_louchenghao)));
		int family = Integer.parseInt(properties.getString("talk.family", AppContextHelper.mService.getString(R.string.default_fangjianhao)));
		p.setText("/params/to", to);
		p.setInt("/params/data/params/elev",elev);
		
		p.setInt("/params/data/params/direct", direct);
		p.setInt("/params/data/params/floor", floor);
		p.setInt("/params/data/params/family", family);
		p.setText("/params/data/params/event_url", "/elev/appoint");
		talk.request("/talk/sip/sendto", p.toString());
	}
	
	public void do_permit(String to) {
		dxml p = new dxml();
		SharedPreferences properties = PreferenceManager.getDefaultSharedPreferences(AppContextHelper.mService);
		int floor = Integer.parseInt(properties.getString("talk.floor", AppContextHelper.mService.getString(R.string.default_louchenghao)));
		int family = Integer.parseInt(properties.getString("talk.family", AppContextHelper.mService.getString(R.string.default_fangjianhao)));
		p.setText("/params/to", to);
		// Permit always sends elevator 0 and no direction, unlike do_appoint.
		p.setInt("/params/data/params/elev", 0);
		p.setInt("/params/data/params/floor", floor);
		p.setInt("/params/data/params/family", family);
		p.setText("/params/data/params/event_url", "/elev/permit");
		talk.request("/talk/sip/sendto", p.toString());
	}
	
	private static Thread mThread = null;
	
	/**
	 * Returns false without doing anything while an earlier request thread is still running; the
	 * elevator number is fixed at 0.
	 */
	public Boolean appoint(int direct){
		if(mThread != null) return false;
		ProcessThread p = new ProcessThread();
		p.elev = 0;
		p.direct = direct;
		p.cmd = "appoint";
		mThread = new Thread(p);
		mThread.start();
		return true;
	}

	public Boolean permit(){
		if(mThread != null) return false;
		ProcessThread p = new ProcessThread();
		p.elev = 0;
		p.cmd = "permit";
		mThread = new Thread(p);
		mThread.start();
		return true;
	}

}
