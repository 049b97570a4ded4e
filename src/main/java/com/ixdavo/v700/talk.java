/*
 * Bridges Java and the native talk library, which is loaded at class init: request sends string
 * commands, event decodes incoming bytes as UTF-8 or GBK for dmsg_event, and setConfig pushes
 * preference settings. For video, setSurfaceView and setRect set the target, a caller fills the
 * bitmap from getBitmap and calls updateBitmap, and a Handler draws it scaled onto the surface.
 * All state is static, so one call and one surface exist per process.
 */
package com.ixdavo.v700;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ixdavo.ihome.R;
import com.ixdavo.smarthome.util.AppContextHelper;

import java.io.UnsupportedEncodingException;

public class talk {
    private static int w;
    private static int h;
    private static int x;
    private static int y;

    static {
        System.loadLibrary("talk");
    }

    public native static int init();
    public native static void exit();
    public native static int atx(short[] data, int samples);
    public native static int arx(short[] data, int samples);
    public native static String to(byte[] uri, byte[] data);

    public static int talk_mode = 0;

    public static int mStatus = 0;

    public static int sRinging  = 1;
    public static int sRingback = 2;
    public static int sTalking  = 3;

    /**
     * Sends the stop request and stops audio first, then blocks the calling thread for 200 ms
     * before clearing AppContextHelper.isVideoCalling, talk_mode and mStatus, so these flags
     * change only after that pause.
     */
    public static void stop() {
        talk.request("/talk/stop", null);
        audio.stop();

        try { Thread.sleep(200); } catch (InterruptedException e) { e.printStackTrace(); }

        AppContextHelper.isVideoCalling = false;

        talk_mode = 0;
        mStatus = 0;
    }

    /**
     * Replaces a null uri with the stop path and null data with a fixed default string, converts
     * both with the platform charset, and returns what the native to call returns.
     */
    public static String request(String uri, String data) {
        return talk.to(uri == null ? "/talk/stop".getBytes() : uri.getBytes(),
                       data == null ? "2020210".getBytes() : data.getBytes());
    }

    /**
     * Counts multibyte units as UTF-8 or GBK; pure ASCII or a null array gives true. After any
     * non-ASCII byte, the result is GBK only when gbk_n is positive and above ten times utf8_n: 1
     * UTF-8 unit with 11 GBK pairs gives 10 < 11, so GBK, but with 10 pairs it stays UTF-8.
     */
    private static Boolean is_utf8(byte[] data, int length) {
        if (data != null) {
            Boolean     is_utf8 = true;
            int         utf8_n  = 0;
            int         gbk_n   = 0;
            for (int i = 0; i < length; ) {
                // Java bytes are signed, so every byte from 0x80 up is negative and falls to the
                // multibyte branch; only 1 to 126 count as single-byte ASCII.
                if (data[i] > 0 && data[i] < 127) {
                    i++;
                } else {
                    is_utf8 = false;
                    // bytes not recognised as UTF-8 are counted as a two-byte GBK character
                    if ((data[i+0]&0xE0) == 0xC0 && (i+1) < data.length)
                    {
                        if ((data[i+1]&0xC0) == 0x80)
                        {
                            int n1 = data[i+0] & 0xff;
                            int n2 = data[i+1] & 0xff;

                            if (0x81<=n1 && n1<=0xFE
                                    && 0x40<=n2 && n2<=0xFE
                                    && 0x7F != n2){
                                i += 2;
                                gbk_n++;
                            } else {
                                utf8_n++;
                                i += 2;
                            }
                        }
                        else
                        {
                            i += 2;
                            gbk_n++;
                        }
                    } else if ((data[i+0]&0xF0) == 0xE0 && (i+2) < data.length) {
                        // A 1110xxxx lead needs two 10xxxxxx trail bytes: E4 B8 AD passes, raising
                        // utf8_n and moving i by 3, while a bad trail byte counts one GBK pair and
                        // skips 2.
                        if ((data[i+1]&0xC0) == 0x80 && (data[i+2]&0xC0) == 0x80)
                        {
                            utf8_n++;
                            i += 3;
                        }
                        else
                        {
                            i += 2;
                            gbk_n++;
                        }
                    } else if ((data[i+0]&0xF8) == 0xF0 && (i+3) < data.length) {
                        if ((data[i+1]&0xC0) == 0x80 && (data[i+2]&0xC0) == 0x80 && (data[i+3]&0xC0) == 0x80)
                        {
                            utf8_n++;
                            i += 4;
                        }
                        else
                        {
                            i += 2;
                            gbk_n++;
                        }
                    } else {
                        i += 2;
                        gbk_n++;
                    }
                }
            }

            if (!is_utf8) {
                if ((gbk_n > 0) && ((utf8_n * 10) < gbk_n)) {
                    is_utf8 = false;
                } else {
                    is_utf8 = true;
                }
            }

            return is_utf8;
        }

        return true;
    }   // is_utf8

    /**
     * Decodes as GBK when is_utf8 rejects the bytes, else with the platform default charset, and
     * returns dmsg_event.event's result; if GBK is unsupported, the null text is still passed on.
     */
    public static String event(String uri, byte[] data) {
        String msg = null;

        if (!is_utf8(data, data.length)) {
            try {
                msg = new String(data, 0, data.length, "GBK");
            }catch(UnsupportedEncodingException e){
                e.printStackTrace();
            }
        }else {
            msg = new String(data, 0, data.length);
        }

        return dmsg_event.event(uri, msg);
    }

    /**
     * Copies talk and SIP settings from the default shared preferences, with resource defaults for
     * unset keys, into a dxml sent as /talk/setcfg. Integer.parseInt throws NumberFormatException
     * on a stored non-integer, and then nothing is sent; a null context still sends the request,
     * without these keys.
     */
    public static void setConfig(Context context) {
        dxml p = new dxml();

        if (context != null) {
            SharedPreferences perf = PreferenceManager.getDefaultSharedPreferences(context);

            p.setInt ("/sys/talk/building",Integer.parseInt(perf.getString("talk.building", context.getString(R.string.default_loudonghao))));
            p.setInt ("/sys/talk/unit",    Integer.parseInt(perf.getString("talk.unit", context.getString(R.string.default_danyuanhao))));
            p.setInt ("/sys/talk/floor",   Integer.parseInt(perf.getString("talk.floor", context.getString(R.string.default_louchenghao))));
            p.setInt ("/sys/talk/family",  Integer.parseInt(perf.getString("talk.family", context.getString(R.string.default_fangjianhao))));
            p.setInt ("/sys/talk/dcode",   Integer.parseInt(perf.getString("talk.dcode", context.getString(R.string.default_deviceno))));
            p.setText("/sys/talk/sync",    perf.getString("talk.sync", context.getString(R.string.default_synchronizeno)));
            p.setText("/sys/talk/server",  perf.getString("manage.server.ip", context.getString(R.string.default_manage_server_ip)));
            p.setText("/sys/talk/user",    perf.getString("talk.user", context.getString(R.string.default_talk_user)));
            p.setText("/sys/talk/passwd",  perf.getString("talk.password", context.getString(R.string.default_talk_password)));

            p.setInt ("/sys/sip/enable",   Integer.parseInt(perf.getString("sip.switch", context.getString(R.string.default_sip_switch))));
            p.setText("/sys/sip/proxy",    perf.getString("sip.proxy.ip", context.getString(R.string.default_sip_proxy)));
            p.setText("/sys/sip/user",     perf.getString("sip.user", context.getString(R.string.default_sip_user)));
            p.setText("/sys/sip/passwd",   perf.getString("sip.password", context.getString(R.string.default_sip_password)));
            p.setInt ("/sys/sip/bitrate",  Integer.parseInt(perf.getString("video_bitrate", context.getString(R.string.default_video_bitrate))));

        }

        talk.request("/talk/setcfg", p.toString());
    }

// 画面.......................................
    private static Bitmap bitmap        = null;

    private static int width            = 0;
    private static int height           = 0;

    private static float w_scale        = 0;
    private static float h_scale        = 0;

    private static boolean sys_indraw   = false;

    private static SurfaceView  sf_view = null;
    private static SurfaceHolder holder = null;

    private static Handler event        = null;

    /**
     * Returns the one shared RGB_565 bitmap, or null when no surface view is set or a draw is
     * pending. A size change recycles the old bitmap, so an earlier result must not be used after
     * that. Example: after setRect(0, 0, 800, 480), getBitmap(640, 480) gives w_scale 800/640 =
     * 1.25 and h_scale 1.0.
     */
    public static Bitmap getBitmap(int _width, int _height) {
        Bitmap bp = null;

        if (sf_view != null && !sys_indraw) {
            if (_width != width || _height != height) {
                width   = _width;
                height  = _height;

                if (bitmap != null) {
                    bitmap.recycle();
                    bitmap = null;
                }
            }

            w_scale = (float) w / width;
            h_scale = (float) h / height;

            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                bitmap.eraseColor(Color.BLACK);
            }

            bp = bitmap;
        }

        return bp;
    }

    /**
     * Sets the pending flag, which makes getBitmap return null, and posts an empty message; the
     * Handler's thread then draws the bitmap and clears the flag. Without a Handler nothing
     * happens.
     */
    public static synchronized void updateBitmap() {
        if (event != null) {
            sys_indraw = true;
            event.sendMessage(event.obtainMessage());
        }
    }

    public static void setRect(int _x, int _y, int _w, int _h) {
        x = _x;
        y = _y;

        w = _w;
        h = _h;
    }

    /**
     * The Handler is built only while none exists, using the calling thread's Looper, so the first
     * call after start or after stopSurfaceView must come from a thread with a Looper, and every
     * frame is drawn on that thread.
     */
    public static void setSurfaceView(SurfaceView view) {
        sf_view = view;

        if (sf_view != null) {
            holder = sf_view.getHolder();
            holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
        } else {
            holder  = null;
        }

        if (event == null) {
            event = new Handler() {
                public synchronized void handleMessage(Message msg) {
                    drawBitmap(bitmap);
                    sys_indraw = false;
                }
            };
        }
    }

    public static void stopSurfaceView() {
        x = 0;
        y = 0;

        w = 0;
        h = 0;

        event       = null;
        holder      = null;
        sf_view     = null;
        sys_indraw  = false;

        bitmap      = null;

        width  = 0;
        height = 0;

        w_scale = 0;
        h_scale = 0;
    }

    /**
     * Draws only if lockCanvas returns a canvas, dropping the frame when the surface is not ready.
     * The matrix stretches the bitmap by w_scale and h_scale and scales the x, y offset as well.
     */
    public static void drawBitmap(Bitmap bp) {
        if (bp != null && sf_view != null) {
            Canvas canvas = holder.lockCanvas();

            if (canvas != null) {
                Matrix matrix = new Matrix();

                matrix.postScale(w_scale, h_scale);
                canvas.setMatrix(matrix);

                canvas.drawBitmap(bp, x, y, null);

                holder.unlockCanvasAndPost(canvas);
            }
        }
    }

// Classes.................................
    public static int sipResult = 0;
    public static class QueryResult {

        public class __d600 {
            public String ip;
            public String name;
        }

        public class __sip {
            public int    mode;
            public String url;
        }

        public __d600 d600 = new __d600();
        public __sip  sip  = new __sip();
    }

    /**
     * unlock reads this object's sip.url with no null check, so it must be assigned before unlock
     * runs.
     */
    public static QueryResult queryResult;


}   // talk
