/*
 * Host stand-in: the key service, served as "mobiskey". It hands the keys that HeadUnit gives it
 * ("key KEYCODE", a press and a release) to the registered listeners.
 */
package host;

import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import drarilix.key.DrarilixKeyEventListener;
import drarilix.key.IDrarilixKey;

class KeySource extends IDrarilixKey.Stub {
    private final List<DrarilixKeyEventListener> mListeners = new ArrayList<>();

    @Override
    public void registerDrarilixKeyEventListener(DrarilixKeyEventListener listener) {
        mListeners.add(listener);
    }

    void press(String key) {
        int keyCode = KeyEvent.keyCodeFromString(key.startsWith("KEYCODE_") || key.matches("\\d+")
                ? key : "KEYCODE_" + key);
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            for (DrarilixKeyEventListener listener : mListeners) {
                listener.onKeyEventStarted(new KeyEvent(action, keyCode));
            }
        }
    }
}
