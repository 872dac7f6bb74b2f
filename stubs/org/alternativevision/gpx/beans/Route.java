// Stand-in for gpx-parser's Route (org.alternativevision.gpx.beans), written for this project's
// callers: a GPX rte with its points in file order.
package org.alternativevision.gpx.beans;

import java.util.ArrayList;

public class Route {
    private ArrayList<Waypoint> routePoints = new ArrayList<Waypoint>();

    public ArrayList<Waypoint> getRoutePoints() {
        return routePoints;
    }
}
