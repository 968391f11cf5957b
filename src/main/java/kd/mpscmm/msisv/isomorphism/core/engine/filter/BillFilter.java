/*
 * Decides which bills and rows an integration run proceeds with. filterBySql narrows a list of ids
 * with a serialized QFilter checked through a primary-key query. filter and checkHighCondition
 * evaluate a JEXL formula against an integration object, whose fields are exposed as variables by
 * ObjectContext reading them through getPropValue. A formula counts as satisfied only when it
 * yields exactly Boolean true.
 */
package kd.mpscmm.msisv.isomorphism.core.engine.filter;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationObject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.jexl3.JexlArithmetic;
import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;

/**
 * 单据过滤：按监听的过滤条件（QFilter）过滤单据id，按公式过滤业务对象
 */
public class BillFilter {

    /**
     * 小数运算不收窄为整数, 以免之后按整数相除
     */
    private static final JexlEngine JEXL = new JexlBuilder().strict(false).silent(false)
            .arithmetic(new JexlArithmetic(false) {
                // Returning the result unchanged keeps it a BigDecimal, so, for example, a result
                // of 6 later divided by 4 gives 1.5 rather than the integer 1.
                @Override
                protected Number narrowBigDecimal(Object lhs, Object rhs, BigDecimal result) {
                    return result;
                }
            }).create();

    /**
     * Keeps the ids, in their order, whose bills the serialized filter selects. A blank filter keeps all.
     */
    public static List<Long> filterBySql(String entityNumber, List<Long> ids, String qfilterStr) {
        if (StringUtils.isBlank(qfilterStr) || CollectionUtils.isEmpty(ids)) {
            return ids;
        }
        // The id list bounds the query, so the serialized filter is only tested against these
        // bills; keys are converted through Number because the query returns them as plain
        // objects.
        QFilter qFilter = new QFilter("id", "in", ids).and(QFilter.fromSerializedString(qfilterStr));
        Set<Long> selected = QueryServiceHelper.queryPrimaryKeys(entityNumber, qFilter.toArray(), null, -1).stream()
                .map(pk -> ((Number) pk).longValue()).collect(Collectors.toCollection(HashSet::new));
        // Iterating the input instead of the query result keeps the caller's order and any
        // repeated ids.
        return ids.stream().filter(selected::contains).collect(Collectors.toList());
    }

    /**
     * Keeps the objects whose values satisfy the formula; field keys are its variables. A blank formula keeps all.
     */
    public static List<IntegrationObject> filter(List<IntegrationObject> objects, String expression) {
        if (StringUtils.isBlank(expression) || CollectionUtils.isEmpty(objects)) {
            return objects;
        }
        // A formula yielding anything but Boolean true, such as null or a number, drops the
        // object; evaluation errors propagate because the engine is not silent.
        return objects.stream().filter(object -> evaluate(expression, object)).collect(Collectors.toList());
    }

    /**
     * 目标单操作的执行条件
     */
    public static boolean checkHighCondition(MainEntityType type, DynamicObject bill, String expression) {
        // The bill is wrapped as a header-level object, so its variables resolve against the
        // bill's own fields.
        return evaluate(expression, IntegrationObject.create(java.util.Collections.singletonList(bill), null).get(0));
    }

    private static boolean evaluate(String expression, IntegrationObject object) {
        return Boolean.TRUE.equals(calculate(expression, object));
    }

    /**
     * 以对象的字段为变量计算公式的值
     */
    public static Object calculate(String expression, IntegrationObject object) {
        // A new context per call binds the variables to this one object; the engine is non-strict,
        // so unknown or null variables are handled leniently instead of failing outright.
        return JEXL.createExpression(expression).evaluate(new ObjectContext(object));
    }

    /**
     * Formula variables are the object's fields, by bare or dotted key.
     */
    static class ObjectContext implements JexlContext {
        private final IntegrationObject object;

        ObjectContext(IntegrationObject object) {
            this.object = object;
        }

        @Override
        public Object get(String name) {
            return object.getPropValue(name);
        }

        @Override
        public void set(String name, Object value) {
            // Formulas may read fields but not assign them; any assignment throws.
            throw new UnsupportedOperationException(name);
        }

        @Override
        public boolean has(String name) {
            // A dotted name counts as defined even without a matching property, so JEXL still
            // calls get, which falls back to raw reads on the row and the bill.
            return object.findProperty(name) != null || name.contains(".");
        }
    }
}
