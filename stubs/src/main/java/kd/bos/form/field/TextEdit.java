// Stand-in for the host platform: a text field, which may carry a button.
package kd.bos.form.field;

import kd.bos.form.control.events.ClickListener;
import standin.FormView;

public class TextEdit extends FieldEdit {

    public TextEdit(String key, FormView view) {
        super(key, view);
    }

    public void addButtonClickListener(ClickListener listener) {
        addClickListener(listener);
    }
}
