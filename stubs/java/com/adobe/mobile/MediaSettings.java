// Stand-in for the analytics SDK (not available here): settings of one tracked media item.
package com.adobe.mobile;

public class MediaSettings {
    public String milestones;
    public boolean segmentByMilestones;
    public int completeCloseOffsetThreshold;

    final String name;
    final double length;
    final String playerName;
    final String playerId;

    MediaSettings(String name, double length, String playerName, String playerId) {
        this.name = name;
        this.length = length;
        this.playerName = playerName;
        this.playerId = playerId;
    }

    @Override
    public String toString() {
        return "MediaSettings{name=" + name + ", length=" + length + ", player=" + playerName
                + ", milestones=" + milestones + "}";
    }
}
