// Stand-in for gpx-parser's Track (org.alternativevision.gpx.beans), written for this project's
// callers: a GPX trk, whose points are those of all its segments in file order.
package org.alternativevision.gpx.beans;

import java.util.ArrayList;

public class Track {
    private ArrayList<Waypoint> trackPoints = new ArrayList<Waypoint>();

    public ArrayList<Waypoint> getTrackPoints() {
        return trackPoints;
    }
}
