/*
 * Checks each HealthQuery job against the fixed rows that HealthQueryExample.prepare() inserts
 * once for the class, and checks that a missing ClickHouse config is refused with a KDException.
 * The tests only read data, so they share the same rows. The config test clears a system property
 * and puts it back in finally, so the other tests can still connect.
 */
package kd.bos.mservice.monitor.query;

import kd.bos.exception.KDException;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static kd.bos.mservice.monitor.query.HealthQueryExample.BASE;
import static kd.bos.mservice.monitor.query.HealthQueryExample.MINUTE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The jobs through HealthQuery on the ClickHouse stand-in, over the reports that
 * HealthQueryExample.prepare() inserts in the minutes after BASE.
 */
public class HealthQueryTest {
    private static final Date FROM = new Date(BASE);
    private static final Date TO = new Date(BASE + 3 * MINUTE);

    @BeforeClass
    public static void prepare() throws Exception {
        // Runs once for the class, and the store keeps the rows for the JVM's life, so no test
        // inserts its own.
        HealthQueryExample.prepare();
    }

    @Test
    public void applicationHealthHoldsEachNodesLevelInItsMinute() {
        Map<String, TotalAppHealthData> health = HealthQuery.queryHistoryApplicationHealth(FROM, TO);
        assertEquals(2, health.size());
        List<HistoryAppHealthData> order = health.get("order").getHistoryAppHealthDatas();
        // Slots run from BASE through TO inclusive, one a minute, so minutes 0, 1, 2 and 3 make
        // four.
        assertEquals(4, order.size());
        assertEquals(BASE + MINUTE, order.get(1).getTime());
        Map<String, String> levels = new HashMap<>();
        levels.put("order-1", "1");
        levels.put("order-2", "0");
        // Levels come back as strings; at minute 1, order-1 reported 1 and order-2 reported 0.
        assertEquals(levels, order.get(1).getHealthLevels());
        // pay-1's only row, at minute 2, lands in slot 2.
        assertEquals(Collections.singletonMap("pay-1", "1"), health.get("pay").getHistoryAppHealthDatas().get(2).getHealthLevels());
    }

    @Test
    public void unhealthDetailListsOnlyUnhealthyReportsNewestFirstWithIndicatorPrefixesCut() {
        List<NodehealthDetailInfo> details = HealthQuery.queryHistoryUnhealthDetail("order", null, FROM, TO);
        // Of order's four rows, only order-1's minutes 1 and 2 are at level 1 or above, so the two
        // level-0 rows are left out.
        assertEquals(2, details.size());
        NodehealthDetailInfo newest = details.get(0);
        assertEquals("order-1", newest.getInstanceId());
        // The timestamp is the epoch milliseconds as text, here of the minute-2 row, which sorts
        // first.
        assertEquals(String.valueOf(BASE + 2 * MINUTE), newest.getTimestamp());
        // The stored key indicator.level.cpu comes back as plain cpu.
        assertEquals(Collections.singletonMap("cpu", 2), newest.getUnhealthIndicatorLevel());
        assertEquals(Collections.singletonMap("cpu", "cpu 98%"), newest.getUnhealthIndicatorDesc());
        assertEquals(1, details.get(1).getNodeHealthLevel());
    }

    @Test
    public void unhealthDetailReturnsNormalReportsOnlyForAnInstanceWhichGoesBeforeTheApp() {
        // With an instance given, that instance's rows come back even though the app named is pay.
        List<NodehealthDetailInfo> all = HealthQuery.queryHistoryUnhealthDetail("pay", "order-2", FROM, TO, true);
        assertEquals(1, all.size());
        assertEquals("order-2", all.get(0).getInstanceId());
        assertTrue(all.get(0).isHealth());
        try {
            // Asking for normal rows with a null instance is refused with the message checked
            // below.
            HealthQuery.queryHistoryUnhealthDetail("order", null, FROM, TO, true);
            fail("normal reports returned without an instance");
        } catch (RuntimeException e) {
            assertEquals("must query a instance for all health", e.getMessage());
        }
    }

    @Test
    public void assistDiagnoseSnapsToTheNextStoredTime() {
        Map<Long, HealthAssistDiagnoseData> assist = HealthQuery.queryAssistDiagnose("order-1", BASE + MINUTE / 2);
        // Thirty seconds has no row of its own, so the next stored time, minute 1, is chosen.
        assertEquals(Collections.singleton(BASE + MINUTE), assist.keySet());
        Map<String, List<String>> messages = assist.get(BASE + MINUTE).getAssistDiagnoseDatas();
        assertEquals(2, messages.size());
        // Each message is prefixed by its row's xAxis, a space and a newline.
        assertEquals(Collections.singletonList("2026-01-01 00:01 \n3 full gc in a minute"), messages.get("gc"));
    }

    @Test
    public void assistDiagnoseElseTakesTheLastStoredTimeBefore() {
        // Minute 10 is past every row, so the last stored time before it, minute 2, is taken.
        Map<Long, HealthAssistDiagnoseData> assist = HealthQuery.queryAssistDiagnose("order-1", BASE + 10 * MINUTE);
        assertEquals(Collections.singleton(BASE + 2 * MINUTE), assist.keySet());
        assertEquals(Collections.singletonList("2026-01-01 00:02 \npool busy: 180 of 200 threads"),
                assist.get(BASE + 2 * MINUTE).getAssistDiagnoseDatas().get("thread"));
    }

    @Test
    public void unhealthInfoSummarisesEachAppsHealthTraces() {
        List<AppUnhealthHead> heads = HealthQuery.queryAppHealthUnhealthInfo(FROM, TO);
        assertEquals(2, heads.size());
        assertEquals("order", heads.get(0).getAppName());
        // The two trace-1 rows of order-1 form one detail spanning minutes 1 to 2 at the higher
        // level, 2; rows without a trace form none.
        assertEquals(1, heads.get(0).getUnhealthDetails().size());
        AppUnhealthDetail trace = heads.get(0).getUnhealthDetails().get(0);
        assertEquals("order-1", trace.getInstanceId());
        assertEquals("2026-01-01 00:01", trace.getBegin());
        assertEquals("2026-01-01 00:02", trace.getEnd());
        assertEquals(2, trace.getHealthlevel());
        assertEquals("[ACTION]restart", trace.getIndicatorType());
        // [ACTION]restart adds restart after automatic recovery, while pay's plain cpu indicator
        // gives automatic recovery alone.
        assertEquals("automatic recovery,restart", trace.getRecoveryType());
        assertEquals("pay", heads.get(1).getAppName());
        assertEquals("automatic recovery", heads.get(1).getUnhealthDetails().get(0).getRecoveryType());
    }

    @Test
    public void missingClickhouseConfigIsRefused() throws Exception {
        // clearProperty returns the old value, which finally puts back so later tests still
        // connect.
        String config = System.clearProperty("apm.gov.clickhouse.config");
        try {
            HealthQueryClickhouseImpl.getDBConnection();
            fail("connected without apm.gov.clickhouse.config");
        } catch (KDException e) {
            assertEquals("apm.gov.clickhouse.config is null!", e.getMessage());
        } finally {
            System.setProperty("apm.gov.clickhouse.config", config);
        }
    }
}
