/*
 * Lays out one page or place bundle on storage. It builds the directory tree under PageBundles and
 * writes a metadata.json describing the bundle and an index.html rendered from the body items and
 * assets. It then returns the paths keyed by PathType, so the caller can place downloaded assets.
 * Directory creation, file writes and the optional language come from the BundleWriter base and
 * its FileManager. Place bundles get extra location, badge and pin fields in the metadata.
 */
package uk.co.lanbetro.core.cms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.lanbetro.core.model.PageBundle;

/**
 * Handles input from BundleBodyWriter and writes to local Storage specifically for Page bundles.
 */
public class PageBundleWriter extends BundleWriter
{

    public PageBundleWriter(FileManager fileManager)
    {
        super(fileManager);
    }

    public String getBundlesRootPath()
    {
        return "PageBundles";
    }

    public Map<PathType, String> writeBundle(PageBundle contentBundle, List<BundleBodyItem> bodyList, List<DownloadableAsset> assets)
    {
        // For example, bundle id 42 with language 'en' gives base PageBundles/42 and language path
        // PageBundles/42/en. With no language, both are PageBundles/42.
        String bundlePath = String.format("%s/%s", getBundlesRootPath(), contentBundle.getBundleId());
        String languageBundlePath = bundlePath;
        if (language != null)
        {
            languageBundlePath = String.format("%s/%s", bundlePath, language);
        }
        //Configuring paths
        String metaDataPath = String.format("%s/metadata.json", languageBundlePath);

        // The contents folder and its audio, images, video and documents subfolders sit under the
        // language path, for example PageBundles/42/en/contents/images.
        String contentsPath = String.format("%s/contents", languageBundlePath);
        String audioPath = String.format("%s/audio", contentsPath);
        String imagePath = String.format("%s/images", contentsPath);
        String videoPath = String.format("%s/video", contentsPath);
        String docLibPath = String.format("%s/documents", contentsPath);
        String htmlIndexPath = String.format("%s/index.html", contentsPath);

        //Only need to create contents & asset directories
        //as everything inside contents is a description, which will be written to metadata
        String[] paths = new String[] { contentsPath, audioPath, imagePath, videoPath, docLibPath };

        for (String path : paths)
        {
            createDirectoryIfNeededAtPath(path);
        }


        JSONObject metadata = new JSONObject();
        // A JSONException here is only printed. The metadata file is still written with whatever
        // keys were added before the failure.
        try
        {
            metadata.put("title", contentBundle.getTitle());
            metadata.put("version", 0);
            if (contentBundle.isPlace())
            {
                metadata.put("type", "place");
            }
            else
            {
                metadata.put("type", "page");
            }
            metadata.put("order", contentBundle.getOrder());
            if (contentBundle.getSection() != null)
            {
                metadata.put("section", contentBundle.getSection());
            }
            addListToMetadata(contentBundle.getApplicableContentThemeIds(), "tour", metadata);

            if (contentBundle.isPlace())
            {
                metadata.put("latitude", contentBundle.getLatitude());
                metadata.put("longitude", contentBundle.getLongitude());
                metadata.put("triggerRadius", contentBundle.getTriggerRadius());
                metadata.put("hasBadge", contentBundle.hasBadge());
                metadata.put("onMap", contentBundle.isIncludeInDefaultMap());
                metadata.put("pinOnly", contentBundle.isPinOnly());

                addListToMetadata(Arrays.asList(contentBundle.getBadgeGroups()), "badgeGroups", metadata);

                // Example of deriving a pin name: with no explicit pin and badge groups ["Kid's
                // Trail"], the name starts as pin_Kid's Trail. Removing spaces and apostrophes and
                // lowercasing then gives pin_kidstrail. With no badge groups the name is
                // pin_generic, and only the first badge group is ever used.
                String pinName = contentBundle.getPinName();
                if (pinName == null)
                {
                    if (contentBundle.getBadgeGroups().length > 0)
                    {
                        pinName = String.format("pin_%s", contentBundle.getBadgeGroups()[0]);
                    }
                    else
                    {
                        pinName = "pin_generic";
                    }
                }
                // The same cleanup also applies to an explicitly set pin name.
                pinName = pinName.replace(" ", "");
                pinName = pinName.replace("'", "");
                pinName = pinName.toLowerCase();

                metadata.put("pinName", pinName);

                if (contentBundle.getMediaLibraryPin() != null)
                {
                    metadata.put("mediaLibraryPinName", contentBundle.getMediaLibraryPin());
                }
                if (contentBundle.getBeaconId() != null)
                {
                    metadata.put("beacon", contentBundle.getBeaconId());
                }

                if (contentBundle.getSubtitle() != null)
                {
                    metadata.put("subtitle", contentBundle.getSubtitle());
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        getFileManager().writeToFile(metadata, metaDataPath);

        // index.html sits in contents, so the images/ links generated below resolve to the images
        // folder created above.
        String htmlIndexFile = generateHtml(bodyList, assets);

        getFileManager().writeToFile(htmlIndexFile, htmlIndexPath);

        // EnBase holds the language path whatever the language is, and it equals Base when no
        // language is set.
        Map<PathType, String> result = new HashMap<PathType, String>();
        result.put(PathType.Base, bundlePath);
        result.put(PathType.EnBase, languageBundlePath);
        result.put(PathType.Audio, audioPath);
        result.put(PathType.Images, imagePath);
        result.put(PathType.Video, videoPath);
        result.put(PathType.Documents, docLibPath);

        return result;
    }

    /**
     * Builds the page as one string. Any TopGalleryImage assets come first, as a single gallery
     * slider, then each body item in list order. An item's own toHtml output takes priority. Only
     * when it returns null is the HTML chosen by type, and types other than the four handled add
     * nothing.
     */
    private String generateHtml(List<BundleBodyItem> bodyList, List<DownloadableAsset> assets)
    {
        StringBuilder htmlIndexFileString = new StringBuilder();
        htmlIndexFileString.append("<html><head></head><body>");
        List<DownloadableAsset> topImages = new ArrayList<DownloadableAsset>();
        for (DownloadableAsset asset : assets)
        {
            if (asset.getContentType() == DownloadableAsset.ContentType.TopGalleryImage)
            {
                topImages.add(asset);
            }
        }

        if (topImages.size() > 0)
        {
            htmlIndexFileString.append("<div class='gallery-slider'><ul>");
            for (DownloadableAsset asset : topImages)
            {
                // Captions go inside single-quoted attributes, so apostrophes become &apos;: a
                // caption Kid's view gives alt='Kid&apos;s view'. A null caption leaves the alt
                // attribute out.
                String altText = asset.getCaption() == null ? "" : String.format("alt='%s'", asset.getCaption().replace("'", "&apos;"));
                htmlIndexFileString.append(
                        String.format("<li><a href='images/%s'><img %s src='images/%s' /></a></li>", asset.getRelativePath(),
                                altText, asset.getRelativePath()));
            }

            htmlIndexFileString.append("</ul></div>");
        }


        for (BundleBodyItem bodyItem : bodyList)
        {
            String html = bodyItem.toHtml();
            if (html != null)
            {
                htmlIndexFileString.append(html);
            }
            else
            {
                switch (bodyItem.getType())
                {
                    case YOUTUBE:
                        // The item's data is inserted as the video id in the embed URL.
                        htmlIndexFileString.append(String.format(
                                "<div class='youtube'><iframe src='https://www.youtube.com/embed/%s' frameborder='0' allowfullscreen></iframe></div>",
                                bodyItem.getData()));
                        break;
                    case IMAGE:
                        String altText = bodyItem.getCaption() == null ? "" : String.format("alt='%s'", bodyItem.getCaption().replace("'", "&apos;"));
                        // Only the item's first asset is shown, so an IMAGE item needs at least
                        // one asset.
                        htmlIndexFileString.append(
                                String.format("<div class='gallery-slider'><ul><li><a href='images/%s'><img %s src='images/%s' /></a></li></ul></div>",
                                        bodyItem.getAssets().get(0).getRelativePath(), altText, bodyItem.getAssets().get(0).getRelativePath()));

                        break;
                    case COLLAPSE:
                        // The collapsed and expanded titles come from the item's info map under
                        // revealHeader and hideHeader. A missing key is formatted as the text
                        // null.
                        htmlIndexFileString.append(
                                String.format("<div class='collapsible mceNonEditable'><p class='collapsed-title mceEditable highlight-uneditable'>%s</p><p class='expanded-title mceEditable highlight-uneditable'>%s</p><div class='content mceEditable'>%s</div></div>",
                                        bodyItem.getInfo().get("revealHeader"), bodyItem.getInfo().get("hideHeader"), bodyItem.getData()));
                        break;
                    case HTML:
                    {
                        // Marker items open or close a show-at-location wrapper, and their own
                        // text is not emitted. The start marker is tested first, so an item
                        // containing both opens a div. Whether opens and closes match depends on
                        // the markers arriving in order.
                        if (bodyItem.getData().contains("%%LOCATION_START%%"))
                        {
                            htmlIndexFileString.append("<div class='show-at-location'>");
                        }
                        else if (bodyItem.getData().contains("_END%%"))
                        {
                            htmlIndexFileString.append("</div>");
                        }
                        else
                        {
                            htmlIndexFileString.append(bodyItem.getData());
                        }
                        break;
                    }
                }
            }
        }
        htmlIndexFileString.append("</body></html>");
        return htmlIndexFileString.toString();
    }
}
