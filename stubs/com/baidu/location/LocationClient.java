// Stand-in for the Baidu location SDK: the device's position. It reports the fixed location set
// by the system property "deedau.location" ("latitude,longitude"; by default a point near the
// app's default map centre), with the address of the nearest place of the stand-in place list,
// once after each start() and requestLocation(), on the main thread.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.Places;
import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean started;

    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
    }

    public void start() {
        started = true;
        requestLocation();
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    public int requestLocation() {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!started) return;
                BDLocation fix = fix();
                for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) l.onReceiveLocation(fix);
            }
        });
        return 0;
    }

    static BDLocation fix() {
        String[] at = System.getProperty("deedau.location", "22.2010,113.4050").split(",");
        BDLocation fix = new BDLocation();
        fix.latitude = Double.parseDouble(at[0].trim());
        fix.longitude = Double.parseDouble(at[1].trim());
        PoiInfo near = Places.byDistance(Places.all(), new LatLng(fix.latitude, fix.longitude)).get(0);
        fix.city = near.city;
        fix.district = near.district;
        fix.street = near.address;
        fix.address = near.city + near.district + near.address;
        return fix;
    }
}
