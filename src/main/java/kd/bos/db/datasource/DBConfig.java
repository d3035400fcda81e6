/*
 * Holds the connection settings for one database, filled once by of() and read-only afterwards.
 * When cluster is true, ClickHouseDataSourceURLCreator builds the URL from clusterDbUrl and
 * ignores ip and port.
 */
package kd.bos.db.datasource;

import kd.bos.db.DBType;

public class DBConfig {
    private DBType dbType;
    private String ip;
    private int port;
    private String database;
    private boolean cluster;
    /**
     * Put into the URL as it stands, in place of ip:port.
     */
    private String clusterDbUrl;

    public static DBConfig of(DBType dbType, String ip, int port, String database, String schema,
                              boolean cluster, String clusterDbUrl) {
        DBConfig config = new DBConfig();
        config.dbType = dbType;
        config.ip = ip;
        config.port = port;
        config.database = database;
        config.cluster = cluster;
        config.clusterDbUrl = clusterDbUrl;
        return config;
    }

    public DBType getDBType() {
        return dbType;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getDatabase() {
        return database;
    }

    public boolean isCluster() {
        return cluster;
    }

    public String getClusterDbUrl() {
        return clusterDbUrl;
    }
}
