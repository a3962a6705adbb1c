/*
 * Maximum group volume step counts and the reduced volume used for each.
 */
package com.drarilix.audio;

class VolumeConfigByStep {
    public static int MAX_VOL_45STEP     = 45;
    public static int MAX_VOL_5STEP      = 5;
    public static int REDUCE_VOL_45STEP  = 5;
    public static int REDUCE_VOL_5STEP   = 1;
}
