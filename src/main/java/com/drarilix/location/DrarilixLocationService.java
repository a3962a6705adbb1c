/*
 * Bridges a vendor GNSS HAL extension to app clients as a system service. The constructor looks up
 * the AIDL GNSS binder and wraps its extension binder as ICommonGnss. onStart publishes mService
 * and hands mCommonLocationListener to that HAL. Client calls on mService delegate to the outer
 * methods, which forward to the HAL and return a fallback (false or -1) after logging when the HAL
 * is unbound or throws RemoteException. HAL events come back through mCommonLocationListener,
 * which converts HAL types to client types and broadcasts them to every listener registered in
 * mLocationListeners.
 */
package com.drarilix.location;

import android.content.Context;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.drarilix.server.DrarilixSystemService;

import common.android.location.HalCommonGnssFixAccuracyError;
import common.android.location.HalCommonGnssLocation;
import common.android.location.HalCommonGnssMapMatchingInfo;
import common.android.location.HalCommonGnssSvStatusExt;
import common.android.location.ICommonGnss;
import common.android.location.ICommonLocationListener;

import java.util.ArrayList;
import java.util.List;

import drarilix.location.CommonGnssLocation;
import drarilix.location.CommonGnssMapMatchingInfo;
import drarilix.location.CommonGnssSvStatusExt;
import drarilix.location.IDrarilixLocationListener;
import drarilix.location.IDrarilixLocationManager;

public class DrarilixLocationService extends DrarilixSystemService {

  private static final String GNSS_AIDL_INTF = "android.hardware.gnss.IGnss/default";
  /**
   * True only on userdebug or eng builds; onStart uses it to decide whether to create the test
   * automation receiver.
   */
  public static final boolean DBG = Build.TYPE.equals("userdebug") || Build.TYPE.equals("eng");
  public static final String TAG = "DrarilixLocationService";
  /**
   * Serializes register and unregister calls arriving on binder threads from the stub; the
   * broadcast callbacks below do not take it.
   */
  private final Object mLock = new Object();
  /**
   * RemoteCallbackList keys entries by the listener's binder and drops a listener when its process
   * dies, so clients that crash need no explicit removal.
   */
  private final RemoteCallbackList<IDrarilixLocationListener> mLocationListeners = new RemoteCallbackList<IDrarilixLocationListener>();
  private LocationTestAutomationReceiver mLocationTestAutomationReceiver;
  /**
   * Assigned only in the constructor and stays null if the binder lookup or the extension fetch
   * fails; every forwarding method checks it first and returns its fallback value instead of
   * throwing.
   */
  private ICommonGnss mCommonGnssService;
  private final Context mContext;

  public DrarilixLocationService(Context context) {
    super(context);
    Log.d(TAG, "DrarilixLocationService constructor");
    mContext = context;

    // ServiceManager.getService returns null when no service is registered under that name, which
    // leaves the HAL reference unset for the life of this object.
    IBinder gnssBinder = ServiceManager.getService(GNSS_AIDL_INTF);
    if (gnssBinder == null) {
      Log.e(TAG, "Getting " + GNSS_AIDL_INTF + " service daemon binder failed!");
    } else {
      Log.d(TAG, "Gnss AIDL daemon interface is binded!");
      try {
        // The GNSS HAL exposes the vendor interface as a binder extension; a generated AIDL
        // asInterface returns null for a null binder, so a missing extension also leaves the HAL
        // reference null.
        IBinder gnssExtensionBinder = gnssBinder.getExtension();
        mCommonGnssService = ICommonGnss.Stub.asInterface(gnssExtensionBinder);
      } catch (RemoteException e) {
        Log.e(TAG, "Exception caught while calling CommonGnss HAL Service! " + e);
      }
    }
  }

  @Override
  public String getFeatureDeclaration() {
    return "com.drarilix.location";
  }

  /**
   * No boot-phase work; all setup happens in the constructor and onStart.
   */
  public void onBootPhase(int phase) {}

  /**
   * Publishes the client binder before registering with the HAL; HAL events that arrive while no
   * client is registered broadcast to zero listeners and are dropped.
   */
  public void onStart() {
    Log.d(TAG, "DrarilixLocationService onStart()");
    publishBinderService("mobislocationservice", mService);
    Log.d(TAG, "publishBinderService.DRARILIX_LOCATION_SERVICE end");

    setCommonLocationListener();

    // On other build types the receiver field stays null.
    if (DBG) {
      mLocationTestAutomationReceiver = new LocationTestAutomationReceiver(mContext);
    }
  }

  /**
   * Registers the single HAL callback object shared by all clients; fan-out to clients happens in
   * that callback, not in the HAL.
   */
  private void setCommonLocationListener() {
    if (mCommonGnssService == null) {
      Log.e(TAG, "CommonGnss HAL service not binded!!!");
      return;
    }

    try {
      mCommonGnssService.setCommonLocationListener(mCommonLocationListener);
    } catch (RemoteException ex) {
      Log.e(TAG, "Exception caught from setCommonLocationListener. " + ex);
    }
  }

  /**
   * Passes no listener, so the HAL side decides which registration to drop.
   */
  private void removeCommonLocationListener() {
    if (mCommonGnssService == null) {
      Log.e(TAG, "CommonGnss HAL service not binded!!!");
      return;
    }

    try {
      mCommonGnssService.removeCommonLocationListener();
    } catch (RemoteException ex) {
      Log.e(TAG, "Exception caught from removeCommonLocationListener. " + ex);
    }
  }

  /**
   * Same pattern as every forwarding method: log and return when unbound, and log and swallow
   * RemoteException, so a void caller cannot tell whether the HAL applied the value.
   */
  public void setAccelMountAngle(float roll, float pitch, float yaw, float lateral) {
    if (mCommonGnssService == null) {
      Log.e(TAG, "CommonGnss HAL service not binded!!!");
      return;
    }
    Log.d(TAG, "setAccelMountAngle coord(" + roll + ", " + pitch + ", " + yaw + ", "+ lateral + ")");
    try {
      mCommonGnssService.setAccelMountAngle(roll, pitch, yaw, lateral);
    } catch (RemoteException ex) {
      Log.e(TAG, "Exception caught from setAccelMountAngle. " + ex);
    }
  }

  public void setGyroMountAngle(float roll, float pitch, float yaw) {
    if (mCommonGnssService == null) {
      Log.e(TAG, "CommonGnss HAL service not binded!!!");
      return;
    }
    Log.d(TAG, "setGyroMountAngle coord(" + roll + ", " + pitch + ", " + yaw + ")");
    try {
      mCommonGnssService.setGyroMountAngle(roll, pitch, yaw);
    } catch (RemoteException ex) {
      Log.e(TAG, "Exception caught from setGyroMountAngle. " + ex);
    }
  }

  /**
   * mapMatchingInfo must be non-null, because it is converted to the HAL type before the call and
   * outside the try block.
   */
  public void setMapMatchingInfo(CommonGnssMapMatchingInfo mapMatchingInfo) {
    if (mCommonGnssService == null) {
      Log.e(TAG, "CommonGnss HAL service not binded!!!");
      return;
    }
    Log.d(TAG, "setMapMatchingInfo");
    HalCommonGnssMapMatchingInfo halMMInfo = mapMatchingInfo.convertToHalCommonGnssMapMatchingInfo();
    try
    {
      // setMMFB is the HAL method that receives the converted map matching info.
      mCommonGnssService.setMMFB(halMMInfo);
    }
    catch (RemoteException ex)
    {
      Log.e(TAG, "Exception caught from setMapMatchingInfo. " + ex);
    }
  }

  public void resetGnss(int type) {
    if (mCommonGnssService == null) {
      Log.e(TAG, "CommonGnss HAL service not binded!!!");
      return;
    }
    Log.d(TAG, "resetGnss type: " + type);
    try
    {
      mCommonGnssService.resetGnss(type);
    }
    catch (RemoteException ex)
    {
      Log.e(TAG, "Exception caught from resetGnss. " + ex);
    }
  }

  /**
   * Forwards the flag as given; the outcome is only visible through HAL behaviour, since failures
   * are only logged.
   */
  public void activeDefaultLeverArm(boolean active) {
    if (mCommonGnssService == null) {
      Log.e(TAG, "CommonGnss HAL service not binded!!!");
      return;
    }
    Log.d(TAG, "activeDefaultLeverArm active: " + active);
    try
    {
      mCommonGnssService.activeDefaultLeverArm(active);
    }
    catch (RemoteException ex)
    {
      Log.e(TAG, "Exception caught from activeDefaultLeverArm. " + ex);
    }
  }

  /**
   * component is passed through without range checks; any validation is left to the HAL.
   */
  public void setLeverArm(int component, float x, float y, float z) {
    if (mCommonGnssService == null) {
      Log.e(TAG, "CommonGnss HAL service not binded!!!");
      return;
    }
    Log.d(TAG, "setLeverArm component: " + component +  ", x: " + x + ", y: " + y + "z: " + z);
    try
    {
      mCommonGnssService.setLeverArm(component, x, y, z);
    }
    catch (RemoteException ex)
    {
      Log.e(TAG, "Exception caught from setLeverArm. " + ex);
    }
  }

  public void startHippoLogging() {
    if (mCommonGnssService == null) {
      Log.e(TAG, "CommonGnss HAL service not binded!!!");
      return;
    }
    Log.d(TAG, "startHippoLogging");
    try
    {
      mCommonGnssService.startHippoLogging();
    }
    catch (RemoteException ex)
    {
      Log.e(TAG, "Exception caught from startHippoLogging. " + ex);
    }
  }

  public void stopHippoLogging() {
    if (mCommonGnssService == null) {
      Log.e(TAG, "CommonGnss HAL service not binded!!!");
      return;
    }
    Log.d(TAG, "stopHippoLogging");
    try
    {
      mCommonGnssService.stopHippoLogging();
    }
    catch (RemoteException ex)
    {
      Log.e(TAG, "Exception caught from stopHippoLogging. " + ex);
    }
  }

  /**
   * Private but reachable through the stub's startReplay. Returns false when unbound or on
   * RemoteException; otherwise returns the HAL's own result.
   */
  private boolean startReplay(String logPath, int repeatCount) {
    boolean result = false;
    if (mCommonGnssService == null) {
      Log.e(TAG, "CommonGnss HAL service not binded!!!");
      return result;
    }

    Log.d(TAG, "startReplay logPath: " + logPath + ", repeatCount: " + repeatCount);
    try
    {
      result = mCommonGnssService.startReplay(logPath, repeatCount);
    }
    catch (RemoteException ex)
    {
      Log.e(TAG, "Exception caught from startReplay. " + ex);
    }
    return result;
  }

  /**
   * A false result can mean the HAL refused, the HAL is unbound, or the call failed remotely.
   */
  public boolean pauseReplay() {
    boolean result = false;
    if (mCommonGnssService == null) {
      Log.e(TAG, "CommonGnss HAL service not binded!!!");
      return result;
    }
    Log.d(TAG, "pauseReplay");
    try
    {
      result = mCommonGnssService.pauseReplay();
    }
    catch (RemoteException ex)
    {
      Log.e(TAG, "Exception caught from pauseReplay. " + ex);
    }
    return result;
  }

  public boolean stopReplay() {
    boolean result = false;
    if (mCommonGnssService == null) {
      Log.e(TAG, "CommonGnss HAL service not binded!!!");
      return result;
    }
    Log.d(TAG, "stopReplay");
    try
    {
      result = mCommonGnssService.stopReplay();
    }
    catch (RemoteException ex)
    {
      Log.e(TAG, "Exception caught from stopReplay. " + ex);
    }
    return result;
  }

  /**
   * Returns -1 both when unbound and on RemoteException, so callers cannot tell those cases apart;
   * otherwise the HAL's return value is passed through unchanged.
   */
  public int setRawData(byte[] data) {
    if (mCommonGnssService == null) {
      Log.e(TAG, "CommonGnss HAL service not binded!!!");
      return -1;
    }
    Log.d(TAG, "setRawData");
    try
    {
      return mCommonGnssService.setRawData(data);
    }
    catch (RemoteException ex)
    {
      Log.e(TAG, "Exception caught from setRawData. " + ex);
      return -1;
    }
  }

  /**
   * Defaults to -1 and keeps it if the remote call throws, matching setRawData's failure value.
   */
  public int stopGpsListening() {
    int ret = -1;
    if (mCommonGnssService == null) {
      Log.e(TAG, "CommonGnss HAL service not binded!!!");
      return ret;
    }
    Log.d(TAG, "stopGpsListening");
    try
    {
      ret = mCommonGnssService.stopGpsListening();
    }
    catch (RemoteException ex)
    {
      Log.e(TAG, "Exception caught from stopGpsListening. " + ex);
    }
    return ret;
  }

  /**
   * Like the replay methods, false covers the unbound, refused and failed-call cases alike.
   */
  public boolean startDltLogging() {
    boolean result = false;
    if (mCommonGnssService == null) {
      Log.e(TAG, "CommonGnss HAL service not binded!!!");
      return result;
    }
    Log.d(TAG, "startDltLogging");
    try
    {
      result = mCommonGnssService.startDltLogging();
    }
    catch (RemoteException ex)
    {
      Log.e(TAG, "Exception caught from startDltLogging. " + ex);
      result = false;
    }
    return result;
  }

  public boolean stopDltLogging() {
    boolean result = false;
    if (mCommonGnssService == null) {
      Log.e(TAG, "CommonGnss HAL service not binded!!!");
      return result;
    }
    Log.d(TAG, "stopDltLogging");
    try
    {
      result = mCommonGnssService.stopDltLogging();
    }
    catch (RemoteException ex)
    {
      Log.e(TAG, "Exception caught from stopDltLogging. " + ex);
    }
    return result;
  }

  /**
   * Binder object published under the service name. Each method logs and delegates to the outer
   * class; only the listener methods add checks, rejecting null with IllegalArgumentException,
   * which the binder layer reports back to the calling client.
   */
  private final IBinder mService = new IDrarilixLocationManager.Stub() {
    @Override
    public void setLocationListener(IDrarilixLocationListener listener){
      Log.v(TAG, "setLocationListener");
      if (listener == null) {
        throw new IllegalArgumentException("Listener is null");
      }

      synchronized (mLock) {
        // register returns false and keeps a single entry if the same binder is already
        // registered; that result is ignored here.
        mLocationListeners.register(listener);
      }
    }

    @Override
    public void removeLocationListener(IDrarilixLocationListener listener){
      Log.v(TAG, "removeLocationListener");
      if (listener == null) {
        throw new IllegalArgumentException("Listener is null");
      }

      synchronized (mLock) {
        // Unregistering a listener that was never registered returns false and is ignored, so
        // duplicate removals are harmless.
        mLocationListeners.unregister(listener);
      }
    }

    @Override
    public void setAccelMountAngle(float roll, float pitch, float yaw, float lateral) {
      Log.d(TAG, "setAccelMountAngle");
      // The outer method does the null-HAL check and error handling, so this stub adds only a log
      // line.
      DrarilixLocationService.this.setAccelMountAngle(roll, pitch, yaw, lateral);
    }

    @Override
    public void setGyroMountAngle(float roll, float pitch, float yaw) {
      Log.d(TAG, "setGyroMountAngle");
      DrarilixLocationService.this.setGyroMountAngle(roll, pitch, yaw);
    }

    @Override
    public void setMapMatchingInfo(CommonGnssMapMatchingInfo mapMatchingInfo) {
      Log.d(TAG, "setMapMatchingInfo");
      DrarilixLocationService.this.setMapMatchingInfo(mapMatchingInfo);
    }

    @Override
    public void resetGnss(int type) {
      Log.d(TAG, "resetGnss");
      DrarilixLocationService.this.resetGnss(type);
    }

    @Override
    public void activeDefaultLeverArm(boolean active) {
      Log.d(TAG, "activeDefaultLeverArm");
      DrarilixLocationService.this.activeDefaultLeverArm(active);
    }

    @Override
    public void setLeverArm(int component, float x, float y, float z) {
      Log.d(TAG, "setLeverArm");
      DrarilixLocationService.this.setLeverArm(component, x, y, z);
    }

    @Override
    public void startHippoLogging() {
      Log.d(TAG, "startHippoLogging");
      DrarilixLocationService.this.startHippoLogging();
    }

    @Override
    public void stopHippoLogging() {
      Log.d(TAG, "stopHippoLogging");
      DrarilixLocationService.this.stopHippoLogging();
    }

    @Override
    public boolean startReplay(String logPath, int repeatCount) {
      Log.d(TAG, "startReplay");
      // Returns the outer method's boolean unchanged, including its false fallback.
      return DrarilixLocationService.this.startReplay(logPath, repeatCount);
    }

    @Override
    public boolean pauseReplay() {
      Log.d(TAG, "pauseReplay");
      return DrarilixLocationService.this.pauseReplay();
    }

    @Override
    public boolean stopReplay() {
      Log.d(TAG, "stopReplay");
      return DrarilixLocationService.this.stopReplay();
    }

    @Override
    public int setRawData(byte[] data) {
      Log.d(TAG, "setRawData");
      // The byte array is forwarded as received; -1 comes back on any failure on this side.
      return DrarilixLocationService.this.setRawData(data);
    }

    @Override
    public int stopGpsListening() {
      Log.d(TAG, "stopGpsListening");
      return DrarilixLocationService.this.stopGpsListening();
    }

    @Override
    public boolean startDltLogging() {
      Log.d(TAG, "startDltLogging");
      return DrarilixLocationService.this.startDltLogging();
    }

    @Override
    public boolean stopDltLogging() {
      Log.d(TAG, "stopDltLogging");
      return DrarilixLocationService.this.stopDltLogging();
    }
  };

  /**
   * Single callback object registered with the HAL. Each method ignores null input, converts HAL
   * data to client types where needed, and broadcasts to the current snapshot of registered
   * listeners.
   */
  private ICommonLocationListener mCommonLocationListener = new ICommonLocationListener.Stub() {
    @Override
    public void onGnssLocationChanged(HalCommonGnssLocation halLocation) {
      if (halLocation == null) {
        return;
      }
      // Converted once before the loop, so every client receives the same converted location.
      CommonGnssLocation location = new CommonGnssLocation(halLocation);

      // beginBroadcast takes a snapshot of the registered listeners and returns its count; it must
      // be paired with finishBroadcast. Catching RemoteException per listener means one dead
      // client does not stop delivery to the rest and finishBroadcast is still reached.
      int numListeners = mLocationListeners.beginBroadcast();
      for (int idx = 0; idx < numListeners; idx++) {
        IDrarilixLocationListener listener = mLocationListeners.getBroadcastItem(idx);
        try {
          listener.onGnssLocationChanged(location);
        } catch (RemoteException e) {
          e.printStackTrace();
        }
      }
      mLocationListeners.finishBroadcast();
    }

    @Override
    public void onFixAccuracyErrorReceived(HalCommonGnssFixAccuracyError fixAccuracyError) {
      if (fixAccuracyError == null) {
        return;
      }
      int numListeners = mLocationListeners.beginBroadcast();
      for (int idx = 0; idx < numListeners; idx++) {
        IDrarilixLocationListener listener = mLocationListeners.getBroadcastItem(idx);
        try {
          // Only the ehpe field of the accuracy error is forwarded to clients; the HAL object
          // itself is not converted.
          listener.onFixAccuracyErrorReceived(fixAccuracyError.ehpe);
        } catch (RemoteException e) {
          e.printStackTrace();
        }
      }
      mLocationListeners.finishBroadcast();
    }

    @Override
    public void onRawDataReceived(byte[] data, int len) {
      // Drops the event when there is no buffer or len is 0 or negative. The array is forwarded
      // whole with len, not trimmed, so clients must read only the first len bytes.
      if (data == null || len < 1) {
        return;
      }
      int numListeners = mLocationListeners.beginBroadcast();
      for (int idx = 0; idx < numListeners; idx++) {
        IDrarilixLocationListener listener = mLocationListeners.getBroadcastItem(idx);
        try {
          listener.onRawDataReceived(data, len);
        } catch (RemoteException e) {
          e.printStackTrace();
        }
      }
      mLocationListeners.finishBroadcast();

    }

    @Override
    public void onSvStatusExtChanged(List<HalCommonGnssSvStatusExt> svStatusExt) {
      if (svStatusExt == null) {
        return;
      }
      // Each HAL entry becomes one client entry in the same order; an empty input list is still
      // broadcast as an empty list.
      List<CommonGnssSvStatusExt> commonGnssSvStatusExt = new ArrayList<>();
      for (HalCommonGnssSvStatusExt status : svStatusExt) {
        CommonGnssSvStatusExt sv = new CommonGnssSvStatusExt(status);
        commonGnssSvStatusExt.add(sv);
      }
      int numListeners = mLocationListeners.beginBroadcast();
      for (int idx = 0; idx < numListeners; idx++) {
        IDrarilixLocationListener listener = mLocationListeners.getBroadcastItem(idx);
        try {
          listener.onSvStatusExtChanged(commonGnssSvStatusExt);
        } catch (RemoteException e) {
          e.printStackTrace();
        }
      }
      mLocationListeners.finishBroadcast();
    }

    @Override
    public int getInterfaceVersion() {
      // Version 1 and the hash string are what this callback reports to the HAL for interface
      // version queries.
      return 1;
    }

    @Override
    public String getInterfaceHash() {
      return "notfrozen";
    }

    @Override
    public IBinder asBinder() {
      // The stub is its own binder, so the HAL holds a reference to this object.
      return this;
    }
  };
}
