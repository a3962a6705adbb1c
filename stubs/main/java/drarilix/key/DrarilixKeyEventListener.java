/*
 * Stand-in for the key service's client (outside code): the listener of the head unit's keys.
 */
package drarilix.key;

import android.view.KeyEvent;

public abstract class DrarilixKeyEventListener {
    public abstract void onKeyEventStarted(KeyEvent event);
}
