/*
 * Writes BadgeGroups/<language>/metadata.json, a JSON array with one entry per tag object in the
 * given order. Each entry lists the ids of place bundles assigned to that badge group. Place
 * bundles are first grouped by lowercased group name, and each tag is then looked up in that map,
 * so the match ignores case.
 */
package uk.co.lanbetro.core.cms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.theme.Theme;

public class BadgeBundleWriter extends BundleWriter {

    /**
     * Read once per writer; when true, the tag text is used as the display name unchanged.
     */
    boolean isNotTransformBadgeName = false;

    public BadgeBundleWriter(FileManager fileManager) {
        super(fileManager);
        isNotTransformBadgeName = Theme.getInstance().getBoolean("modules.badges.not_transform_badge_name");
    }

    public void writeBundle(List<PageBundle> bundles, JSONArray tags, Boolean isOrdered) {
        // If language was never set, String.format puts the literal text null into the path.
        String path = String.format("%s/%s", "BadgeGroups", language);
        String metadataFilePath = String.format("%s/metadata.json", path);
        createDirectoryIfNeededAtPath(path);

        // Get tag ids for places , grouped by tags in case they overlap
        Map<String, List<String>> bundleTags = new HashMap<>();
        for (PageBundle bundle : bundles) {
            if (!bundle.isPlace()) {
                continue;
            }

            String[] bundleTag = bundle.getBadgeGroups();
            for (String t : bundleTag) {
                t = t.toLowerCase();
                List<String> ids = bundleTags.get(t);
                if (ids == null) {
                    ids = new ArrayList<>();
                    bundleTags.put(t, ids);
                }
                // A bundle that names the same group twice, in any case, is listed only once.
                if (!ids.contains(bundle.getBundleId())) {
                    ids.add(bundle.getBundleId());
                }
            }
        }

        JSONArray jsonArray = new JSONArray();

        for (int i = 0; i < tags.length(); i++) {
            try {
                JSONObject originalTag = tags.getJSONObject(i);
                String tag = originalTag.getString("tag").toLowerCase();
                // Example: tag Walk-To-Town becomes walk to town, then Walk To Town, then Walk to
                // Town; with the flag set, the name stays Walk-To-Town.
                String tagName = isNotTransformBadgeName ? originalTag.getString("tag") : toTitleCase(tag.replace("-", " ")).replace(" To ", " to ");

                JSONObject badgeItem = new JSONObject();
                badgeItem.put("id", tag);
                badgeItem.put("name", tagName);
                badgeItem.put("order", isOrdered ? i : 0);
                // Example: St John's gives st john's, then stjohn's, then the filename
                // badge_stjohns.
                badgeItem.put("filename", String.format("badge_%s", tag.replace("-", "_").replace(" ", "").replace("'", "").toLowerCase()));
                JSONArray placesInGroupArray = new JSONArray(bundleTags.get(tag));
                badgeItem.put("placesInGroup", placesInGroupArray);

                jsonArray.put(badgeItem);
            } catch (JSONException j) {
                j.printStackTrace();
            }
        }

        getFileManager().writeToFile(jsonArray.toString(), metadataFilePath);
    }

    public static String toTitleCase(String input) {
        // Title-cases the first character after any whitespace and lower-cases every other
        // character, keeping whitespace as it is; hyphens don't start a word.
        if(input == null) return null;
        StringBuilder titleCase = new StringBuilder(input);
        boolean nextTitleCase = true;
        for (int i = 0; i < titleCase.length(); i++) {
            char c = titleCase.charAt(i);
            if (Character.isWhitespace(c)) {
                nextTitleCase = true;
            } else if (nextTitleCase) {
                c = Character.toTitleCase(c);
                titleCase.setCharAt(i, c);
                nextTitleCase = false;
            }else{
                c = Character.toLowerCase(c);
                titleCase.setCharAt(i, c);
            }
        }
        return titleCase.toString();
    }

}
