/*
 * Checks how the split queue pairs order rows with inbound rows and how the letter-coded property
 * assigners write a target amount. The fixture is order O5, with a 1 DOZ row and a 5 PCS row, and
 * inbound bill I1, with rows of 6 and 12 PCS at price 10. Before each test the rows are reloaded
 * and the relation config gets its quantity config, so a test that changes a row does not affect
 * the next one. Split tests read the paired relation and target lists that the split returns.
 * Assign tests run one assigner on an inbound row and read back the amount it wrote.
 */
package kd.mpscmm.msisv.isomorphism.core.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msisv.isomorphism.HostTestSupport;
import kd.mpscmm.msisv.isomorphism.core.config.vo.BillAssignConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.MasterQtyPropConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.RelationObjectConfig;
import kd.mpscmm.msisv.isomorphism.core.engine.assign.AbstractPropAssigner;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationObject;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.SplitResultObject;
import kd.mpscmm.msisv.isomorphism.core.engine.queue.SplitQueue;

import org.junit.Before;
import org.junit.Test;

public class SplitAndAssignTest extends HostTestSupport {

    private static final String QTY = "billentry.qty";
    private static final String AMOUNT = "billentry.amount";
    /**
     * The qty field is given for all three of this config's names, so the source, target and
     * relation quantities are all read from billentry.qty.
     */
    private final MasterQtyPropConfig qtyConfig = new MasterQtyPropConfig(QTY, QTY, QTY);
    private final RelationObjectConfig config = new RelationObjectConfig();
    /** O5: 1 DOZ (= 12 PCS), 5 PCS; I1: 6 PCS amount 60, 12 PCS amount 120. */
    private List<IntegrationObject> order;
    private List<IntegrationObject> inbound;

    @Before
    public void rows() {
        // The two conversion rows give 1 DOZ = 12 PCS (numerator 12, denominator 1) and the
        // reverse, 1/12. Order row 2051 has no price or amount, so any amount it ends up with must
        // come from the inbound side.
        load("{'data': {'bd_measureunits': [{'id': 22, 'number': 'DOZ', 'precision': 2, 'precisionaccount': 1}],"
                + "'bd_measureunitconv': [{'id': 91, 'material': 11, 'srcunit': 22, 'desunit': 21, 'numerator': 12, 'denominator': 1},"
                + " {'id': 94, 'material': 11, 'srcunit': 21, 'desunit': 22, 'numerator': 1, 'denominator': 12}],"
                + "'demo_order': [{'id': 205, 'billno': 'O5', 'currency': 61, 'billentry': [{'id': 2051, 'material': 11, 'unit': 22, 'qty': 1},"
                + " {'id': 2052, 'material': 11, 'unit': 21, 'qty': 5, 'price': 10, 'amount': 50}]}],"
                + "'demo_inbound': [{'id': 301, 'org': 1, 'currency': 61, 'billentry': [{'id': 3011, 'material': 11, 'unit': 21, 'qty': 6, 'price': 10, 'amount': 60},"
                + " {'id': 3012, 'material': 11, 'unit': 21, 'qty': 12, 'price': 10, 'amount': 120}]}]}}");
        // The split reads the quantity fields through this config, so it has to be set before any
        // split runs.
        config.setMasterQtyPropConfig(qtyConfig);
        order = rows("demo_order", 205L);
        inbound = rows("demo_inbound", 301L);
    }

    private static List<IntegrationObject> rows(String entity, Object id) {
        // Loads the single bill by id and wraps each billentry row as its own IntegrationObject,
        // so order and inbound each get two rows.
        return IntegrationObject.create(Arrays.asList(BusinessDataServiceHelper.load(new Object[]{id},
                EntityMetadataCache.getDataEntityType(entity))), "billentry");
    }

    private static double num(IntegrationObject row, String prop) {
        // The values here come back as BigDecimal and are compared as doubles, so 0.5 and 3.0 can
        // be written as plain literals.
        return ((BigDecimal) row.getPropValue(prop)).doubleValue();
    }

    @Test
    public void pushSplitFillsTargetsInQueueOrderInTheTargetUnitLessWhatWasPushedAndDropsTheRest() {
        // O5 row 2 has 3 left; row 1 gives 12 PCS: 6 -> row 1, 6 + 3 -> row 2, 3 of row 2 dropped
        SplitResultObject result = SplitQueue.split(config, order, inbound, false,
                Collections.singletonMap(2052L, new BigDecimal(3)));
        List<IntegrationObject> rel = result.getRelationObjectList();
        List<IntegrationObject> tgt = result.getTargetObjectList();
        // Row 2051 appears twice because its 12 PCS need came from two inbound rows, and each
        // pairing is a separate relation entry.
        assertEquals(Arrays.asList(2051L, 2051L, 2052L),
                Arrays.asList(rel.get(0).getEntryPkValue(), rel.get(1).getEntryPkValue(), rel.get(2).getEntryPkValue()));
        // each relation row paired with the part it gave, in its own unit
        assertEquals(Arrays.asList(0.5, 0.5, 3.0), Arrays.asList(num(rel.get(0), QTY), num(rel.get(1), QTY), num(rel.get(2), QTY)));
        assertEquals(3, tgt.size());
        assertEquals(Arrays.asList(6.0, 6.0, 3.0), Arrays.asList(num(tgt.get(0), QTY), num(tgt.get(1), QTY), num(tgt.get(2), QTY)));
        // Each target amount follows its split quantity at price 10: 6 gives 60 and 3 gives 30.
        assertEquals(Arrays.asList(60.0, 60.0, 30.0),
                Arrays.asList(num(tgt.get(0), AMOUNT), num(tgt.get(1), AMOUNT), num(tgt.get(2), AMOUNT)));
        // The second target keeps inbound row 3012's id. The third is a new row cut from 3012, and
        // its splitFrom still holds the original 12 PCS.
        assertEquals(3012L, tgt.get(1).getEntryPkValue());
        assertNotEquals(3012L, tgt.get(2).getEntryPkValue());
        assertEquals(12.0, num(tgt.get(2).getSplitFrom(), QTY), 0);
    }

    @Test
    public void updateSplitKeepsTheUntakenQuantityAsARemainderRowWithoutRelation() {
        // O5 row 2 (5) over I1 rows of 6 and 12: 5 of row 1 paired, its 1 kept as remainder, row 2 left out
        SplitResultObject result = SplitQueue.split(config, order.subList(1, 2), inbound, true);
        List<IntegrationObject> tgt = result.getTargetObjectList();
        assertEquals(1, result.getRelationObjectList().size());
        assertEquals(2, tgt.size());
        // Inbound row 3011 (6) is split into 5 paired with the order row and 1 left over, and the
        // amounts are 5 × 10 = 50 and 1 × 10 = 10.
        assertEquals(Arrays.asList(5.0, 1.0, 50.0, 10.0),
                Arrays.asList(num(tgt.get(0), QTY), num(tgt.get(1), QTY), num(tgt.get(0), AMOUNT), num(tgt.get(1), AMOUNT)));
        // The paired part keeps 3011's id, and the leftover becomes a new row with no relation
        // entry.
        assertEquals(3011L, tgt.get(0).getEntryPkValue());
        assertNotEquals(3011L, tgt.get(1).getEntryPkValue());
    }

    /** Assigns the inbound amount on a copy of I1 row 1 (amount 60) or on the given row, and reads it. */
    private double assign(String type, boolean negative, String json, IntegrationObject rel, IntegrationObject target) {
        BillAssignConfig assign = new BillAssignConfig();
        assign.setTargetPropName(AMOUNT);
        assign.setRelationPropName(AMOUNT);
        assign.setNegative(negative);
        assign.setConditionJson(json);
        // The copy makes every call start from amount 60 and leaves inbound row 1 itself
        // unchanged.
        target = target == null ? inbound.get(0).copy(true) : target;
        // The letter code picks the assigner; the quantity config lets assigners that depend on
        // quantity read it.
        AbstractPropAssigner.findAssigner(type).assignProp(qtyConfig, assign, rel, target);
        return num(target, AMOUNT);
    }

    @Test
    public void accumulateAndCumulateAddOrSubtractTheRelationValueAndNegativeFlipsIt() {
        IntegrationObject rel = order.get(1);
        // The relation row 2052 has amount 50. B gives 60 + 50 = 110, or 60 − 50 = 10 when
        // negative. C is the mirror: 10 normally and 110 when negative. With no relation row, B
        // leaves 60 unchanged.
        assertEquals(110.0, assign("B", false, null, rel, null), 0);
        assertEquals(10.0, assign("B", true, null, rel, null), 0);
        assertEquals(10.0, assign("C", false, null, rel, null), 0);
        assertEquals(110.0, assign("C", true, null, rel, null), 0);
        assertEquals(60.0, assign("B", false, null, null, null), 0);
    }

    @Test
    public void proportionSplitScalesTheValueBeforeTheSplitAndLeavesUnsplitRows() {
        IntegrationObject piece = inbound.get(0);
        // Marking the row as a piece of a copy of itself (qty 6) and then setting its qty to 4
        // makes it a split part. D scales 60 by 4/6 to 40, while row 2, which has no splitFrom,
        // keeps its 120.
        piece.setSplitFrom(piece.copy(true));
        piece.setPropValue(QTY, new BigDecimal(4));
        assertEquals(40.0, assign("D", false, null, null, piece), 0);
        assertEquals(120.0, assign("D", false, null, null, inbound.get(1)), 0);
    }

    @Test
    public void overrideCopiesAMaterialIntoABasedataFieldThatIsNoMaterialField() {
        // Defines a bill whose entry field matinfo is a basedata field on bd_materialinventoryinfo
        // rather than a material field.
        load("{'entities':[{'number':'h19_note','type':'bill','fields':{},'entries':{'billentry':{'fields':"
                + "{'matinfo':{'type':'basedata','entity':'bd_materialinventoryinfo'}}}}}],"
                + "'data':{'h19_note':[{'id':401,'billentry':[{'id':4011}]}]}}");
        BillAssignConfig assign = new BillAssignConfig();
        assign.setTargetPropName("billentry.matinfo");
        assign.setRelationPropName("billentry.material");
        IntegrationObject target = rows("h19_note", 401L).get(0);
        // Override A copies order row 2051's material (id 11) into matinfo, and the target then
        // holds the basedata object with id 11.
        AbstractPropAssigner.findAssigner("A").assignProp(qtyConfig, assign, order.get(0), target);
        assertEquals(11L, ((DynamicObject) target.getPropValue("billentry.matinfo")).getLong("id"));
    }

    @Test
    public void formulaEvaluatesTheExpressionOverTheRelationRow() {
        String json = "{\"expression\": \"qty * price + 1\"}";
        // 5 × 10 + 1 = 51. With no relation row the amount keeps its 60, and 10 × (100 + 13) / 100
        // gives 11.3.
        assertEquals(51.0, assign("F", false, json, order.get(1), null), 0);
        assertEquals(60.0, assign("F", false, json, null, null), 0);
        assertEquals(11.3, assign("F", false, "{\"expression\": \"price * (100 + 13) / 100\"}", order.get(1), null), 0);
    }
}
