/*
 * Groups the assist-diagnose messages of one instance at one report time by assist type, next to
 * the app, instance, xAxis and timestamp that identify the report.
 */
package kd.bos.mservice.monitor.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HealthAssistDiagnoseData {
    private String appName;
    private String instanceId;
    private String xAxis;
    private long timestamp;
    /**
     * A LinkedHashMap keeps the types in the order they were first added, so a thread type seen
     * before gc stays first.
     */
    private Map<String, List<String>> assistDiagnoseDatas = new LinkedHashMap<>();

    /**
     * Collects the messages under each assist type, in order.
     */
    public void addAssistDiagnoseData(String assistType, String message) {
        // The first message of a type creates its list and later ones append to it, so duplicates
        // are kept.
        assistDiagnoseDatas.computeIfAbsent(assistType, k -> new ArrayList<>()).add(message);
    }

    public Map<String, List<String>> getAssistDiagnoseDatas() {
        // This is the live map rather than a copy, so changes made through it show in this object.
        return assistDiagnoseDatas;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getxAxis() {
        return xAxis;
    }

    public void setxAxis(String xAxis) {
        this.xAxis = xAxis;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
