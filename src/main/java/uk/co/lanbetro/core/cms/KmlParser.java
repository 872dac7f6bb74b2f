/*
 * Reads a KML file with a pull parser and sorts its placemarks into two lists that callers fetch
 * afterwards. parseKml scans for Placemark start tags. parsePlacemark then walks to the Placemark
 * end tag, filling the shared current waypoint from name, description and Point, or sending
 * LineString coordinates into the track list. A placemark holding a LineString is not kept as a
 * waypoint, so its name and description are dropped. Every parse method advances the one shared
 * parser and returns with it on its own end tag, and the caller's loop steps past that tag.
 */
package uk.co.lanbetro.core.cms;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.alternativevision.gpx.beans.Waypoint;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class KmlParser
{
    private static final String PLACEMARK = "Placemark";
    /**
     * Both lists are created only in the constructor and never cleared, so a second readFile call
     * appends its points to those of the first file.
     */
    private List<Waypoint> mWaypoints;
    private List<Waypoint> mTrackPoints;
    private Waypoint mCurrentWaypoint;
    private XmlPullParser mParser;
    /**
     * KML writes each coordinate tuple as longitude, latitude and an optional altitude, which is
     * why longitude comes first.
     */
    private static final int LONGITUDE_INDEX = 0;
    private static final int LATITUDE_INDEX = 1;

    public KmlParser()
    {
        mWaypoints = new ArrayList<Waypoint>();
        mTrackPoints = new ArrayList<Waypoint>();
    }

    public List<Waypoint> getWaypoints()
    {
        return mWaypoints;
    }

    public List<Waypoint> getTrackpoints()
    {
        return mTrackPoints;
    }

    /**
     * Parse errors and I/O errors are only printed, so on failure the lists keep whatever was
     * parsed before the error. The stream is closed either way.
     */
    public void readFile(File file)
    {
        // The parser reads lazily from fis, so all parsing must finish inside this try block,
        // before the stream closes.
        try (FileInputStream fis = new FileInputStream(file))
        {
            mParser = createXmlParser(fis);
            parseKml();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (XmlPullParserException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private void parseKml() throws XmlPullParserException, IOException
    {
        int event = mParser.getEventType();
        String tag;
        while (event != XmlPullParser.END_DOCUMENT)
        {
            if (event == XmlPullParser.START_TAG)
            {
                tag = mParser.getName();
                if (tag.equals(PLACEMARK))
                {
                    // Each placemark gets a fresh waypoint, which parsePlacemark fills through the
                    // field. When it returns true the placemark was a track, and the waypoint is
                    // discarded instead of added.
                    mCurrentWaypoint = new Waypoint();
                    //a placemark can be a Point for a stop placemark or a line for a track placemark
                    if (!parsePlacemark())
                    {
                        mWaypoints.add(mCurrentWaypoint);
                    }
                }
            }
            event = mParser.next();
        }
    }

    private boolean parsePlacemark() throws XmlPullParserException, IOException
    {
        int event = mParser.getEventType();
        String tag;
        boolean isTrackPoint = false;
        // Starts on the Placemark start tag and stops on its end tag. The nextText calls for name
        // and description leave the parser on their own end tags, and the next() below moves past
        // them.
        while (!(event == XmlPullParser.END_TAG && mParser.getName().equals(PLACEMARK)))
        {
            if (event == XmlPullParser.START_TAG)
            {
                tag = mParser.getName();
                if (tag.equals("name"))
                {
                    mCurrentWaypoint.setName(mParser.nextText());
                }
                else if (tag.equals("description"))
                {
                    mCurrentWaypoint.setDescription(mParser.nextText());
                }
                else if (tag.equals("Point"))
                {
                    parseWaypointPoint();
                }
                else if (tag.equals("LineString"))
                {
                    parseTrackpointLineString();
                    // Several LineStrings in one placemark all feed the same track list.
                    isTrackPoint = true;
                }
            }
            event = mParser.next();
        }
        return isTrackPoint;
    }

    private void parseTrackpointLineString() throws XmlPullParserException, IOException
    {
        int event = mParser.getEventType();
        String tag;
        while (!(event == XmlPullParser.END_TAG && mParser.getName().equals("LineString")))
        {
            if (event == XmlPullParser.START_TAG)
            {
                tag = mParser.getName();
                if (tag.equals("coordinates"))
                {
                    unpackTrack(mParser.nextText());
                }
            }
            event = mParser.next();
        }
    }

    private void parseWaypointPoint() throws XmlPullParserException, IOException
    {
        int event = mParser.getEventType();
        String tag;
        while (!(event == XmlPullParser.END_TAG && mParser.getName().equals("Point")))
        {
            if (event == XmlPullParser.START_TAG)
            {
                tag = mParser.getName();
                if (tag.equals("coordinates"))
                {
                    setWaypointLatLng(mParser.nextText(),mCurrentWaypoint);
                }
            }
            event = mParser.next();
        }
    }

    private void setWaypointLatLng(String latLng, Waypoint point)
    {
        String[] latLngCoords = latLng.split(",");
        // For example, '-1.5,53.2,0' gives latitude 53.2 and longitude -1.5, and the altitude is
        // ignored. At least two comma-separated numbers are required here.
        Double latitude = Double.parseDouble(latLngCoords[LATITUDE_INDEX]);
        Double longitude = Double.parseDouble(latLngCoords[LONGITUDE_INDEX]);
        point.setLatitude(latitude);
        point.setLongitude(longitude);
    }

    private void unpackTrack(String trackCoordinates)
    {
        // Tuples are separated by whitespace. Runs of spaces or newlines produce empty tokens,
        // which the trim and empty check skip.
        String[] latLongs = trackCoordinates.split("\\s|\n");
        String[] latLngCoords;

        for (String latLng : latLongs)
        {
            latLng = latLng.trim();
            if (!latLng.equals(""))
            {
                latLngCoords = latLng.split(",");
                // A tuple with fewer than two parts is skipped instead of failing the whole track.
                if (latLngCoords.length >= 2)
                {
                    Double latitude = Double.parseDouble(latLngCoords[LATITUDE_INDEX]);
                    Double longitude = Double.parseDouble(latLngCoords[LONGITUDE_INDEX]);
                    Waypoint trackPoint = new Waypoint();
                    trackPoint.setLatitude(latitude);
                    trackPoint.setLongitude(longitude);
                    // Points from every track placemark in the file go into this one list in
                    // document order, with no marker between tracks.
                    mTrackPoints.add(trackPoint);
                }
            }
        }
    }

    /**
     * Builds a namespace-aware parser reading from the open stream. The null encoding passed to
     * setInput leaves the parser to detect the encoding from the document itself.
     */
    private static XmlPullParser createXmlParser(InputStream in) throws XmlPullParserException
    {
        XmlPullParserFactory factory;
        factory = XmlPullParserFactory.newInstance();

        // Need NamespaceAware so it can get prefixes

        factory.setNamespaceAware(true);

        // Create the pull parser

        XmlPullParser xpp = factory.newPullParser();
        // Set the file it is to parse

        xpp.setInput(in, null);
        return xpp;
    }
}
