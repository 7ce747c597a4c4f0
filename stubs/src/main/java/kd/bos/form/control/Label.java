// Stand-in for the host platform: a label; the view shows its text.
package kd.bos.form.control;

import standin.FormView;

public class Label extends Control {

    private String text;

    public Label(String key, FormView view) {
        super(key, view);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        view.show("label " + key + ": " + text);
    }
}
