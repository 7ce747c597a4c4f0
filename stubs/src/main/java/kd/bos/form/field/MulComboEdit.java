// Stand-in for the host platform: a multi-select combo field.
package kd.bos.form.field;

import standin.FormView;

public class MulComboEdit extends ComboEdit {

    public MulComboEdit(String key, FormView view) {
        super(key, view);
    }
}
