/*
 * Levels are compared by their numbers, not by ordinal; stored reports may carry numbers above 1,
 * such as 2, that have no constant here.
 */
package kd.bos.mservice.monitor;

/**
 * A node's health level: INITIAL is the lowest, a higher level is worse and OVERLOAD is the first
 * unhealthy one.
 */
public enum HealthLevel {
    INITIAL(0),
    OVERLOAD(1);

    private final int level;

    HealthLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
