// Stand-in for the host platform: a button.
package kd.bos.form.control;

import standin.FormView;

public class Button extends Control {

    public Button(String key, FormView view) {
        super(key, view);
    }
}
