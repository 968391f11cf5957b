// Stand-in for the host platform (not the real API): loads a scenario (user, entities, services,
// data) into the stand-in and runs its steps.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.kdtx.common.idemponent.helper.IdempotentServiceHelper;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class Host {
    private Host() {
    }

    /** Forgets all data, scenario metadata, services, plug-ins, idempotency keys and the user. */
    public static void reset() {
        Store.clear();
        Meta.reset();
        Services.reset();
        Plugins.reset();
        Botp.reset();
        IdempotentServiceHelper.reset();
        RequestContext.get().setCurrUserId(0L);
        RequestContext.get().setUserName(null);
    }

    @SuppressWarnings("unchecked")
    public static void load(Map<String, Object> scenario) {
        Map<String, Object> user = (Map<String, Object>) scenario.get("user");
        if (user != null) {
            RequestContext.get().setCurrUserId(user.get("id") == null ? 0L : ((Number) user.get("id")).longValue());
            RequestContext.get().setUserName((String) user.get("name"));
        }
        for (Object spec : (List<Object>) scenario.getOrDefault("entities", new ArrayList<>())) {
            Meta.register((Map<String, Object>) spec);
        }
        Map<String, Object> services = (Map<String, Object>) scenario.getOrDefault("services", new HashMap<>());
        services.forEach((name, className) -> Services.register(name, (String) className));
        Map<String, Object> data = (Map<String, Object>) scenario.getOrDefault("data", new HashMap<>());
        for (Map.Entry<String, Object> records : data.entrySet()) {
            for (Object record : (List<Object>) records.getValue()) {
                Store.save(fromMap(records.getKey(), (Map<String, Object>) record));
            }
        }
    }

    /**
     * Runs one step and gives what to print: ["op", entity, opKey, pk or record...],
     * ["task", className] or ["show", entity].
     */
    @SuppressWarnings("unchecked")
    public static Object run(List<Object> step) throws ReflectiveOperationException {
        String kind = (String) step.get(0);
        if ("op".equals(kind)) {
            String entity = (String) step.get(1);
            String opKey = (String) step.get(2);
            List<Object> targets = step.subList(3, step.size());
            OperationResult result;
            if (!targets.isEmpty() && targets.stream().allMatch(Map.class::isInstance)) {
                DynamicObject[] bills = new DynamicObject[targets.size()];
                for (int i = 0; i < bills.length; i++) {
                    bills[i] = fromMap(entity, (Map<String, Object>) targets.get(i));
                }
                result = OperationServiceHelper.executeOperate(opKey, entity, bills, OperateOption.create());
            } else {
                result = OperationServiceHelper.executeOperate(opKey, entity, targets.toArray(), OperateOption.create());
            }
            Map<String, Object> printed = new LinkedHashMap<>();
            printed.put("op", opKey);
            printed.put("entity", entity);
            printed.put("success", result.isSuccess());
            printed.put("message", result.getMessage());
            List<String> errors = new ArrayList<>();
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                errors.add(info.getMessage());
            }
            printed.put("errors", errors);
            printed.put("pks", result.getSuccessPkIds());
            printed.put("data", result.getCustomData());
            return printed;
        }
        if ("task".equals(kind)) {
            String className = (String) step.get(1);
            AbstractTask task = (AbstractTask) Class.forName(className).getDeclaredConstructor().newInstance();
            Map<String, Object> printed = new LinkedHashMap<>();
            printed.put("task", className);
            try {
                task.execute(RequestContext.get(), new HashMap<>());
                printed.put("success", true);
            } catch (RuntimeException e) {
                printed.put("success", false);
                printed.put("message", e.getMessage());
            }
            return printed;
        }
        if ("show".equals(kind)) {
            List<Object> records = new ArrayList<>();
            for (DynamicObject record : Store.scan((String) step.get(1))) {
                records.add(toMap(record));
            }
            return records;
        }
        throw new IllegalArgumentException("unknown step " + step);
    }

    /** A plain map for printing: entries as lists of row maps, references as their pk, dates as millis. */
    public static Map<String, Object> toMap(DynamicObject object) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (object.getDataEntityType().getProperty("id") != null) {
            map.put("id", plain(object.getPkValue()));
        }
        for (Map.Entry<String, Object> field : object.getValues().entrySet()) {
            map.put(field.getKey(), plain(field.getValue()));
        }
        return map;
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(toMap(row));
            }
            return rows;
        }
        if (value instanceof DynamicObject) {
            return plain(((DynamicObject) value).getPkValue());
        }
        if (value instanceof BigDecimal) {
            return new BigDecimal(((BigDecimal) value).stripTrailingZeros().toPlainString());
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        return value;
    }

    /** A new record of the entity from a JSON record; entries are lists of row maps. */
    public static DynamicObject fromMap(String entity, Map<String, Object> record) {
        DynamicObject object = Store.create(entity);
        fill(object, record);
        return object;
    }

    @SuppressWarnings("unchecked")
    private static void fill(DynamicObject object, Map<String, Object> record) {
        for (Map.Entry<String, Object> field : record.entrySet()) {
            DynamicObjectType entryType = object.getDataEntityType().getEntries().get(field.getKey());
            if (entryType == null) {
                object.set(field.getKey(), field.getValue());
                continue;
            }
            DynamicObjectCollection rows = object.getDynamicObjectCollection(field.getKey());
            for (Object rowRecord : (List<Object>) field.getValue()) {
                DynamicObject row = new DynamicObject(entryType);
                fill(row, (Map<String, Object>) rowRecord);
                rows.add(row);
            }
        }
    }
}
