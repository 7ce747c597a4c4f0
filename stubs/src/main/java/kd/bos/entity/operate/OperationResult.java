// Stand-in for the host platform: the result of an operation.
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OperationResult {

    private final List<Object> successPkIds = new ArrayList<>();
    private final Map<Object, String> billNos = new LinkedHashMap<>();

    /** The stand-in's operations always succeed; a plug-in stops one by cancelling it beforehand. */
    public boolean isSuccess() {
        return true;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /** Each record's number, keyed by the primary key it had when the operation began (0 for a new record). */
    public Map<Object, String> getBillNos() {
        return billNos;
    }

    public void setShowMessage(boolean showMessage) {
        // the stand-in shows no standard result message
    }
}
