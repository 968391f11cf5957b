/*
 * Runs platform operations on bills outside the caller's transaction and turns any failed result
 * into a KDBizException. Each public entry point ends in one OperationServiceHelper call that uses
 * a shared option built once when the class loads. The BOTP variant works on a copy of that option
 * with one extra variable. A failed save deletes whatever rows the save did store before the
 * exception is passed on. parseOpResult is package-visible so other helpers can apply the same
 * failure check to their own results.
 */
package kd.mpscmm.msisv.isomorphism.common.helper;

import java.util.List;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

public class OpHelper {

    private static final Log log = LogFactory.getLog(OpHelper.class);

    /**
     * Built once and shared by every call, so callers must not change it; the BOTP path copies its
     * variables into a fresh option instead.
     */
    private static final OperateOption operateOption;

    static {
        operateOption = OperateOption.create();
        operateOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        operateOption.setVariableValue("ishasright", String.valueOf(true));
        operateOption.setVariableValue("WF", String.valueOf(false));
        operateOption.setVariableValue("ignoreValidation", String.valueOf(true));
        operateOption.setVariableValue("billrelupdate", "1");
    }

    /**
     * 执行操作
     *
     * @param billEntityObjects 单据
     * @param opKey 操作
     */
    public static void executeOperate(DynamicObject[] billEntityObjects, String opKey) {
        executeOperate(billEntityObjects, opKey, false);
    }

    public static void executeOperateWithBotp(DynamicObject[] billEntityObjects, String opKey) {
        executeOperate(billEntityObjects, opKey, true);
    }

    private static void executeOperate(DynamicObject[] billEntityObjects, String opKey, boolean botpTag) {

        OperateOption option = operateOption;
        if (botpTag) {
            option = OperateOption.create();
            // Copying the variables, rather than adding the flag to the shared option, keeps the
            // BOTP variable out of later plain calls.
            operateOption.getVariables().forEach(option::setVariableValue);
            option.setVariableValue("botptag_of_datasource", "true");
        }

        if (0 == billEntityObjects.length) {
            return;
        }
        // The entity key comes from the first bill only, so every bill in the array is expected to
        // be of the same entity type.
        String entityKey = billEntityObjects[0].getDataEntityType().getName();

        try (TXHandle txHandle = TX.notSupported()) {
            // 保存操作校验失败后,需要删除已保存成功的数据
            if ("save".equals(opKey)) {
                // Save is given the full objects so their data can be written, while the other
                // branch sends only primary keys.
                OperationResult operationResult =
                    OperationServiceHelper.executeOperate(opKey, entityKey, billEntityObjects, option);
                try {
                    parseOpResult(operationResult);
                } catch (Exception e) {
                    // Deletes only the primary keys the result reports as saved, using the shared
                    // option, then rethrows the original failure; the delete's own result is not
                    // checked.
                    cleanBill(entityKey, operationResult.getSuccessPkIds());
                    throw e;
                }
            } else {
                Object[] ids = Stream.of(billEntityObjects).map(DataEntityBase::getPkValue).toArray();
                OperationResult operationResult = OperationServiceHelper.executeOperate(opKey, entityKey, ids, option);
                parseOpResult(operationResult);
            }

        }

    }

    private static void cleanBill(String entityKey, List<Object> pks) {
        try (TXHandle txHandle = TX.notSupported()) {
            OperationServiceHelper.executeOperate("delete", entityKey, pks.toArray(), operateOption);
        }
    }

    /**
     * 执行操作
     *
     * @param entityKey 单据标识
     * @param pks 单据主键
     * @param opKey 操作
     */
    public static void executeOperate(String entityKey, Object[] pks, String opKey) {

        if (0 == pks.length) {
            return;
        }

        try (TXHandle txHandle = TX.notSupported()) {
            OperationResult operationResult =
                OperationServiceHelper.executeOperate(opKey, entityKey, pks, operateOption);
            parseOpResult(operationResult);
        }
    }

    /**
     * A null result counts as success. Otherwise the message, or an empty string when it is null,
     * is followed by the toString of the error and validation list, so a message plus one
     * validation entry both end up in a single exception message.
     */
    static void parseOpResult(OperationResult operationResult) {

        if (operationResult == null) {
            return;
        }

        if (!operationResult.isSuccess()) {
            StringBuilder errorMsgBuilder = new StringBuilder();
            errorMsgBuilder.append(ObjectUtils.defaultIfNull(operationResult.getMessage(), ""));
            if (CollectionUtils.isNotEmpty(operationResult.getAllErrorOrValidateInfo())) {
                errorMsgBuilder.append(operationResult.getAllErrorOrValidateInfo().toString());
            }
            throw new KDBizException(errorMsgBuilder.toString());
        }
    }

}
