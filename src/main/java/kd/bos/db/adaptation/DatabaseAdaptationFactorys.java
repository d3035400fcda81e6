/*
 * Hands out one shared factory that maps a DBType to its URL creator. Each call for ClickHouse
 * returns a new ClickHouseDataSourceURLCreator; any other type, null included, raises
 * IllegalArgumentException.
 */
package kd.bos.db.adaptation;

import kd.bos.db.DBType;
import kd.bos.db.datasource.urlcreator.ClickHouseDataSourceURLCreator;
import kd.bos.db.datasource.urlcreator.DataSourceURLCreator;

public class DatabaseAdaptationFactorys {
    private static final DatabaseAdaptationFactorys FACTORY = new DatabaseAdaptationFactorys();

    public static DatabaseAdaptationFactorys getFactory() {
        return FACTORY;
    }

    public DataSourceURLCreator getDataSourceURLCreator(DBType dbType) {
        if (dbType == DBType.ClickHouse) {
            return new ClickHouseDataSourceURLCreator();
        }
        throw new IllegalArgumentException("no data source URL creator for " + dbType);
    }
}
