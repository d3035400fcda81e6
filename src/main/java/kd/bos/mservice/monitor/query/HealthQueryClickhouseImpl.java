/*
 * Reads node-health history, unhealthy details and assist-diagnosis rows from ClickHouse tables
 * and turns the rows into the health DTOs the monitor uses. Table names come from system
 * properties, with a default built from the cluster name. Each query method opens its own
 * short-lived connection through getDBConnection. That method builds driver properties from the
 * apm.gov.clickhouse.config system property and decodes the credentials. Rows are grouped in maps
 * keyed by app name, health trace or timestamp. Failures inside a query are logged and rethrown as
 * RuntimeException. queryAssistDiagnose first resolves the nearest stored timestamp, then fetches
 * the rows at exactly that timestamp.
 */
package kd.bos.mservice.monitor.query;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.db.DBType;
import kd.bos.db.adaptation.DatabaseAdaptationFactorys;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.datasource.urlcreator.DataSourceURLCreator;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class HealthQueryClickhouseImpl extends HealthQueryImpl {

    /**
     * Resolved once at class load, so changing the property later has no effect on this class.
     * Without the property the name is the cluster name followed by _apm_nodehealth_target.
     */
    private static String tableName = System.getProperty("apm.gov.storage.ck.nodehealth.table", Instance.getClusterName() + "_apm_nodehealth_target");

    /**
     * Keys looked up in the properties text of apm.gov.clickhouse.config; the schema key is
     * matched in upper case, the others in lower case.
     */
    private static final String IP = "ip";
    private static final String PORT = "port";
    private static final String UNAME = "username";
    private static final String PD = "password";
    private static final String DATABASE = "database";
    private static final String SCHEMA = "SCHEMA";


    /**
     * Applied to the connect, socket and initial timeout properties of every connection.
     */
    private static final int TIMEOUT_DEFAULT = 3000;
    private static final Log logger = LogFactory.getLog(HealthQueryClickhouseImpl.class);

    @Override
    public JSONObject queryHistoryTps(String appName, Date from, Date to, int maxSize) {
        return null;
    }


    @Override
    public Map<String, TotalAppHealthData> queryHistoryApplicationHealth(Date from, Date to, int maxSize) {

        // A null or future end is clamped to now. The start is not checked, so a null from fails
        // at the from.getTime() call below.
        if (to == null) {
            to = new Date();
        } else if (to.getTime() > System.currentTimeMillis()) {
            to = new Date(System.currentTimeMillis());
        }
        Map<String, TotalAppHealthData> ret = new HashMap<>(4);
        // Only numbers and the configured table name are inlined. The row cap is ten times
        // maxSize, so maxSize 50 reads at most 500 rows. Ascending order means the earliest rows
        // survive when the cap cuts.
        String query = String.format("SELECT * EXCEPT(_insert_time) FROM %s WHERE timestamp >= %d AND timestamp <= %d ORDER BY timestamp LIMIT %d"
                , tableName, from.getTime(), to.getTime(), maxSize * 10);

        logger.debug("query history application health: " + query);
        try (Connection connection = getDBConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(query)) {
            while (resultSet.next()) {
                String appName = resultSet.getString("appName");
                // Copy needed because to may be reassigned above, and the lambda can only capture
                // an effectively final variable.
                Date finalTo = to;
                // The first row for an app creates its aggregate and initialises its history slots
                // over [from, to]; later rows reuse it.
                TotalAppHealthData tahd = ret.computeIfAbsent(appName, k -> {
                    TotalAppHealthData newtahd = new TotalAppHealthData(appName);
                    newtahd.initHistoryAppHealthDatas(from, finalTo);
                    return newtahd;
                });
                long timestamp = resultSet.getLong("timestamp");
                // A row whose timestamp maps to no slot yields null and is dropped.
                HistoryAppHealthData hahd = tahd.getHistoryAppHealthData(timestamp);
                if (hahd != null) {
                    // The level is kept per instance as a string, so a later row for the same slot
                    // and instance may overwrite an earlier one.
                    hahd.setHealthLevel(resultSet.getString("instanceId"), String.valueOf(resultSet.getInt("nodeHealthLevel")));
                }
            }
        } catch (Exception e) {
            logger.error("ClickHouse query failed", e);
            throw new RuntimeException("ClickHouse query failed", e);
        }
        return ret;
    }

    @Override
    public List<NodehealthDetailInfo> queryHistoryUnhealthDetail(String appName, String instanceid, Date from, Date to, boolean includeNormal, int maxSize) {
        List<NodehealthDetailInfo> ret = new ArrayList<>(2);
        StringBuilder query = new StringBuilder();
        query.append("SELECT * EXCEPT(_insert_time) FROM ")
                .append(tableName)
                .append(" WHERE timestamp >= ? AND timestamp <= ?");
        // Both branches append the same clause; only the threshold bound later differs, and
        // including normal rows requires an instance id.
        if (includeNormal) {//all health check,must need instance id
            if (instanceid == null || instanceid.isEmpty()) {
                throw new RuntimeException("must query a instance for all health");
            }
            query.append(" AND nodeHealthLevel >= ?");
        } else {
            query.append(" AND nodeHealthLevel >= ?");
        }
        // An instance id takes precedence over the app name; when both are empty no extra filter
        // is added.
        if (instanceid != null && !instanceid.isEmpty()) {
            query.append(" AND instanceId = ?");
        } else if (appName != null && !appName.isEmpty()) {
            query.append(" AND appName = ?");
        }
        // Newest rows first, so the LIMIT keeps the most recent maxSize rows.
        query.append(" ORDER BY timestamp DESC LIMIT ?");
        String sql = query.toString();

        logger.debug("query history unhealth detail: " + query);
        logger.debug("Preparing query with params - appName: {}, instanceId: {}, from: {}, to: {}",
                appName, instanceid, from, to);
        try (Connection connection = getDBConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            // 动态设置参数
            int paramIndex = 1;
            // Binding must follow the same conditions and order as the clauses appended above.
            // With an instance id there are five parameters and LIMIT is index 5. With neither id
            // nor app name there are four and LIMIT is index 4.
            statement.setLong(paramIndex++, from.getTime());
            statement.setLong(paramIndex++, to.getTime());
            // Normal-inclusive queries match levels at or above INITIAL; otherwise only levels at
            // or above OVERLOAD match.
            statement.setInt(paramIndex++, includeNormal ? HealthLevel.INITIAL.getLevel() : HealthLevel.OVERLOAD.getLevel());
            if (instanceid != null && !instanceid.isEmpty()) {
                statement.setString(paramIndex++, instanceid);
            } else if (appName != null && !appName.isEmpty()) {
                statement.setString(paramIndex++, appName);
            }
            statement.setInt(paramIndex, maxSize);

            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    NodehealthDetailInfo ndi = new NodehealthDetailInfo();
                    // The object is added before it is filled; the list holds the same reference,
                    // so later setters still show up.
                    ret.add(ndi);
                    ndi.setInstanceId(resultSet.getString("instanceId"));
                    ndi.setAppName(resultSet.getString("appName"));
                    ndi.setxAxis(resultSet.getString("xAxis"));
                    ndi.setTimestamp(String.valueOf(resultSet.getLong("timestamp")));
                    ndi.setNodeHealthLevel(resultSet.getInt("nodeHealthLevel"));

                    // The indicator maps are read only for rows whose level isHealth rejects.
                    if (!ndi.isHealth()) {
                        String levelpre = "indicator.level.";
                        String descpre = "indicator.desc.";

                        // Map keys carry a fixed prefix that is cut off by length, so
                        // indicator.level.x becomes x. A non-numeric value throws
                        // NumberFormatException, which ends up in the catch below.
                        Map<String, String> levelMap = (Map<String, String>) resultSet.getObject("indicator_level");
                        if (levelMap != null) {
                            for (Map.Entry<String, String> entry : levelMap.entrySet()) {
                                ndi.setUnhealthIndicatorLevel(entry.getKey().substring(levelpre.length()), Integer.parseInt(entry.getValue()));
                            }
                        }
                        Map<String, String> descMap = (Map<String, String>) resultSet.getObject("indicator_desc");
                        if (descMap != null) {
                            for (Map.Entry<String, String> entry : descMap.entrySet()) {
                                ndi.setUnhealthIndicatorDesc(entry.getKey().substring(descpre.length()), entry.getValue());
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("query history unhealth detail failed", e);
            throw new RuntimeException("ClickHouse query failed", e);
        }

        return ret;

    }

    @Override
    public Map<Long, HealthAssistDiagnoseData> queryAssistDiagnose(String instanceId, long timestamp, int maxSize) {
        // This local shadows the static node-health table name and points at the assist-diagnosis
        // table instead.
        String tableName = System.getProperty("apm.gov.storage.ck.assistdiagnose.table", Instance.getClusterName() + "_apm_assistdiagnose_target");
        // Replaced by the nearest stored timestamp so the exact-match WHERE below finds rows; it
        // is 0 when the instance has no rows.
        timestamp = queryNearByTimestampOfAssist(instanceId, timestamp, tableName);
        Map<Long, HealthAssistDiagnoseData> ret = new HashMap<>(2);
        StringBuilder query = new StringBuilder();
        query.append("SELECT * EXCEPT(_insert_time) FROM ")
                .append(tableName)
                .append(" WHERE instanceId = ? AND timestamp = ?").append(" LIMIT ?");
        logger.debug("query assist diagnose: " + query);
        try (Connection connection = getDBConnection();
             PreparedStatement statement = connection.prepareStatement(query.toString())) {
            statement.setString(1, instanceId);
            statement.setLong(2, timestamp);
            statement.setInt(3, maxSize);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    long timestampRet = resultSet.getLong("timestamp");
                    // Every row shares the one bound timestamp, so the map holds at most one
                    // entry. Its header fields are overwritten by each row.
                    HealthAssistDiagnoseData hadd = ret.computeIfAbsent(timestampRet, k -> new HealthAssistDiagnoseData());
                    hadd.setAppName(resultSet.getString("appName"));
                    hadd.setInstanceId(resultSet.getString("instanceId"));
                    hadd.setxAxis(resultSet.getString("xAxis"));
                    hadd.setTimestamp(timestampRet);
                    String assistType = resultSet.getString("assistType");
                    String message = resultSet.getString("message");
                    // Each message is prefixed with the row's xAxis and a newline before it is
                    // filed under its assist type.
                    hadd.addAssistDiagnoseData(assistType, hadd.getxAxis() + " \n" + message);
                }
            }
        } catch (Exception e) {
            logger.error("query assist diagnose failed", e);
            throw new RuntimeException("ClickHouse query failed", e);
        }
        return ret;
    }

    /**
     * Prefers the earliest timestamp at or after the request, else the latest before it. With
     * stored 100 and 200, a request of 150 gives 200, 250 gives 200, and an instance with no rows
     * gives 0.
     */
    private long queryNearByTimestampOfAssist(String instanceId, long timestamp, String tableName) {
        StringBuilder query1 = new StringBuilder();
        query1.append("SELECT timestamp ")
                .append("FROM ").append(tableName)
                .append(" WHERE instanceId = ?")
                .append(" AND timestamp >= ?")
                .append(" ORDER BY timestamp asc");
        // The earliest timestamp at or after the requested one. 0 means no row, so a stored
        // timestamp of 0 cannot be told apart from "not found".
        long atOrAfter = executeTimestampQuery(query1.toString(), instanceId, timestamp);
        if (atOrAfter != 0) {
            return atOrAfter;
        }
        // nothing at or after the timestamp: take the latest one before it
        StringBuilder query2 = new StringBuilder();
        query2.append("SELECT timestamp ")
                .append("FROM ").append(tableName)
                .append(" WHERE instanceId = ?")
                .append(" AND timestamp <= ?")
                .append(" ORDER BY timestamp desc");
        // No LIMIT is needed because executeTimestampQuery reads only the first row.
        return executeTimestampQuery(query2.toString(), instanceId, timestamp);
    }

    /**
     * Reads only the first row, so the ORDER BY in the caller's query decides which timestamp
     * wins. No row gives 0; failures are logged and thrown.
     */
    private long executeTimestampQuery(String query, String instanceId, long timestamp) {
        // Both lookup queries bind instanceId as parameter 1 and the timestamp as parameter 2,
        // matching the two placeholders in each query.
        logger.debug("query assist diagnose: " + query);
        try (Connection connection = getDBConnection();
             PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setString(1, instanceId);
            statement.setLong(2, timestamp);
            try (ResultSet rs = statement.executeQuery()) {
                if (rs.next()) return rs.getLong("timestamp");
            }
        } catch (Exception e) {
            logger.error("query assist diagnose failed", e);
            throw new RuntimeException("ClickHouse query failed", e);
        }
        return 0;
    }

    @Override
    public List<AppUnhealthHead> queryAppHealthUnhealthInfo(Date from, Date to, int maxSize) {
        List<AppUnhealthHead> ls = new ArrayList<>(2);
        Map<String, AppUnhealthHead> mapHeader = new HashMap<>(2);
        Map<String, AppUnhealthDetail> mapDetail = new HashMap<>(2);
        // Only rows at OVERLOAD or above are read, in ascending timestamp order. Numbers and the
        // table name are inlined instead of bound.
        String query = String.format("SELECT appName, healthtrace, worstIndicator, instanceId, xAxis, timestamp, nodeHealthLevel FROM %s WHERE timestamp >= %d AND timestamp <= %d AND nodeHealthLevel >= %d ORDER BY timestamp"
                , tableName, from.getTime(), to.getTime(), HealthLevel.OVERLOAD.getLevel());

        logger.debug("query history unhealth detail: " + query);
        try (Connection connection = getDBConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(query)) {
            while (resultSet.next()) {
                String appName = resultSet.getString("appName");// app name
                // A head joins the result list when its app is first seen, so list order follows
                // each app's earliest unhealthy row.
                AppUnhealthHead ahead = mapHeader.computeIfAbsent(appName, k -> {
                    AppUnhealthHead newHead = new AppUnhealthHead(appName);
                    ls.add(newHead);
                    return newHead;
                });
                String healthtrace = resultSet.getString("healthtrace");// health trace
                String mainIndicator = resultSet.getString("worstIndicator");// worst indicator
                // worstIndicator must be non-null here. An [ACTION] prefix marks the rest of the
                // string as recovery actions.
                boolean isAction = mainIndicator.startsWith("[ACTION]");
                String actions = isAction ? mainIndicator.substring("[ACTION]".length()) : null;
                if (healthtrace != null) {
                    // Checked before computeIfAbsent so the row that creates the detail does not
                    // append its actions a second time.
                    boolean known = mapDetail.containsKey(healthtrace);
                    // The lambda reads the current row to seed the detail and wraps SQLException,
                    // because a lambda cannot throw checked exceptions.
                    AppUnhealthDetail detail = mapDetail.computeIfAbsent(healthtrace, k -> {
                        AppUnhealthDetail auhd = new AppUnhealthDetail();
                        try {
                            auhd.setInstanceId(resultSet.getString("instanceId"));
                            auhd.setBegin(resultSet.getString("xAxis"));
                            auhd.setBeginTimestamp(resultSet.getLong("timestamp"));
                            auhd.setHealthlevel(resultSet.getInt("nodeHealthLevel"));
                        } catch (SQLException sqlError) {
                            throw new RuntimeException(sqlError);
                        }
                        auhd.setEnd(auhd.getBegin());
                        auhd.setEndTimestamp(auhd.getBeginTimestamp());
                        auhd.setIndicatorType(mainIndicator);
                        // Without actions the recovery type falls back to the localized
                        // automatic-recovery text.
                        auhd.setRecoveryType(actions == null ? LangRes.healthmanage.getString("HealthQuery_1", "automatic recovery") : actions);
                        ahead.addUnhealthDetail(auhd);
                        return auhd;
                    });
                    // Each later row carrying actions appends them after a comma.
                    if (actions != null && known) {
                        detail.setRecoveryType(detail.getRecoveryType() + "," + actions);
                    }
                    //modify begin and end
                    long timestamp = resultSet.getLong("timestamp");
                    // Widens the detail's time span. Seeded from the first row at 1000, a later
                    // row at 1500 moves the end to 1500. The begin only moves for a row older than
                    // the seed.
                    if (timestamp > detail.getEndTimestamp()) {
                        detail.setEndTimestamp(timestamp);
                        detail.setEnd(resultSet.getString("xAxis"));
                    }
                    if (timestamp < detail.getBeginTimestamp()) {
                        detail.setBeginTimestamp(timestamp);
                        detail.setBegin(resultSet.getString("xAxis"));
                    }
                    //modify healthlevel
                    int level = resultSet.getInt("nodeHealthLevel");
                    // Keeps the highest level seen for the trace and the indicator reported with
                    // it.
                    if (level > detail.getHealthlevel()) {
                        detail.setHealthlevel(level);
                        detail.setIndicatorType(mainIndicator);
                    }
                    //modify healthDispatch
                    ahead.setHealthDispatch((int) (detail.getEndTimestamp() - detail.getBeginTimestamp()) % 100);
                }
            }
        } catch (Exception e) {
            logger.error("query history unhealth detail failed", e);
            throw new RuntimeException("ClickHouse query failed", e);
        }
        return ls;
    }

    /**
     * Opens a new connection per call, with the driver loaded by class name and used directly.
     * Callers close it through try-with-resources.
     */
    public static Connection getDBConnection() throws Exception {
        Properties prop = getDBProperties();
        prop.setProperty("connectTimeout", String.valueOf(TIMEOUT_DEFAULT));
        prop.setProperty("socketTimeout", String.valueOf(TIMEOUT_DEFAULT));
        prop.setProperty("initialTimeout", String.valueOf(TIMEOUT_DEFAULT));


        Driver driver = (Driver) Class.forName(prop.getProperty("driverClassName")).newInstance();
        return driver.connect(prop.getProperty("url"), prop);
    }

    private static Properties getDBProperties() {
        // The property holds properties-format text; an empty or missing value raises KDException
        // before any parsing.
        String property = System.getProperty("apm.gov.clickhouse.config");
        if (StringUtils.isEmpty(property)) {
            throw new KDException(BosErrorCode.bOS, "apm.gov.clickhouse.config is null!");
        }
        Properties p = new Properties();
        StringReader sr = new StringReader(property);
        try {
            p.load(sr);
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.bOS, "load apm.gov.clickhouse.config error!");
        }
        String ip = p.getProperty(IP);
        String port = p.getProperty(PORT);
        String username = p.getProperty(UNAME);
        String password = p.getProperty(PD);
        // Credentials are stored encoded and decoded here. A missing one stays null, and
        // Properties.setProperty then throws NullPointerException.
        username = getEncrypterStr(username);
        password = getEncrypterStr(password);
        String db = p.getProperty(DATABASE);
        String schema = p.getProperty(SCHEMA);
        Properties prop = new Properties();
        // A comma in ip switches to cluster mode with the URL a,b:p for hosts a,b and port p. A
        // missing ip throws NullPointerException, and a non-numeric port throws
        // NumberFormatException.
        boolean isCluster = ip.contains(",");
        String clusterDbUrl = isCluster ? ip + ":" + port : null;
        DBConfig dbc = DBConfig.of(DBType.ClickHouse, ip, Integer.parseInt(port), db, schema, isCluster, clusterDbUrl);
        // The driver class name and the native URL both come from the platform's ClickHouse
        // adaptation.
        DataSourceURLCreator dataSourceURLCreator = DatabaseAdaptationFactorys.getFactory().getDataSourceURLCreator(dbc.getDBType());
        String driverClassName = dataSourceURLCreator.getNativeDriverClassName();
        String url = dataSourceURLCreator.createNativeConnectionURL(dbc);
        prop.setProperty("driverClassName", driverClassName);
        prop.setProperty("url", url);
        prop.setProperty("user", username);
        prop.setProperty("password", password);
        return prop;
    }

    /**
     * Decodes only non-null input; null passes through unchanged.
     */
    private static String getEncrypterStr(String str) {
        if (str != null) {
            str = Encrypters.decode(str);
        }
        return str;
    }

}
