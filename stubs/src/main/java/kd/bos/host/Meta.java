// Stand-in for the host platform (not the real API): entity metadata, read from metadata/<number>.json
// on the classpath or registered by a scenario.
package kd.bos.host;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.entity.property.UserProp;

public final class Meta {
    private static final Map<String, Map<String, Object>> specs = new HashMap<>();
    private static final Map<String, MainEntityType> types = new HashMap<>();

    private Meta() {
    }

    /** Adds or replaces an entity definition, e.g. one of a scenario's own bills. */
    public static synchronized void register(Map<String, Object> spec) {
        String number = (String) spec.get("number");
        specs.put(number, spec);
        types.remove(number);
    }

    /** Forgets scenario definitions; classpath ones are read again when asked for. */
    public static synchronized void reset() {
        specs.clear();
        types.clear();
    }

    /** The definition as written, or null for an unknown entity. */
    public static synchronized Map<String, Object> spec(String number) {
        if (number == null) {
            return null;
        }
        Map<String, Object> spec = specs.get(number);
        if (spec == null) {
            try (InputStream in = Meta.class.getClassLoader().getResourceAsStream("metadata/" + number + ".json")) {
                if (in == null) {
                    return null;
                }
                spec = Json.readMap(in);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            specs.put(number, spec);
        }
        return spec;
    }

    /** The operation's definition ({"name": ..., "plugins": [...]}), or null when the entity has none. */
    public static Map<String, Object> operation(String number, String opKey) {
        Map<String, Object> spec = spec(number);
        Map<String, Map<String, Object>> ops = spec == null ? null : (Map<String, Map<String, Object>>) spec.get("operations");
        return ops == null ? null : ops.get(opKey);
    }

    public static synchronized MainEntityType get(String number) {
        MainEntityType type = types.get(number);
        if (type == null) {
            Map<String, Object> spec = spec(number);
            if (spec == null) {
                return null;
            }
            type = build(spec);
            types.put(number, type);
        }
        return type;
    }

    private static MainEntityType build(Map<String, Object> spec) {
        String number = (String) spec.get("number");
        MainEntityType type;
        if ("bill".equals(spec.get("type"))) {
            BillEntityType bill = new BillEntityType(number);
            bill.setBillNo((String) spec.get("billno"));
            type = bill;
        } else {
            type = new MainEntityType(number);
        }
        type.setMainOrg((String) spec.get("mainorg"));
        if (spec.get("name") != null) {
            type.setDisplayName(new LocaleString((String) spec.get("name")));
        }
        type.addProperty(property("id", "string".equals(spec.get("pk")) ? "text" : "long"));
        fill(type, spec, false);
        if (Boolean.TRUE.equals(spec.get("link"))) {
            type.addEntry(linkEntry("billhead_lk"));
        }
        return type;
    }

    private static void fill(DynamicObjectType type, Map<String, Object> spec, boolean entry) {
        Map<String, Object> fields = (Map<String, Object>) spec.get("fields");
        for (Map.Entry<String, Object> field : (fields == null ? Collections.<String, Object>emptyMap() : fields).entrySet()) {
            Object fieldSpec = field.getValue();
            Map<String, Object> attrs = fieldSpec instanceof Map ? (Map<String, Object>) fieldSpec
                    : Collections.singletonMap("type", fieldSpec);
            DynamicProperty property = property(field.getKey(), (String) attrs.get("type"));
            if (property instanceof BasedataProp) {
                ((BasedataProp) property).setBaseEntityId((String) attrs.get("entity"));
            }
            if (property instanceof QtyProp) {
                ((QtyProp) property).setControlPropName((String) attrs.get("unit"));
                ((QtyProp) property).setRelatedMaterielKey((String) attrs.get("material"));
            }
            if (property instanceof AmountProp) {
                ((AmountProp) property).setControlPropName((String) attrs.get("currency"));
            }
            if (property instanceof UnitProp) {
                ((UnitProp) property).setMaterielField((String) attrs.get("material"));
            }
            property.setDisplayName(new LocaleString(attrs.get("name") == null ? field.getKey() : (String) attrs.get("name")));
            type.addProperty(property);
        }
        Map<String, Object> entries = (Map<String, Object>) spec.get("entries");
        for (Map.Entry<String, Object> e : (entries == null ? Collections.<String, Object>emptyMap() : entries).entrySet()) {
            Map<String, Object> entrySpec = (Map<String, Object>) e.getValue();
            EntryType entryType = entry ? new SubEntryType(e.getKey()) : new EntryType(e.getKey());
            if (entrySpec.get("name") != null) {
                entryType.setDisplayName(new LocaleString((String) entrySpec.get("name")));
            }
            entryType.addProperty(property("id", "long"));
            entryType.addProperty(property("seq", "int"));
            fill(entryType, entrySpec, true);
            if (Boolean.TRUE.equals(entrySpec.get("link"))) {
                entryType.addEntry(linkEntry(e.getKey() + "_lk"));
            }
            type.addEntry(entryType);
        }
    }

    private static LinkEntryType linkEntry(String name) {
        LinkEntryType link = new LinkEntryType(name);
        for (String field : new String[]{"id", "seq", name + "_stableid", name + "_sbillid", name + "_sid"}) {
            link.addProperty(property(field, "seq".equals(field) ? "int" : "long"));
        }
        return link;
    }

    private static DynamicProperty property(String name, String kind) {
        DynamicProperty property;
        switch (kind == null ? "text" : kind) {
            case "largetext": property = new LargeTextProp(); break;
            case "combo": property = new ComboProp(); break;
            case "boolean": property = new BooleanProp(); break;
            case "int": property = new IntegerProp(); break;
            case "long": property = new LongProp(); break;
            case "bigint": property = new BigIntProp(); break;
            case "decimal": property = new DecimalProp(); break;
            case "qty": property = new QtyProp(); break;
            case "amount": property = new AmountProp(); break;
            case "price": property = new PriceProp(); break;
            case "date": property = new DateProp(); break;
            case "datetime": property = new DateTimeProp(); break;
            case "basedata": property = new BasedataProp(); break;
            case "material": property = new MaterielProp(); break;
            case "unit": property = new UnitProp(); break;
            case "currency": property = new CurrencyProp(); break;
            case "org": property = new OrgProp(); break;
            case "mainorg": property = new MainOrgProp(); break;
            case "user": property = new UserProp(); break;
            case "itemclass": property = new ItemClassProp(); break;
            case "flex": property = new FlexProp(); break;
            case "text": property = new TextProp(); break;
            default: throw new IllegalArgumentException("unknown field type " + kind + " of " + name);
        }
        property.setName(name);
        property.setDisplayName(new LocaleString(name));
        return property;
    }

    /** The entity's list of a kind ("operations" keys, or a list attribute such as "plugins"). */
    public static List<String> list(Map<String, Object> spec, String key) {
        Object value = spec == null ? null : spec.get(key);
        return value == null ? Collections.<String>emptyList() : (List<String>) value;
    }
}
