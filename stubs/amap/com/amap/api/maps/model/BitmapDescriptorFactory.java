/* Stand-in for the AMap 3D map SDK (not served by the registry; a renderer): keeps what the app sets, draws nothing. */
package com.amap.api.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
