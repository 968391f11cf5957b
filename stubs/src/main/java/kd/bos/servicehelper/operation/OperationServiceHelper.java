// Stand-in for the host platform (not the real API): runs an operation on bills: the plug-ins of the
// entity's metadata and those registered with Plugins, the validators, then the operation's
// transaction (its built-in effect between beginOperationTransaction and endOperationTransaction).
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.host.Meta;
import kd.bos.host.Plugins;
import kd.bos.host.Store;

public final class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    /** Runs the operation on the stored bills with these pks; an unknown pk is an error. */
    public static OperationResult executeOperate(String opKey, String entity, Object[] pks, OperateOption option) {
        OperationResult result = new OperationResult();
        List<DynamicObject> bills = new ArrayList<>();
        for (Object pk : pks == null ? new Object[0] : pks) {
            DynamicObject bill = Store.find(entity, pk);
            if (bill == null) {
                result.addErrorInfo("no " + entity + " record with pk " + pk);
            } else {
                bills.add(bill);
            }
        }
        return run(opKey, entity, bills, option, result);
    }

    public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] objects, OperateOption option) {
        return run(opKey, entity, new ArrayList<>(Arrays.asList(objects)), option, new OperationResult());
    }

    private static OperationResult run(String opKey, String entity, List<DynamicObject> bills, OperateOption option,
                                       OperationResult result) {
        try {
            Map<String, Object> operation = Meta.operation(entity, opKey);
            List<AbstractOperationServicePlugIn> plugins = plugins(entity, opKey, operation, result);
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.onPreparePropertys(prepare);
            }
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.onAddValidators(validators);
            }
            if (option == null || !"true".equals(option.getVariableValue("ignoreValidation"))) {
                validate(validators.getValidators(), bills, result);
            }
            if (bills.isEmpty()) {
                return result;
            }
            DynamicObject[] dataEntities = bills.toArray(new DynamicObject[0]);
            AfterOperationArgs after = new AfterOperationArgs(dataEntities);
            try (TXHandle handle = TX.required()) {
                try {
                    for (AbstractOperationServicePlugIn plugin : plugins) {
                        plugin.beginOperationTransaction(new BeginOperationTransactionArgs(dataEntities));
                    }
                    effect(opKey, entity, dataEntities);
                    for (AbstractOperationServicePlugIn plugin : plugins) {
                        plugin.endOperationTransaction(after);
                    }
                } catch (Exception e) {
                    handle.markRollback();
                    fail(result, e);
                    return result;
                }
            }
            for (DynamicObject bill : dataEntities) {
                result.getSuccessPkIds().add(bill.getPkValue());
            }
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.afterExecuteOperationTransaction(after);
            }
        } catch (Exception e) {
            fail(result, e);
        }
        return result;
    }

    private static List<AbstractOperationServicePlugIn> plugins(String entity, String opKey, Map<String, Object> operation,
                                                               OperationResult result) throws ReflectiveOperationException {
        List<String> classes = new ArrayList<>(Meta.list(operation, "plugins"));
        classes.addAll(Plugins.of(entity, opKey));
        Map<String, Object> operateMeta = new HashMap<>();
        operateMeta.put("key", opKey);
        Object name = operation == null || operation.get("name") == null ? opKey : operation.get("name");
        operateMeta.put("name", name instanceof Map ? name : Collections.singletonMap(ResManager.getLanguage(), name.toString()));
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String className : classes) {
            AbstractOperationServicePlugIn plugin =
                    (AbstractOperationServicePlugIn) Class.forName(className).getDeclaredConstructor().newInstance();
            plugin.init(operateMeta, result);
            plugins.add(plugin);
        }
        return plugins;
    }

    /** Runs every validator on every bill; bills with errors drop out and their messages go to the result. */
    private static void validate(List<AbstractValidator> validators, List<DynamicObject> bills, OperationResult result) {
        ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[bills.size()];
        for (int i = 0; i < dataEntities.length; i++) {
            dataEntities[i] = new ExtendedDataEntity(bills.get(i));
        }
        Set<DynamicObject> refused = Collections.newSetFromMap(new IdentityHashMap<>());
        for (AbstractValidator validator : validators) {
            validator.setDataEntities(dataEntities);
            validator.validate();
            for (Map.Entry<ExtendedDataEntity, List<String>> errors : validator.getErrors().entrySet()) {
                refused.add(errors.getKey().getDataEntity());
                errors.getValue().forEach(result::addErrorInfo);
            }
        }
        if (!refused.isEmpty()) {
            bills.removeIf(refused::contains);
            result.setMessage(refused.size() + " bill(s) did not pass validation");
        }
    }

    private static void effect(String opKey, String entity, DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            switch (opKey) {
                case "save":
                    break;
                case "delete":
                    Store.remove(entity, bill.getPkValue());
                    continue;
                case "submit":
                    bill.set("billstatus", "B");
                    break;
                case "audit":
                    bill.set("billstatus", "C");
                    break;
                case "enable":
                case "disable":
                    bill.set("enable", "enable".equals(opKey));
                    break;
                default:
                    continue;
            }
            Store.save(bill);
        }
    }

    private static void fail(OperationResult result, Exception e) {
        result.setSuccess(false);
        result.setMessage(e.getMessage() != null ? e.getMessage() : e.toString());
    }
}
