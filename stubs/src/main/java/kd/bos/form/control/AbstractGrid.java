// Stand-in for the host platform: a grid of entry rows, with the row that has the focus.
package kd.bos.form.control;

import standin.FormView;

public class AbstractGrid extends Control {

    private final EntryState entryState = new EntryState();

    public AbstractGrid(String key, FormView view) {
        super(key, view);
    }

    public EntryState getEntryState() {
        return entryState;
    }

    /** The grid's focus row, -1 for none. */
    public static class EntryState {

        private int focusRow = -1;

        public int getFocusRow() {
            return focusRow;
        }

        public void setFocusRow(int focusRow) {
            this.focusRow = focusRow;
        }
    }
}
