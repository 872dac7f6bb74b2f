/*
 * Describes one downloadable item: its source URL, local paths, content type and intended action,
 * plus optional metadata such as caption, size, parent and resource id. ContentDownloader reads
 * the URL and path to fetch and store the item, and saves failed instances to preferences through
 * Gson.
 */
package uk.co.lanbetro.core.cms;

import java.util.Date;

public class DownloadableAsset {
    /**
     * Set only by the constructors; ContentDownloader stores files by mPath instead.
     */
    private String mRelativePath;
    private String mUrl;
    private ContentType mContentType;
    private String mCaption;
    /**
     * Null until setPath is called, and it must be set before the asset reaches ContentDownloader,
     * which uses it to check and write the local file.
     */
    private String mPath;
    private String mResourceId;
    private Date mLastUpdated;
    /**
     * Null until setAction is called; it does not default to None.
     */
    private ContentAction mAction;
    /**
     * Null unless setSize is called.
     */
    private Long mSize;
    private String mParent;
    private boolean downloadCompleted;
    private boolean downloadFailed;
    private boolean mIsMediaLibraryAsset;

    public boolean isDownloadCompleted() {
        return downloadCompleted;
    }

    public void setDownloadCompleted(boolean downloadCompleted) {
        this.downloadCompleted = downloadCompleted;
    }

    public boolean isDownloadFailed() {
        return downloadFailed;
    }

    public void setDownloadFailed(boolean downloadFailed) {
        this.downloadFailed = downloadFailed;
    }

    public enum ContentType {
        Image,
        TopGalleryImage,
        Audio,
        Video,
        KML,
        Icon,
        Trail,
        Page,
        Document
    }

    public enum ContentAction {
        None,
        Download,
        DownloadThenCropToIcon,
        Delete
    }

    public DownloadableAsset(String relativePath, String url, ContentType contentType) {
        mRelativePath = relativePath;
        // Only spaces are encoded, so my file.jpg becomes my%20file.jpg; a null url throws
        // NullPointerException.
        mUrl = url.replace(" ", "%20");
        mContentType = contentType;
    }

    public DownloadableAsset(String relativePath, String url, ContentType contentType, String resourceId, Date lastUpdated) {
        mRelativePath = relativePath;
        mUrl = url.replace(" ", "%20");
        mContentType = contentType;
        mResourceId = resourceId;
        mLastUpdated = lastUpdated;
    }

    public String getRelativePath() {
        return mRelativePath;
    }

    public String getUrl() {
        return mUrl;
    }

    public ContentType getContentType() {
        return mContentType;
    }

    public String getCaption() {
        return mCaption;
    }

    public void setCaption(String caption) {
        mCaption = caption;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public String getPath() {
        return mPath;
    }

    public void setResourceId(String id) {
        mResourceId = id;
    }

    public String getResourceId() {
        return mResourceId;
    }

    public void setSize(Long size) {
        mSize = size;
    }

    public Long getSize() {
        return mSize;
    }

    public void setLastUpdated(Date lastUpdated) {
        mLastUpdated = lastUpdated;
    }

    public Date getLastUpdated() {
        return mLastUpdated;
    }

    public String getParent() {
        return mParent;
    }

    public void setParent(String parent) {
        mParent = parent;
    }

    public void setUrl(String url) {
        // Unlike the constructors, this stores the URL as given, with no space encoding.
        mUrl = url;
    }

    public ContentAction getAction() {
        return mAction;
    }

    public void setAction(ContentAction action) {
        mAction = action;
    }

    public void setIsMediaLibraryAsset(boolean isMediaLibraryAsset) {
        mIsMediaLibraryAsset = isMediaLibraryAsset;
    }

    public boolean isMediaLibraryAsset() {
        return mIsMediaLibraryAsset;
    }

}
