/*
 * Static entry point for health monitoring queries: TPS history, per-application health, unhealthy
 * node details, assist diagnosis and cluster unhealthy statistics. The backend is chosen once, at
 * class load, from system property apm.gov.invoke.report.storage.type: the exact value
 * "clickhouse" selects HealthQueryClickhouseImpl, and any other value, or none, selects
 * HealthQueryImpl. Every overload without a size argument passes defalutMaxSize, and every other
 * overload passes the caller's MAX_SIZE unchanged, so both forms reach the same implementation
 * method.
 */
package kd.bos.mservice.monitor.query;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class HealthQuery {
    private static HealthQueryImpl impl;
    /**
     * Read once from system property healthQuery.defalutMaxSize; Integer.getInteger gives 2000
     * when it is unset or not a parseable integer.
     */
    private static int defalutMaxSize = Integer.getInteger("healthQuery.defalutMaxSize", 2000);

    static {
        final String type = System.getProperty("apm.gov.invoke.report.storage.type");
        // The match is case-sensitive, so a value such as "ClickHouse" falls back to
        // HealthQueryImpl.
        if ("clickhouse".equals(type)) {
            impl = new HealthQueryClickhouseImpl();
        } else {
            impl = new HealthQueryImpl();
        }
    }

    public static JSONObject queryHistoryTps(String applicationId, Date start, Date end) {
        return impl.queryHistoryTps(applicationId, start, end, defalutMaxSize);
    }

    /**
     * MAX_SIZE is not checked here; zero or negative values reach the implementation as they are.
     */
    public static JSONObject queryHistoryTps(String applicationId, Date start, Date end, int MAX_SIZE) {
        return impl.queryHistoryTps(applicationId, start, end, MAX_SIZE);
    }

    public static Map<String, TotalAppHealthData> queryHistoryApplicationHealth(Date start, Date end) {
        return impl.queryHistoryApplicationHealth(start, end, defalutMaxSize);
    }

    public static Map<String, TotalAppHealthData> queryHistoryApplicationHealth(Date start, Date end, int MAX_SIZE) {
        return impl.queryHistoryApplicationHealth(start, end, MAX_SIZE);
    }

    public static List<NodehealthDetailInfo> queryHistoryUnhealthDetail(String application, String instanceid,
                                                                        Date start, Date end) {
        // Without returnNormal the call passes false, the same as the overload below with false.
        return impl.queryHistoryUnhealthDetail(application, instanceid, start, end, false, defalutMaxSize);
    }

    public static List<NodehealthDetailInfo> queryHistoryUnhealthDetail(String application, String instanceid,
                                                                        Date start, Date end, boolean returnNormal) {
        return impl.queryHistoryUnhealthDetail(application, instanceid, start, end, returnNormal, defalutMaxSize);
    }

    public static List<NodehealthDetailInfo> queryHistoryUnhealthDetail(String application, String instanceid,
                                                                        Date start, Date end, boolean returnNormal, int MAX_SIZE) {
        return impl.queryHistoryUnhealthDetail(application, instanceid, start, end, returnNormal, MAX_SIZE);
    }

    /**
     * 辅助诊断
     */
    public static Map<Long, HealthAssistDiagnoseData> queryAssistDiagnose(String instanceId, long reportTime) {
        // reportTime is forwarded without conversion; its unit is whatever the implementation
        // expects.
        return impl.queryAssistDiagnose(instanceId, reportTime, defalutMaxSize);
    }

    /**
     * 辅助诊断
     */
    public static Map<Long,HealthAssistDiagnoseData> queryAssistDiagnose(String instanceId, long reportTime, int MAX_SIZE) {
        return impl.queryAssistDiagnose(instanceId, reportTime, MAX_SIZE);
    }


    /**
     * 集群异常情况分类和统计
     */
    public static List<AppUnhealthHead> queryAppHealthUnhealthInfo(Date start, Date end) {
        return impl.queryAppHealthUnhealthInfo(start, end, defalutMaxSize);
    }

    /**
     * 集群异常情况分类和统计
     */
    public static List<AppUnhealthHead> queryAppHealthUnhealthInfo(Date start, Date end, int MAX_SIZE) {
        return impl.queryAppHealthUnhealthInfo(start, end, MAX_SIZE);
    }

}
