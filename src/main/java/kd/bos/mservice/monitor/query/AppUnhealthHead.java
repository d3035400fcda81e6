/*
 * Summarises one app for queryAppHealthUnhealthInfo, holding its unhealthy stretches in the order
 * added; healthDispatch stays 0 until set.
 */
package kd.bos.mservice.monitor.query;

import java.util.ArrayList;
import java.util.List;

public class AppUnhealthHead {
    private String appName;
    private int healthDispatch;
    /**
     * Starts empty and is never null, and the getter returns this same live list.
     */
    private List<AppUnhealthDetail> unhealthDetails = new ArrayList<>();

    public AppUnhealthHead(String appName) {
        this.appName = appName;
    }

    public void addUnhealthDetail(AppUnhealthDetail detail) {
        unhealthDetails.add(detail);
    }

    public String getAppName() {
        return appName;
    }

    public List<AppUnhealthDetail> getUnhealthDetails() {
        return unhealthDetails;
    }

    public int getHealthDispatch() {
        return healthDispatch;
    }

    public void setHealthDispatch(int healthDispatch) {
        this.healthDispatch = healthDispatch;
    }
}
