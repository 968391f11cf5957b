/*
 * Runs the monitor status task in the host and reports which listeners and which schedule remain
 * enabled. The scenario loads pushes 61 and 62, with a push record only for 61, plus one enabled
 * schedule. listener adds an enabled listener with a preset flag and one push action, and start
 * stores the task's start date. task() runs the task and returns the enabled listener ids followed
 * by the enabled schedule id.
 */
package kd.mpscmm.msisv.isomorphism.task;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import kd.mpscmm.msisv.isomorphism.HostTestSupport;

import org.junit.Before;
import org.junit.Test;

public class IsvMonitorStatusUpdateTaskTest extends HostTestSupport {

    @Before
    public void scenario() {
        load("{'data': {'msisv_unionpush': [{'id': 61, 'number': 'UP1'}, {'id': 62, 'number': 'UP2'}],"
                + " 'msisv_unionpush_record': [{'id': 81, 'unionpush': 61}],"
                + " 'sch_schedule': [{'id': '5G502S2XO/+W', 'enable': true}]}}");
    }

    private static void listener(long id, boolean preset, long push) {
        load("{'data': {'msisv_ecologicmonitor': [{'id': " + id + ", 'number': 'L" + id + "', 'enable': true,"
                + " 'ispreset': " + preset + ", 'actionentry': [{'type': 'A', 'pushaction': " + push + "}]}]}}");
    }

    private static Calendar midnight() {
        // Midnight today is the value the task stores on its first run, so the comparison below
        // can be exact.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    private static void start(Calendar day) {
        load("{'data': {'im_invdbparam': [{'id': 91, 'key': 'isv_stat_tk_start', 'value': '"
                + day.getTimeInMillis() + "'}]}}");
    }

    private static String task() {
        run(Arrays.asList("task", IsvMonitorStatusUpdateTask.class.getName()));
        // Listener ids come first and the schedule id last, each followed by a space, e.g. "1 2
        // 5G502S2XO/+W ".
        return enabled("msisv_ecologicmonitor") + enabled("sch_schedule");
    }

    private static String enabled(String entity) {
        StringBuilder ids = new StringBuilder();
        for (Map<String, Object> record : show(entity)) {
            ids.append(Boolean.TRUE.equals(record.get("enable")) ? record.get("id") + " " : "");
        }
        return ids.toString();
    }

    @Test
    public void firstRunStoresTheDayThenDisablesListenersThatNeverPushedAndThePlan() {
        listener(1, true, 61);
        listener(2, true, 62);
        // On the first run with no stored start, the task only stores today and disables nothing.
        assertEquals("1 2 5G502S2XO/+W ", task());
        List<Map<String, Object>> stored = show("im_invdbparam");
        assertEquals(1, stored.size());
        assertEquals("isv_stat_tk_start", stored.get(0).get("key"));
        assertEquals(String.valueOf(midnight().getTimeInMillis()), stored.get(0).get("value"));

        Calendar fourMonthsBack = midnight();
        fourMonthsBack.add(Calendar.MONTH, -4);
        // Rewrites the same parameter with a start four months back. Listener 2 (preset, push 62
        // with no record) and the plan are disabled, while listener 1, whose push has a record,
        // stays.
        load("{'data': {'im_invdbparam': [{'id': " + stored.get(0).get("id") + ", 'key': 'isv_stat_tk_start',"
                + " 'value': '" + fourMonthsBack.getTimeInMillis() + "'}]}}");
        assertEquals("1 ", task());
    }

    @Test
    public void waitsUpToThreeMonthsAndWorksTheDayAfter() {
        listener(2, true, 62);
        Calendar today = midnight();
        Calendar start = midnight();
        // A start exactly three months back is still inside the waiting period, so nothing
        // changes.
        start.add(Calendar.MONTH, -3);
        Calendar back = (Calendar) start.clone();
        back.add(Calendar.MONTH, 3);
        if (back.before(today)) {
            // month ends clamp: the last start whose third month does not reach before today
            start.add(Calendar.DATE, 1);
        }
        start(start);
        assertEquals("2 5G502S2XO/+W ", task());
        // One day earlier the period is over: the listener and the plan are both disabled.
        start.add(Calendar.DATE, -1);
        start(start);
        assertEquals("", task());
    }

    @Test
    public void withNoPresetListenerToDisableOnlyThePlanIsDisabled() {
        // A listener that is not preset is never disabled, so only the plan goes.
        listener(2, false, 62);
        Calendar start = midnight();
        start.add(Calendar.MONTH, -4);
        start(start);
        assertEquals("2 ", task());
        // a preset listener that pushed: still nothing to disable but the plan
        listener(1, true, 61);
        // Reloading the scenario re-enables the plan. Listener 1's push has a record, so both
        // listeners stay and the plan is disabled again.
        scenario();
        assertEquals("2 1 ", task());
    }
}
