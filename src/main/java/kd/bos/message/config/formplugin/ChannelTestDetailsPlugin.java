/*
 * Shows the details of a channel send test and lets the user copy them. When the form's data is
 * created, the suggestTips and exceptionStacktrace custom params are joined into the content field
 * and the view is switched to view status. The copyexception operation later reads content back
 * from the model and hands it to the client.
 */
package kd.bos.message.config.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 消息测试 - 测试详情 <b>消息发送测试参数信息展示。</b>
 */
public class ChannelTestDetailsPlugin extends AbstractFormPlugin {
    /** 详情 */
    private static final String CONTENT = "content";

    /** 复制 */
    private static final String COPYOPERATION = "copyexception";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 获取参数
        FormShowParameter formShowParamter = this.getView().getFormShowParameter();
        Map<String, Object> params = formShowParamter.getCustomParams();
        // Params are read only if some were passed. A value that is not a String is treated as
        // empty.
        if (!ObjectUtils.isEmpty(params)) {
            // 异常信息
            String exceptionStacktrace =
                params.get("exceptionStacktrace") instanceof String ? (String)params.get("exceptionStacktrace") : "";
            // 建议
            String suggestTips = params.get("suggestTips") instanceof String ? (String)params.get("suggestTips") : "";
            // Tips come first, then a newline, then the stack trace. Tips "Check key" and trace
            // "Err" give "Check key\nErr". With both missing, content is just a newline.
            String content = suggestTips + '\n' + exceptionStacktrace;
            if (content != null) {
                this.getModel().setValue(CONTENT, content);
            }
        }
        // This runs even when no params were passed, so the form always opens in view status.
        this.getView().setStatus(OperationStatus.VIEW);
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // 一键复制信息
        if (!COPYOPERATION.equals(args.getOperateKey())) {
            return;
        }

        // 传到前端
        Map<String, Object> content = new HashMap<>();
        content.put(CONTENT, this.getModel().getValue("content"));
        Map<String, Object> map = new HashMap<>();
        map.put("data", content);
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        // The client receives a copyLocal action whose payload maps "data" to a map holding the
        // content value.
        proxy.addAction("copyLocal", map);
    }
}
