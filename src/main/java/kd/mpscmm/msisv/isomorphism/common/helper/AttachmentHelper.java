/*
 * Copies the attachment items produced by a bill conversion into new attachment records that point
 * at the target bill, then saves them all in one batch.
 */
package kd.mpscmm.msisv.isomorphism.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.AttachmentItemInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 附件帮助类
 */
public class AttachmentHelper {

    /**
     * Saves the attachments carried by the conversion onto the target bill, per attachment panel.
     */
    public static void persistAttachments(MainEntityType mainEntityType, Long targetBillId,
                                          Map<String, List<AttachmentItemInfo>> attachmentItemMap) {
        // Records are collected first so that all of them are saved with a single call after the
        // loops.
        List<DynamicObject> attachments = new ArrayList<>();
        // Each map key is an attachment panel name, and every item under it becomes one record
        // bound to that panel.
        for (Map.Entry<String, List<AttachmentItemInfo>> panel : attachmentItemMap.entrySet()) {
            for (AttachmentItemInfo item : panel.getValue()) {
                DynamicObject attachment = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
                // billtype and billid together tie the record to the target bill: the entity name
                // plus the bill id.
                attachment.set("billtype", mainEntityType.getName());
                attachment.set("billid", targetBillId);
                attachment.set("panel", panel.getKey());
                attachment.set("name", item.getName());
                attachment.set("url", item.getUrl());
                attachments.add(attachment);
            }
        }
        // The save runs once after both loops; an empty map gives it an empty array.
        SaveServiceHelper.save(attachments.toArray(new DynamicObject[0]));
    }
}
