/*
 * After a watched operation's transaction ends, passes all the operated bills to the integration
 * engine under a newly generated business number, then stores the engine's result string under
 * "isv_integration" in the operation result's custom data.
 */
package kd.mpscmm.msisv.isomorphism.op.opplugin;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.mpscmm.msisv.isomorphism.core.engine.IsvIntegrationEngine;

/**
 * 接入监听操作插件：被监听的操作在事务内启动集成引擎
 */
public class IsvIntegrationListenerOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Every bill's primary key must be Long.
        List<Long> ids = Stream.of(dataEntities).map(bill -> (Long) bill.getPkValue()).collect(Collectors.toList());
        // Takes the entity from the first bill, so at least one bill is needed. A new global id
        // per run gives each run a distinct business number.
        String result = IsvIntegrationEngine.process(String.valueOf(DB.genGlobalLongId()),
                dataEntities[0].getDataEntityType().getName(), ids, (String) operateMeta.get("key"));
        operationResult.getCustomData().put("isv_integration", result);
    }
}
