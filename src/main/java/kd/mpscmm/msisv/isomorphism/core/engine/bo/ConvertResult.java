/*
 * Holds the output of one conversion: the target rows as integration objects and the attachments
 * grouped per target bill. The constructor stores both references as given, so the caller and this
 * result share the same collections.
 */
package kd.mpscmm.msisv.isomorphism.core.engine.bo;

import java.util.List;
import java.util.Map;

import kd.bos.entity.botp.runtime.AttachmentItemInfo;

/**
 * 单据转换结果: 目标单分录行对象及各目标单的附件
 */
public class ConvertResult {

    private final List<IntegrationObject> integrationObjects;
    /**
     * 目标单内码 -> 附件面板 -> 附件
     */
    private final Map<Object, Map<String, List<AttachmentItemInfo>>> attachmentInfoMap;

    public ConvertResult(List<IntegrationObject> integrationObjects,
                         Map<Object, Map<String, List<AttachmentItemInfo>>> attachmentInfoMap) {
        this.integrationObjects = integrationObjects;
        this.attachmentInfoMap = attachmentInfoMap;
    }

    public List<IntegrationObject> getIntegrationObjects() {
        return integrationObjects;
    }

    public Map<Object, Map<String, List<AttachmentItemInfo>>> getAttachmentInfoMap() {
        return attachmentInfoMap;
    }
}
