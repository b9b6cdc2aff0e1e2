package app.core;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 定位：向系统请求一次位置，结果交给所有等待的回调
 */
public class LocationHelper {

    /* 定位结果回调：level 1成功，0失败，-1无定位服务，-2超时 */
    public interface LocationCallback {
        void onLocated(int level, double latitude, double longitude, float accuracy, String address);
    }

    /* 正在定位、正在取消（超时）、开始定位的时间 */
    public static boolean requesting = false;
    public static boolean cancelling = false;
    public static long requestTime = 0;
    public static LocationManager locationManager;
    /* 等待定位结果的回调 */
    public static List<LocationCallback> callbacks = new ArrayList<LocationCallback>();
    public static Context appContext;

    public static LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            stopUpdates();
            //GPS坐标转换为高德地图坐标
            LatLng latLng = CoordinateConverter.wgs84ToGcj02(new LatLng(location.getLatitude(), location.getLongitude()));
            String address = getAddress(location.getLatitude(), location.getLongitude());
            finish(1, latLng.latitude, latLng.longitude, location.getAccuracy(), address);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
            //定位过程中定位服务被关闭
            stopUpdates();
            finish(0, -1.0, -1.0, -1.0f, "");
        }
    };

    /**
     * 请求定位；已在定位时只登记回调等待结果
     * fromSms：是否由短信请求（暂不影响定位方式）
     */
    public static void requestLocation(Context context, boolean fromSms, LocationCallback callback) {
        callbacks.add(callback);
        if (requesting) {
            return;
        }
        appContext = context.getApplicationContext();
        locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        String provider = null;
        if (locationManager != null) {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                provider = LocationManager.GPS_PROVIDER;
            } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                provider = LocationManager.NETWORK_PROVIDER;
            }
        }
        if (provider == null) {
            //没有开启定位服务
            locationManager = null;
            finish(-1, -1.0, -1.0, -1.0f, "");
            return;
        }
        requesting = true;
        cancelling = false;
        requestTime = System.currentTimeMillis();
        try {
            locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
        } catch (Exception e) {
            //无权限或定位出错
            locationManager = null;
            finish(0, -1.0, -1.0, -1.0f, "");
        }
    }

    //停止定位
    private static void stopUpdates() {
        try {
            if (locationManager != null) {
                locationManager.removeUpdates(locationListener);
            }
        } catch (Exception e) {
        }
        locationManager = null;
    }

    //根据坐标查地址，没有时返回""
    private static String getAddress(double latitude, double longitude) {
        StringBuilder sb = new StringBuilder();
        try {
            List<Address> list = new Geocoder(appContext, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
            if (list != null && list.size() > 0) {
                Address address = list.get(0);
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    if (address.getAddressLine(i) != null) {
                        sb.append(address.getAddressLine(i));
                    }
                }
            }
        } catch (Exception e) {
            return "";
        }
        return sb.toString();
    }

    //把结果交给所有等待的回调
    private static void finish(int level, double latitude, double longitude, float accuracy, String address) {
        List<LocationCallback> list = new ArrayList<LocationCallback>(callbacks);
        callbacks.clear();
        requesting = false;
        cancelling = false;
        for (LocationCallback callback : list) {
            if (callback != null) {
                try {
                    callback.onLocated(level, latitude, longitude, accuracy, address);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
