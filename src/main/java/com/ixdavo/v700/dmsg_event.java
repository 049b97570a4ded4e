/*
 * Routes incoming messages, each named by a URL path and carrying an XML body, to handler objects
 * and returns an XML acknowledgement string. setup_event must run first to build the list of
 * anonymous subclasses, each overriding process for one path; event then finds the handler by
 * exact URL match. Handlers update shared state in talk, security, smart and AppContextHelper, and
 * each of them answers with dmsg_ack(200, null).
 */
package com.ixdavo.v700;

import android.content.Context;

import com.ixdavo.TalkActivity;
import com.ixdavo.smarthome.util.AppContextHelper;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

public class dmsg_event {
	private static Logger log = Logger.getLogger("dmsg_event");
	public String url;
	public static void init(Context context){
	}
	/**
	 * Stays null until setup_event runs; until then event returns null for every URL.
	 */
	private static List<dmsg_event> event_list = null;
	
	public dmsg_event(String url){
		this.url = url;
	}
	
	/**
	 * Base behaviour used only when a subclass does not override it; every handler registered in
	 * setup_event overrides it.
	 */
	public String process(String body){
		return "ok";
	}
	
	/**
	 * Builds the reply by parsing body with dxml and setting /params/resultCode to result before
	 * serialising it.
	 */
	public static String dmsg_ack(int result,String body){
		dxml p = new dxml();
		p.parse(body);
		p.setInt("/params/resultCode", result);
		return p.toString();
	}
	
	/**
	 * Linear search by exact, case-sensitive URL; the first matching handler wins and null is
	 * returned when nothing matches, so a duplicate path later in the list is never reached.
	 */
	public static String event(String url,String body){
		String res = null;
		
		if(event_list != null){
			Iterator<dmsg_event> iterator = event_list.iterator();
			while(iterator.hasNext()){
				dmsg_event e = iterator.next();
				if (url.equals(e.url)){
					res = e.process(body);
					break;
				}
			}
		}
		return res;
	}

	public static void setup_event(){
		dmsg_event e = null;
		// Each call replaces the list, so calling it twice leaves one set of handlers rather than
		// duplicates.
		event_list = new LinkedList<dmsg_event>();
		
		e = new dmsg_event("/ui/talk/start"){
			@Override
			public String process(String body){
				  AppContextHelper.isVideoCalling = true;
				  // talk_mode 0 marks a talk started by this message, while /ui/sip/ringing below
				  // sets 1 before showing the same talk screen.
				  talk.talk_mode = 0;
				  System.err.println("// 底层通知开始对讲");
				  AppContextHelper.showTalk();
			      return dmsg_ack(200,null);
			};
		};
		event_list.add(e);
		
		e = new dmsg_event("/ui/talk/stop"){
			@Override
			public String process(String body){	
				AppContextHelper.isVideoCalling = false;
				System.err.println("/ui/talk/stop:" + AppContextHelper.isVideoCalling);
				
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				TalkActivity.stop();
			    return dmsg_ack(200,null);
			};
		};
		event_list.add(e);
		
		e = new dmsg_event("/ui/talk/play"){
			@Override
			public String process(String body){
				TalkActivity.playing();
			    return dmsg_ack(200,null);
			};			
		};
		event_list.add(e);	
		
		e = new dmsg_event("/ui/slave/device"){
			@Override
			public String process(String body){
				dxml p = new dxml();
				p.parse(body);
				// A missing resultCode reads as 0, which counts as disconnected; only exactly 200
				// marks the connection up.
				int result = p.getInt("/params/resultCode", 0);
				if(result == 200){
					AppContextHelper.setConnectionState(true);
				}else{
					AppContextHelper.setConnectionState(false);
				}
			    return dmsg_ack(200,null);
			};			
		};
		event_list.add(e);
		
		e = new dmsg_event("/ui/sip/register"){
			@Override
			public String process(String body){
				dxml p = new dxml();
				p.parse(body);
				// Any non-zero register value, not just 1, turns the SIP state on; a missing field
				// means off.
				int result = p.getInt("/params/register", 0);
				if(result == 0){
					AppContextHelper.setSipState(false);
				}else{
					AppContextHelper.setSipState(true);
				}
			    return dmsg_ack(200,null);
			};			
		};
		event_list.add(e);
		
		e = new dmsg_event("/ui/sip/result"){
			@Override
			public String process(String body){
				dxml p = new dxml();
				p.parse(body);
				talk.sipResult = p.getInt("/params/result", 0);
				System.err.println("呼叫结果" + talk.sipResult );
			    return dmsg_ack(200,null);
			};			
		};
		event_list.add(e);
		
		e = new dmsg_event("/ui/security/data"){
			@Override
			public String process(String body){
				security.update(body);
			    return dmsg_ack(200,null);
			};			
		};
		event_list.add(e);	

		e = new dmsg_event("/ui/mcu/io"){
			@Override
			public String process(String body){
				security.io(body);
			    return dmsg_ack(200,null);
			};			
		};
		event_list.add(e);	
		
		e = new dmsg_event("/ui/sip/query"){
			@Override
			public String process(String body){
				dxml p = new dxml();
				p.parse(body);
				// Only the first answer after url is cleared is stored; later ones are ignored
				// until url is reset to null, which elevator does before each query it then polls
				// for.
				if(talk.queryResult.sip.url == null){
					talk.queryResult.sip.url = new String(p.getText("/params/url"));
					talk.queryResult.sip.mode = p.getInt("/params/mode", 0);
				}
				log.info("/ui/sip/query " + talk.queryResult.sip.url);
			    return dmsg_ack(200,null);
			};			
		};
		event_list.add(e);
		
		e = new dmsg_event("/ui/device/query"){
			@Override
			public String process(String body){
				dxml p = new dxml();
				p.parse(body);
				// Same first-answer rule: name and ip are filled only while name is null.
				if(talk.queryResult.d600.name == null){
					talk.queryResult.d600.name = new String(p.getText("/params/name"));
					talk.queryResult.d600.ip = new String(p.getText("/params/ip"));
				}
			    return dmsg_ack(200,null);
			};			
		};
		event_list.add(e);
		
		e = new dmsg_event("/ui/sip/ringing"){
			@Override
			public String process(String body){
				AppContextHelper.isVideoCalling = true;
				talk.talk_mode = 1;
				AppContextHelper.showTalk();
			    return dmsg_ack(200,null);
			};			
		};
		event_list.add(e);

		e = new dmsg_event("/ui/smart/conf"){
			@Override
			public String process(String body){
				dxml p = new dxml();
				p.parse(body);
				smart.update_conf(p);
			    return dmsg_ack(200,null);
			};			
		};
		event_list.add(e);
		
		e = new dmsg_event("/ui/smart/data"){
			@Override
			public String process(String body){
				dxml p = new dxml();
				p.parse(body);
				smart.update_data(p);
			    return dmsg_ack(200,null);
			};			
		};
		event_list.add(e);
		
		e = new dmsg_event("/ui/center/text"){
			@Override
			public String process(String body){
				dxml p = new dxml();
				p.parse(body);
				int seq = p.getInt("/params/seq", 0);
				int type = p.getInt("/params/type", 0);
				String text = p.getText("/params/data");
				// A message without /params/data is acknowledged but neither logged nor notified.
				if(text != null){
					TextLogger.insert(seq, type, text);
					AppContextHelper.startMessageNotification(text);
				}				
			    return dmsg_ack(200,null);
			};			
		};
		event_list.add(e);
	}
}
