// Stand-in for the host platform: the grid of an entry, and the listeners of its row clicks.
package kd.bos.form.control;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.form.control.events.RowClickEventListener;
import standin.FormView;

public class EntryGrid extends AbstractGrid {

    private final Set<RowClickEventListener> rowClickListeners = new LinkedHashSet<>();

    public EntryGrid(String key, FormView view) {
        super(key, view);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public Set<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }
}
