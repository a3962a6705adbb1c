package drarilix.time;

interface IOemTimeManager {
    boolean isRealTimeArrived();
    long getRealTime();
    String setTimeZoneWithTZID(String tzid);
    String setTimeZoneWithOffsetMin(int offsetMin);
}
