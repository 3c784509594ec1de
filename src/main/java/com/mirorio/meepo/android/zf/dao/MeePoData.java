/*
 * A mutable row holder for MEE_PO_DATA with thirteen fields, all set by one constructor and read
 * or changed through getters and setters. Every field is a wrapper type, so any of them can be
 * null, and callers that unbox into long, boolean or short must check first or get a
 * NullPointerException.
 */
package com.mirorio.meepo.android.zf.dao;

/**
 * Entity mapped to table MEE_PO_DATA: one upload (orientation true) or favorite download (orientation false).
 */
public class MeePoData {

    /**
     * Stays null for an object that has not been stored yet.
     */
    private Long id;
    private String groupId;
    private String cloudPath;
    private String localPath;
    /**
     * No check here relates offset to size or keeps either non-negative; any bound between them is
     * left to callers.
     */
    private Long offset;
    private Long size;
    /**
     * A null here fits neither branch of the class comment's true or false rule, so code that
     * branches on it has to handle null.
     */
    private Boolean orientation;
    private Boolean stopped;
    /**
     * The values status may take are decided by callers; nothing here checks them.
     */
    private Short status;
    private String uploadId;
    private Boolean queued;
    private Long editTime;
    private Boolean error;

    /**
     * Several parameters share a type (offset, size and editTime are Longs; orientation, stopped,
     * queued and error are Booleans), so swapping two of them still compiles but stores values in
     * the wrong fields.
     */
    public MeePoData(Long id, String groupId, String cloudPath, String localPath, Long offset, Long size, Boolean orientation, Boolean stopped, Short status, String uploadId, Boolean queued, Long editTime, Boolean error) {
        this.id = id;
        this.groupId = groupId;
        this.cloudPath = cloudPath;
        this.localPath = localPath;
        this.offset = offset;
        this.size = size;
        this.orientation = orientation;
        this.stopped = stopped;
        this.status = status;
        this.uploadId = uploadId;
        this.queued = queued;
        this.editTime = editTime;
        this.error = error;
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

    public Long getOffset() {
        return offset;
    }

    public void setOffset(Long offset) {
        this.offset = offset;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public Boolean getOrientation() {
        return orientation;
    }

    public void setOrientation(Boolean orientation) {
        this.orientation = orientation;
    }

    public Boolean getStopped() {
        return stopped;
    }

    public void setStopped(Boolean stopped) {
        this.stopped = stopped;
    }

    public Short getStatus() {
        return status;
    }

    public void setStatus(Short status) {
        this.status = status;
    }

    public String getUploadId() {
        return uploadId;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    public Boolean getQueued() {
        return queued;
    }

    public void setQueued(Boolean queued) {
        this.queued = queued;
    }

    public Long getEditTime() {
        return editTime;
    }

    public void setEditTime(Long editTime) {
        this.editTime = editTime;
    }

    public Boolean getError() {
        return error;
    }

    public void setError(Boolean error) {
        this.error = error;
    }

}
