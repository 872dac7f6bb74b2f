// Stand-in for gpx-parser's GPX (org.alternativevision.gpx.beans), written for this project's
// callers: the tracks and routes of a GPX document.
package org.alternativevision.gpx.beans;

import java.util.HashSet;

public class GPX {
    private HashSet<Track> tracks = new HashSet<Track>();
    private HashSet<Route> routes = new HashSet<Route>();

    public HashSet<Track> getTracks() {
        return tracks;
    }

    public HashSet<Route> getRoutes() {
        return routes;
    }
}
