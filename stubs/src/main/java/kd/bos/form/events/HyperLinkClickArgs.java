// Stand-in for the host platform: a list row's link was clicked; a plug-in may stop the record's form opening.
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickArgs extends EventObject {

    private boolean cancel;

    public HyperLinkClickArgs(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
