/*
 * Gives one database type's JDBC driver class name and builds its connection URL from a DBConfig.
 */
package kd.bos.db.datasource.urlcreator;

import kd.bos.db.datasource.DBConfig;

public interface DataSourceURLCreator {
    String getNativeDriverClassName();

    String createNativeConnectionURL(DBConfig config);
}
