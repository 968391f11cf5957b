/*
 * Checks the save validators of the union push, relate update, listener and category forms, and
 * the log's mark-finish operation. Before each test, UP01, RU01, categories G1 and G2, listener
 * L00 in group 1 and an unfinished log 901 are loaded. save lays a patch over a base JSON record
 * and runs the entity's save, and errors returns the validator messages in the order they are
 * reported. A refused save stores nothing, which the record counts confirm.
 */
package kd.mpscmm.msisv.isomorphism.op;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import kd.mpscmm.msisv.isomorphism.HostTestSupport;

import org.junit.Before;
import org.junit.Test;

public class ConfigFormsTest extends HostTestSupport {

    /**
     * A complete push with a relation object: it matches on material and assigns the order's bill
     * number to the inbound orderno with method A.
     */
    private static final String UP = "{'monitorobj':'demo_receipt','srcbill':'demo_receipt','tarbill':'demo_inbound',"
            + "'relateobj':'demo_order','isinvorelateobj':true,'matchmethod':'A','srcbillmainfieldkey':'billentry.qty',"
            + "'tarbillmainfieldkey':'billentry.qty','relateobjmainfieldkey':'billentry.qty','matchentry':[{"
            + "'srcbillmatchfieldkey':'billentry.material','relateobjmatchfieldkey':'billentry.material','relateobjmatchfield':'物料'}],"
            + "'assignentry':[{'tarbillassignfieldkey':'billentry.orderno','tarbillassignfield':'订单号',"
            + "'relateobjassignfieldkey':'billno','assignmethod':'A'}]}";
    /**
     * A complete relate update: receipts add their qty to the order row's receivedqty with method
     * B.
     */
    private static final String RU = "{'relateobj':'demo_receipt','tarbill':'demo_order','relateobjmainfieldkey':'billentry.qty',"
            + "'tarbillmainfieldkey':'billentry.qty','matchentry':[{'tarbillmatchfieldkey':'billentry.material',"
            + "'relateobjmatchfieldkey':'billentry.material','relateobjmatchfield':'物料'}],'assignentry':[{"
            + "'tarbillassignfieldkey':'billentry.receivedqty','relateobjassignfieldkey':'billentry.qty',"
            + "'relateobjassignfield':'数量','assignmethod':'B'}]}";
    /**
     * A synchronous listener on receipt audit that runs push 51.
     */
    private static final String L = "{'enable':true,'issync':true,'monitorobj':'demo_receipt','monitoroperation':'audit','actionentry':[{'type':'A','pushaction':51}]}";

    @Before
    public void configs() {
        load("{'data':{'msisv_unionpush':[{'id':51,'number':'UP01','enable':true,'monitorobj':'demo_receipt','srcbill':'demo_receipt',"
                + "'tarbill':'demo_inbound','relateobj':'demo_order','botprule':31,'isinvorelateobj':false}],"
                + "'msisv_relateupdate':[{'id':61,'number':'RU01','relateobj':'demo_receipt','tarbill':'demo_order'}],"
                + "'msisv_ecologicmonitortype':[{'id':1,'number':'G1'},{'id':2,'number':'G2'}],"
                + "'msisv_ecologicmonitor':[{'id':70,'number':'L00','group':1,'monitorobj':'demo_order'}],"
                + "'msisv_monitorlog':[{'id':901,'isfinish':false,'log_tag':'下推失败'}]}}");
    }

    /** Saves base with patch's fields over it (a null clears the field). */
    private static Map<String, Object> save(String entity, String base, String patch) {
        Map<String, Object> record = map(base);
        // The patch's keys replace the base's, so {} saves the base as it is.
        record.putAll(map(patch));
        return op(entity, "save", record);
    }

    private static List<String> errors(String entity, String base, String patch) {
        return (List<String>) save(entity, base, patch).get("errors");
    }

    @Test
    public void unionPushSaveKeepsGoodRecordAndRefusesMissingSourceQtyField() {
        // One good save plus the preloaded UP01 makes 2, which shows the refused record was not
        // stored.
        assertEquals(true, save("msisv_unionpush", UP, "{}").get("success"));
        assertEquals(asList("请按要求填写“来源单据字段”。"), errors("msisv_unionpush", UP, "{'srcbillmainfieldkey':''}"));
        assertEquals(2, show("msisv_unionpush").size());
    }

    @Test
    public void unionPushValidatorChecksRelationRecordsOnly() {
        // With no relation object flagged, none of the relation checks run. With one, the
        // monitored object may be the relation object (the order) but not the target (the inbound
        // bill).
        assertEquals(emptyList(), errors("msisv_unionpush", "{'isinvorelateobj':false}", "{}"));
        assertEquals(emptyList(), errors("msisv_unionpush", UP, "{'monitorobj':'demo_order'}"));
        assertEquals(asList("涉及关联对象时，监听对象需等于来源单据或者关联对象。"),
                errors("msisv_unionpush", UP, "{'monitorobj':'demo_inbound'}"));
        assertEquals(asList("请按要求填写“关联对象”。"), errors("msisv_unionpush", UP, "{'relateobj':null}"));
        assertEquals(asList("请按要求填写“目标单据字段”。", "请按要求填写“关联对象字段”。"),
                errors("msisv_unionpush", UP, "{'tarbillmainfieldkey':'','relateobjmainfieldkey':null}"));
        assertEquals(asList("请填写“与来源单据的匹配关系”分录。", "请填写“对目标单据赋值”分录。"),
                errors("msisv_unionpush", UP, "{'matchentry':[],'assignentry':[]}"));
        // Match method B needs no match rows, while A, used in UP, requires them.
        assertEquals(emptyList(), errors("msisv_unionpush", UP, "{'matchmethod':'B','matchentry':[]}"));
    }

    @Test
    public void unionPushValidatorChecksAssignRowsByMethodAndFieldsByEntry() {
        // Row 1 lacks the target field, row 2 uses F with no formula, and row 3 uses A with no
        // relation field. Row 4 (D) and row 5 (F with a formula) pass.
        assertEquals(asList("请填写“对目标单据赋值”第1行:“目标单据字段”。", "请填写“对目标单据赋值”第2行:“计算公式”。",
                "请填写“对目标单据赋值”第3行:“关联对象字段”。"), errors("msisv_unionpush", UP, "{'assignentry':["
                + "{'relateobjassignfieldkey':'billno','assignmethod':'A'},{'tarbillassignfieldkey':'billentry.qty','assignmethod':'F'},"
                + "{'tarbillassignfieldkey':'billentry.qty','assignmethod':'A'},{'tarbillassignfieldkey':'billentry.amount','assignmethod':'D'},"
                + "{'tarbillassignfieldkey':'billentry.price','assignmethod':'F','assignformula':'price*2'}]}"));
        // Moving both main fields to the header field billno leaves the material match field and
        // the orderno assign target outside that entry, so each is reported by its caption.
        assertEquals(asList("字段“物料”不在“采购订单”的数量主字段分录内。", "字段“订单号”不在“入库单”的数量主字段分录内。"),
                errors("msisv_unionpush", UP, "{'relateobjmainfieldkey':'billno','tarbillmainfieldkey':'billno'}"));
    }

    @Test
    public void relateUpdateSaveKeepsGoodRecordAndRefusesIncompleteMatchRow() {
        // The good record plus RU01 makes 2; the row missing its target field was refused.
        assertEquals(true, save("msisv_relateupdate", RU, "{}").get("success"));
        assertEquals(asList("请填写“与目标单据的匹配关系”第1行:“目标单据字段”。"),
                errors("msisv_relateupdate", RU, "{'matchentry':[{'relateobjmatchfieldkey':'billentry.material'}]}"));
        assertEquals(2, show("msisv_relateupdate").size());
    }

    @Test
    public void relateUpdateValidatorRequiresObjectsFieldsAndRowsOnTheirEntries() {
        // All four missing values are reported together, objects first and then fields.
        assertEquals(asList("请按要求填写“关联对象”。", "请按要求填写“目标单据”。", "请按要求填写“关联对象字段”。", "请按要求填写“目标单据字段”。"),
                errors("msisv_relateupdate", RU, "{'relateobj':null,'tarbill':null,'relateobjmainfieldkey':'','tarbillmainfieldkey':null}"));
        assertEquals(asList("请填写“与目标单据的匹配关系”分录。", "请填写“对目标单据赋值”分录。"),
                errors("msisv_relateupdate", RU, "{'matchentry':[],'assignentry':[]}"));
        // A D row needs no relation field, but the A row does.
        assertEquals(asList("请填写“对目标单据赋值”第2行:“关联对象字段”。"), errors("msisv_relateupdate", RU, "{'assignentry':["
                + "{'tarbillassignfieldkey':'billentry.amount','assignmethod':'D'},{'tarbillassignfieldkey':'billentry.qty','assignmethod':'A'}]}"));
        // Moving the relation main field to billno leaves both the material match field and the
        // qty assign field outside its entry.
        assertEquals(asList("字段“物料”不在“收货单”的数量主字段分录内。", "字段“数量”不在“收货单”的数量主字段分录内。"),
                errors("msisv_relateupdate", RU, "{'relateobjmainfieldkey':'billno'}"));
    }

    @Test
    public void listenerSaveRegistersItsOperationsAndDisablingUnregistersThem() {
        // An A action without a push is refused before anything is registered.
        assertEquals(asList("第1行:请填写“联合下推”。"), errors("msisv_ecologicmonitor", L, "{'actionentry':[{'type':'A'}]}"));
        // Before any listener is saved, an audit runs no engine and gives a null result.
        assertNull(engineResult(op("demo_receipt", "audit", 101)));
        // Saving listeners 71 (audit) and 72 (submit) registers both operations on the receipt.
        save("msisv_ecologicmonitor", L, "{'id':71}");
        save("msisv_ecologicmonitor", L, "{'id':72,'monitoroperation':'submit'}");
        Map<String, Object> result = engineResult(op("demo_receipt", "audit", 101));
        assertEquals("demo_inbound", ((Map<String, Object>) ((List<Object>) result.get("success")).get(0)).get("entityType"));
        // Disabling 71 unregisters audit, but 72 keeps submit registered.
        save("msisv_ecologicmonitor", L, "{'id':71,'enable':false}");
        assertNull(engineResult(op("demo_receipt", "audit", 102)));
        assertNotNull(engineResult(op("demo_receipt", "submit", 102)));
    }

    @Test
    public void listenerValidatorNeedsEachActionsConfigOnTheMonitoredObject() {
        assertEquals(asList("请按要求填写“监听对象”。"), errors("msisv_ecologicmonitor", L, "{'monitorobj':null}"));
        // Relate update 61's relation object is the receipt, so a B action is valid on a receipt
        // listener.
        assertEquals(emptyList(), errors("msisv_ecologicmonitor", L, "{'actionentry':[{'type':'B','updateaction':61}]}"));
        // Row 1: push 51 has no relation object flagged, so an order listener is refused. Row 2
        // lacks its update and row 3's update is for receipts. Row 4 has no service JSON, and row
        // 5 passes.
        assertEquals(asList("第1行:监听对象需等于联合下推的来源单据或者关联对象。", "第2行:请填写“关联更新”。",
                "第3行:监听对象需等于关联更新的关联对象。", "第4行:请填写“服务调用”。"), errors("msisv_ecologicmonitor", L,
                "{'monitorobj':'demo_order','actionentry':[{'type':'A','pushaction':51},{'type':'B'},"
                + "{'type':'B','updateaction':61},{'type':'C'},{'type':'C','serviceactionjson_tag':'{}'}]}"));
        // With the relation flag set and the order as its relation object, push 52 may be
        // monitored on the order.
        load("{'data':{'msisv_unionpush':[{'id':52,'srcbill':'demo_receipt','relateobj':'demo_order','isinvorelateobj':true}]}}");
        assertEquals(emptyList(), errors("msisv_ecologicmonitor", L, "{'monitorobj':'demo_order','actionentry':[{'type':'A','pushaction':52}]}"));
    }

    @Test
    public void categorySaveRefusesOverlongNameAndParentUsedAsListenerGroup() {
        // A name of exactly 255 characters, the top of the allowed range.
        String name255 = new String(new char[255]).replace('\0', '长');
        // Parent 2 is used by no listener, so this save succeeds; one more character exceeds the
        // limit.
        assertEquals(true, op("msisv_ecologicmonitortype", "save", map("{'fullname':'" + name255 + "','parent':2}")).get("success"));
        assertEquals("字段“长名称”输入长度超出限定范围[0,255]。",
                op("msisv_ecologicmonitortype", "save", map("{'fullname':'" + name255 + "长'}")).get("message"));
        // Category 1 is L00's group, so it cannot be a parent. Only the first save was kept,
        // giving 3 in total.
        assertEquals(asList("当前上级分类已关联对应接入监听数据，禁止保存。"), errors("msisv_ecologicmonitortype", "{'parent':1}", "{}"));
        assertEquals(3, show("msisv_ecologicmonitortype").size());
    }

    @Test
    public void markFinishMarksTheLogFinishedByTheUserAndAppendsTheOperation() {
        assertEquals(true, op("msisv_monitorlog", "markfinish", 901).get("success"));
        Map<String, Object> log = show("msisv_monitorlog").get(0);
        assertEquals(true, log.get("isfinish"));
        assertEquals(9L, ((Number) log.get("user")).longValue());
        // The tag becomes the old tag, then "demo", a seconds-precision timestamp and the
        // operation label, joined by pipes.
        assertTrue((String) log.get("log_tag"), ((String) log.get("log_tag"))
                .matches("下推失败\\|demo\\|\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\|标记完成"));
    }
}
