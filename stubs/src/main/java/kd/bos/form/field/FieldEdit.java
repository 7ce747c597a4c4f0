// Stand-in for the host platform: the control of a field.
package kd.bos.form.field;

import kd.bos.entity.property.FieldProp;
import kd.bos.form.control.Control;
import standin.FormView;

public class FieldEdit extends Control {

    public FieldEdit(String key, FormView view) {
        super(key, view);
    }

    public FieldProp getProperty() {
        return view.getModel().getType().getField(key);
    }
}
