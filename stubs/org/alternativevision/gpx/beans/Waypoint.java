// Stand-in for gpx-parser's Waypoint (org.alternativevision.gpx.beans), written for this project's
// callers: a GPX point (wpt, rtept or trkpt) with its name, description and position.
package org.alternativevision.gpx.beans;

public class Waypoint {
    private String name;
    private String description;
    private Double latitude;
    private Double longitude;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }
}
