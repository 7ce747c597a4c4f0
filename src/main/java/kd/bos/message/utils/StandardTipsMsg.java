/*
 * Wraps a form view to show fixed, localized tip notifications; get one from view(...) and call
 * the tip you need.
 */
package kd.bos.message.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;

/**
 * 标准提示信息
 */
public class StandardTipsMsg {

    private final IFormView view;

    private StandardTipsMsg(IFormView view) {
        this.view = view;
    }

    public static StandardTipsMsg view(IFormView view) {
        return new StandardTipsMsg(view);
    }

    /**
     * 只能选择一行数据时的提示：未选择或选择了多行
     */
    public void selectMultiRow(int selectedCount) {
        // A count of zero gives the select-data tip; any other count, including one or a negative,
        // gives the single-row tip, so call this only when the count is not exactly one.
        if (selectedCount == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "StandardTipsMsg_0", "bos-message-formplugin"));
        } else {
            view.showTipNotification(ResManager.loadKDString("只能选择一条数据。", "StandardTipsMsg_1", "bos-message-formplugin"));
        }
    }
}
