// Stand-in for the host platform: the donothing operation.
package kd.bos.entity.operate;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {

    public Donothing(String operateKey, ListSelectedRowCollection listSelectedData) {
        super(operateKey, listSelectedData);
    }
}
