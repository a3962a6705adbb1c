/*
 * A volume enforcer with no group ids that adds two client entries to every HAL stream carrying
 * the navigation-guidance bus while at least one instance is active. start and stop run under
 * mLock. Only the first activation of this class adds the entries and only the last deactivation
 * removes them, so several instances share one pair. Removal builds each entry with the same
 * arguments used to add it.
 */
package com.drarilix.audio;

import android.media.AudioAttributes;

class DrivingSafety extends VolumeEnforcer {
    public DrivingSafety() {
        groupIds = null;
    }

    @Override
    public void start() {
        synchronized (mLock) {
            // Read before activateInstance, so it is true only when no instance of this class was
            // active yet.
            boolean newlyAdded = !hasActiveInstances(this.getClass()); 
            activateInstance(this);
            if(newlyAdded) {
                for(OemAudioHalStream halStream : oemAudioHalStreams) {
                    final int usage = AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE;
                    String busaddress =  getBusAddressForUsage(usage);
                    // Adds two entries that share arguments 1, 0 and 2 and differ only in stream
                    // type, so AudioClientInfo equality keeps them distinct.
                    if(halStream.containsBusAddress(busaddress)) {
                        // add clientInfo for extra enforcer
                        halStream.addClientInfo(getClientInfoForExtraEnforcerOnNaviChannel(
                                    1
                                    , 0
                                    , 2
                                    , AudioClientInfo.StreamType.STREAM_EXTRA_ENFORCER
                                    ));

                        halStream.addClientInfo(getClientInfoForExtraEnforcerOnNaviChannel(
                                    1
                                    , 0
                                    , 2
                                    , AudioClientInfo.StreamType.STREAM_OUT
                                    ));
                    }
                }
            }
        }
    }

    @Override
    public void stop() {
        synchronized (mLock) {
            deactivateInstance(this);
            // Read after deactivateInstance, so it is true only when this was the last active
            // instance of the class.
            boolean lastlyRemoved = !hasActiveInstances(this.getClass()); 
            if(lastlyRemoved) {
                // remove clientInfo for extra enforcer
                for(OemAudioHalStream halStream : oemAudioHalStreams) {
                    final int usage = AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE; 
                    String busaddress =  getBusAddressForUsage(usage);
                    if(halStream.containsBusAddress(busaddress)) {    
                        // Built with the same arguments and stream types as in start, so each call
                        // targets one of the two entries start added.
                        halStream.removeClientInfo(getClientInfoForExtraEnforcerOnNaviChannel(
                                    1
                                    , 0
                                    , 2
                                    , AudioClientInfo.StreamType.STREAM_EXTRA_ENFORCER
                                    ));

                        halStream.removeClientInfo(getClientInfoForExtraEnforcerOnNaviChannel(
                                    1
                                    , 0
                                    , 2
                                    , AudioClientInfo.StreamType.STREAM_OUT
                                    ));
                    }
                }
            }
        }
    }
}
