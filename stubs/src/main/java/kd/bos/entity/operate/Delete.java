// Stand-in for the host platform: the delete operation.
package kd.bos.entity.operate;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.operate.FormOperate;

public class Delete extends FormOperate {

    public Delete(String operateKey, ListSelectedRowCollection listSelectedData) {
        super(operateKey, listSelectedData);
    }
}
