// Stand-in for gpx-parser's GPXParser (org.alternativevision.gpx), written for this project's
// callers: reads a GPX 1.0/1.1 document's tracks (trk/trkseg/trkpt) and routes (rte/rtept), each
// point with its lat/lon attributes and name and desc elements.
package org.alternativevision.gpx;

import org.alternativevision.gpx.beans.GPX;
import org.alternativevision.gpx.beans.Route;
import org.alternativevision.gpx.beans.Track;
import org.alternativevision.gpx.beans.Waypoint;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class GPXParser {

    public GPX parseGPX(InputStream in) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(in);

        GPX gpx = new GPX();
        Element root = document.getDocumentElement();
        // Only trk and rte children are read, so top-level wpt elements are skipped in this stub,
        // unlike the library's parser, which collects them as waypoints.
        for (Element child : childElements(root)) {
            String name = localName(child);
            if ("trk".equals(name)) {
                Track track = new Track();
                for (Element segment : childElements(child)) {
                    if ("trkseg".equals(localName(segment))) {
                        for (Element point : childElements(segment)) {
                            if ("trkpt".equals(localName(point))) {
                                track.getTrackPoints().add(readWaypoint(point));
                            }
                        }
                    }
                }
                gpx.getTracks().add(track);
            } else if ("rte".equals(name)) {
                Route route = new Route();
                for (Element point : childElements(child)) {
                    if ("rtept".equals(localName(point))) {
                        route.getRoutePoints().add(readWaypoint(point));
                    }
                }
                gpx.getRoutes().add(route);
            }
        }
        return gpx;
    }

    private static Waypoint readWaypoint(Element point) {
        Waypoint waypoint = new Waypoint();
        if (point.hasAttribute("lat")) {
            waypoint.setLatitude(Double.parseDouble(point.getAttribute("lat").trim()));
        }
        if (point.hasAttribute("lon")) {
            waypoint.setLongitude(Double.parseDouble(point.getAttribute("lon").trim()));
        }
        // Only name and desc are read here, while the library's parser also reads other point
        // elements such as ele and time.
        for (Element child : childElements(point)) {
            String name = localName(child);
            if ("name".equals(name)) {
                waypoint.setName(child.getTextContent());
            } else if ("desc".equals(name)) {
                waypoint.setDescription(child.getTextContent());
            }
        }
        return waypoint;
    }

    private static List<Element> childElements(Element parent) {
        List<Element> elements = new ArrayList<Element>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                elements.add((Element) node);
            }
        }
        return elements;
    }

    private static String localName(Element element) {
        return element.getLocalName() != null ? element.getLocalName() : element.getNodeName();
    }
}
