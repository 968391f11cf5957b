/*
 * Tests MetaHelper's field trees and the field-selection strategies against demo_order and
 * h9_bill, which is loaded before each test and has one field of each kind. ids collapses each
 * JSON tree into a compact string, a node's id followed by its children in brackets, so one
 * assertion compares both shape and order. assertMatches lists, in field order, the h9_bill fields
 * that a TypeSelectStrategy keeps for a given target field.
 */
package kd.mpscmm.msisv.isomorphism.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.host.Json;
import kd.mpscmm.msisv.isomorphism.HostTestSupport;
import kd.mpscmm.msisv.isomorphism.common.consts.PropertyDataType;
import kd.mpscmm.msisv.isomorphism.common.util.strategy.AssignEntrySelectStrategy;
import kd.mpscmm.msisv.isomorphism.common.util.strategy.TypeSelectStrategy;

import org.junit.Before;
import org.junit.Test;

public class MetaHelperTest extends HostTestSupport {

    /**
     * Expected demo_order entry subtree: the entry node, then its fields with entry-qualified ids.
     */
    private static final String ORDER_ENTRY = "billentry[billentry.material,billentry.unit,billentry.qty,"
            + "billentry.price,billentry.amount,billentry.receivedqty]";

    @Before
    public void loadTestBill() {
        // h9_bill has header fields, a billentry with fields of every kind, and a nested subentry,
        // giving the strategies each field type to accept or reject.
        load("{'entities':[{'number':'h9_bill','type':'bill','fields':{'billno':'text','status':'combo',"
                + "'org':{'type':'mainorg','entity':'bos_org'},'saleorg':{'type':'org','entity':'bos_org'},"
                + "'currency':{'type':'currency','entity':'bd_currency'},'cur2':{'type':'basedata','entity':'bd_currency'}},"
                + "'entries':{'billentry':{'fields':{'material':{'type':'material','entity':'bd_materialinventoryinfo'},"
                + "'matinfo':{'type':'basedata','entity':'bd_materialinventoryinfo'},"
                + "'unit':{'type':'unit','entity':'bd_measureunits'},'unit2':{'type':'basedata','entity':'bd_measureunits'},"
                + "'qty':'qty','qty2':'qty','price':'price','amount':'amount','rate':'decimal','date':'date',"
                + "'time':'datetime','big':'bigint','srcid':'long','group':'itemclass','aux':'flex'},"
                + "'entries':{'subentry':{'fields':{'note':'text'}}}}}}]}");
    }

    @Test
    public void treeHasHeaderFieldsUnderRootAndEntriesWithTheirFields() {
        // The root id is "0", and header fields come before the entry nodes.
        assertEquals("0[billno,billstatus,org,currency," + ORDER_ENTRY + "]", ids(new MetaHelper("demo_order").buildTree2JSON()));
        // A nested entry appears inside its parent entry after the parent's fields, with ids
        // qualified by the full path, as in billentry.subentry.note.
        assertTrue(ids(new MetaHelper("h9_bill").buildTree2JSON()).endsWith(
                "billentry.aux,subentry[billentry.subentry.note]]]"));
        try {
            // An unknown entity number is refused at construction with a KDBizException carrying
            // this message.
            new MetaHelper("demo_none");
            throw new AssertionError("an unknown entity must be refused");
        } catch (KDBizException e) {
            assertEquals("MetaHelper:传入的实体对象不能为空。", e.getMessage());
        }
    }

    @Test
    public void filteredTreeKeepsTheEntryKeyAndTheOtherQtyFields() {
        // With the key list and true, billentry.qty itself is left out while qty2 stays, and
        // billentry.id is added as the entry key.
        String json = new MetaHelper("h9_bill").buildTree2JSON(Arrays.asList("billentry.qty"), true, PropertyDataType.QTY);
        assertEquals("0[billentry[billentry.id,billentry.qty2]]", ids(json));
    }

    @Test
    public void subEntryKeepsItsFieldsWhenItsEntryHasNoShownFieldOfItsOwn() {
        load("{'entities':[{'number':'h13_bill','type':'bill','fields':{'billno':'text'},'entries':{'billentry':{'fields':"
                + "{'qty':'qty'},'entries':{'subentry':{'fields':{'planqty':'qty'}}}}}},{'number':'h13_bare','type':'bill',"
                + "'fields':{'billno':'text'},'entries':{'billentry':{'fields':{},'entries':{'subentry':{'fields':{'planqty':'qty'}}}}}}]}");
        // Here billentry keeps no field of its own in the tree, yet its subentry and planqty are
        // still shown.
        String json = new MetaHelper("h13_bill").buildTree2JSON(Arrays.asList("qty"), false, PropertyDataType.QTY);
        assertEquals("0[billentry[subentry[billentry.subentry.planqty]]]", ids(json));
        // Unfiltered, an entry with no fields still nests its subentry.
        assertEquals("0[billno,billentry[subentry[billentry.subentry.planqty]]]", ids(new MetaHelper("h13_bare").buildTree2JSON()));
    }

    @Test
    public void comboFieldIsAnEnum() {
        // A combo field reports the data type enum, so an ENUM filter keeps only status.
        assertEquals("enum", MetaHelper.getProDataType(field("status")));
        assertEquals("0[status]", ids(new MetaHelper("h9_bill").buildTree2JSON(null, false, PropertyDataType.ENUM)));
    }

    @Test
    public void typeSelectTreeForTheInboundQtyKeepsQtyFieldsOnly() {
        IDataEntityProperty inboundQty = RowDataModel.findProperty(EntityMetadataCache.getDataEntityType("demo_inbound"), "billentry.qty");
        // The inbound bill's billentry.qty is the reference, and only demo_order fields of a
        // matching type are kept.
        String json = new MetaHelper(new TypeSelectStrategy(inboundQty, "billentry.qty"), "demo_order").buildTree2JSON();
        assertEquals("0[billentry[billentry.qty,billentry.receivedqty]]", ids(json));
    }

    @Test
    public void typeSelectMatchesBasedataBySameEntityButNeverMainOrgOrCurrency() {
        // Basedata fields match by referenced entity (unit and unit2 both point to
        // bd_measureunits); material also takes matinfo, but matinfo does not take material.
        assertMatches("unit", "unit", "unit2");
        assertMatches("matinfo", "matinfo");
        assertMatches("material", "material", "matinfo");
        // The main org matches only saleorg, not itself, and currency matches only cur2.
        assertMatches("org", "saleorg");
        assertMatches("currency", "cur2");
        // The itemclass field group takes every basedata-like field, org and currency included,
        // plus aux.
        assertMatches("group", "org", "saleorg", "currency", "cur2", "material", "matinfo", "unit", "unit2", "group", "aux");
        assertMatches("aux", "aux");
    }

    @Test
    public void typeSelectMatchesSharedSuperclassOrExactClass() {
        // Other fields match by class: amount takes price, the text billno takes note, and time
        // takes date.
        assertMatches("amount", "price", "amount");
        assertMatches("billno", "billno", "note");
        assertMatches("status", "status");
        assertMatches("time", "date", "time");
        assertMatches("qty", "qty", "qty2");
        assertMatches("rate", "rate");
        assertMatches("big", "big", "srcid");
        // With the key billentry.srcbillid, the billno-based strategy also accepts the long srcid,
        // which the billno strategy above does not keep.
        assertTrue(new TypeSelectStrategy(field("billno"), "billentry.srcbillid").filterPro(field("srcid")));
    }

    @Test
    public void assignEntryTreeLeavesOutCurrencyAndMainOrg() {
        String json = new MetaHelper(new AssignEntrySelectStrategy(), "h9_bill").buildTree2JSON();
        // The assign strategy drops the main org and the currency field but keeps saleorg and
        // cur2.
        assertTrue(ids(json).startsWith("0[billno,status,saleorg,cur2,billentry["));
    }

    /** The h9_bill fields that the strategy for target takes, in field order, must be exactly expected. */
    private static void assertMatches(String target, String... expected) {
        // The strategy's key is the plain field name.
        TypeSelectStrategy strategy = new TypeSelectStrategy(field(target), target);
        List<String> kept = EntityMetadataCache.getDataEntityType("h9_bill").getAllFields().values().stream()
                .filter(strategy::filterPro).map(IDataEntityProperty::getName).collect(Collectors.toList());
        assertEquals(target, Arrays.asList(expected), kept);
    }

    private static IDataEntityProperty field(String name) {
        return EntityMetadataCache.getDataEntityType("h9_bill").getAllFields().get(name);
    }

    private static String ids(String json) {
        return ids(Json.readMap(json));
    }

    /**
     * A leaf returns its id alone; a node with children appends them comma-separated in brackets,
     * e.g. "billentry[billentry.id,billentry.qty2]".
     */
    private static String ids(Map<String, Object> node) {
        List<Map<String, Object>> children = (List<Map<String, Object>>) node.get("children");
        return children == null ? (String) node.get("id")
                : node.get("id") + children.stream().map(MetaHelperTest::ids).collect(Collectors.joining(",", "[", "]"));
    }
}
