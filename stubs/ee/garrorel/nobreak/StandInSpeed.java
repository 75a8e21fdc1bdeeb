/*
 * Stand-in for the car's speed sensor. Its projected implementation (app-projected) is not
 * served, so the car host of runs and tests (androidx.car.app:app-testing) is given this
 * CarHardwareManager instead; it reports the speeds a run gives it to the car screen's listeners.
 * Runs and tests only.
 */
package ee.garrorel.nobreak;

import androidx.car.app.hardware.CarHardwareManager;
import androidx.car.app.hardware.common.CarValue;
import androidx.car.app.hardware.common.OnCarDataAvailableListener;
import androidx.car.app.hardware.info.CarInfo;
import androidx.car.app.hardware.info.Speed;

import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public final class StandInSpeed implements CarHardwareManager {

    private final Map<OnCarDataAvailableListener<Speed>, Executor> listeners = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    @Override
    public CarInfo getCarInfo() {
        return (CarInfo) Proxy.newProxyInstance(CarInfo.class.getClassLoader(), new Class<?>[] {CarInfo.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("addSpeedListener"))
                        listeners.put((OnCarDataAvailableListener<Speed>) args[1], (Executor) args[0]);
                    else if (method.getName().equals("removeSpeedListener")) listeners.remove(args[0]);
                    return null;
                });
    }

    /** The car reports this speed, in metres a second. */
    void speed(float mps) {
        Speed s = new Speed.Builder().setRawSpeedMetersPerSecond(
                new CarValue<>(mps, System.currentTimeMillis(), CarValue.STATUS_SUCCESS)).build();
        for (Map.Entry<OnCarDataAvailableListener<Speed>, Executor> e : listeners.entrySet())
            e.getValue().execute(() -> e.getKey().onCarDataAvailable(s));
    }
}
