/*
 * Stand-in for the audio HAL's stream description (a device type): the fields that
 * AudioHalWrapperAidl reads.
 */
package vendor.mobis.audiohal;

import java.util.List;

public class StreamInfo {
    public String channelName;
    public int id;
    public int type;
    public List<String> upstreamBusAddresses;
    public int channelCount;
    public int samplingRate;
    public String sinkDeviceBusAddress;
}
