/*
 * Reads the clusterName system property afresh on each call, so it gives null until that property
 * is set.
 */
package kd.bos.instance;

public class Instance {
    public static String getClusterName() {
        return System.getProperty("clusterName");
    }
}
