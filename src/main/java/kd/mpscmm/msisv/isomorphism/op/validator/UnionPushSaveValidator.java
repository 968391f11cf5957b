/*
 * Checks a push configuration on save only when it involves a related object. The bill objects
 * must be filled and consistent, and the quantity main fields of the source, target and related
 * object must be set. Each match and assignment row must name fields in the same entry as the
 * matching main field. checkQtyMainField stores each main field's entry path in three instance
 * fields, which checkMatchEntry and checkAssignEntry then read, so those two must run after it for
 * the same record.
 */
package kd.mpscmm.msisv.isomorphism.op.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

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

public class UnionPushSaveValidator extends AbstractValidator {

	/**
	 * Entry path of the source main field, e.g. "billentry" for "billentry.qty", or empty for a
	 * header field; null when the main field is blank, which turns the entry check off.
	 */
	private String srcEntryName;
	private String relEntryName;
	private String targetEntryName;

	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			checkRelateConfigInfo(dataEntity);
		}
	}

	private void checkRelateConfigInfo(ExtendedDataEntity dataEntity) {
		DynamicObject entity = dataEntity.getDataEntity();
		// 是否涉及关联对象
		boolean isInvolved = entity.getBoolean("isinvorelateobj");
		if (!isInvolved) {
			return;
		}
		// 0. 校验“单据”-必填
		checkBill(dataEntity, entity);
		// 1. 校验“数量主字段”-必填
		checkQtyMainField(dataEntity, entity);
		// 2.校验“与来源单据的匹配关系”分录
		checkMatchEntry(dataEntity, entity);
		// 3. 校验“对目标单据赋值”分录
		checkAssignEntry(dataEntity, entity);
	}

	/**
	 * The monitor object must equal the related object or the source bill by number; a missing
	 * monitor object or source bill skips the comparison, while a missing related object is an
	 * error.
	 */
	private void checkBill(ExtendedDataEntity exData, DynamicObject entity) {
		//监控对象
		DynamicObject monitorObj = entity.getDynamicObject("monitorobj");
		if(monitorObj == null) return;
		String monitorObjNum = monitorObj.getString("number");
		//关联对象
		DynamicObject relateObj = entity.getDynamicObject("relateobj");
		if(relateObj == null) {
			addErrorMessage(exData, ResManager.loadKDString("请按要求填写“关联对象”。",
					"UnionPushSaveValidator_0", "mpscmm-msisv-isomorphism"));
			return;
		}
		String relateObjNum = relateObj.getString("number");
		//来源单据
		DynamicObject srcBill = entity.getDynamicObject("srcbill");
		if(srcBill == null) return;
		String srcBillNum = srcBill.getString("number");

		//监控对象等于关联对象或来源单据
		if (!StringUtils.equals(monitorObjNum, relateObjNum)
				&& !StringUtils.equals(monitorObjNum, srcBillNum)) {
			addErrorMessage(exData,
					ResManager.loadKDString("涉及关联对象时，监听对象需等于来源单据或者关联对象。",
							"UnionPushSaveValidator_11", "mpscmm-msisv-isomorphism"));
		}
	}

	private void checkQtyMainField(ExtendedDataEntity exData, DynamicObject entity) {
		// A blank field leaves its entry unset, so no earlier config's entry is checked against.
		this.srcEntryName = this.targetEntryName = this.relEntryName = null;
		// (数量主字段)：1.来源单据字段
		String srcMainField = entity.getString("srcbillmainfieldkey");
		if (StringUtils.isBlank(srcMainField)) {
			addErrorMessage(exData,
					ResManager.loadKDString("请按要求填写“来源单据字段”。",
							"UnionPushSaveValidator_12", "mpscmm-msisv-isomorphism"));
		} else {
			this.srcEntryName = parseEntryName(srcMainField);
		}

		// 2.目标单据字段
		String tarMainField = entity.getString("tarbillmainfieldkey");
		if (StringUtils.isBlank(tarMainField)) {
			addErrorMessage(exData,
					ResManager.loadKDString("请按要求填写“目标单据字段”。", "UnionPushSaveValidator_1",
							"mpscmm-msisv-isomorphism"));
		} else {
			this.targetEntryName = parseEntryName(tarMainField);
		}

		// 3.关联对象字段
		String relateMainField = entity.getString("relateobjmainfieldkey");
		if (StringUtils.isBlank(relateMainField)) {
			addErrorMessage(exData,
					ResManager.loadKDString("请按要求填写“关联对象字段”。", "UnionPushSaveValidator_2",
							"mpscmm-msisv-isomorphism"));
		} else {
			this.relEntryName = parseEntryName(relateMainField);
		}
	}

	/**
	 * Returns everything before the last dot, so "billentry.subentry.qty" gives
	 * "billentry.subentry" and a key with no dot gives an empty string.
	 */
	private String parseEntryName(String qtyFieldKey) {
		int lastDotIndex = qtyFieldKey.lastIndexOf('.');
		return lastDotIndex < 0 ? "" : qtyFieldKey.substring(0, lastDotIndex);
	}

	private void checkEntry(ExtendedDataEntity extendedDataEntity, String entityKey, String entryKey, String fieldKey,
			String fieldName) {

		// A null entry key means the main field was blank and that error has already been
		// reported, so no comparison is made.
		if (null == entityKey || null == fieldKey || null == entryKey) {
			return;
		}
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityKey);
		IDataEntityProperty property = RowDataModel.findProperty(entityType, fieldKey);
		if (null == property) {
			return;
		}
		// A field whose owner type carries the entity's own name sits on the header and is
		// accepted whatever the main field's entry.
		IDataEntityType dataEntityType = property.getParent();
		if (dataEntityType.getName().equals(entityKey)) {
			// 跟实体在同一层级
			return;
		}

		// Walks from the field's owner up to the root, prepending each name but leaving out the
		// root, so a field in subentry under billentry gives "billentry.subentry".
		List<String> entryStackList = new ArrayList<>(4);
		while (null != dataEntityType.getParent()) {
			entryStackList.add(0, dataEntityType.getName());
			dataEntityType = dataEntityType.getParent();
		}
		String fieldEntryName = entryStackList.stream().collect(Collectors.joining("."));
		// This is a prefix test: main entry "billentry.subentry" with field path "billentry"
		// passes. Main entry "billentry" with path "billentry.subentry" fails, and so does an
		// empty main entry with any entry field.
		if (StringUtils.startsWith(entryKey, fieldEntryName)) {
			// 赋值目标字段分录和预设设置的分录必须一致
			return;
		}
		addErrorMessage(extendedDataEntity,
				ResManager.loadKDString("字段“{0}”不在“{1}”的数量主字段分录内。", "UnionPushSaveValidator_15",
						"mpscmm-msisv-isomorphism", new Object[]{fieldName, entityType.getDisplayName().getLocaleValue()}));
	}

	private void checkMatchEntry(ExtendedDataEntity dataEntity, DynamicObject entity) {
		String matchMethod = entity.getString("matchmethod");
		// Match method B needs no match rows, so neither their presence nor their entries are
		// checked.
		if ("B".equals(matchMethod)) {
			return;
		}
		DynamicObjectCollection matchEntrys = entity.getDynamicObjectCollection("matchentry");

		if (matchEntrys.isEmpty()) {
			addErrorMessage(dataEntity,
					ResManager.loadKDString("请填写“与来源单据的匹配关系”分录。",
							"UnionPushSaveValidator_3", "mpscmm-msisv-isomorphism"));
		} else {
			// The referenced bills' id values are what checkEntry uses as metadata entity keys.
			String srcEntityKey = entity.getString("srcbill.id");
			String relEntityKey = entity.getString("relateobj.id");
			for (DynamicObject matchEntry : matchEntrys) {
				String srcField = matchEntry.getString("srcbillmatchfieldkey");
				checkEntry(dataEntity, srcEntityKey, this.srcEntryName, srcField,
						matchEntry.getString("srcbillmatchfield"));

				String relField = matchEntry.getString("relateobjmatchfieldkey");
				checkEntry(dataEntity, relEntityKey, this.relEntryName, relField,
						matchEntry.getString("relateobjmatchfield"));
			}
		}
	}

	private void checkAssignEntry(ExtendedDataEntity dataEntity, DynamicObject entity) {
		DynamicObjectCollection assignEntrys = entity.getDynamicObjectCollection("assignentry");
		// An empty entry gets one error, and the loop below then does nothing.
		if (assignEntrys.isEmpty()) {
			addErrorMessage(dataEntity,
					ResManager.loadKDString("请填写“对目标单据赋值”分录。",
							"UnionPushSaveValidator_6", "mpscmm-msisv-isomorphism"));
		}
		String targetEntityKey = entity.getString("tarbill.id");
		String relEntityKey = entity.getString("relateobj.id");
		for (int i = 0; i < assignEntrys.size(); i++) {
			DynamicObject assignEntry = assignEntrys.get(i);
			// 目标单据字段
			String tarAssignField = assignEntry.getString("tarbillassignfieldkey");
			if (StringUtils.isBlank(tarAssignField)) {
				// Row numbers in messages are 1-based, so the first row reads as row 1.
				String msg = String.format(
						ResManager.loadKDString("请填写“对目标单据赋值”第%s行:“目标单据字段”。",
								"UnionPushSaveValidator_7", "mpscmm-msisv-isomorphism"),
						i + 1);
				addErrorMessage(dataEntity, msg);
			} else {
				checkEntry(dataEntity, targetEntityKey, this.targetEntryName, tarAssignField,
						assignEntry.getString("tarbillassignfield"));
			}

			Object assignMethod = assignEntry.get("assignmethod");// 赋值方式
			// 关联对象字段
			String relateAssignField = assignEntry.getString("relateobjassignfieldkey");
			//计算公式
			String assignFormula = assignEntry.getString("assignformula");

			// Method F needs a formula and skips the related-field checks, method D may leave the
			// related field blank, and any other method needs it. Rows reaching the last branch
			// (method D, or a filled related field) have that field's entry checked.
			if ("F".equals(assignMethod)) {// 计算公式
				if (StringUtils.isBlank(assignFormula)) {
					String msg = String.format(
							ResManager.loadKDString("请填写“对目标单据赋值”第%s行:“计算公式”。",
									"UnionPushSaveValidator_14", "mpscmm-msisv-isomorphism"),
							i + 1);
					addErrorMessage(dataEntity, msg);
				}
			} else if (!"D".equals(assignMethod) && StringUtils.isBlank(relateAssignField)) {// 关联对象字段不能为空
				String msg = String.format(
						ResManager.loadKDString("请填写“对目标单据赋值”第%s行:“关联对象字段”。",
								"UnionPushSaveValidator_8", "mpscmm-msisv-isomorphism"),
						i + 1);
				addErrorMessage(dataEntity, msg);
			} else {
				checkEntry(dataEntity, relEntityKey, relEntryName, relateAssignField, assignEntry.getString("relateobjassignfield"));
			}
		}
	}
}
