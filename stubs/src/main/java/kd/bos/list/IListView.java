// Stand-in for the host platform: a list's view.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public interface IListView {

    ListSelectedRowCollection getSelectedRows();

    void clearSelection();

    void refresh();
}
