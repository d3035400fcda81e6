/*
 * Fills the ClickHouse health store with a few sample reports, runs each HealthQuery job over them
 * and prints the answers as JSON, then shows OOMStatusIndicator turning unhealthy once a thread
 * dies of OutOfMemoryError. prepare() must run before any query. It sets the system properties
 * that name the storage type, the cluster and the connection settings, creates the tables from the
 * schema resource and inserts the rows. HealthQueryTest calls the same prepare(), so its expected
 * counts follow from the rows inserted here.
 */
package kd.bos.mservice.monitor.query;

import com.alibaba.fastjson.JSON;
import kd.bos.mservice.memory.indicator.OOMStatusIndicator;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;
import java.util.Date;
import java.util.Scanner;

/**
 * Runs every job on the ClickHouse stand-in of stubs/. It does the platform's part first: the
 * system properties, the tables from the shipped schema and a few reported rows.
 */
public class HealthQueryExample {
    /** 2026-01-01 00:00 UTC; the rows are reported in the minutes after it. */
    public static final long BASE = 1767225600000L;
    /**
     * insert() places each row a whole number of minutes after BASE, so minute 2 gives BASE +
     * 120000 ms.
     */
    public static final long MINUTE = 60 * 1000L;

    public static void main(String[] args) throws Exception {
        prepare();
        Date from = new Date(BASE);
        // Three minutes after BASE, so the window covers every inserted row; those rows fall in
        // minutes 0 to 2.
        Date to = new Date(BASE + 3 * MINUTE);
        print("queryHistoryApplicationHealth", HealthQuery.queryHistoryApplicationHealth(from, to));
        print("queryHistoryUnhealthDetail of app order", HealthQuery.queryHistoryUnhealthDetail("order", null, from, to));
        print("queryHistoryUnhealthDetail of order-2, normal rows too", HealthQuery.queryHistoryUnhealthDetail("order", "order-2", from, to, true));
        // Half a minute after BASE, which falls between stored times; HealthQueryTest shows the
        // answer is the one stored at minute 1.
        print("queryAssistDiagnose of order-1 at 00:00:30", HealthQuery.queryAssistDiagnose("order-1", BASE + MINUTE / 2));
        print("queryAppHealthUnhealthInfo", HealthQuery.queryAppHealthUnhealthInfo(from, to));
        print("queryHistoryTps", HealthQuery.queryHistoryTps("order", from, to));

        // Made before the thread below dies, because per OOMStatusIndicatorTest loading this class
        // is what puts its uncaught-exception handler in place.
        OOMStatusIndicator indicator = new OOMStatusIndicator();
        System.out.println("OOMStatusIndicator unhealthy: " + indicator.isUnHealth());
        // No Java array can hold Integer.MAX_VALUE elements, so the allocation throws
        // OutOfMemoryError and the uncaught error ends the thread.
        Thread thread = new Thread(() -> System.out.println(new long[Integer.MAX_VALUE].length));
        thread.start();
        // join() returns only after the dying thread's uncaught-exception handler has run, so the
        // check below sees the recorded error.
        thread.join();
        // desc() carries the stack trace after its first line, so only that first line is printed.
        System.out.println("after a thread died of OutOfMemoryError: " + indicator.isUnHealth()
                + ", " + indicator.desc().split("\n")[0]);
    }

    public static void prepare() throws Exception {
        System.setProperty("apm.gov.invoke.report.storage.type", "clickhouse");
        System.setProperty("clusterName", "example");
        // The settings are newline-separated key=value pairs, with the user name and password
        // given Base64-encoded.
        System.setProperty("apm.gov.clickhouse.config", "ip=localhost\nport=8123\ndatabase=apm\nusername="
                + base64("default") + "\npassword=" + base64("secret"));
        String schema;
        try (InputStream in = HealthQueryExample.class.getResourceAsStream("/healthquery-schema.sql")) {
            // The \A delimiter makes the whole stream one token; a missing resource gives a null
            // stream and the Scanner fails.
            schema = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        try (Connection connection = HealthQueryClickhouseImpl.getDBConnection()) {
            // Statements run one at a time, and the empty piece after a final ';' is skipped
            // below.
            for (String sql : schema.replace("{clusterName}", "example").split(";")) {
                if (!sql.trim().isEmpty()) {
                    try (Statement statement = connection.createStatement()) {
                        statement.execute(sql);
                    }
                }
            }
            // Each map literal gives the row a single cpu entry in each of the two indicator maps.
            PreparedStatement health = connection.prepareStatement("INSERT INTO example_apm_nodehealth_target"
                    + " (appName, instanceId, xAxis, timestamp, nodeHealthLevel, healthtrace, worstIndicator,"
                    + " indicator_level, indicator_desc)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?, {'indicator.level.cpu': ?}, {'indicator.desc.cpu': ?})");
            PreparedStatement assist = connection.prepareStatement("INSERT INTO example_apm_assistdiagnose_target"
                    + " (appName, instanceId, xAxis, timestamp, assistType, message) VALUES (?, ?, ?, ?, ?, ?)");
            // nodeHealthLevel, healthtrace, worstIndicator, then the cpu indicator's level and desc
            insert(health, "order", "order-1", 0, 0, null, null, "0", "cpu 20%");
            insert(health, "order", "order-1", 1, 1, "trace-1", "cpu", "1", "cpu 85%");
            // HealthQueryTest expects this [ACTION] form of worstIndicator to come back with
            // restart in its recovery type.
            insert(health, "order", "order-1", 2, 2, "trace-1", "[ACTION]restart", "2", "cpu 98%");
            // order-2's only row is at level 0, so it shows up only where normal rows are asked
            // for.
            insert(health, "order", "order-2", 1, 0, null, null, "0", "cpu 10%");
            insert(health, "pay", "pay-1", 2, 1, "trace-2", "cpu", "1", "cpu 90%");
            // assistType, message
            insert(assist, "order", "order-1", 1, "thread", "pool busy: 200 of 200 threads");
            insert(assist, "order", "order-1", 1, "gc", "3 full gc in a minute");
            insert(assist, "order", "order-1", 2, "thread", "pool busy: 180 of 200 threads");
        }
    }

    /**
     * Inserts a row reported in the given minute after BASE: appName, instanceId, xAxis and
     * timestamp, then the rest of the table's values.
     */
    private static void insert(PreparedStatement statement, String appName, String instanceId, int minute,
                               Object... rest) throws SQLException {
        statement.setString(1, appName);
        statement.setString(2, instanceId);
        // The minute is zero-padded to two digits to match the xAxis text that the queries return;
        // values past 59 would not form a valid time.
        statement.setString(3, String.format("2026-01-01 00:%02d", minute));
        statement.setLong(4, BASE + minute * MINUTE);
        for (int i = 0; i < rest.length; i++) {
            // The remaining values bind from parameter 5 on, in the order the INSERT lists its
            // columns.
            statement.setObject(5 + i, rest[i]);
        }
        statement.executeUpdate();
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static void print(String job, Object result) {
        System.out.println(job + ": " + JSON.toJSONString(result));
    }
}
