package drarilix.location;

import drarilix.location.CommonGnssLocation;
import drarilix.location.CommonGnssSvStatusExt;

oneway interface IDrarilixLocationListener {
    void onGnssLocationChanged(in CommonGnssLocation location);
    void onFixAccuracyErrorReceived(float ehpe);
    void onRawDataReceived(in byte[] data, int len);
    void onSvStatusExtChanged(in List<CommonGnssSvStatusExt> svStatusExt);
}
