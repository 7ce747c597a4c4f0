/*
 * Guards and audits saves of a message template scene form. Before a Save runs, beforeDoOperation
 * checks the name, then the number, then the number's format, and it cancels the save on the first
 * failure with a tip. After the Save, afterDoOperation tells a new record from an edit by the
 * first bill-number key. On success it reloads the saved msg_tplscene record and saves it again
 * with modifydate copied from createdate. It then writes a success or failure operation log tagged
 * "new" or "modify" with the form's number.
 */
package kd.bos.message.config.formplugin;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.message.util.PluginUtil;
import kd.bos.message.utils.MessageUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 消息模板场景插件
 * 
 */

public class MessageTemplateScenePlugin extends AbstractFormPlugin {

    private static final String NUMBER = "number";

    private static final String NAME = "name";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        if (!(args.getSource() instanceof Save)) {
            return;
        }

        // The operation is treated as an add only when the first bill-number key, as a string, is
        // "0". For example, key 0 takes the "new" log path, and key 1024 takes the "modify" path.
        Map<Object, String> map = args.getOperationResult().getBillNos();
        Object id = map.entrySet().iterator().next().getKey();
        boolean isAdd = Boolean.TRUE;
        if (!"0".equalsIgnoreCase(String.valueOf(id))) {
            isAdd = Boolean.FALSE;
        }


        String addName =
            ResManager.getLocaleString("新增保存", "MessageTemplateScenePlugin_1", "bos-message-formplugin")
                    .getLocaleValue_zh_CN();

        String updateName =
            ResManager.getLocaleString("修改保存", "MessageTemplateScenePlugin_4", "bos-message-formplugin")
                    .getLocaleValue_zh_CN();

        if (args.getOperationResult().isSuccess()) {

            // 有成功记录才设置变更日期
            List<Object> ids = args.getOperationResult().getSuccessPkIds();
            // Only the first successful primary key is reloaded. Its modifydate is overwritten
            // with its own createdate and the record is saved a second time, on both the add path
            // and the edit path.
            DynamicObject tplScene =
                BusinessDataServiceHelper.loadSingle(ids.get(0), "msg_tplscene");
            tplScene.set("modifydate", tplScene.getDate("createdate"));
            SaveServiceHelper.save(new DynamicObject[] {tplScene});

            // The log message fills %s with the form's current number value, so it names the scene
            // that was just saved.
            if (isAdd) {

                MessageUtils.addOperateLog("msg_tplscene", "new", addName,
                    new MultiLangEnumBridge("%s保存成功", "MessageTemplateScenePlugin_2", "bos-message-formplugin"),
                    new Object[] {getModel().getValue(NUMBER)});
            } else {

                MessageUtils.addOperateLog("msg_tplscene", "modify", updateName,
                    new MultiLangEnumBridge("%s修改成功", "MessageTemplateScenePlugin_5", "bos-message-formplugin"),
                    new Object[] {getModel().getValue(NUMBER)});
            }


        } else {
            if (isAdd) {

                MessageUtils.addOperateLog("msg_tplscene", "new", addName,
                    new MultiLangEnumBridge("%s保存失败", "MessageTemplateScenePlugin_3", "bos-message-formplugin"),
                    new Object[] {getModel().getValue(NUMBER)});
            } else {

                MessageUtils.addOperateLog("msg_tplscene", "modify", updateName,
                    new MultiLangEnumBridge("%s修改失败", "MessageTemplateScenePlugin_6", "bos-message-formplugin"),
                    new Object[] {getModel().getValue(NUMBER)});
            }

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The number is trimmed only for these checks; the model value itself is not changed. "
        // abc " passes as "abc", and an all-space number counts as empty. Both values are read
        // before the Save check, so they are read for every operation.
        String number = ((String)getModel().getValue(NUMBER)).trim();
        String name = ((OrmLocaleValue)getModel().getValue(NAME)).getLocaleValue();
        if (!(args.getSource() instanceof Save)) {
            return;
        }

        if (StringUtils.isEmpty(name)) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请录入“名称”。", "MessageTemplateScenePlugin_8",
                    "bos-message-formplugin"));
            args.setCancel(true);
            return;
        }
        if (StringUtils.isEmpty(number)) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请录入“编码”。", "MessageTemplateScenePlugin_9",
                    "bos-message-formplugin"));
            args.setCancel(true);
            return;
        }

        // A false result means the tip has already been shown, so the only step left here is to
        // cancel.
        if (!isSpecialCharacter(number)) {
            args.setCancel(true);
            return;
        }

    }

    /**
     * 校验编码是否只由字母、数字、下划线组成，不符合时提示
     * 
     * @param number 编码
     * @return 编码合法返回true
     */
    private boolean isSpecialCharacter(String number) {
        // The method returns true when the number is valid. "order_01" matches ^[\w]+$ and passes.
        // "order-01" fails because of the hyphen: the tip is shown and false is returned. An empty
        // number skips the check and returns true.
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotEmpty(number) && !PluginUtil.matchPattern("^[\\w]+$", number)) {
            sb.append(ResManager.loadKDString("消息场景\"编码\"请使用字母、数字、下划线的组合方式。 ",
                "MessageTemplateScenePlugin_7", "bos-message-formplugin"));
        }

        if (sb.length() > 0) {
            this.getView().showTipNotification(sb.toString());
            return false;
        }
        return true;
    }
}
