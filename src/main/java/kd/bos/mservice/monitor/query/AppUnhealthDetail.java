/*
 * Plain bean for one unhealthy stretch of a node, as listed under an AppUnhealthHead: when it
 * began and ended, how bad it got, the indicator to blame and the kind of recovery.
 */
package kd.bos.mservice.monitor.query;

public class AppUnhealthDetail {
    private String instanceId;
    /**
     * begin and end hold display text, in HealthQueryTest the xAxis of the first and last rows,
     * while the timestamp fields hold epoch milliseconds.
     */
    private String begin;
    private String end;
    private long beginTimestamp;
    private long endTimestamp;
    /**
     * HealthQueryTest expects 2 here for a stretch whose rows report 1 and then 2.
     */
    private int healthlevel;
    private String indicatorType;
    /**
     * HealthQueryTest expects comma-joined labels here, such as automatic recovery,restart.
     */
    private String recoveryType;

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getBegin() {
        return begin;
    }

    public void setBegin(String begin) {
        this.begin = begin;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public long getBeginTimestamp() {
        return beginTimestamp;
    }

    public void setBeginTimestamp(long beginTimestamp) {
        this.beginTimestamp = beginTimestamp;
    }

    public long getEndTimestamp() {
        return endTimestamp;
    }

    public void setEndTimestamp(long endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    public int getHealthlevel() {
        return healthlevel;
    }

    public void setHealthlevel(int healthlevel) {
        this.healthlevel = healthlevel;
    }

    public String getIndicatorType() {
        return indicatorType;
    }

    public void setIndicatorType(String indicatorType) {
        this.indicatorType = indicatorType;
    }

    public String getRecoveryType() {
        return recoveryType;
    }

    public void setRecoveryType(String recoveryType) {
        this.recoveryType = recoveryType;
    }
}
