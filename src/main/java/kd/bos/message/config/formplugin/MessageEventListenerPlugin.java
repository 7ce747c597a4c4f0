/*
 * Clears cached event-listener lookups after a message event listener is saved. After a successful
 * Save, the entity number and message type are read from the model. A specific type yields one key
 * from MsgServiceCacheHelper.getMsgListenterKey, while a blank type or "*" yields one key per
 * number in msg_type. The keys are joined with commas, split again for
 * MsgServiceCacheHelper.deleteCache, and an operation log is written only when keys were deleted.
 */
package kd.bos.message.config.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.message.utils.MessageUtils;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 消息事件监听器：保存后清除业务对象对应消息类型的监听器缓存。
 *
 */
public class MessageEventListenerPlugin extends AbstractFormPlugin {
    private static final String ENTITYNUMBER = "entitynumber";
    private static final String MSGTYPE = "msgtype";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // This only delegates to the base class, so no checks are made before saving.
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Other operations and failed saves leave the cache untouched.
        if (args.getSource() instanceof Save && args.getOperationResult().isSuccess()) {
            String entityNumber = (String)this.getModel().getValue(ENTITYNUMBER);

            // A blank entity number skips both cache clearing and logging.
            if (StringUtils.isNotBlank(entityNumber)) {
                String type = (String)this.getModel().getValue(MSGTYPE);
                StringBuilder cacheKeys = new StringBuilder();
                // 如果单据所选的消息类型不为：*（代表全部消息类型），则清除某个业务对象下指定消息类型的缓存
                // 否则，清除某个业务对象下所有消息类型的缓存
                if (StringUtils.isNotBlank(type) && !"*".equals(type)) {
                    cacheKeys.append(MsgServiceCacheHelper.getMsgListenterKey(entityNumber, type));
                } else {
                    // A null filter queries every msg_type record.
                    DynamicObjectCollection msgTypeObjs = QueryServiceHelper.query("msg_type", "number", null);
                    for (int i = 0; i < msgTypeObjs.size(); i++) {
                        DynamicObject msgType = msgTypeObjs.get(i);
                        String msgTypeNumber = msgType.getString("number");
                        // Commas go only between keys. Types A and B give key(A),key(B), which
                        // split turns back into two keys.
                        if (i == msgTypeObjs.size() - 1) {
                            cacheKeys.append(MsgServiceCacheHelper.getMsgListenterKey(entityNumber, msgTypeNumber));
                        } else {
                            cacheKeys.append(MsgServiceCacheHelper.getMsgListenterKey(entityNumber, msgTypeNumber))
                                .append(",");
                        }
                    }
                }
                // 清除缓存
                if (cacheKeys.toString().length() > 0) {
                    // This is reached only when at least one key was built. With no msg_type rows
                    // the builder stays empty, and neither the cache call nor the log runs.
                    MsgServiceCacheHelper.deleteCache(cacheKeys.toString().split(","));
                    // 输出保存操作日志
                    MessageUtils.addOperateLog("msg_eventlisteners", "save",
                        new MultiLangEnumBridge("保存", "MessageEventListenerPlugin_0", "bos-message-formplugin"),
                        new MultiLangEnumBridge("操作成功。", "MessageEventListenerPlugin_1", "bos-message-formplugin"));
                }
            }

        }

    }

}
