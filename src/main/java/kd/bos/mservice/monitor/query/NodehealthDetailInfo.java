/*
 * Holds one node report as the detail queries return it: app, instance, the report's xAxis text
 * and timestamp, its overall level, and for each indicator its level and description. Both
 * indicator maps start empty, and a repeated indicator replaces its earlier entry.
 */
package kd.bos.mservice.monitor.query;

import kd.bos.mservice.monitor.HealthLevel;

import java.util.HashMap;
import java.util.Map;

public class NodehealthDetailInfo {
    private String instanceId;
    private String appName;
    private String xAxis;
    /**
     * Held as text; HealthQueryTest expects epoch milliseconds written out as digits.
     */
    private String timestamp;
    private int nodeHealthLevel;
    /**
     * Keyed by indicator name without its storage prefix, such as cpu in HealthQueryTest.
     */
    private Map<String, Integer> unhealthIndicatorLevel = new HashMap<>();
    private Map<String, String> unhealthIndicatorDesc = new HashMap<>();

    public boolean isHealth() {
        // Only levels below OVERLOAD's 1 count as healthy, so 0 is healthy and 1, 2 or more are
        // not.
        return nodeHealthLevel < HealthLevel.OVERLOAD.getLevel();
    }

    public void setUnhealthIndicatorLevel(String indicator, int level) {
        unhealthIndicatorLevel.put(indicator, level);
    }

    public void setUnhealthIndicatorDesc(String indicator, String desc) {
        unhealthIndicatorDesc.put(indicator, desc);
    }

    public Map<String, Integer> getUnhealthIndicatorLevel() {
        return unhealthIndicatorLevel;
    }

    public Map<String, String> getUnhealthIndicatorDesc() {
        return unhealthIndicatorDesc;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getxAxis() {
        return xAxis;
    }

    public void setxAxis(String xAxis) {
        this.xAxis = xAxis;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public int getNodeHealthLevel() {
        return nodeHealthLevel;
    }

    public void setNodeHealthLevel(int nodeHealthLevel) {
        this.nodeHealthLevel = nodeHealthLevel;
    }
}
