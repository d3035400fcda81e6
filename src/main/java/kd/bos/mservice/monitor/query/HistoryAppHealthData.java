/*
 * One minute slot of an app's health: the slot's start in epoch milliseconds and each instance's
 * level as text, kept in a HashMap with no order among instances.
 */
package kd.bos.mservice.monitor.query;

import java.util.HashMap;
import java.util.Map;

public class HistoryAppHealthData {
    private long time;
    private Map<String, String> healthLevels = new HashMap<>();

    public HistoryAppHealthData(long time) {
        this.time = time;
    }

    /**
     * One level a node; a later call for the same node replaces it.
     */
    public void setHealthLevel(String instanceId, String level) {
        healthLevels.put(instanceId, level);
    }

    public long getTime() {
        return time;
    }

    public Map<String, String> getHealthLevels() {
        return healthLevels;
    }
}
