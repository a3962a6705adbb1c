package drarilix.am;

oneway interface IOemActivityListener {
    void onActivityCreate(String className, String packageName, int width);
    void onActivityStart(String className, String packageName);
    void onActivityResume(String className, String packageName, int width);
    void onActivityPause(String className, String packageName);
    void onActivityStop(String className, String packageName);
    void onActivityDestroy(String className, String packageName, int width);
}
