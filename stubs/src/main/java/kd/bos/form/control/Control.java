// Stand-in for the host platform: a control of a form, and the listeners of its clicks.
package kd.bos.form.control;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.form.control.events.ClickListener;
import standin.FormView;

public class Control {

    protected final String key;
    protected final FormView view;
    private final Set<ClickListener> clickListeners = new LinkedHashSet<>();

    public Control(String key, FormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public Set<ClickListener> getClickListeners() {
        return clickListeners;
    }
}
