/*
 * Shows the result of a channel send test and opens its details. After binding, the suggestTips
 * custom param is passed through PluginUtil.trim with a limit of 100 and shown in the message
 * label. Clicking show_details forwards the same suggestTips and exceptionStacktrace params to
 * channel_test_details in a new main tab, so the full text is only seen there.
 */
package kd.bos.message.config.formplugin;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.message.util.PluginUtil;

/**
 * 测试结果：该插件用于测试结果的显示，以及跳转到详情页面
 */
public class ChannelTestMessagePlugin extends AbstractFormPlugin {

    /** 详情 */
    private static final String BTNSHOWDETAILS = "show_details";

    /** 消息体内容 */
    private static final String MESSAGE = "message";

    /** 异常信息 */
    private static final String EXCEPTIONSTACKTRACE = "exceptionStacktrace";

    /** 建议 */
    private static final String SUGGESTTIPS = "suggestTips";

    /** 详情 */
    private static final String DETAIL_FORMID = "channel_test_details";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click would not be raised for the show_details button.
        this.addClickListeners(BTNSHOWDETAILS);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // 判断点击的按钮是哪个，进而转到不同的
        Control control = (Control)evt.getSource();
        // The key of the clicked control decides the action, and only show_details is handled.
        String operateKey = control.getKey();
        // 查看详情
        if (BTNSHOWDETAILS.equals(operateKey)) {
            // 异常信息
            String exceptionStackTrace =
                this.getView().getFormShowParameter().getCustomParam("exceptionStacktrace") instanceof String
                    ? (String)this.getView().getFormShowParameter().getCustomParam("exceptionStacktrace") : null;
            // 建议
            String suggestTips =
                this.getView().getFormShowParameter().getCustomParam("suggestTips") instanceof String
                    ? (String)this.getView().getFormShowParameter().getCustomParam("suggestTips") : null;
            // A param that is missing or not a String is forwarded as null. The details plugin
            // then treats that non-String value as an empty string.
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getCustomParams().put("exceptionStacktrace", exceptionStackTrace);
            formShowParameter.getCustomParams().put("suggestTips", suggestTips);
            formShowParameter.setFormId(DETAIL_FORMID);
            // The details open in a new tab of the main page rather than replacing this form.
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 获取参数，根据返回结果显示消息
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String suggestTips = formShowParameter.getCustomParam(SUGGESTTIPS) instanceof String
            ? (String)formShowParameter.getCustomParam("suggestTips") : null;
        Label messageLabel = this.getView().getControl("message");
        // The label shows suggestTips as returned by PluginUtil.trim with 100 as the limit. A
        // non-String param reaches trim as null.
        messageLabel.setText(PluginUtil.trim(suggestTips, 100));
    }

}
