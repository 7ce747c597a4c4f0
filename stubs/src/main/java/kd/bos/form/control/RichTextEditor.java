// Stand-in for the host platform: a rich-text editor, which holds its own text (it is not a field).
package kd.bos.form.control;

import standin.FormView;

public class RichTextEditor extends Control {

    private String text;

    public RichTextEditor(String key, FormView view) {
        super(key, view);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        view.show("editor " + key + ": " + text);
    }
}
