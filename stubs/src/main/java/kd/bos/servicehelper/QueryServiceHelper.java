// Stand-in for the host platform (not the real API): flat queries over the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selector, QFilter[] filters) {
        return Query.rows(entity, selector, filters);
    }

    /**
     * orderBy is ignored here, so rows come in store order, whereas the platform sorts them by
     * that clause.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String selector, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> rows = Query.rows(entity, selector, filters);
        return new DataSet(top < 0 || top >= rows.size() ? rows : rows.subList(0, top));
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selector, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, selector, filters, orderBy, -1);
    }

    public static DynamicObject queryOne(String entity, String selector, QFilter[] filters) {
        DynamicObjectCollection rows = Query.rows(entity, selector, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * orderBy is ignored here as well, so the pks come in store order.
     */
    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject bill : Query.bills(entity, filters)) {
            if (top >= 0 && pks.size() >= top) {
                break;
            }
            pks.add(bill.getPkValue());
        }
        return pks;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Query.bills(entity, filters).isEmpty();
    }
}
