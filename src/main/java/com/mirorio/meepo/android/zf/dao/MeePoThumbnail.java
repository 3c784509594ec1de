/*
 * A mutable row holder for MEE_PO_THUMBNAIL. It is filled either field by field after the
 * no-argument constructor or all at once in column order, which is how
 * MeePoThumbnailDao.readEntity builds it.
 */
package com.mirorio.meepo.android.zf.dao;

/**
 * Entity mapped to table MEE_PO_THUMBNAIL: a cloud file's thumbnail saved at localPath.
 */
public class MeePoThumbnail {

    private Long id;
    private String groupId;
    private String cloudPath;
    private String localPath;
    private String format;
    /**
     * Unlike MeePoData's Long size, this is a String and maps to the TEXT column SIZE.
     */
    private String size;
    /**
     * The only numeric field besides id, stored in the INTEGER column VERSION.
     */
    private Long version;

    /**
     * Leaves every field null, id included, so an object made here and inserted becomes a new row.
     */
    public MeePoThumbnail() {
    }

    public MeePoThumbnail(Long id, String groupId, String cloudPath, String localPath, String format, String size, Long version) {
        this.id = id;
        this.groupId = groupId;
        this.cloudPath = cloudPath;
        this.localPath = localPath;
        this.format = format;
        this.size = size;
        this.version = version;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getCloudPath() {
        return cloudPath;
    }

    public void setCloudPath(String cloudPath) {
        this.cloudPath = cloudPath;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

}
