// Stand-in for the host platform: an entry grid's row was clicked.
package kd.bos.form.control.events;

import java.util.EventObject;

public class RowClickEvent extends EventObject {

    public RowClickEvent(Object source) {
        super(source);
    }
}
