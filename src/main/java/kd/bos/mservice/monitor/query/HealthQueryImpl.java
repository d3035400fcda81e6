/*
 * Each method ignores its arguments and returns a new, empty, mutable result, never null, so a
 * caller can treat it as a real answer that has no rows.
 */
package kd.bos.mservice.monitor.query;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The backend used when no report storage is configured. It has no report store of its own, so
 * every query answers an empty result.
 */
public class HealthQueryImpl {

    /**
     * An empty JSONObject rather than null, so a reader simply finds no keys.
     */
    public JSONObject queryHistoryTps(String appName, Date from, Date to, int maxSize) {
        return new JSONObject();
    }

    public Map<String, TotalAppHealthData> queryHistoryApplicationHealth(Date from, Date to, int maxSize) {
        return new HashMap<>();
    }

    public List<NodehealthDetailInfo> queryHistoryUnhealthDetail(String appName, String instanceid, Date from, Date to, boolean includeNormal, int maxSize) {
        return new ArrayList<>();
    }

    public Map<Long, HealthAssistDiagnoseData> queryAssistDiagnose(String instanceId, long timestamp, int maxSize) {
        return new HashMap<>();
    }

    public List<AppUnhealthHead> queryAppHealthUnhealthInfo(Date from, Date to, int maxSize) {
        return new ArrayList<>();
    }
}
