/*
 * Service called by name in tests: record saves one h7_call row with the entity and the ids' list
 * text, so a call for bills 101 and 102 stores "[101, 102]"; fail throws a business exception
 * naming the ids.
 */
package kd.mpscmm.msisv.isomorphism.core.engine;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** A service a scenario registers: records each call in h7_call, or fails. */
public class RecordingService {

    public void record(String entity, List<Object> ids) {
        DynamicObject call = BusinessDataServiceHelper.newDynamicObject("h7_call");
        call.set("entity", entity);
        call.set("ids", ids.toString());
        SaveServiceHelper.save(new DynamicObject[]{call});
    }

    public void fail(String entity, List<Object> ids) {
        throw new KDBizException("服务拒绝" + ids);
    }
}
