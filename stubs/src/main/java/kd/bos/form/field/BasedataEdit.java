// Stand-in for the host platform: a field that picks records of another entity through a picker (F7).
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import standin.FormView;

public class BasedataEdit extends FieldEdit {

    private final Set<BeforeF7SelectListener> beforeF7SelectListeners = new LinkedHashSet<>();
    private List<QFilter> qFilters = new ArrayList<>();

    public BasedataEdit(String key, FormView view) {
        super(key, view);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public Set<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }

    public void setQFilter(QFilter filter) {
        qFilters = new ArrayList<>();
        qFilters.add(filter);
    }

    public void setQFilters(List<QFilter> filters) {
        qFilters = filters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
