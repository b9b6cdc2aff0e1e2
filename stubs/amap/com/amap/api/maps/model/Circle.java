/* Stand-in for the AMap 3D map SDK (not served by the registry; a renderer): keeps what the app sets, draws nothing. */
package com.amap.api.maps.model;

import java.util.List;

public final class Circle {

    private final List<Circle> owner;
    private final CircleOptions options;

    /** owner: the map's circle list, which remove() takes this circle off. */
    public Circle(List<Circle> owner, CircleOptions options) {
        this.owner = owner;
        this.options = options;
    }

    public CircleOptions getOptions() {
        return options;
    }

    public void remove() {
        owner.remove(this);
    }
}
