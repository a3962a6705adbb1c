/*
 * Stand-in interface of the audio HAL (a device): the calls that AudioHalWrapperAidl makes,
 * in-process binder only.
 */
package vendor.mobis.audiohal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IAudioHal extends IInterface {
    String DESCRIPTOR = "vendor.mobis.audiohal.IAudioHal";

    void setAudioMode(int audioMode, int sourceId) throws RemoteException;

    void setVolume(String busAddress, int volume) throws RemoteException;

    void setVolumeFade(String busAddress, int targetVol, int durationMs) throws RemoteException;

    void start(String busAddress, int volume, int speakerChannel) throws RemoteException;

    void stop(String busAddress) throws RemoteException;

    void setSpeakerChannel(String busAddress, int speakerChannel) throws RemoteException;

    void setDuckingMode(String busAddress, int duckingMode) throws RemoteException;

    void setMicMode(int micMode) throws RemoteException;

    void setMicVolume(int micVolume) throws RemoteException;

    void micStart() throws RemoteException;

    void micStop() throws RemoteException;

    void setPowerState(int state) throws RemoteException;

    void setSoundSetting(String setting, int value) throws RemoteException;

    int getSoundSetting(String setting) throws RemoteException;

    void setMute(String busAddress, boolean mute) throws RemoteException;

    void setMuteSpeakerChannel(int speakerChannel, boolean mute) throws RemoteException;

    void setMuteFade(String busAddress, boolean mute, int durationMs) throws RemoteException;

    String getTuningVersionInfo(String componentName) throws RemoteException;

    void playBeep(int volume, int beepType) throws RemoteException;

    StreamInfo[] getStreamInfoList() throws RemoteException;

    abstract class Stub extends Binder implements IAudioHal {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAudioHal asInterface(IBinder obj) {
            // Gives null for a binder that lacks this descriptor, whereas AIDL-generated
            // asInterface wraps a remote binder in a proxy; with no onTransact here, incoming
            // transactions never reach these methods.
            return obj == null ? null : (IAudioHal) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
