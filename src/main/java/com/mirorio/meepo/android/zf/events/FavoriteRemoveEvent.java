/*
 * Identifies a favorite to remove by its group id and cloud path.
 */
package com.mirorio.meepo.android.zf.events;

public class FavoriteRemoveEvent {
    public String groupId;
    public String cloudPath;

    public FavoriteRemoveEvent(String groupId, String cloudPath) {
        this.groupId = groupId;
        this.cloudPath = cloudPath;
    }
}
