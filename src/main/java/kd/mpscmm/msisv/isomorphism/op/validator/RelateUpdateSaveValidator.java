/*
 * Checks each relate-update config before save: the relation object, the target bill and both main
 * quantity field keys must be set, the match and assign entries must have rows, and each row's
 * field keys must be filled. For each of the two sides, a Side resolves the bill's metadata and
 * the entry path of its main quantity field. checkField then resolves a row field's entry path and
 * reports the field when it lies on an entry outside that path. Errors are collected per data
 * entity instead of stopping at the first, so one save can report several.
 */
package kd.mpscmm.msisv.isomorphism.op.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 关联更新保存校验：关联对象、目标单据、数量主字段、匹配关系和赋值分录必须完整，且字段在数量主字段的分录内
 */
public class RelateUpdateSaveValidator extends AbstractValidator {

    /**
     * Resource project under which every message key of this validator is loaded.
     */
    private static final String PROJECT = "mpscmm-msisv-isomorphism";

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject entity = dataEntity.getDataEntity();
            // The relation object and target bill are read as ids, which Side then passes to the
            // metadata cache as entity numbers.
            String relEntity = entity.getString("relateobj.id");
            String tarEntity = entity.getString("tarbill.id");
            if (StringUtils.isBlank(relEntity)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请按要求填写“关联对象”。", "RelateUpdateSaveValidator_0", PROJECT));
            }
            if (StringUtils.isBlank(tarEntity)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请按要求填写“目标单据”。", "RelateUpdateSaveValidator_1", PROJECT));
            }
            String relMainField = entity.getString("relateobjmainfieldkey");
            String tarMainField = entity.getString("tarbillmainfieldkey");
            if (StringUtils.isBlank(relMainField)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请按要求填写“关联对象字段”。", "RelateUpdateSaveValidator_2", PROJECT));
            }
            if (StringUtils.isBlank(tarMainField)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请按要求填写“目标单据字段”。", "RelateUpdateSaveValidator_3", PROJECT));
            }
            // A Side is built even when its main field is blank; its mainEntry is then null, and
            // checkField reports no entry-path errors for that side.
            Side rel = new Side(relEntity, relMainField);
            Side tar = new Side(tarEntity, tarMainField);
            DynamicObjectCollection matchRows = entity.getDynamicObjectCollection("matchentry");
            if (matchRows.isEmpty()) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请填写“与目标单据的匹配关系”分录。", "RelateUpdateSaveValidator_4", PROJECT));
            }
            // Messages count rows from 1, so the first row is reported as row 1 (i + 1).
            for (int i = 0; i < matchRows.size(); i++) {
                DynamicObject row = matchRows.get(i);
                checkField(dataEntity, tar, row, "tarbillmatch", ResManager.loadKDString("请填写“与目标单据的匹配关系”第{0}行:“目标单据字段”。", "RelateUpdateSaveValidator_6", PROJECT, i + 1));
                checkField(dataEntity, rel, row, "relateobjmatch", ResManager.loadKDString("请填写“与目标单据的匹配关系”第{0}行:“关联对象字段”。", "RelateUpdateSaveValidator_8", PROJECT, i + 1));
            }
            DynamicObjectCollection assignRows = entity.getDynamicObjectCollection("assignentry");
            if (assignRows.isEmpty()) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请填写“对目标单据赋值”分录。", "RelateUpdateSaveValidator_5", PROJECT));
            }
            for (int i = 0; i < assignRows.size(); i++) {
                DynamicObject row = assignRows.get(i);
                checkField(dataEntity, tar, row, "tarbillassign", ResManager.loadKDString("请填写“对目标单据赋值”第{0}行:“目标单据字段”。", "RelateUpdateSaveValidator_9", PROJECT, i + 1));
                // "D" splits the target's own value and needs no relate field.
                if (!"D".equals(row.getString("assignmethod"))) {
                    checkField(dataEntity, rel, row, "relateobjassign", ResManager.loadKDString("请填写“对目标单据赋值”第{0}行:“关联对象字段”。", "RelateUpdateSaveValidator_10", PROJECT, i + 1));
                }
            }
        }
    }

    /**
     * A row's field must be filled and lie on the header or on the entry path of its side's main
     * quantity field.
     */
    private void checkField(ExtendedDataEntity dataEntity, Side side, DynamicObject row, String field, String blankMessage) {
        // Row columns are the field prefix plus "fieldkey" for the key and plus "field" for the
        // shown value, e.g. "tarbillmatch" reads tarbillmatchfieldkey here and tarbillmatchfield
        // for the message.
        String fieldKey = row.getString(field + "fieldkey");
        if (StringUtils.isBlank(fieldKey)) {
            addErrorMessage(dataEntity, blankMessage);
            return;
        }
        // An empty path means a header field and a null path an unknown key; neither is reported.
        String fieldEntry = side.entryOf(fieldKey);
        // Prefix test: with the main field on "billentry.subentry", a field on "billentry" or on
        // "billentry.subentry" passes, and a field on "otherentry" is reported.
        if (fieldEntry != null && !fieldEntry.isEmpty() && side.mainEntry != null && !side.mainEntry.startsWith(fieldEntry)) {
            addErrorMessage(dataEntity, ResManager.loadKDString("字段“{0}”不在“{1}”的数量主字段分录内。", "RelateUpdateSaveValidator_7",
                    PROJECT, row.getString(field + "field"), side.type.getDisplayName().getLocaleValue()));
        }
    }

    /**
     * One bill of the config with the entry path ("entry" or "entry.sub") of its main quantity field.
     */
    private static class Side {
        private final MainEntityType type;
        /**
         * "" when the main field is a header field; null when its key is blank or not found.
         */
        private final String mainEntry;

        /**
         * type is set before mainEntry because entryOf reads type.
         */
        Side(String entityNumber, String mainField) {
            this.type = StringUtils.isBlank(entityNumber) ? null : EntityMetadataCache.getDataEntityType(entityNumber);
            this.mainEntry = StringUtils.isBlank(mainField) ? null : entryOf(mainField);
        }

        /** The entry path of the field, "" for a header field, null when it cannot be found. */
        String entryOf(String fieldKey) {
            IDataEntityProperty property = RowDataModel.findProperty(type, fieldKey);
            if (property == null) {
                return null;
            }
            String path = "";
            // Walks from the field's owning type up to, but not including, the root, prepending
            // each level's name; a field of subentry under billentry yields "billentry.subentry",
            // a header field owned by the root yields "".
            for (IDataEntityType level = property.getParent(); level != null && level.getParent() != null; level = level.getParent()) {
                path = path.isEmpty() ? level.getName() : level.getName() + "." + path;
            }
            return path;
        }
    }
}
