/*
 * Each test saves union push UP01 and listener L01 through listen, then audits a receipt and
 * inspects the stored inbound bills, attachments and monitor logs. Receipt R3 (id 103) with two
 * rows and one attachment, and conversion rule 32, whose source entry yields no target bill, are
 * loaded before each test. pushedInbound and monitorLog first assert that exactly one record
 * exists, then return its fields.
 */
package kd.mpscmm.msisv.isomorphism.core.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.mpscmm.msisv.isomorphism.HostTestSupport;

import org.junit.Before;
import org.junit.Test;

/**
 * Engine and simple push (no relation object): a listened audit converts the receipt through the
 * conversion rule into an audited inbound bill, sync or after commit, behind the listener's filters.
 */
public class SimplePushEngineTest extends HostTestSupport {

    @Before
    public void receiptWithTwoRowsAndAnAttachment() {
        load("{'data': {'demo_receipt': [{'id': 103, 'billno': 'R3', 'billstatus': 'B', 'org': 1, 'currency': 61,"
                + " 'billentry': [{'id': 1031, 'material': 11, 'unit': 21, 'qty': 12, 'price': 10, 'amount': 120},"
                + " {'id': 1032, 'material': 12, 'unit': 21, 'qty': 3, 'price': 5, 'amount': 15}]}],"
                + " 'bos_attachment': [{'id': 91, 'billtype': 'demo_receipt', 'billid': 103, 'panel': 'attachmentpanel',"
                + " 'name': 'note.pdf', 'url': '/files/note.pdf'}],"
                + " 'botp_convertrule': [{'id': 32, 'number': 'NOROWS', 'sourceentity': 'demo_receipt', 'sourceentry': 'noentry',"
                + " 'targetentity': 'demo_inbound', 'targetentry': 'billentry', 'fieldmap': [{'targetfield': 'qty', 'sourcefield': 'qty'}]}]}}");
    }

    /** UP01 of the demo (rule given), and a listener on demo_receipt / audit keeping R3: qty > 10 and billno 'R3'. */
    private static void listen(boolean sync, long rule) {
        // The push converts receipts to inbound bills through the given rule, then submits and
        // audits each new bill in entry order.
        op("msisv_unionpush", "save", map("{'id': 51, 'number': 'UP01', 'name': '收货生成入库', 'enable': true,"
                + " 'monitorobj': 'demo_receipt', 'srcbill': 'demo_receipt', 'tarbill': 'demo_inbound', 'botprule': " + rule + ","
                + " 'isinvorelateobj': false, 'operateentry': [{'operation': 'submit'}, {'operation': 'audit'}]}"));
        Map<String, Object> listener = map("{'number': 'L01', 'name': '收货审核监听', 'enable': true, 'monitorobj': 'demo_receipt',"
                + " 'monitoroperation': 'audit', 'operationname': '审核', 'issync': " + sync + ","
                + " 'actionentry': [{'type': 'A', 'pushaction': 51}]}");
        // The filter JSON and formula are put after map, so map's quote conversion does not
        // rewrite their double quotes or the single-quoted 'R3' literal.
        listener.put("filterjson_tag", "{\"filterRow\":[{\"fieldName\":\"billentry.qty\",\"compareType\":\">\",\"value\":10}]}");
        listener.put("filterformula_tag", "billno == 'R3'");
        assertEquals(true, op("msisv_ecologicmonitor", "save", listener).get("success"));
    }

    /** The one monitor log's [billid, isfinish, issuccess, log_tag]. */
    private static List<Object> monitorLog() {
        List<Map<String, Object>> logs = show("msisv_monitorlog");
        // Asserting a single log makes a test fail when a listener writes none or several.
        assertEquals(1, logs.size());
        Map<String, Object> log = logs.get(0);
        return Arrays.asList(log.get("billid"), log.get("isfinish"), log.get("issuccess"), log.get("log_tag"));
    }

    /** The one inbound bill: audited, both receipt rows mapped and linked, the attachment copied. */
    private static Object pushedInbound() {
        List<Map<String, Object>> inbounds = show("demo_inbound");
        assertEquals(1, inbounds.size());
        Map<String, Object> inbound = inbounds.get(0);
        assertEquals("C", inbound.get("billstatus"));
        StringBuilder rows = new StringBuilder();
        for (Map<String, Object> row : (List<Map<String, Object>>) inbound.get("billentry")) {
            // Each inbound row's first link row points back to the receipt (sbillid) and to its
            // source row (sid).
            Map<String, Object> link = ((List<Map<String, Object>>) row.get("billentry_lk")).get(0);
            rows.append(row.get("material")).append('/').append(row.get("qty")).append('/').append(row.get("price"))
                    .append('/').append(row.get("amount")).append('<').append(link.get("billentry_lk_sbillid"))
                    .append('/').append(link.get("billentry_lk_sid")).append(' ');
        }
        // Each row reads material/qty/price/amount<source bill/source row, e.g.
        // 11/12/10/120<103/1031.
        assertEquals("11/12/10/120<103/1031 12/3/5/15<103/1032 ", rows.toString());
        // Index 1 is the copy, stored after receipt attachment 91.
        Map<String, Object> copied = show("bos_attachment").get(1);
        assertEquals(Arrays.asList("demo_inbound", inbound.get("id"), "note.pdf"),
                Arrays.asList(copied.get("billtype"), copied.get("billid"), copied.get("name")));
        return inbound.get("id");
    }

    @Test
    public void auditingTheListenedReceiptPushesAnAuditedInboundBill() {
        listen(true, 31);
        Map<String, Object> engine = engineResult(op("demo_receipt", "audit", 103));
        Object inboundId = pushedInbound();
        // The sync engine result lists the new inbound id under success.
        assertEquals("[{entityType=demo_inbound, billIds=[" + inboundId + "]}]", String.valueOf(engine.get("success")));
        assertEquals(Arrays.asList(103L, true, true, ""), monitorLog());
    }

    @Test
    public void asyncListenerPushesTheSameBillAfterTheTransactionCommits() {
        listen(false, 31);
        // The audit runs inside an open transaction, so the async push waits for the commit:
        // success is empty and no inbound bill exists inside the block.
        try (TXHandle outer = TX.required("test")) {
            assertEquals(Collections.emptyList(), engineResult(op("demo_receipt", "audit", 103)).get("success"));
            assertTrue(show("demo_inbound").isEmpty());
        }
        // Closing the handle at the end of the try block commits, after which the push has run.
        pushedInbound();
        assertEquals(Arrays.asList(103L, true, true, ""), monitorLog());
    }

    @Test
    public void filterConditionSkipsTheListenerAndFilterFormulaPushesNothing() {
        listen(true, 31);
        op("demo_receipt", "audit", 102); // R2, qty 5: the condition excludes it
        // A bill excluded by the filter condition writes no monitor log at all.
        assertTrue(show("msisv_monitorlog").isEmpty());
        op("demo_receipt", "audit", 101); // R1, qty 12: the condition keeps it, the formula excludes it
        // A bill that passes the condition but fails the formula is still logged as finished and
        // successful, yet nothing is pushed.
        assertEquals(Arrays.asList(101L, true, true, ""), monitorLog());
        assertTrue(show("demo_inbound").isEmpty());
    }

    @Test
    public void conversionWithoutTargetFailsTheSyncPipelineAndItsLog() {
        listen(true, 32);
        // Rule 32 yields no target bill; the error reaches the engine's fail list, prefixed with
        // the push number, and the monitor log.
        Map<String, Object> engine = engineResult(op("demo_receipt", "audit", 103));
        String error = "单据转换未生成目标单。";
        assertEquals(Collections.singletonList("联合下推“UP01”执行失败。" + error), engine.get("fail"));
        assertEquals(Arrays.asList(103L, true, false, error), monitorLog());
        assertTrue(show("demo_inbound").isEmpty());
    }
}
