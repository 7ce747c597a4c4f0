/*
 * Backs a list of failed asynchronous message logs. Filtering caps the created or modified date
 * range and can narrow rows to message ids passed in by the opener. Selected rows first go through
 * pre-operation checks for permission, count and existence. They then reach post-operation
 * handlers that resend through FailMessageUtil or build a text log to download. Row clicks read
 * each selected log's state to toggle the resend button, and both the detail button and the row
 * hyperlink open the same detail form with the log id as a custom parameter.
 */
package kd.bos.message.config.formplugin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Donothing;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.message.service.utils.FailMessageUtil;
import kd.bos.message.util.MessageFailDetailUtil;
import kd.bos.message.utils.DownloadUtil;
import kd.bos.message.utils.MessageAttachmentUtils;
import kd.bos.message.utils.StandardTipsMsg;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * @Description: 异步消息发送失败日志列表表单插件
 */
public class MessageFailListPlugin extends AbstractListPlugin {

    /**
     * 重发按钮
     */
    private final static String BTNRESEND = "resendbar";
    /**
     * 详情按钮
     */
    private final static String BTNDETAIL = "detailbar";
    /**
     * 下载按钮
     */
    private final static String BTNDOWNLOAD = "downloadbar";
    /**
     * 消息日志实体
     */
    private final static String FAILMESSAGE = "wf_msg_failmessage";

    /**
     * 列表过滤设置
     *
     * @param e
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // The date range is checked first, so a span that is too long throws a business exception
        // before the message-id filter or the base setup runs.
        List<QFilter> qfilters = e.getQFilters();
        if (!check(qfilters, "createdate", "modifydate")) {
            throw new KDBizException(ResManager.loadKDString("查询时间范围最多为三个月。",
                    "MessageFailListPlugin_8",
                    "bos-message-formplugin"));
        }
        // Custom filters are added before super.setFilter, so they are already on the event when
        // the base class handles it.
        setMessageIdFilter(e);
        super.setFilter(e);
    }

    /**
     * 设置消息日志ID过滤条件
     *
     * @param e 过滤事件
     */
    private void setMessageIdFilter(SetFilterEvent e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // A list opened without a messageIds parameter is not narrowed at all and shows every row
        // the other filters allow.
        if (customParams == null || customParams.isEmpty() || !customParams.containsKey("messageIds")) {
            return;
        }
        List<Long> ids = new ArrayList<>();
        Object messageIds = customParams.get("messageIds");
        if (StringUtils.isNotBlank(messageIds)) {
            // The value must be a comma-separated string of digits: "12,34" gives ids 12 and 34. A
            // non-string value fails the cast, and a non-numeric piece makes Long.valueOf throw.
            String[] msgIdArr = ((String) messageIds).split(",");
            if (msgIdArr.length > 0) {
                for (int i = 0; i < msgIdArr.length; i++) {
                    Optional.ofNullable(msgIdArr[i]).ifPresent(id -> ids.add(Long.valueOf(id)));
                }
            }
        }
        // If the parameter is present but blank, ids stays empty and the filter is an "in" over an
        // empty list.
        e.getCustomQFilters().add(new QFilter("messageid", "in", ids));
    }

    /**
     * 工具栏按钮点击事件-点击前事件
     *
     * @param evt
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // The download is validated at click time, so a wrong selection cancels the click before
        // the logdownload operation runs.
        if (StringUtils.equals(BTNDOWNLOAD, evt.getItemKey())) {
            beforeDownloadOperation(evt);
        }
    }

    /**
     * 工具栏按钮点击事件
     *
     * @param evt
     */
    public void itemClick(ItemClickEvent evt) {
        ListSelectedRowCollection rows = ((ListView) getView()).getSelectedRows();
        // Only the detail button is handled on click. Resend, delete and download are handled in
        // the operation events instead.
        switch (evt.getItemKey()) {
            case BTNDETAIL:
                checkFailMessageDetail(rows);
                break;
            default:
                break;
        }
    }

    /**
     * 列表单击事件
     *
     * @param evt 单击事件对象
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        List<Long> msgIds = new ArrayList<>();
        // With nothing selected, the resend button keeps whatever enabled state it had.
        if (rows != null && !rows.isEmpty()) {
            for (ListSelectedRow row : rows) {
                // Primary keys are cast to Long, so the log entity's ids must be long values.
                msgIds.add((Long) row.getPrimaryKeyValue());
            }
            this.resendButtonEnable(msgIds);
        }
    }

    /**
     * 重发按钮可用性
     *
     * @param msgIds 消息日志id
     */
    private void resendButtonEnable(List<Long> msgIds) {
        boolean resendEnable = Boolean.TRUE;
        // A single query reads the state of every selected log at once.
        DynamicObjectCollection msgObjList = QueryServiceHelper.query(FAILMESSAGE, "id,state", new QFilter[]{new QFilter("id", "in", msgIds)});
        if (msgObjList != null && msgObjList.size() != 0) {
            for (DynamicObject msgObj : msgObjList) {
                String state = msgObj.getString("state");
                // One log in success, normal or waitsend state, compared case-insensitively,
                // disables resend for the whole selection. For example, two logs where one is
                // waitsend leave the button disabled.
                if ("success".equalsIgnoreCase(state)
                        || "normal".equalsIgnoreCase(state)
                        || "waitsend".equalsIgnoreCase(state)) {
                    resendEnable = Boolean.FALSE;
                    break;
                }
            }
        }
        // If the query returns no rows, resendEnable stays true and the button is enabled.
        this.getView().setEnable(resendEnable, new String[]{"resendbar"});
    }

    /**
     * 工具栏按钮操作前事件
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Delete is matched by operation class. Resend is a Donothing operation, told apart only
        // by its "resend" operate key.
        if (Delete.class.isInstance(args.getSource())) {
            beforeDeleteOperation(args);
        } else if (args.getSource() instanceof Donothing) {
            if (StringUtils.equals("resend", ((Donothing) args.getSource()).getOperateKey())) {
                beforeResendOperation(args);
            }
        }
    }

    /**
     * 下载日志前判断
     * @param evt
     */
    private void beforeDownloadOperation(BeforeItemClickEvent evt) {

        ListSelectedRowCollection rows = ((ListView) getView()).getSelectedRows();
        // Both branches cancel the click. Only a selection of exactly one row lets the download
        // operation go on.
        if (rows.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                    "MessageFailListPlugin_11",
                    "bos-message-formplugin"), 3000);
            evt.setCancel(true);
            return;
        }

        if (rows.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("不支持批量下载日志，请重新选择数据。",
                    "MessageFailListPlugin_12",
                    "bos-message-formplugin"), 3000);
            evt.setCancel(true);
            return;
        }
    }

    /**
     * 工具栏按钮操作前事件处理-重发
     *
     * @param args
     */
    private void beforeResendOperation(BeforeDoOperationEventArgs args) {
        // 判断消息日志重发权限，平台为：1RGBK/0GW03Q
        if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
                "18XR3MJ0W0ET",
                FAILMESSAGE,
                "1RGBK/0GW03Q")) {
            // 提示没有重发权限
            getView().showTipNotification(ResManager.loadKDString("您没有“消息日志”的“重发”权限。",
                    "MessageFailListPlugin_9",
                    "bos-message-formplugin"));
            // Cancelling here stops the resend. The return skips the count and existence checks
            // that follow.
            args.setCancel(true);
            return;
        }

        ListSelectedRowCollection selectedRowCollection = args.getListSelectedData();
        // A selection of 21 or more rows shows a tip and cancels the operation.
        if (selectedRowCollection.size() > 20) {
            getView().showTipNotification(ResManager.loadKDString("为保证重发消息质量，请选择不超过20条数据。",
                    "MessageFailListPlugin_0",
                    "bos-message-formplugin"), 3000);
            args.setCancel(true);
        }
        List<Long> failMsgIds = new ArrayList<>(selectedRowCollection.size());
        for (int i = 0; i < selectedRowCollection.size(); i++) {
            failMsgIds.add((Long) selectedRowCollection.get(i).getPrimaryKeyValue());
        }
        // The key query is capped at the selection size, and the counts are compared to catch rows
        // deleted since the list loaded. If 3 logs are selected and one is gone, 2 keys come back
        // and the resend is cancelled.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(FAILMESSAGE, new QFilter[]{new QFilter("id", "in", failMsgIds)}, null, selectedRowCollection.size());
        if (ids.size() != failMsgIds.size()) {
            getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。",
                    "MessageFailListPlugin_14",
                    "bos-message-formplugin"));
            args.setCancel(true);
            return;
        }
    }

    /**
     * 工具栏按钮操作前事件处理-删除
     *
     * @param args 事件类型
     */
    private void beforeDeleteOperation(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection collection = args.getListSelectedData();
        List<Long> failMsgIds = new ArrayList<>();

        // The primary keys of every selected row are gathered so one query can read all their
        // configs.
        for (ListSelectedRow listSelectedRow : collection) {
            Long failMsgId = (Long) listSelectedRow.getPrimaryKeyValue();
            failMsgIds.add(failMsgId);
        }

        try {
            QFilter[] filters =
                    new QFilter[]{
                            new QFilter("id", "in", failMsgIds)
                    };
            // Only id and config are read. Config holds a JSON object whose attachmentUrls entry
            // lists the stored attachments.
            DynamicObjectCollection msgFails = QueryServiceHelper.query("wf_msg_failmessage", "id,config", filters);

            List<String> attachmentUrls = new ArrayList<>();
            // 收集消息日志关联的附件并删除
            for (DynamicObject msg : msgFails) {
                String config = msg.getString("config");
                // Blank configs and the empty JSON object {} carry no attachments and are skipped
                // without parsing.
                if (!StringUtils.isNotBlank(config) || "{}".equals(config)) {
                    continue;
                }
                Map<String, Object> param = SerializationUtils.fromJsonString(config, Map.class);
                if(param.containsKey("attachmentUrls")){
                    // The list is cast unchecked to strings and merged into one list for all
                    // selected logs.
                    List<String> urls= (List<String>) param.get("attachmentUrls");
                    attachmentUrls.addAll(urls);
                }
            }
            if(!attachmentUrls.isEmpty()){
                // Attachments are removed in this pre-operation step, before the delete operation
                // itself runs.
                MessageAttachmentUtils.deleteAttachmentData(attachmentUrls);
            }
        } catch (Exception e) {
            // Any exception while reading configs or deleting attachments cancels the delete, so
            // the log rows stay.
            args.setCancel(Boolean.TRUE);
        }
    }

    /**
     * 工具栏按钮操作后事件
     *
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // The resend operation only validates the selection. The actual resending happens in
        // afterResendOperation, after the operation reports success.
        if (StringUtils.equals("resend", args.getOperateKey())
                && args.getOperationResult().isSuccess()) {
            afterResendOperation(args);
        } else if (StringUtils.equals("logdownload", args.getOperateKey())
                && args.getOperationResult() != null
                && args.getOperationResult().isSuccess()) {
            ListSelectedRowCollection rows = ((ListView) getView()).getSelectedRows();
            // The first selected bill row is used, since beforeDownloadOperation already limited
            // the selection to one row.
            long failMsgId = (Long) rows.getBillListSelectedRowCollection().get(0).getPrimaryKeyValue();
            downloadFailMessageLog(failMsgId);
        }
    }

    /**
     * 工具栏操作后事件-重发消息
     *
     * @param args 事件参数
     */
    private void afterResendOperation(AfterDoOperationEventArgs args) {
        ListSelectedRowCollection rows = ((ListView) getView()).getSelectedRows();
        List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
        if (rows.size() != successPkIds.size()) {
            // When fewer rows succeeded than were selected, the operation's own result message is
            // hidden, so only the notification below appears.
            args.getOperationResult().setShowMessage(false);
        }
        List<Long> failMsgIds = new ArrayList<>(successPkIds.size());
        for (int i = 0; i < successPkIds.size(); i++) {
            failMsgIds.add((Long) successPkIds.get(i));
        }

        // Only ids the operation accepted are resent, and the util returns the ids it actually
        // resent. If 3 are accepted and 2 are resent, the message reports 2.
        List<Long> successIds = FailMessageUtil.batchResendFailMessage(failMsgIds, null);
        // The list is refreshed only when something was resent, so changed states appear.
        // Otherwise only a tip is shown.
        if (!successIds.isEmpty()) {
            ((ListView) getView()).refresh();
            getView().showSuccessNotification(String.format(ResManager.loadKDString("已重发%s条失败消息，请检查消息是否发送成功。",
                    "MessageFailListPlugin_1",
                    "bos-message-formplugin"), successIds.size()), 3000);
        } else {
            getView().showTipNotification(ResManager.loadKDString("“重发消息”操作失败。",
                    "MessageFailListPlugin_3",
                    "bos-message-formplugin"), 3000);
        }
    }

    /**
     * 打开详情前校验
     *
     * @param rows
     */
    private void checkFailMessageDetail(ListSelectedRowCollection rows) {
        // 判断多行
        if (rows.getBillListSelectedRowCollection().size() != 1) {
            // Zero rows and several rows both end here, and the count is passed on to pick the
            // tip.
            StandardTipsMsg.view(getView()).selectMultiRow(rows.getBillListSelectedRowCollection().size());
            return;
        }

        // The selection holds exactly one row here, so the first bill row identifies the log.
        long failMsgId = (Long) rows.getBillListSelectedRowCollection().get(0).getPrimaryKeyValue();

        // 展示详情
        showMessageLogDetail(failMsgId);
    }

    /**
     * 打开消息日志详情页面
     *
     * @param msgLogId
     */
    private void showMessageLogDetail(Long msgLogId) {

        // 判断异步消息日志详情是否还存在
        boolean isExist = QueryServiceHelper.exists(FAILMESSAGE, new QFilter[]{new QFilter("id", "=", msgLogId)});
        // 提示单据不存在
        if (!isExist) {
            // The row may have been deleted after the list loaded. In that case an error is shown
            // and the detail form is not opened.
            getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。",
                    "MessageFailListPlugin_14",
                    "bos-message-formplugin"));
            return;
        }

        FormShowParameter fsp = new FormShowParameter();
        // The detail form receives the log id only through the failMsgId custom parameter set
        // below.
        fsp.setFormId("msg_log_detail");
        fsp.setCaption(ResManager.loadKDString("消息日志详情",
                "MessageFailListPlugin_5",
                "bos-message-formplugin"));
        // The detail form opens as a new tab in the main page, not as a modal dialog.
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 传递参数
        fsp.setCustomParam("failMsgId", msgLogId);
        // 打开
        getView().showForm(fsp);
    }

    /**
     * 下载消息日志
     *
     * @param failMsgId
     */
    private void downloadFailMessageLog(long failMsgId) {
        List<Tuple<String, String>> downloadData = MessageFailDetailUtil.getDownloadData(failMsgId);
        // With no download data, the method returns quietly: no file is written and no download
        // starts.
        if (ObjectUtils.isEmpty(downloadData)) {
            return;
        }
        DownloadUtil downloadUtil = new DownloadUtil();
        // The rows are written to a temporary text file named with the localized log caption, and
        // its URL is returned.
        String url = downloadUtil.flushTempTxtFile(ResManager.loadKDString("消息日志",
                "MessageFailListPlugin_13",
                "bos-message-formplugin"), downloadData);
        // Download permission for the URL is granted to the current user under the log entity
        // before the browser is told to fetch it.
        downloadUtil.addDownloadPermissionForAllUserApp(FAILMESSAGE, url, String.valueOf(RequestContext.get().getCurrUserId()));

        getView().download(url);
    }

    /**
     * 列表超链接单击事件-进入消息详情页面
     *
     * @param args 事件类型
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // 阻止系统去打开单据界面.
        args.setCancel(true);
        // The focused row, not the selection, identifies the log whose hyperlink was clicked.
        Long failMsgId = (Long) ((ListView) getView()).getFocusRowPkId();

        // 展示详情
        showMessageLogDetail(failMsgId);
    }


    /**
     * 校验过滤条件是否满足要求
     *
     * @param qfilters 过滤条件集合
     * @param property 需要校验的字段
     * @return 校验结果
     */
    private boolean check(List<QFilter> qfilters, String... property) {
        boolean checkResult = true;
        if (qfilters == null || qfilters.isEmpty()) {
            // A null or empty filter list passes with no date limit applied.
            return true;
        }
        if (!StringUtils.isNotBlank(property)) {
            return checkResult;
        }
        for (QFilter filter : qfilters) {

            // Only filters on one of the given properties are checked. Filters on any other field
            // never change the result.
            List<String> propertyList = Arrays.asList(property);
            // 跳过非日期相关字段
            if (propertyList.isEmpty() || !propertyList.contains(filter.getProperty())) {
                continue;
            }

            String filterStr = filter.toString();
            List<QFilter.QFilterNest> qfilterNests = filter.getNests(true);
            // Filters without nested conditions are not treated as ranges and are skipped.
            if (qfilterNests == null || qfilterNests.isEmpty()) {
                continue;
            }

            String startTime = null;
            String endTime = null;
            // 截取开始日期
            filterStr = filterStr.substring(filterStr.indexOf('\'') + 1);
            // The start time is the text inside the first pair of single quotes in the filter
            // string. For text like x >= 'A' and x <= 'B', startTime is A.
            startTime = filterStr.substring(0, filterStr.indexOf('\''));
            // 截取结束日期
            filterStr = filterStr.substring(filterStr.indexOf('\'') + 1);
            // These two cuts skip past the closing quote of the start literal and the opening
            // quote of the end literal, so endTime becomes B in the example above.
            filterStr = filterStr.substring(filterStr.indexOf('\'') + 1);
            endTime = filterStr.substring(0, filterStr.indexOf('\''));

            // 判断时间间隔大于三个月
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                // Both literals must be in yyyy-MM-dd HH:mm:ss form. On a parse failure, the
                // result so far is returned at once.
                Date endDate = simpleDateFormat.parse(endTime);
                Calendar cal = Calendar.getInstance();
                cal.setTime(endDate);
                // This moves the end back three months, and the next line takes off three more
                // days. The start must be no earlier than that point, so a span of three months
                // and three days passes and one second more fails.
                cal.add(Calendar.MONTH, -3);
                cal.add(Calendar.DAY_OF_WEEK, -3);
                endDate = cal.getTime();
                Date startDate = simpleDateFormat.parse(startTime);
                // A start exactly at the shifted end still passes. The first filter that fails
                // stops the loop and returns false.
                if (endDate.compareTo(startDate) <= 0) {
                    checkResult = true;
                } else {
                    checkResult = false;
                    break;
                }
            } catch (ParseException ex) {
                return checkResult;
            }
        }
        return checkResult;
    }
}
