/*
 * Relays activity lifecycle events from the "activity_status" system service to client listeners
 * registered over binder, and answers queries for the most recently resumed activity. The
 * constructor registers mActivityStatusListener, and each of its callbacks packs the class name,
 * package and, where given, width into a Bundle and posts it to mHandler. mHandlerCallback then
 * fans each message out through a notify method to every IOemActivityListener in
 * mOemActivityListener. A resume also records the class name and width that getTopActivity and
 * getTopActivityWidth return. mHandler is created only in onStart, which also publishes the binder
 * as "oemactivity", so the callbacks depend on onStart having run.
 */
package com.drarilix.am;

import android.app.ActivityManager;
import android.app.IActivityStatusManager;
import android.app.IActivityStatusListener;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.util.Log;
import android.util.Slog;

import com.drarilix.server.DrarilixSystemService;

import java.util.List;

import drarilix.am.IOemActivityListener;
import drarilix.am.IOemActivityManager;

public class OemActivityManagerService extends DrarilixSystemService{
	
	private static final String TAG =OemActivityManagerService.class.getSimpleName();
	/**
	 * True only when the property reads exactly "1". Unset, it defaults to "0", and any other
	 * value, such as "true", also leaves debug logging and task monitoring off.
	 */
	static final boolean DEBUG_MAOS = "1".equals(SystemProperties.get("persist.sys.debug.coreservice", "0"));
	private final Context mContext;
	/**
	 * Held only around listener register and unregister calls; the broadcasts in the notify
	 * methods do not take it.
	 */
	final private Object mLock = new Object();
	private ActivityManager mAm;
	/**
	 * Class name from the latest resume callback; null until the first resume arrives.
	 */
	private String mGetTopActivity;
	/**
	 * Width from the latest resume callback; 0 until the first resume arrives.
	 */
	private int mGetTopActivityWidth;
	/**
	 * Client listeners registered through the binder stub; each notify method walks it between
	 * beginBroadcast and finishBroadcast.
	 */
	private final RemoteCallbackList<IOemActivityListener> mOemActivityListener = new RemoteCallbackList<>();

	/**
	 * Assigned in onStart with mHandlerCallback. The status listener sends every lifecycle message
	 * through it, so clients are notified on this handler's thread, not on the binder thread that
	 * received the event.
	 */
	private Handler mHandler;
	
	/**
	 * Built with the no-argument constructor, so it runs the monitoring runnable on the looper of
	 * the thread that constructs the service.
	 */
	private final Handler				handler 		= new Handler();
    /**
     * Delay in milliseconds passed to postDelayed, used both before the first monitoring pass and
     * between passes.
     */
    private final int 					interval= 4000;
	/**
	 * Reposts itself after each pass, so once onStart schedules it, the task list is logged every
	 * 4000 ms.
	 */
	private Runnable runnable = new Runnable()
    {
        public void run()
        {
        	monitoringActivityStack();
			handler.postDelayed(this, interval); 
        }
    };

    public OemActivityManagerService(Context context) {
        super(context);
        mContext = context;
        // Registration happens at construction, before onStart has created mHandler.
        registerActivityStateListener(mActivityStatusListener);
        mAm = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        Slog.d(TAG,"create OemActivityManagerService");
    }

    /**
     * Asks ActivityManager for up to 10 running tasks and logs each task's id, top and base
     * activity class names, and app-bounds width. Returns the top activity class name of the first
     * task in the list, or null when the list is empty.
     */
    private String monitoringActivityStack() 
    {
    	List<ActivityManager.RunningTaskInfo> tasks = mAm.getRunningTasks(10);
		if (!tasks.isEmpty()) {
			for (ActivityManager.RunningTaskInfo task : tasks) {
				Log.i(TAG, "Task id: " + task.id + ", Top Activity: " + task.topActivity.getClassName() 
				+ ", Base Activity: " + task.baseActivity.getClassName() 
				+ " bounds: " + task.configuration.windowConfiguration.getAppBounds().width());
			}
			return tasks.get(0).topActivity.getClassName();
		}
    	return null;
 	}

    @Override
    public String getFeatureDeclaration() {
        return "com.drarilix.am";
    }

    @Override
    public void onBootPhase(int phase) {
    }

    @Override
    public void onStart() {
    	Slog.d(TAG,"onStart OemActivityManagerService");
        // Makes mService reachable by clients under the name "oemactivity".
        publishBinderService("oemactivity", mService);
        // Binds mHandlerCallback to the looper of the thread running onStart; the status listener
        // posts every event to this handler.
        mHandler = new Handler(mHandlerCallback);
        if(DEBUG_MAOS)
		  {
			Slog.d(TAG,"start MonitoringActivityStack by "+interval+" time");
			// The first pass runs after 4000 ms, and the runnable then reschedules itself.
			handler.postDelayed(runnable, interval);
		  }

    }

    /**
     * Binder implementation that clients call. The two top-activity queries return the values last
     * recorded by the resume callback.
     */
    private final IBinder mService = new IOemActivityManager.Stub() {
        @Override
        public boolean test() {
            return true;
        }

        @Override
        public void registerOemActivityListener(IOemActivityListener listener) {
            Slog.v(TAG,"registerOemActivityListener");

            // A null listener is rejected with IllegalArgumentException before the list is
            // touched; unregister checks the same way.
            if (listener == null) {
                throw new IllegalArgumentException("Listener is null");
            }

            synchronized (mLock) {
                mOemActivityListener.register(listener);
            }
        }

        @Override
        public void unregisterOemActivityListener(IOemActivityListener listener) {
            Slog.v(TAG,"unregisterOemActivityListener");

            if (listener == null) {
                throw new IllegalArgumentException("Listener is null");
            }
		
			synchronized (mLock) {
                mOemActivityListener.unregister(listener);
           }
        }

		@Override
        public String getTopActivity() {
            return getTop();
        }

		@Override
        public int getTopActivityWidth() {
            return getTopWidth();
        }
    };

	/**
	 * Values of Message.what passed from the status listener to mHandlerCallback; each maps to
	 * exactly one notify method.
	 */
	private static final int MSG_ACTIVITY_CREATE = 1;
	private static final int MSG_ACTIVITY_START = 2;
	private static final int MSG_ACTIVITY_RESUME = 3;
	private static final int MSG_ACTIVITY_PAUSE = 4;
	private static final int MSG_ACTIVITY_STOP = 5;
	private static final int MSG_ACTIVITY_DESTROY = 6;

	private final Handler.Callback mHandlerCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Every message carries these keys. Start, pause and stop messages put no width, so
			// getInt yields 0 for them, and their notify methods never use it.
			Bundle bundle= msg.getData();
			String className =bundle.getString("className");
			String pkgName =bundle.getString("pkgName");
			int width = bundle.getInt("width");

			switch (msg.what) {
			case MSG_ACTIVITY_CREATE: {
				if(DEBUG_MAOS) Slog.v(TAG, "Notify MSG_ACTIVITY_CREATE");
				notifyCreate(className,pkgName,width);
				break;
			}
			case MSG_ACTIVITY_START: {
				if(DEBUG_MAOS) Slog.v(TAG, "Notify MSG_ACTIVITY_START");
				notifyStart(className,pkgName);
				break;
			}
			case MSG_ACTIVITY_RESUME: {
				if(DEBUG_MAOS) Slog.v(TAG, "Notify MSG_ACTIVITY_RESUME");
				notifyResume(className,pkgName,width);
				break;
			}
			case MSG_ACTIVITY_PAUSE: {
				if(DEBUG_MAOS) Slog.v(TAG, "Notify MSG_ACTIVITY_PAUSE");
				notifyPause(className,pkgName);
				break;
			}
			case MSG_ACTIVITY_STOP: {
				if(DEBUG_MAOS) Slog.v(TAG, "Notify MSG_ACTIVITY_STOP");
				notifyStop(className,pkgName);
				break;
			}
			case MSG_ACTIVITY_DESTROY: {
				if(DEBUG_MAOS) Slog.v(TAG, "Notify MSG_ACTIVITY_DESTROY");
				notifyDestroy(className,pkgName,width);
				break;
			}
			// An unknown what value is only logged.
			default:
				Slog.w(TAG, "Not supported message: " + msg.what);
				break;
			}
			
			// Returning true marks the message as handled, so the Handler's own handleMessage is
			// not called.
			return true;
		}
	};

	/**
	 * Calls onActivityCreate on each registered client. finishBroadcast must follow beginBroadcast
	 * before another broadcast can begin. A RemoteException from one client is caught inside the
	 * loop, so the remaining clients still receive the event.
	 */
	void notifyCreate(String className, String packageName, int width) {
		final int size = mOemActivityListener.beginBroadcast();
		for (int i = 0; i < size; i++) {
			IOemActivityListener listener = mOemActivityListener.getBroadcastItem(i);
			try {
				listener.onActivityCreate(className, packageName, width);
			} catch (RemoteException e) {
				Log.e(TAG, "onActivityCreate() failed due to  RemoteException: "
				+ e);
			}
		}

		mOemActivityListener.finishBroadcast();
	}

	/**
	 * Same broadcast pattern as notifyCreate, passing the resumed activity's class, package and
	 * width to onActivityResume.
	 */
	void notifyResume(String className, String packageName, int width) {
		final int size = mOemActivityListener.beginBroadcast();
		for (int i = 0; i < size; i++) {
			IOemActivityListener listener = mOemActivityListener.getBroadcastItem(i);
			try {
				listener.onActivityResume(className, packageName, width);
			} catch (RemoteException e) {
				Log.e(TAG, "onActivityResume() failed due to  RemoteException: "
				+ e);
			}
		}

		mOemActivityListener.finishBroadcast();
	}

	/**
	 * Same pattern, passing class, package and width to onActivityDestroy.
	 */
	void notifyDestroy(String className, String packageName, int width) {
		final int size = mOemActivityListener.beginBroadcast();
		for (int i = 0; i < size; i++) {
			IOemActivityListener listener = mOemActivityListener.getBroadcastItem(i);
			try {
				listener.onActivityDestroy(className, packageName, width);
			} catch (RemoteException e) {
				Log.e(TAG, "onActivityDestroy() failed due to  RemoteException: "
				+ e);
			}
		}

		mOemActivityListener.finishBroadcast();
	}

	/**
	 * Same pattern without a width, calling onActivityStart.
	 */
	void notifyStart(String className, String packageName) {
		final int size = mOemActivityListener.beginBroadcast();
		for (int i = 0; i < size; i++) {
			IOemActivityListener listener = mOemActivityListener.getBroadcastItem(i);
			try {
				listener.onActivityStart(className, packageName);
			} catch (RemoteException e) {
				Log.e(TAG, "onActivityStart() failed due to  RemoteException: "
				+ e);
			}
		}

		mOemActivityListener.finishBroadcast();
	}

	/**
	 * Same pattern without a width, calling onActivityPause.
	 */
	void notifyPause(String className, String packageName) {
		final int size = mOemActivityListener.beginBroadcast();
		for (int i = 0; i < size; i++) {
			IOemActivityListener listener = mOemActivityListener.getBroadcastItem(i);
			try {
				listener.onActivityPause(className, packageName);
			} catch (RemoteException e) {
				Log.e(TAG, "onActivityPause() failed due to  RemoteException: "
				+ e);
			}
		}

		mOemActivityListener.finishBroadcast();
	}

	/**
	 * Same pattern without a width, calling onActivityStop.
	 */
	void notifyStop(String className, String packageName) {
		final int size = mOemActivityListener.beginBroadcast();
		for (int i = 0; i < size; i++) {
			IOemActivityListener listener = mOemActivityListener.getBroadcastItem(i);
			try {
				listener.onActivityStop(className, packageName);
			} catch (RemoteException e) {
				Log.e(TAG, "onActivityStop() failed due to  RemoteException: "
				+ e);
			}
		}

		mOemActivityListener.finishBroadcast();
	}
	
	/**
	 * Binder stub whose six lifecycle callbacks do nothing, so a subclass overrides only the
	 * events it needs.
	 */
	public static class ActivityStatusListener
            extends IActivityStatusListener.Stub {
		@Override
		public void onActivityCreate(String className, String packageName, int width){

		}
		@Override
		public void onActivityStart(String className, String packageName){

		}
		@Override
		public void onActivityResume(String className, String packageName, int width){

		}
		@Override
		public void onActivityPause(String className, String packageName){

		}
		@Override
		public void onActivityStop(String className, String packageName){

		}
		@Override
		public void onActivityDestroy(String className, String packageName, int width){

		}
        }
	/**
	 * Receives events from the "activity_status" service and forwards each one as a Message to
	 * mHandler instead of calling clients directly.
	 */
	private ActivityStatusListener mActivityStatusListener =
                new ActivityStatusListener() {
			@Override
                        public void onActivityCreate(String className, String packageName, int width) {
					// obtainMessage takes a Message from the pool with what already set; the
					// Bundle then carries the arguments that mHandlerCallback reads back by key.
					Message msg = mHandler.obtainMessage(MSG_ACTIVITY_CREATE);
					Bundle bundle = new Bundle();
					bundle.putString("className",className);
					bundle.putString("pkgName",packageName);
					bundle.putInt("width",width);
					Slog.d(TAG, "[oa] Create : "+packageName+" . "+className + " width : "+width);
					msg.setData(bundle);
					mHandler.sendMessage(msg);
                        }
			@Override
			public void onActivityDestroy(String className, String packageName, int width) {
					Message msg = mHandler.obtainMessage(MSG_ACTIVITY_DESTROY);
					Bundle bundle = new Bundle();
					bundle.putString("className",className);
					bundle.putString("pkgName",packageName);
					bundle.putInt("width",width);
					Slog.d(TAG, "[oa] Destroy : "+packageName+" . "+className + " width : "+width);
					msg.setData(bundle);
					mHandler.sendMessage(msg);
                        }
                        // Has no @Override annotation, but its signature matches the base method,
                        // so it still overrides it, as does onActivityStop below.
                        public void onActivityResume(String className, String packageName, int width) {
					Message msg = mHandler.obtainMessage(MSG_ACTIVITY_RESUME);
					Bundle bundle = new Bundle();
					bundle.putString("className",className);
					bundle.putString("pkgName",packageName);
					bundle.putInt("width",width);
					Slog.d(TAG, "[oa] Resume : "+packageName+" . "+className + " width : "+width);
					msg.setData(bundle);
					// Recorded on the callback thread before the message is sent, so
					// getTopActivity reflects this resume even before clients are notified.
					mGetTopActivity = className;
					mGetTopActivityWidth = width;
					mHandler.sendMessage(msg);
                        }
			@Override
			public void onActivityPause(String className, String packageName) {
					Message msg = mHandler.obtainMessage(MSG_ACTIVITY_PAUSE);
					Bundle bundle = new Bundle();
					bundle.putString("className",className);
					bundle.putString("pkgName",packageName);
					Slog.d(TAG, "[oa] Pause : "+packageName+" . "+className);
					msg.setData(bundle);
					mHandler.sendMessage(msg);
                        }
			@Override
			public void onActivityStart(String className, String packageName) {
					Message msg = mHandler.obtainMessage(MSG_ACTIVITY_START);
					Bundle bundle = new Bundle();
					bundle.putString("className",className);
					bundle.putString("pkgName",packageName);
					Slog.d(TAG, "[oa] Start : "+packageName+" . "+className);
					msg.setData(bundle);
					mHandler.sendMessage(msg);
                        }
			public void onActivityStop(String className, String packageName) {
					Message msg = mHandler.obtainMessage(MSG_ACTIVITY_STOP);
					Bundle bundle = new Bundle();
					bundle.putString("className",className);
					bundle.putString("pkgName",packageName);
					Slog.d(TAG, "[oa] Stop : "+packageName+" . "+className);
					msg.setData(bundle);
					mHandler.sendMessage(msg);
                        }
		};
	
	/**
	 * Looks up the "activity_status" service and registers the listener with it. A null listener
	 * is logged and ignored. A RemoteException during registration is swallowed, which leaves this
	 * service without lifecycle events.
	 */
	public void registerActivityStateListener(ActivityStatusListener listener){
		if (listener == null){
			Slog.e(TAG, "registerActivityStateListener listener is null!");
			return;
		}
		try {
			Slog.v(TAG,"try to register registerActivityStateListener");
			final IActivityStatusManager activityManager=
					IActivityStatusManager.Stub.asInterface(ServiceManager.getService("activity_status"));
			activityManager.registerActivityStatusBinderListener(listener,1,1);
		} catch (RemoteException e) {
			//do nothing
		}
	}

	/**
	 * Returns the class name from the last resume, or null before any resume; it logs only when a
	 * name exists.
	 */
	public String getTop(){
        if(mGetTopActivity !=null){
			Slog.v(TAG,"getTopActivity : "+mGetTopActivity);
            return mGetTopActivity;
        }else{
            return null;
        }
    }

    /**
     * Both branches return the stored width, so a resume with width 1080 yields 1080, and before
     * any resume the result is 0. The branch only decides whether to log.
     */
    public int getTopWidth(){
        if(mGetTopActivityWidth !=0){
			Slog.v(TAG,"getTopActivityWidth : "+mGetTopActivityWidth);
            return mGetTopActivityWidth;
        }else{
            return 0;
        }
    }
}
