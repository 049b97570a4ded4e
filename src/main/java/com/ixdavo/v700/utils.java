/*
 * Copies files packaged as assets into app storage, sets their mode to 775 with an external chmod,
 * and sends a SIP unlock to a queried address. All methods use the static context, asset manager
 * and files directory, so setContext must run before any of them. unpackSingleFile retries unpack
 * on one rewound stream, and unlock issues a query and then polls talk.queryResult for the reply.
 */
package com.ixdavo.v700;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.ixdavo.smarthome.util.AppContextHelper;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class utils {
	
	private static Context mContext = null;
	private static AssetManager	mAsset = null;
	private static String mDir = null;

	/**
	 * mDir ends with a slash so chmod775 can append a bare file name.
	 */
	public static void setContext(Context ctx) {
    	mContext = ctx;
    	Resources r = mContext.getResources();
    	mAsset = r.getAssets();
    	mDir = mContext.getFilesDir().getPath() + "/";
	}

	/**
	 * Copies the stream to BaseDirectory/FinalFileName in 16 KB chunks and returns true on
	 * success. If the output file cannot be opened and path is empty, it instead copies the asset
	 * named FinalFileName into the app's private files directory; every other failure returns
	 * false. The stream is read to its end, so a retry needs it rewound.
	 */
	private static boolean unpack(String path, String FinalFileName, InputStream is, String BaseDirectory) {
		boolean ret = true;
        new File(BaseDirectory).mkdirs();
        FileOutputStream fOut = null;
        File f = null;
		try {
			f = new File(BaseDirectory.concat("/".concat(FinalFileName)));
            fOut = new FileOutputStream(f);
            byte[] b = new byte[0x4000];
            int c = 0;
            while (true) {
            	c = is.read(b);
            	if (c == -1) break;
            	fOut.write(b, 0, c);
            }
            fOut.flush();
            fOut.close();
		} catch (FileNotFoundException e) {
            if (path == "") {
            	InputStream asset = null;
            	DataOutputStream osw = null;
				try {
					asset = mAsset.open(FinalFileName);
                    FileOutputStream fileOutputStream = mContext.openFileOutput(FinalFileName, Context.MODE_PRIVATE);
                    osw = new DataOutputStream(fileOutputStream);
                    byte[] b = new byte[0x4000];
                    int c = 0;
                    while (true) {
                    	c = asset.read(b);
                    	if (c <= 0) break;
                    	osw.write(b, 0, c);
                    }
                    osw.flush();
                    osw.close();
				} catch (IOException e1) {
					ret = false;
				} finally {
					close(asset);
					close(osw);
				}
            } else {
            	ret = false;
            }
        } catch (IOException e) {
			e.printStackTrace();
			ret = false;
		} finally {
			close(fOut);
		}
        return ret;
    }

	/**
	 * Ignores null and swallows close errors, so cleanup never throws.
	 */
	private static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
    
	/**
	 * Makes up to 20 attempts, 500 ms apart (about 10 s at most), reusing the one opened stream,
	 * rewound to its start for each retry. It blocks the caller. Any exception, such as a missing
	 * asset, returns false.
	 */
	public static boolean unpackSingleFile(String dstPath, String dstName, String toPath){
		boolean ok = false;
		InputStream is = null;
        try {
            is = mAsset.open(dstPath + "/" + dstName);
            // The mark spans the whole asset, so reset can rewind after a full failed read; if
            // reset throws, the outer catch returns false.
            is.mark(Integer.MAX_VALUE);
            int k = 0;
            while (k < 20 && !unpack(dstPath, dstName, is, toPath)) {
            	try { Thread.sleep(500); } catch (InterruptedException e) { }
            	is.reset();
            	k++;
            }
            // k reaches 20 only when all 20 attempts failed.
            if (k != 20) {
            	ok = true;
            }
        } catch (Exception e) {
		} finally {
			close(is);
		}
        return ok;
	}

	/**
	 * Tries chmod through the default search path, then chmod and busybox binaries in several
	 * system directories, moving on only when exec throws IOException or the wait is interrupted.
	 * The exit code is not read, so true means some process ran to its end, not that the mode
	 * changed; false comes only after all six attempts threw.
	 */
	public static boolean chmod775(String file){
		boolean ok = true;
        try {
        	String cmd = "chmod 775 " + mDir + file;
        	Process p = Runtime.getRuntime().exec(cmd);
        	p.waitFor();
        } catch (IOException | InterruptedException e) {
        	try {
        		String[] args={"/system/bin/chmod", "775", mDir + file};
        		File f=new File("/system/bin/");
        		Process p = Runtime.getRuntime().exec(args, null, f);
        		p.waitFor();
			} catch (IOException | InterruptedException e1) {
				try {
					String[] args={"/system/xbin/chmod", "775", mDir + file};
					File f=new File("/system/xbin/");
					Process p = Runtime.getRuntime().exec(args, null, f);
					p.waitFor();
				} catch (IOException | InterruptedException e2) {
					try {
						String[] args={"/system/xbin/bb/chmod", "775", mDir + file};
						File f=new File("/system/xbin/bb");
						Process p = Runtime.getRuntime().exec(args, null, f);
						p.waitFor();
					} catch (IOException | InterruptedException e3) {
						try {
							String[] args={"/system/xbin/busybox", "chmod", "775", mDir + file};
							File f=new File("/system/xbin");
							Process p = Runtime.getRuntime().exec(args, null, f);
							p.waitFor();
						} catch (IOException | InterruptedException e4) {
							try {
								String[] args={"/system/sbin/chmod", "775", mDir + file};
								File f=new File("/system/sbin");
								Process p = Runtime.getRuntime().exec(args, null, f);
								p.waitFor();
							} catch (IOException | InterruptedException e5) {
								ok = false;
							}
						}
					}
				}
			}
        }
        return ok;
	}
	
	/** One unlock at a time: each clears and polls the one shared query result. */
	public static synchronized Boolean unlock(String id) {
		// Clearing the url first keeps a reply to an earlier query from being taken as this one's.
		talk.queryResult.sip.url = null;
		
        dxml p = new dxml();
        p.setText("/params/id", id);
        talk.request("/talk/sip/query", p.toString());
        
        // Polls up to 10 times, 200 ms apart, so the caller blocks about 2 s before getting false.
        for (int k=0; k<10; k++) {
        	boolean  ok = false;
        	if (talk.queryResult.sip.url != null) {
        		String[] s1 = talk.queryResult.sip.url.split("@");
        		String[] s2 = s1[1].split("\\.");
        		// A LAN address: 10.x, 172.16-31.x or 192.168.x.
        		if (AppContextHelper.isSipConnection() || s2[0].equals("10")
        				|| s2[0].equals("172") && s2.length > 1 && s2[1].matches("1[6-9]|2[0-9]|3[01]")
        				|| s2[0].equals("192") && s2.length > 1 && s2[1].equals("168")) {
        			ok = true;
        		}
        	}
        	
	        if (ok) {
	            dxml d = new dxml();
	            d.setText("/params/to", talk.queryResult.sip.url);
	            d.setText("/params/data/params/event_url", "/talk/unlock");
	            talk.request("/talk/sip/sendto", d.toString());
	            
	        	return true;
	        }
            try { Thread.sleep(200); } catch (InterruptedException e) { }
        }
        return false;
	}

}
