/*
 * Host stand-in: the car service (a host program), served as "car_service". ICar hands out the car
 * services that the project uses; unknown names give null. Only the calls that the car library
 * makes on the project's paths are answered.
 */
package host;

import android.car.ICar;
import android.content.Context;
import android.os.Binder;
import android.os.IBinder;

import java.util.Map;

class CarService extends ICar.Default {
    private final Binder mBinder = new Binder();
    final CarProperties mProperties = new CarProperties();
    final CarPower mPower = new CarPower();
    final CarAudio mAudio;
    private final Map<String, IBinder> mServices;

    CarService(Context context) {
        mBinder.attachInterface(this, ICar.Stub.DESCRIPTOR);
        mAudio = new CarAudio(context);
        mServices = Map.of(
                "property", mProperties.asBinder(),
                "power", mPower.asBinder(),
                "audio", mAudio.asBinder());
    }

    @Override
    public IBinder asBinder() {
        return mBinder;
    }

    @Override
    public IBinder getCarService(String serviceName) {
        return mServices.get(serviceName);
    }
}
