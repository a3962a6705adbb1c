/*
 * Host stand-in: the notification manager's part that Robolectric lacks (a Robolectric shadow of
 * NotificationManager). A notification posted for a user is posted as Robolectric's own, and
 * printed with its id, title and text.
 */
package host;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

@Implements(value = NotificationManager.class, isInAndroidSdk = false)
public class ShadowHostNotificationManager extends ShadowNotificationManager {
    @Implementation
    protected void notifyAsUser(String tag, int id, Notification notification, UserHandle user) {
        notify(tag, id, notification);
        HeadUnit.println("notification: " + id + " "
                + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
