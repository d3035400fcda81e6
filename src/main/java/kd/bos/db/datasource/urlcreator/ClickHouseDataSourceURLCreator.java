/*
 * Builds the ClickHouse JDBC driver name and connection URL from a DBConfig.
 */
package kd.bos.db.datasource.urlcreator;

import kd.bos.db.datasource.DBConfig;

public class ClickHouseDataSourceURLCreator implements DataSourceURLCreator {
    @Override
    public String getNativeDriverClassName() {
        return "com.clickhouse.jdbc.ClickHouseDriver";
    }

    /**
     * jdbc:clickhouse://ip:port/database, or jdbc:clickhouse://clusterDbUrl/database for a cluster.
     */
    @Override
    public String createNativeConnectionURL(DBConfig config) {
        String hosts = config.isCluster() ? config.getClusterDbUrl() : config.getIp() + ":" + config.getPort();
        return "jdbc:clickhouse://" + hosts + "/" + config.getDatabase();
    }
}
