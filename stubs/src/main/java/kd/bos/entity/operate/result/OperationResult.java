// Stand-in for the host platform (not the real API): what an operation did.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<IOperateInfo> allErrorOrValidateInfo = new ArrayList<>();
    private final List<Object> successPkIds = new ArrayList<>();
    private final Map<String, String> customData = new LinkedHashMap<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return allErrorOrValidateInfo;
    }

    /** Adds an error message and marks the operation as failed. */
    public void addErrorInfo(String message) {
        success = false;
        allErrorOrValidateInfo.add(new Info(message));
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public Map<String, String> getCustomData() {
        return customData;
    }

    private static final class Info implements IOperateInfo {
        private final String message;

        Info(String message) {
            this.message = message;
        }

        @Override
        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return message;
        }
    }
}
