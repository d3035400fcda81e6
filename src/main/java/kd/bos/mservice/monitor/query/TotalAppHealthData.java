/*
 * Holds one app's health over time as a list of one-minute slots, filled by index from report
 * timestamps. initHistoryAppHealthDatas must run first, because before it getHistoryAppHealthData
 * finds no slot and answers null.
 */
package kd.bos.mservice.monitor.query;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TotalAppHealthData {
    private static final long MINUTE = 60 * 1000L;

    private String appName;
    private List<HistoryAppHealthData> historyAppHealthDatas = new ArrayList<>();

    public TotalAppHealthData(String appName) {
        this.appName = appName;
    }

    /**
     * Prepares one slot a minute, from the minute that holds from through to.
     */
    public void initHistoryAppHealthDatas(Date from, Date to) {
        historyAppHealthDatas.clear();
        // The start is floored to its minute, so from = BASE + 90 s gives a first slot at BASE +
        // 60 s. to is inclusive, so BASE to BASE + 3 min makes four slots. clear() lets a repeated
        // call replace the slots.
        for (long time = from.getTime() / MINUTE * MINUTE; time <= to.getTime(); time += MINUTE) {
            historyAppHealthDatas.add(new HistoryAppHealthData(time));
        }
    }

    /**
     * The slot that holds the timestamp in milliseconds, or null outside the slots.
     */
    public HistoryAppHealthData getHistoryAppHealthData(long timestamp) {
        if (historyAppHealthDatas.isEmpty() || timestamp < historyAppHealthDatas.get(0).getTime()) {
            return null;
        }
        // Slots are exactly a minute apart, so the index is the minute difference: BASE + 150 s
        // against a first slot at BASE gives 2.
        long index = (timestamp - historyAppHealthDatas.get(0).getTime()) / MINUTE;
        return index < historyAppHealthDatas.size() ? historyAppHealthDatas.get((int) index) : null;
    }

    public String getAppName() {
        return appName;
    }

    public List<HistoryAppHealthData> getHistoryAppHealthDatas() {
        return historyAppHealthDatas;
    }
}
