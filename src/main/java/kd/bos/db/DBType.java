/*
 * ClickHouse is the only database type that DatabaseAdaptationFactorys knows.
 */
package kd.bos.db;

public enum DBType {
    ClickHouse
}
