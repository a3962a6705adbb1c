package drarilix.am;

import drarilix.am.IOemActivityListener;

interface IOemActivityManager {
    boolean test();
    void registerOemActivityListener(IOemActivityListener listener);
    void unregisterOemActivityListener(IOemActivityListener listener);
    String getTopActivity();
    int getTopActivityWidth();
}
