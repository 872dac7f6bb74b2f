/*
 * Lays out a trail bundle on disk under Trails/<bundleId>/<language>, with contents and images
 * folders beneath it. It writes a metadata.json built from the bundle's fields and returns the
 * folder paths keyed by PathType, so callers can place files in them. The language segment,
 * directory creation and file writing all come from the BundleWriter superclass and its
 * FileManager.
 */
package uk.co.lanbetro.core.cms;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.lanbetro.core.model.TrailBundle;
import uk.co.lanbetro.core.model.DefinedWaypoint;

public class TrailBundleWriter extends BundleWriter {

    public TrailBundleWriter(FileManager fileManager) {
        super(fileManager);
    }

    @Override
    public String getBundlesRootPath() {
        return "Trails";
    }

    public Map<PathType, String> writeBundle(TrailBundle bundle) {
        String rootPath = getBundlesRootPath();
        String id = bundle.getBundleId();
        // For id "abc" and language "en" this gives Trails/abc, Trails/abc/en/metadata.json and
        // Trails/abc/en/contents/images.
        String bundlePath = String.format("%s/%s", rootPath, id);
        String enPath = String.format("%s/%s", bundlePath, language);
        String metadataPath = String.format("%s/metadata.json", enPath);
        String contentsPath = String.format("%s/contents", enPath);
        String imagesPath = String.format("%s/images", contentsPath);

        // These are listed from the root downward so each folder is requested after the folders
        // above it.
        String[] pathsToCreate = new String[]{
                getBundlesRootPath(), enPath, contentsPath, imagesPath
        };

        for (String path : pathsToCreate) {
            createDirectoryIfNeededAtPath(path);
        }

        JSONObject metadataJson = new JSONObject();

        Gson gson = new Gson();
        // A JSONException stops any further keys from being added, but the partly filled object is
        // still written below.
        try {
            metadataJson.put("title", bundle.getTitle());
            metadataJson.put("order", bundle.getOrder());
            if (bundle.getSection() != null) {
                metadataJson.put("section", bundle.getSection());
            }
            metadataJson.put("distance", bundle.getDistance());
            metadataJson.put("time", bundle.getTimeTaken());
            // The version is always written as 0.
            metadataJson.put("version", 0);
            metadataJson.put("latitude", bundle.getLatitude());
            metadataJson.put("longitude", bundle.getLongitude());
            metadataJson.put("order", bundle.getOrder());
            // Falls back to the "pin_trail" pin name when the bundle has none.
            metadataJson.put("pin", bundle.getPin() == null ? "pin_trail" : bundle.getPin());
            metadataJson.put("description", bundle.getDescription());
            Map<Integer, String> waypointPlaceMap = bundle.getWaypointPlaceMap();
            // Gson writes map keys as strings, so an Integer key 1 becomes "1" in the JSON object.
            JSONObject waypointPlaceMapJson = new JSONObject(gson.toJson(waypointPlaceMap));
            metadataJson.put("waypointPlaceMap", waypointPlaceMapJson);
            metadataJson.put("onMap", bundle.isIncludeInDefaultMap());
            List<DefinedWaypoint> definedWaypoints = bundle.getDefinedWaypoints();
            JSONArray definedWaypointsJson = new JSONArray(gson.toJson(definedWaypoints));
            metadataJson.put("definedWaypoints", definedWaypointsJson);
            if (bundle.getMediaLibraryWaypointPinName() != null) {
                metadataJson.put("mediaLibraryWaypointPinName", bundle.getMediaLibraryWaypointPinName());
            }
            if (bundle.getMediaLibraryTrailStartPinName() != null) {
                metadataJson.put("mediaLibraryTrailStartPinName", bundle.getMediaLibraryTrailStartPinName());
            }
            // Optional values are left out of the metadata when null. Badge groups arrive as an
            // array and are wrapped as a list, and content theme ids are stored under the key
            // "tour".
            if (bundle.getBadgeGroups() != null) {
                List<String> list = Arrays.asList(bundle.getBadgeGroups());
                addListToMetadata(list, "badgeGroups", metadataJson);
            }
            if (bundle.getApplicableContentThemeIds() != null) {
                addListToMetadata(bundle.getApplicableContentThemeIds(), "tour", metadataJson);
            }
            if (bundle.getSummary() != null) {
                metadataJson.put("summary", bundle.getSummary());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        getFileManager().writeToFile(metadataJson, metadataPath);

        // Holds the bundle, language, contents and images folders; the metadata file path is not
        // included.
        Map<PathType, String> pathMap = new HashMap<PathType, String>();
        pathMap.put(PathType.Base, bundlePath);
        pathMap.put(PathType.EnBase, enPath);
        pathMap.put(PathType.Contents, contentsPath);
        pathMap.put(PathType.Images, imagesPath);

        return pathMap;
    }

}
