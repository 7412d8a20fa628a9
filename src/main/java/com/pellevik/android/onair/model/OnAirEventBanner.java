/*
 * Holds one on-air event's settings and state as a plain mutable bean with public getters and
 * setters and no constructor, so every field starts at the Java default (null, false or 0) until
 * it is set. A nested StartImage value carries an image id and URL. Equality and hashing look only
 * at the id, so instances work as set members or map keys keyed by event id, while toString dumps
 * nearly every field for logging.
 */
package com.pellevik.android.onair.model;

import java.util.Objects;

/**
 * Setters do no validation or conversion, so any value, including null or a negative number, is
 * stored exactly as passed.
 */
public class OnAirEventBanner {
    /**
     * The capitalised name is matched by the accessor pair getCDNUrl/setCDNUrl; renaming the field
     * alone leaves the accessors unchanged.
     */
    private String CDNUrl;
    private String adminId;
    private boolean archiveEvent;
    private String archiveId;
    private String celebrityUrl;
    private String channelId;
    private String chatChannelId;
    /**
     * Stored as a raw long with no unit or conversion applied anywhere in this class, the same as
     * showStartedAt.
     */
    private long createdAt;
    /**
     * Start and end times are kept as unparsed strings; nothing here checks their format or that
     * the end falls after the start.
     */
    private String dateTimeEnd;
    private String dateTimeStart;
    private String description;
    private boolean enabledFullWidthForMedia;
    private String fanUrl;
    private String hostUrl;
    private String id;
    /**
     * The field is named isFree but its accessors are isFree() and setFree(boolean), so the setter
     * name differs from the field name.
     */
    private boolean isFree;
    private int likes;
    private String name;
    /**
     * rtmpStreamName/rtmpUrl and rtmpStreamName1/rtmpUrl1 form two parallel pairs, each with its
     * own independent getter and setter.
     */
    private String rtmpStreamName;
    private String rtmpStreamName1;
    private String rtmpUrl;
    private String rtmpUrl1;
    private String sessionId;
    private boolean showOnScrollBanner;
    private long showStartedAt;
    private boolean showTopMessage;
    private String stageSessionId;
    /**
     * May stay null; toString then prints "startImage=null", and StartImage has no toString of its
     * own, so a non-null value prints as the default object form.
     */
    private StartImage startImage;
    private String status;
    private boolean uncomposed;
    private String channelName;
    private int viewers;
    /**
     * An int with no range check, so zero and negative values are accepted as they are.
     */
    private int premiumEventPrice;
    private boolean supportSuperChat;

    public String getCDNUrl() {
        return CDNUrl;
    }

    public void setCDNUrl(String CDNUrl) {
        this.CDNUrl = CDNUrl;
    }

    public String getAdminId() {
        return adminId;
    }

    public void setAdminId(String adminId) {
        this.adminId = adminId;
    }

    public boolean isArchiveEvent() {
        return archiveEvent;
    }

    public void setArchiveEvent(boolean archiveEvent) {
        this.archiveEvent = archiveEvent;
    }

    public String getArchiveId() {
        return archiveId;
    }

    public void setArchiveId(String archiveId) {
        this.archiveId = archiveId;
    }

    public String getCelebrityUrl() {
        return celebrityUrl;
    }

    public void setCelebrityUrl(String celebrityUrl) {
        this.celebrityUrl = celebrityUrl;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getChatChannelId() {
        return chatChannelId;
    }

    public void setChatChannelId(String chatChannelId) {
        this.chatChannelId = chatChannelId;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public String getDateTimeEnd() {
        return dateTimeEnd;
    }

    public void setDateTimeEnd(String dateTimeEnd) {
        this.dateTimeEnd = dateTimeEnd;
    }

    public String getDateTimeStart() {
        return dateTimeStart;
    }

    public void setDateTimeStart(String dateTimeStart) {
        this.dateTimeStart = dateTimeStart;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isEnabledFullWidthForMedia() {
        return enabledFullWidthForMedia;
    }

    public void setEnabledFullWidthForMedia(boolean enabledFullWidthForMedia) {
        this.enabledFullWidthForMedia = enabledFullWidthForMedia;
    }

    public String getFanUrl() {
        return fanUrl;
    }

    public void setFanUrl(String fanUrl) {
        this.fanUrl = fanUrl;
    }

    public String getHostUrl() {
        return hostUrl;
    }

    public void setHostUrl(String hostUrl) {
        this.hostUrl = hostUrl;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isFree() {
        return isFree;
    }

    public void setFree(boolean free) {
        isFree = free;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRtmpStreamName() {
        return rtmpStreamName;
    }

    public void setRtmpStreamName(String rtmpStreamName) {
        this.rtmpStreamName = rtmpStreamName;
    }

    public String getRtmpStreamName1() {
        return rtmpStreamName1;
    }

    public void setRtmpStreamName1(String rtmpStreamName1) {
        this.rtmpStreamName1 = rtmpStreamName1;
    }

    public String getRtmpUrl() {
        return rtmpUrl;
    }

    public void setRtmpUrl(String rtmpUrl) {
        this.rtmpUrl = rtmpUrl;
    }

    public String getRtmpUrl1() {
        return rtmpUrl1;
    }

    public void setRtmpUrl1(String rtmpUrl1) {
        this.rtmpUrl1 = rtmpUrl1;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public boolean isShowOnScrollBanner() {
        return showOnScrollBanner;
    }

    public void setShowOnScrollBanner(boolean showOnScrollBanner) {
        this.showOnScrollBanner = showOnScrollBanner;
    }

    public long getShowStartedAt() {
        return showStartedAt;
    }

    public void setShowStartedAt(long showStartedAt) {
        this.showStartedAt = showStartedAt;
    }

    public boolean isShowTopMessage() {
        return showTopMessage;
    }

    public void setShowTopMessage(boolean showTopMessage) {
        this.showTopMessage = showTopMessage;
    }

    public String getStageSessionId() {
        return stageSessionId;
    }

    public void setStageSessionId(String stageSessionId) {
        this.stageSessionId = stageSessionId;
    }

    public StartImage getStartImage() {
        return startImage;
    }

    public void setStartImage(StartImage startImage) {
        this.startImage = startImage;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isUncomposed() {
        return uncomposed;
    }

    public void setUncomposed(boolean uncomposed) {
        this.uncomposed = uncomposed;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public int getViewers() {
        return viewers;
    }

    public void setViewers(int viewers) {
        this.viewers = viewers;
    }

    public int getPremiumEventPrice() {
        return premiumEventPrice;
    }

    public void setPremiumEventPrice(int premiumEventPrice) {
        this.premiumEventPrice = premiumEventPrice;
    }

    public boolean isSupportSuperChat() {
        return supportSuperChat;
    }

    public void setSupportSuperChat(boolean supportSuperChat) {
        this.supportSuperChat = supportSuperChat;
    }

    /**
     * Identity is the id alone: two banners with the same id are equal even if every other field
     * differs, and two banners whose ids are both null are also equal.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison, rather than instanceof, means a subclass instance never equals
        // an OnAirEventBanner even with the same id.
        if (o == null || getClass() != o.getClass()) return false;
        OnAirEventBanner that = (OnAirEventBanner) o;
        // Objects.equals tolerates a null id on either side, so no NullPointerException can arise
        // here.
        return Objects.equals(id, that.id);
    }

    /**
     * Hashes only the id so that it agrees with equals; changing the id while the object sits in a
     * HashSet or as a HashMap key strands it under its old hash.
     */
    @Override public int hashCode() {
        return Objects.hash(id);
    }

    /**
     * Includes fields from CDNUrl through viewers but not premiumEventPrice or supportSuperChat,
     * so those two values never appear in the output.
     */
    @Override public String toString() {
        return "OnAirEventBanner{" +
                "CDNUrl='" + CDNUrl + '\'' +
                ", adminId='" + adminId + '\'' +
                ", archiveEvent=" + archiveEvent +
                ", archiveId='" + archiveId + '\'' +
                ", celebrityUrl='" + celebrityUrl + '\'' +
                ", channelId='" + channelId + '\'' +
                ", chatChannelId='" + chatChannelId + '\'' +
                ", createdAt=" + createdAt +
                ", dateTimeEnd='" + dateTimeEnd + '\'' +
                ", dateTimeStart='" + dateTimeStart + '\'' +
                ", description='" + description + '\'' +
                ", enabledFullWidthForMedia=" + enabledFullWidthForMedia +
                ", fanUrl='" + fanUrl + '\'' +
                ", hostUrl='" + hostUrl + '\'' +
                ", id='" + id + '\'' +
                ", isFree=" + isFree +
                ", likes=" + likes +
                ", name='" + name + '\'' +
                ", rtmpStreamName='" + rtmpStreamName + '\'' +
                ", rtmpStreamName1='" + rtmpStreamName1 + '\'' +
                ", rtmpUrl='" + rtmpUrl + '\'' +
                ", rtmpUrl1='" + rtmpUrl1 + '\'' +
                ", sessionId='" + sessionId + '\'' +
                ", showOnScrollBanner=" + showOnScrollBanner +
                ", showStartedAt=" + showStartedAt +
                ", showTopMessage=" + showTopMessage +
                ", stageSessionId='" + stageSessionId + '\'' +
                ", startImage=" + startImage +
                ", status='" + status + '\'' +
                ", uncomposed=" + uncomposed +
                ", channelName='" + channelName + '\'' +
                ", viewers=" + viewers +
                '}';
    }

    /**
     * Static nested class, so it can be created without an enclosing banner; it has no equals or
     * hashCode, so two StartImage objects compare by reference.
     */
    public static class StartImage {
        private String id;
        private String url;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
