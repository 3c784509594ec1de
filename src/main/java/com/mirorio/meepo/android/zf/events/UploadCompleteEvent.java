/*
 * Reports a finished upload, identified by its group id and cloud path.
 */
package com.mirorio.meepo.android.zf.events;

public class UploadCompleteEvent {
    public String groupId;
    public String cloudPath;
    public UploadCompleteEvent(String groupId, String cloudPath) {
        this.groupId = groupId;
        this.cloudPath = cloudPath;
    }
}
