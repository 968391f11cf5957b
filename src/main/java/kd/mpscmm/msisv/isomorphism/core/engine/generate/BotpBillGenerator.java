package kd.mpscmm.msisv.isomorphism.core.engine.generate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Botp;
import kd.mpscmm.msisv.isomorphism.core.config.vo.BotpConfig;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.ConvertResult;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationObject;

/**
 * botp单据生成器：按转换规则把来源对象转换为目标单
 */
public class BotpBillGenerator {

    /**
     * Converts the rows of the source objects (whole bills for header-level objects) by the
     * config's rule. The target bills carry ids and are not saved; their rows come back as objects
     * of the rule's target entry, with the attachments of each target bill.
     */
    public static ConvertResult generateBill(BotpConfig botpConfig, List<IntegrationObject> srcObjects) {
        Map<Object, DynamicObject> bills = new LinkedHashMap<>();
        List<Object> rowIds = new ArrayList<>(srcObjects.size());
        boolean wholeBills = false;
        for (IntegrationObject srcObject : srcObjects) {
            bills.putIfAbsent(srcObject.getBillPkValue(), srcObject.getBillObject());
            rowIds.add(srcObject.getEntryPkValue());
            wholeBills |= !srcObject.hasEntry();
        }
        Botp.Conversion conversion = Botp.convert(botpConfig.getBotpRuleId(), new ArrayList<>(bills.values()),
                wholeBills ? null : rowIds);
        return new ConvertResult(IntegrationObject.create(conversion.getBills(), conversion.getTargetEntry()),
                conversion.getAttachments());
    }
}
