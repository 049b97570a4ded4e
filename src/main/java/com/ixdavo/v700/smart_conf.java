/*
 * Describes a configurable layout of up to 20 zones, each with light, curtain and air slots,
 * alongside static name tables for zones and light kinds. Constructing it fills every zone slot
 * and overwrites the first seven zone names with strings from the given Context's resources.
 */
package com.ixdavo.v700;

import android.content.Context;

import com.ixdavo.ihome.R;

public class smart_conf {

    public int index;               //默认为0

    /**
     * Static, so shared by every instance; each construction rewrites entries 0 to 6 in place, and
     * the last Context used decides their text.
     */
    public static String[] zoneName = {"客厅", "餐厅", "主卧", "次卧", "书房", "厨房", "走廊"};

    public static String[] lightName = {"普通", "壁灯", "顶灯", "台灯", "落地灯", "吊灯", "水晶灯", "聚光灯"};

    public class __zone {
        public int type;

        public __light      light   = new __light();
        public __curtain    curtain = new __curtain();
        public Air          air     = new Air();

        public class __light {
            public int max = 8;
            public int[] type = new int[max];   // 类型
        }

        public class __curtain {
            public int max = 1;
        }

        public class Air {
            public int max = 1;
        }
    }

    public __zone[] zone = new __zone[20];

    public smart_conf(Context mContext) {
        for (int i = 0; i < 20; ++i)
            zone[i] = new __zone();

        zoneName[0] = mContext.getString(R.string.room0);
        zoneName[1] = mContext.getString(R.string.room1);
        zoneName[2] = mContext.getString(R.string.room2);
        zoneName[3] = mContext.getString(R.string.room3);
        zoneName[4] = mContext.getString(R.string.room4);
        zoneName[5] = mContext.getString(R.string.room5);
        zoneName[6] = mContext.getString(R.string.room6);
    }
}
