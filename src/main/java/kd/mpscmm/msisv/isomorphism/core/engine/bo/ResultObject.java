/*
 * Carries the outcome of a run: the target bills created, grouped by entity, and the failure
 * messages.
 */
package kd.mpscmm.msisv.isomorphism.core.engine.bo;

import java.util.ArrayList;
import java.util.List;

/**
 * 引擎执行结果
 */
public class ResultObject {

    /**
     * Null until set, while the fail list starts empty and is filled through its getter.
     */
    private List<SuccessResultObject> success;
    /**
     * 失败信息
     */
    private List<String> fail = new ArrayList<>();

    public List<SuccessResultObject> getSuccess() {
        return success;
    }

    public void setSuccess(List<SuccessResultObject> success) {
        this.success = success;
    }

    public List<String> getFail() {
        return fail;
    }
}
