/*
 * Runs the whole union push through host operations and checks what it leaves behind. savePush
 * takes the push config and listener from the demo run file, overrides the number, monitored
 * object and id, and saves both. Auditing a receipt, or an order for UP03, then triggers the
 * engine. Each test reads back the inbound bills, their link rows, the push records, the
 * serial-number relations and the monitor log through show. A save that fails or a validator that
 * refuses is expected to stop the push as a whole.
 */
package kd.mpscmm.msisv.isomorphism.core.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.host.Json;
import kd.bos.host.Plugins;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.mpscmm.msisv.isomorphism.HostTestSupport;
import kd.mpscmm.msisv.isomorphism.common.consts.MonitorResultLogConst;

import org.junit.Test;

/**
 * Union push with the order as relation object: the demo's UP02 (receipt -> inbound, match on material,
 * inbound order number <- order bill number, amount split in proportion, serial numbers, row links),
 * listened on the receipt (listener push) or, as UP03, on the order (relation push).
 */
public class UnionPushTest extends HostTestSupport {

    /** Saves the demo run's UP02 (as number/id when monitored on the order) and a listener on its bill. */
    private static void savePush(String monitored, String number, int id) throws IOException {
        List<List<Object>> run;
        // The fourth element of the second run entry holds the push record, and that of the third
        // entry holds the listener record.
        try (InputStream in = new FileInputStream("examples/demo.json")) {
            run = (List<List<Object>>) Json.readMap(in).get("run");
        }
        Map<String, Object> push = (Map<String, Object>) run.get(1).get(3);
        Map<String, Object> listener = (Map<String, Object>) run.get(2).get(3);
        // putAll overwrites only the given keys. For example, savePush("demo_receipt", "UP02", 52)
        // yields push 52 and a listener L52 whose single type A action points at push 52.
        push.putAll(map("{'number': '" + number + "', 'monitorobj': '" + monitored + "', 'id': " + id + "}"));
        listener.putAll(map("{'number': 'L" + id + "', 'monitorobj': '" + monitored + "', 'actionentry': [{'type': 'A', 'pushaction': " + id + "}]}"));
        // Both saves must succeed, because otherwise the later audits would trigger no engine and
        // every assertion would fail for the wrong reason.
        assertEquals(true, op("msisv_unionpush", "save", push).get("success"));
        assertEquals(true, op("msisv_ecologicmonitor", "save", listener).get("success"));
    }

    /** The values of a field over rows, joined with commas. */
    private static String col(List<Map<String, Object>> rows, String key) {
        List<Object> values = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            values.add(row.get(key));
        }
        // List.toString gives "[10, 2]", and the regex strips the brackets and spaces to leave
        // "10,2". Values that contain spaces lose them too.
        return values.toString().replaceAll("[\\[\\] ]", "");
    }

    private static List<Map<String, Object>> rowsOf(Map<String, Object> bill) {
        return (List<Map<String, Object>>) bill.get("billentry");
    }

    private static Map<String, Object> lastLog() {
        List<Map<String, Object>> logs = show("msisv_monitorlog");
        // Takes the last record in show order, and throws if there are no logs.
        return logs.get(logs.size() - 1);
    }

    @Test
    public void listenerPushSplitsTheReceiptOverTheOrderRowsAndAssignsLinksRecordsAndCarriesSerialNumbers() throws IOException {
        savePush("demo_receipt", "UP02", 52);
        // A success list of size one means the audit produced exactly one target bill.
        assertEquals(1, ((List<?>) engineResult(op("demo_receipt", "audit", 101)).get("success")).size());
        List<Map<String, Object>> bills = show("demo_inbound");
        assertEquals(1, bills.size());
        assertEquals("C", bills.get(0).get("billstatus"));
        List<Map<String, Object>> rows = rowsOf(bills.get(0));
        // The receipt's quantity is split over the two matching order rows as 10 and 2, and
        // amounts follow as 100 and 20. Both rows take the order number O1.
        assertEquals("10,2", col(rows, "qty"));
        assertEquals("100,20", col(rows, "amount"));
        assertEquals("O1,O1", col(rows, "orderno"));
        // The table id of the order's entry is what the relation-side link row must name as its
        // source table.
        long orderEntryTable = ConvertMetaServiceHelper.loadTableDefine("demo_order", "billentry").getTableId();
        for (int i = 0; i < 2; i++) {
            List<Map<String, Object>> links = (List<Map<String, Object>>) rows.get(i).get("billentry_lk");
            // Each target row has two link rows, the first to receipt entry 1011 and the second to
            // order entry 2011 + i, so row 0 links 2011 and row 1 links 2012.
            assertEquals("1011," + (2011 + i), col(links, "billentry_lk_sid"));
            assertEquals(orderEntryTable, ((Number) links.get(1).get("billentry_lk_stableid")).longValue());
        }
        List<Map<String, Object>> records = show("msisv_unionpush_record");
        // One record per target row, each holding the source, relation and target entry ids in
        // target-row order.
        assertEquals("1011,1011", col(records, "srcentryid"));
        assertEquals("2011,2012", col(records, "relentryid"));
        assertEquals(col(rows, "id"), col(records, "tgtentryid"));
        // The second serial relation record is the one this push created; the first is already
        // there before any push.
        List<Map<String, Object>> sn = show("sbs_billsnrelation").subList(1, 2);
        // The copy names the inbound bill and its first row, and carries quantity 2 and serial
        // numbers SN-001 and SN-002.
        assertEquals("demo_inbound," + rows.get(0).get("id") + ",2,SN-001,SN-002",
                col(sn, "billtype") + "," + col(sn, "entryid") + "," + col(sn, "qty") + "," + col((List<Map<String, Object>>) sn.get(0).get("entryentity"), "snnumber"));

        // M2 matches no order row: no bill, the log ends finished, with no error
        load("{'data': {'demo_receipt': [{'id': 109, 'billno': 'R9', 'billentry': [{'id': 1091, 'material': 12, 'unit': 21, 'qty': 5}]}]}}");
        op("demo_receipt", "audit", 109);
        assertEquals(1, show("demo_inbound").size());
        // Finding no match still ends the log as finished and successful, even though no bill was
        // made.
        assertEquals(Arrays.asList("R9", true, true),
                Arrays.asList(lastLog().get("billno"), lastLog().get("isfinish"), lastLog().get("issuccess")));
    }

    /** Refuses every record it is asked to save. */
    public static class RefuseSave extends AbstractOperationServicePlugIn {
        @Override
        public void onAddValidators(AddValidatorsEventArgs e) {
            // The validator adds an error for each entity it is given, so every save of the entity
            // this plug-in is attached to fails.
            e.addValidator(new AbstractValidator() {
                @Override
                public void validate() {
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        addErrorMessage(dataEntity, "refused");
                    }
                }
            });
        }
    }

    @Test
    public void aRefusedSerialNumberCopyFailsThePush() throws IOException {
        // Attaches the refusing plug-in to the serial-number relation save only, so only the
        // serial-number copy fails.
        Plugins.replace("sbs_billsnrelation", RefuseSave.class.getName(), Collections.singleton("save"));
        savePush("demo_receipt", "UP02", 52);
        Map<String, Object> result = engineResult(op("demo_receipt", "audit", 101));
        // The push reports no success and its failure text carries the validator's message. The
        // serial relation count stays at 1, so nothing from the push was kept.
        assertEquals(0, ((List<?>) result.get("success")).size());
        assertTrue(result.get("fail").toString().contains("refused"));
        assertEquals(1, show("sbs_billsnrelation").size());
    }

    @Test
    public void laterPushesTakeWhatIsLeftAndAFullyPushedReceiptPushesNothingMore() throws IOException {
        savePush("demo_receipt", "UP02", 52);
        // The bill ids of the first push are kept, so the repeat audit below can be compared
        // against them.
        Object r1Bill = ((List<Map<String, Object>>) engineResult(op("demo_receipt", "audit", 101)).get("success")).get(0).get("billIds");
        op("demo_receipt", "audit", 102);
        List<Map<String, Object>> bills = show("demo_inbound");
        // Receipt 102 pushes only what the order rows still have open, which gives one row of 3.
        assertEquals("3", col(rowsOf(bills.get(1)), "qty"));

        // Auditing 101 again returns the same bill ids. No new bill is made, and the records stay
        // at 3: two from 101 and one from 102.
        Map<String, Object> again = engineResult(op("demo_receipt", "audit", 101));
        assertEquals(r1Bill, ((List<Map<String, Object>>) again.get("success")).get(0).get("billIds"));
        assertEquals(2, show("demo_inbound").size());
        assertEquals(3, show("msisv_unionpush_record").size());
    }

    @Test
    public void pushedQuantityCountsAgainstTheOrderRowInTheOrderRowsUnit() throws IOException {
        // O2's row: 5 BOX of M2, 1 BOX = 2 PCS; receipts of 4, 9 and 1 PCS
        load("{'data': {'bd_measureunits': [{'id': 23, 'number': 'BOX', 'precision': 2, 'precisionaccount': 1}],"
                + "'bd_measureunitconv': [{'id': 92, 'material': 12, 'srcunit': 23, 'desunit': 21, 'numerator': 2, 'denominator': 1},"
                + " {'id': 93, 'material': 12, 'srcunit': 21, 'desunit': 23, 'numerator': 1, 'denominator': 2}],"
                + "'demo_order': [{'id': 202, 'billno': 'O2', 'billentry': [{'id': 2022, 'material': 12, 'unit': 23, 'qty': 5}]}],"
                + "'demo_receipt': [{'id': 103, 'billno': 'R3', 'billentry': [{'id': 1031, 'material': 12, 'unit': 21, 'qty': 4}]},"
                + " {'id': 104, 'billno': 'R4', 'billentry': [{'id': 1041, 'material': 12, 'unit': 21, 'qty': 9}]},"
                + " {'id': 105, 'billno': 'R5', 'billentry': [{'id': 1051, 'material': 12, 'unit': 21, 'qty': 1}]}]}}");
        savePush("demo_receipt", "UP02", 52);
        // Audits in id order: 4 PCS = 2 BOX of the 5. Of the 9 PCS, only the 3 BOX left (6 PCS)
        // are taken. The 1 PCS receipt finds nothing left and makes no bill.
        for (long id = 103; id <= 105; id++) {
            op("demo_receipt", "audit", id);
        }
        List<Map<String, Object>> bills = show("demo_inbound");
        assertEquals(2, bills.size());
        assertEquals("4 6", col(rowsOf(bills.get(0)), "qty") + " " + col(rowsOf(bills.get(1)), "qty"));
    }

    @Test
    public void relationPushSplitsTheMatchingReceiptsOverTheAuditedOrder() throws IOException {
        // O2 has 8 PCS of material 12, O3 is for material 13, and receipt R4 also has a material
        // 11 row that matches no order row.
        load("{'data': {'bd_materialinventoryinfo': [{'id': 13, 'number': 'M3', 'masterid': 13}],"
                + "'demo_order': [{'id': 202, 'billno': 'O2', 'billentry': [{'id': 2021, 'material': 12, 'unit': 21, 'qty': 8}]},"
                + " {'id': 203, 'billno': 'O3', 'billentry': [{'id': 2031, 'material': 13, 'unit': 21, 'qty': 4}]}],"
                + "'demo_receipt': [{'id': 103, 'billno': 'R3', 'org': 1, 'currency': 61, 'billentry': [{'id': 1031, 'material': 12, 'unit': 21, 'qty': 5, 'price': 10, 'amount': 50}]},"
                + " {'id': 104, 'billno': 'R4', 'org': 1, 'currency': 61, 'billentry': [{'id': 1042, 'material': 11, 'unit': 21, 'qty': 1}, {'id': 1041, 'material': 12, 'unit': 21, 'qty': 6, 'price': 10, 'amount': 60}]}]}}");
        // UP03 is monitored on the order, so auditing an order pulls the matching receipts in as
        // sources.
        savePush("demo_order", "UP03", 53);
        op("demo_order", "audit", 202);
        List<String> rows = new ArrayList<>();
        for (Map<String, Object> bill : show("demo_inbound")) {
            List<Map<String, Object>> row = rowsOf(bill);
            // For each bill this collects the row quantities, the order numbers and the bill ids
            // of the first row's links.
            rows.add(col(row, "qty") + " " + col(row, "orderno") + " " + col((List<Map<String, Object>>) row.get(0).get("billentry_lk"), "billentry_lk_sbillid"));
        }
        // R3 first in queue order: 5 of O2's 8, R4 the 3 left (not its M1 row)
        assertEquals(2, rows.size());
        // containsAll is used because the order of the bills is not fixed; each bill's first row
        // links both its receipt and O2.
        assertTrue(rows.containsAll(Arrays.asList("5 O2 103,202", "3 O2 104,202")));
        // A second audit of O2 finds nothing open and adds no bill.
        op("demo_order", "audit", 202);
        assertEquals(2, show("demo_inbound").size());

        // O3's material is on no receipt
        op("demo_order", "audit", 203);
        assertEquals(2, show("demo_inbound").size());
        // With no receipt row matching O3, the log is unsuccessful and its tag is the
        // relation-match-empty message.
        assertEquals(Arrays.asList("O3", false, MonitorResultLogConst.getRelMatchSrcEmptyMsg()),
                Arrays.asList(lastLog().get("billno"), lastLog().get("issuccess"), lastLog().get("log_tag")));
    }
}
