// Stand-in for the host platform: a tab control, its active page and the listeners of page selections.
package kd.bos.form.container;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectListener;
import standin.FormView;

public class Tab extends Control {

    private final Set<TabSelectListener> tabSelectListeners = new LinkedHashSet<>();

    public Tab(String key, FormView view) {
        super(key, view);
    }

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    public Set<TabSelectListener> getTabSelectListeners() {
        return tabSelectListeners;
    }

    public void activeTab(String tabKey) {
        view.show("tab " + key + " active: " + tabKey);
    }
}
