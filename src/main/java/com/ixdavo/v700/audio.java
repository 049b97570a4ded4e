/*
 * Runs two-way call audio on two background threads: one captures 16-bit mono PCM from the
 * microphone at 8000 Hz and hands each block to talk.atx, the other pulls samples from talk.arx
 * and plays them. start creates both threads only when neither exists, and stop only asks the
 * loops to end; each thread then stops and releases its own device.
 */
package com.ixdavo.v700;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

public class audio {
	public static AudioRec aRec = null;
	public static AudioPlay aPlay = null;
	
	public static void start(){
		if(aRec == null && aPlay == null){
			aRec = new AudioRec();
			Thread tR = new Thread(aRec);
			tR.start();
			
			aPlay = new AudioPlay();
			Thread tP = new Thread(aPlay);
			tP.start();			
		}
	}
	
	/**
	 * Clearing the references right after signalling lets a later start create fresh threads even
	 * while the old ones are still finishing their last read or write.
	 */
	public static void stop(){
		if(aRec != null){
			aRec.stop();
			aRec = null;
		}
		if(aPlay != null){
			aPlay.stop();
			aPlay = null;
		}		
	}
	
	public static class AudioRec implements Runnable{
		
		private boolean running = true;
		
		@Override
		public void run(){
			int len = 0;
			AudioRecord ar = null;
			
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			int size = 512;
			// 512 samples at 8000 Hz is 64 ms of audio per read; only the count actually read is
			// passed on.
			short[] audioData = new short[size];
			int minSize = AudioRecord.getMinBufferSize(8000,
					AudioFormat.CHANNEL_IN_DEFAULT,
					AudioFormat.ENCODING_PCM_16BIT);

			ar = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, minSize);
			ar.startRecording();

			System.out.println("AudioRec start");
			while (running) {
				len = ar.read(audioData, 0, audioData.length);
				// A zero or negative read result (nothing read or an error code) leads to a 20 ms
				// pause instead of a busy loop.
				if(len > 0){
					talk.atx(audioData, len);
				}else{
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			ar.stop();
			ar.release();
			System.out.println("AudioRec stop");
		}

		public void stop() {
			this.running = false;
		}
	}
	
	public static class AudioPlay implements Runnable{
		
		public boolean running = true;
		
		@Override
		public void run(){
			short[] audioData = null;
			AudioTrack at = null;
			
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// 2000 samples is 250 ms at 8000 Hz, the most one talk.arx call may return here.
			audioData = new short[2000];
			int minSize = AudioTrack.getMinBufferSize(8000,
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT);

			at = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, minSize,
					AudioTrack.MODE_STREAM);
			at.setStereoVolume(1.0f, 1.0f);
			at.play();

			int len = 0;
			System.out.println("AudioPlay start");
			while(running){
				len = talk.arx(audioData, audioData.length);
				if (len > 0) {
					at.write(audioData, 0, len);
					at.flush();
				}else{
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			
			at.stop();
			at.release();
			System.out.println("AudioPlay stop");
		}
		
		public void stop() {
			this.running = false;
		}

	}
}
