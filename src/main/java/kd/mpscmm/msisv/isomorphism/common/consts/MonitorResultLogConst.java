/*
 * Supplies the localized failure messages written to monitor result logs, one getter per outcome,
 * such as a failed pipeline, a failed field assignment or no target bill found.
 */
package kd.mpscmm.msisv.isomorphism.common.consts;

import kd.bos.dataentity.resource.ResManager;

/**
 * 监控日志结果信息
 */
public class MonitorResultLogConst {

    /**
     * Resource project passed to every lookup; together with each key it locates the translated
     * text.
     */
    private static final String PROJECT = "mpscmm-msisv-isomorphism";

    /**
     * Private constructor, so the class is only used through its static getters.
     */
    private MonitorResultLogConst() {
    }

    /**
     * 流水线执行失败
     */
    public static String getPipelineErrorMsg() {
        // The text is resolved through ResManager on each call instead of being held in a
        // constant, so it follows the language of the caller's context; each second argument is a
        // resource key and must stay unique within this class.
        return ResManager.loadKDString("流水线执行失败。", "MonitorResultLogConst_0", PROJECT);
    }

    /**
     * 目标单字段赋值失败
     */
    public static String getAssignErrorMsg() {
        return ResManager.loadKDString("目标单字段赋值失败。", "MonitorResultLogConst_1", PROJECT);
    }

    /**
     * 关联对象未匹配到来源单据
     */
    public static String getRelMatchSrcEmptyMsg() {
        return ResManager.loadKDString("关联对象未匹配到来源单据。", "MonitorResultLogConst_2", PROJECT);
    }

    /**
     * 单据转换未生成目标单
     */
    public static String getBotpTargetEmptyMsg() {
        return ResManager.loadKDString("单据转换未生成目标单。", "MonitorResultLogConst_3", PROJECT);
    }

    /**
     * 未匹配到需要更新的目标单
     */
    public static String getTargetEmptyMsg() {
        return ResManager.loadKDString("未匹配到需要更新的目标单。", "MonitorResultLogConst_4", PROJECT);
    }

    /**
     * 未找到监听的单据
     */
    public static String getListenerObjEmptyMsg() {
        return ResManager.loadKDString("未找到监听的单据。", "MonitorResultLogConst_5", PROJECT);
    }
}
