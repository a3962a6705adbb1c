/*
 * Host stand-in: the head unit framework's activity-event registration, served as
 * "activity_status". It reports the activity events that HeadUnit gives it
 * ("activity create|start|resume|pause|stop|destroy PACKAGE CLASS [WIDTH]") to the registered
 * listeners, and keeps the running tasks that the activity manager reports: a resumed activity's
 * task on top, a destroyed one's gone.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.IActivityStatusListener;
import android.app.IActivityStatusManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Rect;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * Each report first updates the Robolectric task list, so a listener that queries ActivityManager
 * inside its callback already sees the new top task. An unknown event throws only when at least
 * one listener is registered.
 */
class ActivityStatus extends IActivityStatusManager.Stub {
    private final List<IActivityStatusListener> mListeners = new ArrayList<>();
    private final List<ActivityManager.RunningTaskInfo> mTasks = new ArrayList<>();
    private final ActivityManager mActivityManager;
    private int mNextTaskId = 1;

    ActivityStatus(Context context) {
        mActivityManager = context.getSystemService(ActivityManager.class);
    }

    @Override
    public void registerActivityStatusBinderListener(IActivityStatusListener listener, int type,
            int flags) {
        HeadUnit.println("activity_status: registerActivityStatusBinderListener " + type + " "
                + flags);
        mListeners.add(listener);
    }

    void report(String event, String packageName, String className, int width)
            throws RemoteException {
        if (event.equals("resume") || event.equals("destroy")) {
            mTasks.removeIf(task -> task.topActivity.getPackageName().equals(packageName));
        }
        if (event.equals("resume")) {
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.id = task.taskId = mNextTaskId++;
            task.topActivity = task.baseActivity = new ComponentName(packageName, className);
            task.configuration.windowConfiguration.setAppBounds(new Rect(0, 0, width, 720));
            mTasks.add(0, task);
        }
        shadowOf(mActivityManager).setTasks(mTasks);
        for (IActivityStatusListener listener : mListeners) {
            switch (event) {
                case "create" -> listener.onActivityCreate(className, packageName, width);
                case "start" -> listener.onActivityStart(className, packageName);
                case "resume" -> listener.onActivityResume(className, packageName, width);
                case "pause" -> listener.onActivityPause(className, packageName);
                case "stop" -> listener.onActivityStop(className, packageName);
                case "destroy" -> listener.onActivityDestroy(className, packageName, width);
                default -> throw new IllegalArgumentException("unknown activity event: " + event);
            }
        }
    }
}
