package com.ixdavo.v700;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Text messages from the management center. Every change is saved to a file on the external
 * storage, so load() finds them again after a restart without a Context.
 */
public class TextLogger {

	public static class data {
		public long date;	// epoch ms
		public String text;
		public int iRead;	// 1 = read
	}

	public static List<data> logger = new ArrayList<data>();

	private static File file() {
		return new File(Environment.getExternalStorageDirectory(), "ihome/message.dat");
	}

	public static synchronized void load() {
		List<data> list = new ArrayList<data>();
		File f = file();
		if (f.exists()) {
			try {
				DataInputStream in = new DataInputStream(new FileInputStream(f));
				try {
					int n = in.readInt();
					for (int i = 0; i < n; i++) {
						data d = new data();
						d.date = in.readLong();
						d.iRead = in.readInt();
						d.text = in.readUTF();
						list.add(d);
					}
				} finally {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		logger = list;
	}

	private static void save() {
		File f = file();
		f.getParentFile().mkdirs();
		try {
			DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
			try {
				out.writeInt(logger.size());
				for (data d : logger) {
					out.writeLong(d.date);
					out.writeInt(d.iRead);
					out.writeUTF(d.text);
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static synchronized void insert(int seq, int type, String text) {
		data d = new data();
		d.date = System.currentTimeMillis();
		d.text = text;
		d.iRead = 0;
		logger.add(d);
		save();
	}

	public static synchronized void setRead(int i) {
		logger.get(i).iRead = 1;
		save();
	}

	public static synchronized void remove(int i) {
		logger.remove(i);
		save();
	}

	public static synchronized void removeAll() {
		logger.clear();
		save();
	}
}
