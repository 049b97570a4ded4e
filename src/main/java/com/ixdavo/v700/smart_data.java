/*
 * Holds the current state of up to 20 zones (light, curtain, air and fHeater values), one kitchen
 * record and a scene number. The constructor fills every zone slot and the kitchen, so none of
 * them is null once built.
 */
package com.ixdavo.v700;

/**
 * 智能家居 - 数据
 */

public class smart_data {

    public class __zone {
        public __light light = new __light();
        public __curtain curtain = new __curtain();
        public __Air air = new __Air();
        public __fHeater fHeater = new __fHeater();

        // 灯光.....................................
        public class __light {
            public int[] onoff = new int[8];
        }

        public class __Air {
            /**
             * Air and fHeater fields start at -1, while the light and curtain arrays start filled
             * with zeros.
             */
            public int onoff = -1;
            public int index = -1;
            public int mode = -1;
        }

        public class __curtain {
            public int[] onoff = new int[2];
            public int[] index = new int[2];
        }

        public class __fHeater {
            public int onoff = -1;
        }
    }

    public class Kitchen{
        public int temperature = 0;         // 温度
        public int humidity = 0;            // 湿度
        public int[] devices = new int[8+1];
    }

    public int scene = -1;

    public Kitchen  kitchen = null;

    public __zone[] zone = new __zone[20];

    public smart_data() {
        for (int i = 0; i < 20; ++i)
            zone[i] = new __zone();

        kitchen = new Kitchen();
    }
}
