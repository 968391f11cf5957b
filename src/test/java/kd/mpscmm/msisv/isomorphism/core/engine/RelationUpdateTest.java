package kd.mpscmm.msisv.isomorphism.core.engine;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.mpscmm.msisv.isomorphism.HostTestSupport;
import kd.mpscmm.msisv.isomorphism.common.consts.MonitorResultLogConst;

import org.junit.Before;
import org.junit.Test;

/**
 * Relation update: an audited inbound bill (relation object) splits and fills the order rows it
 * matches by order number and material, saves the order, then runs the operations whose condition holds.
 */
public class RelationUpdateTest extends HostTestSupport {

    @Before
    public void ordersOfM3() {
        load("{'data': {'bd_materialinventoryinfo': [{'id': 13, 'number': 'M3', 'name': '物料三', 'masterid': 13}],"
                + " 'demo_order': [{'id': 203, 'billno': 'O3', 'billstatus': 'C', 'org': 1, 'currency': 61, 'billentry':"
                + " [{'id': 2031, 'material': 13, 'unit': 21, 'qty': 10, 'price': 10, 'amount': 100, 'receivedqty': 0}]},"
                + " {'id': 204, 'billno': 'O4', 'billstatus': 'C', 'org': 1, 'currency': 61, 'billentry':"
                + " [{'id': 2041, 'material': 13, 'unit': 21, 'qty': 3, 'price': 10, 'amount': 30, 'receivedqty': 0},"
                + " {'id': 2042, 'material': 13, 'unit': 21, 'qty': 5, 'price': 10, 'amount': 50, 'receivedqty': 0}]}]}}");
    }

    /** Update RU01 with the given operation rows, listened on demo_inbound / audit, synchronous. */
    private static void listen(String operations) {
        op("msisv_relateupdate", "save", map("{'id': 55, 'number': 'RU01', 'name': '入库更新订单', 'enable': true,"
                + " 'relateobj': 'demo_inbound', 'tarbill': 'demo_order', 'relateobjmainfieldkey': 'billentry.qty',"
                + " 'tarbillmainfieldkey': 'billentry.qty', 'matchentry': ["
                + "{'relateobjmatchfieldkey': 'billentry.orderno', 'tarbillmatchfieldkey': 'billno'},"
                + " {'relateobjmatchfieldkey': 'billentry.material', 'tarbillmatchfieldkey': 'billentry.material'}],"
                + " 'assignentry': [{'tarbillassignfieldkey': 'billentry.receivedqty', 'relateobjassignfieldkey': 'billentry.qty',"
                + " 'assignmethod': 'A'}, {'tarbillassignfieldkey': 'billentry.amount', 'assignmethod': 'D'}],"
                + " 'operateentry': " + operations + "}"));
        assertEquals(true, op("msisv_ecologicmonitor", "save", map("{'number': 'L03', 'name': '入库审核更新订单',"
                + " 'enable': true, 'monitorobj': 'demo_inbound', 'monitoroperation': 'audit', 'issync': true,"
                + " 'actionentry': [{'type': 'B', 'updateaction': 55}]}")).get("success"));
    }

    /** Audits a new inbound bill with rows of M3 given as [qty, orderno] pairs. */
    private static void auditInbound(long id, Object... rows) {
        StringBuilder entries = new StringBuilder();
        for (int i = 0; i < rows.length; i += 2) {
            entries.append(i == 0 ? "" : ",").append("{'material': 13, 'unit': 21, 'qty': ").append(rows[i])
                    .append(", 'orderno': '").append(rows[i + 1]).append("'}");
        }
        load("{'data': {'demo_inbound': [{'id': " + id + ", 'billno': 'I" + id + "', 'billstatus': 'B', 'org': 1,"
                + " 'currency': 61, 'billentry': [" + entries + "]}]}}");
        op("demo_inbound", "audit", id);
    }

    /** The order's billstatus, then each row as qty/receivedqty/amount/seq. */
    private static String order(long id) {
        Map<String, Object> order = show("demo_order").stream().filter(o -> o.get("id").equals(id)).findFirst().get();
        StringBuilder text = new StringBuilder((String) order.get("billstatus"));
        for (Map<String, Object> row : (List<Map<String, Object>>) order.get("billentry")) {
            for (String field : Arrays.asList("qty", "receivedqty", "amount", "seq")) {
                text.append(field.equals("qty") ? ' ' : '/').append(new BigDecimal(String.valueOf(row.get(field)))
                        .stripTrailingZeros().toPlainString());
            }
        }
        return text.toString();
    }

    /** The last monitor log's [issuccess, log_tag]. */
    private static List<Object> lastLog() {
        List<Map<String, Object>> logs = show("msisv_monitorlog");
        Map<String, Object> log = logs.get(logs.size() - 1);
        return Arrays.asList(log.get("issuccess"), log.get("log_tag"));
    }

    @Test
    public void auditedInboundSplitsTheOrderRowAndSkipsTheUnmetOperation() {
        listen("[{'operation': 'save'}, {'operation': 'submit', 'conditionformula_tag': 'billstatus == \\'X\\''}]");
        auditInbound(301, 4, "O3");
        assertEquals("C 4/4/40/1 6/0/60/2", order(203));
        assertEquals(Arrays.asList(true, ""), lastLog());
        auditInbound(302, 4, "O9");
        assertEquals(Arrays.asList(false, MonitorResultLogConst.getTargetEmptyMsg()), lastLog());
    }

    @Test
    public void relationRowsSpreadOverTargetRowsInQueueOrder() {
        listen("[{'operation': 'save'}]");
        // O3's row takes two relation rows then keeps a remainder; O4's first row is taken whole (no
        // remainder); the row matching no order is skipped.
        auditInbound(303, 2, "O3", 3, "O3", 4, "O4", 1, "O9");
        assertEquals("C 2/2/20/1 3/3/30/2 5/0/50/3", order(203));
        // the relation row of 4 gives 3 and 1: each piece takes only its part
        assertEquals("C 3/3/30/1 1/1/10/2 4/0/40/3", order(204));
    }

    @Test
    public void eachOperationRunsOnlyWhileItsConditionHoldsOnTheReloadedOrder() {
        // submit holds on the audited order; the conditioned audit sees it submitted and stops the rest.
        listen("[{'operation': 'save'}, {'operation': 'submit', 'conditionformula_tag': 'billstatus == \\'C\\''},"
                + " {'operation': 'audit', 'conditionformula_tag': 'billstatus == \\'C\\''}, {'operation': 'audit'}]");
        auditInbound(301, 4, "O3");
        assertEquals("B 4/4/40/1 6/0/60/2", order(203));
    }
}
