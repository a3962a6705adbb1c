/*
 * One mic-mode-to-DSP row: mic mode, the DSP mode number to return, rate, zone, flag and bypass,
 * all set only by the constructor.
 */
package com.drarilix.audio;

class DspModeConfig {
    int micMode;
    int dspMode;
    int samplingRate;
    int zone;
    int flag;
    
    boolean byPassMode;
    
    DspModeConfig(int micMode, int dspMode, int samplingRate, int zone, int flag, boolean byPassMode) {
        this.micMode = micMode;
        this.dspMode = dspMode;
        this.samplingRate = samplingRate;
        this.zone = zone;
        this.flag = flag;
        this.byPassMode = byPassMode;
    }
}
