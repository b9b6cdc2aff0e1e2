/*
 * Shifts a WGS84 coordinate into GCJ-02 by adding latitude and longitude offsets computed from
 * polynomial and sine terms of the position relative to a fixed reference point. Coordinates
 * outside a fixed longitude and latitude box come back unshifted as a new LatLng.
 */
package app.core;

import com.amap.api.maps.model.LatLng;

/**
 * WGS84 -> GCJ-02 坐标转换（基于GPS获取到的坐标做偏移，适用于高德地图等国内地图）
 */
public class CoordinateConverter {

    public static LatLng wgs84ToGcj02(LatLng source) {
        // Example: longitude 140.0 exceeds 137.8347, so the point is copied unchanged.
        if (source.longitude < 72.004 || source.longitude > 137.8347
                || source.latitude < 0.8293 || source.latitude > 55.8271) {
            return new LatLng(source.latitude, source.longitude);
        }
        // Offsets are computed relative to longitude 105 and latitude 35.
        double longitude = source.longitude - 105.0;
        double latitude = source.latitude - 35.0;
        double dLat = -100.0 + 2.0 * longitude + 3.0 * latitude + 0.2 * latitude * latitude + 0.1 * longitude * latitude + 0.2 * Math.sqrt(longitude > 0 ? longitude : -longitude);
        dLat += (20.0 * Math.sin(6.0 * longitude * Math.PI) + 20.0 * Math.sin(2.0 * longitude * Math.PI)) * 2.0 / 3.0;
        dLat += (20.0 * Math.sin(latitude * Math.PI) + 40.0 * Math.sin(latitude / 3.0 * Math.PI)) * 2.0 / 3.0;
        dLat += (160.0 * Math.sin(latitude / 12.0 * Math.PI) + 320 * Math.sin(latitude * Math.PI / 30.0)) * 2.0 / 3.0;
        longitude = source.longitude - 105.0;
        latitude = source.latitude - 35.0;
        double dLon = 300.0 + longitude + 2.0 * latitude + 0.1 * longitude * longitude + 0.1 * longitude * latitude + 0.1 * Math.sqrt(longitude > 0 ? longitude : -longitude);
        dLon += (20.0 * Math.sin(6.0 * longitude * Math.PI) + 20.0 * Math.sin(2.0 * longitude * Math.PI)) * 2.0 / 3.0;
        dLon += (20.0 * Math.sin(longitude * Math.PI) + 40.0 * Math.sin(longitude / 3.0 * Math.PI)) * 2.0 / 3.0;
        dLon += (150.0 * Math.sin(longitude / 12.0 * Math.PI) + 300.0 * Math.sin(longitude / 30.0 * Math.PI)) * 2.0 / 3.0;
        // The offsets are turned into degrees by dividing by a latitude-dependent radius built
        // from magic and sqrtMagic; longitude also scales by the cosine of the latitude, since a
        // degree of longitude narrows away from the equator.
        double radLat = source.latitude / 180.0 * Math.PI;
        double magic = Math.sin(radLat);
        magic = 1 - 0.00669342162296594323 * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((6378245.0 * (1 - 0.00669342162296594323)) / (magic * sqrtMagic) * Math.PI);
        dLon = (dLon * 180.0) / (6378245.0 / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new LatLng(source.latitude + dLat, source.longitude + dLon);
    }

}
