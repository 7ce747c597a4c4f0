package kd.bos.message.monitor.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.DingdingTodoInfo;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.service.handler.DingdingHandler;
import kd.bos.message.service.utils.AccessTokenUtils;
import kd.bos.message.service.utils.DingdingProcessInstanceUtils;
import kd.bos.message.service.utils.DingdingTodoUtils;
import kd.bos.message.service.utils.TodoResult;
import kd.bos.message.service.utils.TodoStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class WorkflowDealDingTodoPlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(WorkflowDealDingTodoPlugin.class);

    /**
     * Entity that every query, update and delete in this plugin targets; rows are matched by
     * taskid for tasks or by procinstid for process instances.
     */
    private static final String DINGDINGTODO = "wf_msg_dingtodo";

    private static final String BTN_DEAL = "dealtodo";
    private static final String BTN_GETSTATE = "gettodo";
    private static final String BTN_DELETE = "deletetodo";
    private static final String DEALCONTENT = "dealcontent";

    private static final String USERID = "userid";
    private static final String TASK = "task";
    private static final String PROCESS = "process";
    private static final String AGENTID = "agentid";
    private static final String APPKEY = "appkey";
    private static final String APPSCRET = "appscret";

    /**
     * Values of the dealcontent field; only TYPE_TASK keeps the delete button enabled, and neither
     * getState nor deal does anything remote for any other value.
     */
    private static final String TYPE_TASK = "1";
    private static final String TYPE_PROCESS = "2";

    private static final String TOHANDLE = "tohandle";
    private static final String HANDLED = "handled";

    /**
     * Values of the inststate column; updateDingProcess writes COMPLETE's literal, and
     * dealDingTodo compares against it to choose between deleting a row and updating it.
     */
    private static final String INCOMPLETE = "incomplete";
    private static final String COMPLETE = "complete";

    private static final String RESULT = "result";
    /**
     * Key of the label control that shows the API detail, while APIRESULT below is the map key
     * that carries that detail into analyResult.
     */
    private static final String API_RESULT = "apiret";
    private static final String APIRESULT = "apiResult";
    private static final String RET_PANEL = "retpanel";

    private static final String TASKID = "taskid";
    private static final String INSTSTATE = "inststate";

    /**
     * Map key for the user-facing outcome text, read by analyResult.
     */
    private static final String RESULTTEXT = "resultText";
    private static final String ERRCODE = "errcode";
    private static final String PROCINSTID = "procinstid";
    private static final String ERRORMSG = "errmsg";

    /**
     * Resource keys shared by several branches: _15 for every failure text and _16 for every
     * success text in the two deal methods.
     */
    private static final String WORKFLOWDEALDINGTODOPLUGIN_7 = "WorkflowDealDingTodoPlugin_7";
    private static final String WORKFLOWDEALDINGTODOPLUGIN_15 = "WorkflowDealDingTodoPlugin_15";

    private static final String WORKFLOWDEALDINGTODOPLUGIN_16 = "WorkflowDealDingTodoPlugin_16";

    /**
     * Shared because both a missing record and a blank inststate give this text in
     * getDingProcessInstState, and dealDingProcessInst reuses it when no record exists.
     */
    private String getProcessInstanceAbsentText() {
        return ResManager.loadKDString("流程实例未产生，或已完成。", "WorkflowDealDingTodoPlugin_11","bos-message-formplugin");
    }

    private String getTodoTaskAbsentText() {
        return ResManager.loadKDString("待办任务未生成或已处理完成。", WORKFLOWDEALDINGTODOPLUGIN_7,"bos-message-formplugin");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The three button keys are told apart in click.
        this.addClickListeners(BTN_DEAL,BTN_GETSTATE,BTN_DELETE);
        showUsersAddCustomParam();
    }

    private void showUsersAddCustomParam() {
        BasedataEdit bosUserF7 = this.getControl(USERID);
        // The listener runs each time the user picker opens and adds custom parameters to the
        // picker's show parameter.
        bosUserF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            FormShowParameter parameter = beforeF7SelectEvent.getFormShowParameter();
            parameter.setCustomParam("isIncludeAllSub",true);// 是否包含下级
            parameter.setCustomParam("externalUserType","all");// 外部用户配置
        });
    }

    /**
     * Keeps the task and process pickers consistent with the selected user; it is called after new
     * data is created and whenever userid changes.
     */
    private void addFilterToBasedataEdit(){
        Object user = this.getModel().getValue(USERID);
        BasedataEdit taskF7 = this.getControl(TASK);
        BasedataEdit processF7 = this.getControl(PROCESS);
        QFilter taskFilter;
        // With a user set, tasks are limited to those assigned to that user's id and process
        // instances to those the user started.
        if(StringUtils.isNotBlank(user)) {
            Long userId =((DynamicObject) user).getLong("id");
            taskFilter = new QFilter("assigneeid", "=", userId);
            taskF7.setQFilter(taskFilter);
            QFilter processFilter = new QFilter("startuserid", "=", userId);
            processF7.setQFilter(processFilter);
        }else{
            // With no user, tasks are only required to have a non-zero assigneeid, and the process
            // picker's filter list is emptied, so it has no filter from this method.
            taskFilter = new QFilter("assigneeid", "!=",0L);
            taskF7.setQFilter(taskFilter);
            processF7.setQFilters(new ArrayList<>());
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The agent id, app key and secret come from the cached "dingding" channel; if there is
        // none, the method warns and returns before filling the fields or setting filters, so
        // check will later block every action on the blank agent id.
        MsgChannelInfo dingCacheInfo = MsgServiceCache.getMsgChannel("dingding");
        if (dingCacheInfo == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("未配置钉钉服务，请前往“公共设置>消息平台”检查。", "WorkflowDealDingTodoPlugin_0","bos-message-formplugin"));
            return;
        }
        this.getModel().setValue(AGENTID,dingCacheInfo.getAgentid());
        this.getModel().setValue(APPKEY,dingCacheInfo.getAppkey());
        this.getModel().setValue(APPSCRET,dingCacheInfo.getAppsecret());
        addFilterToBasedataEdit();
        super.afterCreateNewData(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String prop = e.getProperty().getName();
        if (DEALCONTENT.equals(prop)) {
            // Switching between task and process mode clears all three selections and hides stale
            // results, so an earlier choice can't be sent under the other mode.
            this.getModel().setValue(TASK, "");
            this.getModel().setValue(PROCESS, "");
            this.getModel().setValue(USERID, "");
            this.getView().setVisible(false, RET_PANEL);
            // Delete is only offered for tasks; the process path ignores dealType and only
            // completes instances.
            if(TYPE_TASK.equals(this.getModel().getValue(DEALCONTENT))){
                this.getView().setEnable(true,BTN_DELETE);
            }else{
                this.getView().setEnable(false,BTN_DELETE);
            }

        } else if (TASK.equals(prop) || PROCESS.equals(prop)) {
            this.getView().setVisible(false, RET_PANEL);
        } else if (USERID.equals(prop)){
            this.getView().setVisible(false, RET_PANEL);
            addFilterToBasedataEdit();
        }
        super.propertyChanged(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Every registered button is a Control, so its key decides which action runs.
        String key = ((Control)evt.getSource()).getKey();
        if(BTN_GETSTATE.equals(key)){
            getState();
        } else if(BTN_DEAL.equals(key)){
            deal(BTN_DEAL);
        } else if (BTN_DELETE.equals(key)){
            deal(BTN_DELETE);
        }
    }

    /**
     * Reads only local records and makes no remote call; if dealcontent is neither "1" nor "2",
     * the empty map still opens the panel with a blank API label.
     */
    private void getState(){
        String checkRes = check();
        if (StringUtils.isNotBlank(checkRes)) {
            this.getView().showTipNotification(checkRes);
            return;
        }
        String type = (String)this.getModel().getValue(DEALCONTENT);
        Map<String,String> result = new HashMap<>();
        if(TYPE_TASK.equals(type)){
            result = getDingTodoState();
        } else if (TYPE_PROCESS.equals(type)){
            result = getDingProcessInstState();
        }
        analyResult(result);
    }

    /**
     * Loads inststate for the record matching the selected instance id. A state other than blank,
     * incomplete or complete leaves resultText empty, so the result label keeps its earlier text.
     */
    private Map<String,String> getDingProcessInstState(){
        String resultText;
        DynamicObject process = (DynamicObject)this.getModel().getValue(PROCESS);
        long processInstId = process.getLong("id");
        QFilter filter = new QFilter(PROCINSTID,"=",processInstId);
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(DINGDINGTODO,INSTSTATE,new QFilter[]{filter});
        resultText = "";
        if(obj == null){
            resultText = this.getProcessInstanceAbsentText();
        }else{
            String processState = obj.getString(INSTSTATE);
            if(StringUtils.isBlank(processState)){
                resultText = this.getProcessInstanceAbsentText();
            }else if(INCOMPLETE.equals(processState)){
                resultText = ResManager.loadKDString("流程实例未完成。", "WorkflowDealDingTodoPlugin_13","bos-message-formplugin");
            }else if(COMPLETE.equals(processState)){
                resultText = ResManager.loadKDString("流程实例已完成。", "WorkflowDealDingTodoPlugin_14","bos-message-formplugin");
            }
        }
        Map<String,String> map = new HashMap<>();
        map.put(RESULTTEXT,resultText);
        return map;
    }

    private Map<String,String> getDingTodoState(){
        String resultText;
        DynamicObject task = (DynamicObject) this.getModel().getValue(TASK);
        long taskId = task.getLong("id");
        QFilter filter = new QFilter(TASKID, "=", taskId);
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(DINGDINGTODO, "todostate", new QFilter[]{filter});
        resultText = "";
        if (obj == null) {
            resultText = this.getTodoTaskAbsentText();
        } else {
            String taskState = obj.getString("todostate");
            if (StringUtils.isBlank(taskState)) {
                resultText = this.getTodoTaskAbsentText();
            } else if (TOHANDLE.equals(taskState)) {
                resultText = ResManager.loadKDString("待办任务已生成，待处理。", "WorkflowDealDingTodoPlugin_9", "bos-message-formplugin");
            } else if (HANDLED.equals(taskState)) {
                resultText = ResManager.loadKDString("待办任务已处理完成。", "WorkflowDealDingTodoPlugin_10", "bos-message-formplugin");
            }
        }
        Map<String,String> map = new HashMap<>(1);
        map.put(RESULTTEXT,resultText);
        return map;
    }

    /**
     * dealType separates deal from delete, but only dealDingTodo uses it.
     */
    private void deal(String dealType){
        String checkRes = check();
        if (StringUtils.isNotBlank(checkRes)) {
            this.getView().showTipNotification(checkRes);
            return;
        }
        String type = (String)this.getModel().getValue(DEALCONTENT);
        Map<String,String> result = new HashMap<>();
        if(TYPE_TASK.equals(type)){
            result = dealDingTodo(dealType);
        } else if (TYPE_PROCESS.equals(type)){
            result = dealDingProcessInst();
        }
        analyResult(result);
    }

    /**
     * Completes the remote process instance and then changes the local rows. Records whose type is
     * "1" or "2" return early with a plain explanation and a null API result, so no token is
     * requested.
     */
    private Map<String,String> dealDingProcessInst() {
        String resultText;
        DynamicObject process = (DynamicObject) this.getModel().getValue(PROCESS);
        long processInstanceId = process.getLong("id");
        QFilter filter = new QFilter(PROCINSTID, "=", processInstanceId);
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(DINGDINGTODO, "inststate, dprocinstid, dtodoid, type", new QFilter[]{filter});
        resultText = null;
        String apiResult = null;
        if (obj == null) {
            resultText = this.getProcessInstanceAbsentText();
        } else {
            if("1".equals(obj.getString("type"))){
                Map<String, String> map = new HashMap<>();
                map.put(RESULTTEXT, "tasks do not need deal ProcessInst");
                map.put(APIRESULT, apiResult);
                return map;
            }

            if("2".equals(obj.getString("type"))){
                Map<String, String> map = new HashMap<>();
                map.put(RESULTTEXT, "custom api tasks do not need deal ProcessInst");
                map.put(APIRESULT, apiResult);
                return map;
            }

            String appKey =(String)this.getModel().getValue(APPKEY);
            String appSecret =(String)this.getModel().getValue(APPSCRET);
            // A non-zero errcode from the token request shows the whole token response JSON as the
            // API result.
            JSONObject tokenResult = AccessTokenUtils.getDingdingAccessToken(appKey, appSecret);
            try {
                if(tokenResult.getInteger(ERRCODE)!=0){
                    resultText = ResManager.loadKDString("处理失败", WORKFLOWDEALDINGTODOPLUGIN_15,"bos-message-formplugin");
                    apiResult = tokenResult.toJSONString();
                }else{
                    String dProcessInstanceId = obj.getString("dprocinstid");
                    String accessToken = tokenResult.getString("access_token");
                    String agentId = (String) this.getModel().getValue(AGENTID);
                    String status = TodoStatus.COMPLETED.getNumber();
                    String result = TodoResult.AGREE.getNumber();

                    // agentId must parse as a long; a non-numeric value throws inside the try and
                    // is reported as a failure with the exception message.
                    JSONObject reqResult = DingdingProcessInstanceUtils.updateProcessInstanceStatus(Long.valueOf(agentId), accessToken, dProcessInstanceId, status, result);
                    if(reqResult.getInteger(ERRCODE) != 0){
                        resultText = ResManager.loadKDString("处理失败", WORKFLOWDEALDINGTODOPLUGIN_15,"bos-message-formplugin");
                        apiResult = reqResult.getString(ERRORMSG);
                    } else {
                        resultText = ResManager.loadKDString("处理成功", WORKFLOWDEALDINGTODOPLUGIN_16, "bos-message-formplugin");
                        // On success, every row for the instance gets inststate complete, and then
                        // those same rows are deleted, in that order.
                        updateDingProcess(processInstanceId);
                        deleteDingProcess(processInstanceId);
                    }
                }

            }catch (Exception e){
                resultText = ResManager.loadKDString("处理失败", WORKFLOWDEALDINGTODOPLUGIN_15,"bos-message-formplugin");
                apiResult = e.getMessage();
                logger.info("deal dingtodo is error, errorinfo is :"+e.getMessage());

            }
        }

        Map<String, String> map = new HashMap<>();
        map.put(RESULTTEXT, resultText);
        map.put(APIRESULT, apiResult);
        return map;
    }

    private Map<String,String> dealDingTodo(String dealType){
        String resultText;
        DynamicObject task = (DynamicObject) this.getModel().getValue(TASK);
        long taskId = task.getLong("id");
        QFilter filter = new QFilter(TASKID, "=", taskId);
        DynamicObject obj = QueryServiceHelper.queryOne(DINGDINGTODO, "procinstid, todostate, inststate, dprocinstid, dtodoid, type", new QFilter[]{filter});
        resultText = null;
        String apiResult = null;
        if (obj == null) {
            resultText = this.getTodoTaskAbsentText();
        } else {
            String appKey =(String)this.getModel().getValue(APPKEY);
            String appSecret =(String)this.getModel().getValue(APPSCRET);
            JSONObject tokenResult = AccessTokenUtils.getDingdingAccessToken(appKey, appSecret);
            try {
                if(tokenResult.getInteger(ERRCODE)!=0){
                    resultText = ResManager.loadKDString("处理失败", WORKFLOWDEALDINGTODOPLUGIN_15,"bos-message-formplugin");
                    apiResult = tokenResult.toJSONString();
                }else{
                    String dProcessInstanceId = obj.getString("dprocinstid");
                    String accessToken = tokenResult.getString("access_token");
                    JSONObject reqResult = new JSONObject();
                    if("2".equals(obj.getString("type"))){
                        String dTodoId = obj.getString("dtodoid");
                        // get open id
                        Long userId = this.getModel().getDataEntity().getDynamicObject("userid").getLong("id");
                        DynamicObject basUser = QueryServiceHelper.queryOne("bas_immapping", "openid", new QFilter("userid", "=", userId).toArray());
                        String openId = basUser !=null ? basUser.getString("openid") :"";
                        // all data info
                        Map<String, Object> data = new HashMap<>();
                        data.put("accessToken",accessToken);
                        data.put("taskId",dTodoId);
                        data.put("userId",openId);
                        // invoke custom todo script
                        Map<String, Object> scriptParams = new HashMap<>();
                        scriptParams.put("data", data);
                        if(BTN_DEAL.equals(dealType)){
                            DingdingHandler.invokeCustomDealTodo(scriptParams);
                        }else{
                            DingdingHandler.invokeCustomDeleteTodo(scriptParams);
                        }
                        // The script call returns nothing here, so errcode is set to 0 by hand,
                        // and only an exception thrown from the script counts as a failure.
                        reqResult.put(ERRCODE,0);
                    }else if ("1".equals(obj.getString("type"))){
                        DingdingTodoInfo todoInfo = new DingdingTodoInfo();
                        // get open id
                        Long userId = this.getModel().getDataEntity().getDynamicObject("userid").getLong("id");
                        DynamicObject basUser = QueryServiceHelper.queryOne("bas_immapping", "openid", new QFilter("userid", "=", userId).toArray());
                        todoInfo.setUserId(basUser.getString("openid"));
                        todoInfo.setTitle("dealDingTodo");
                        // this is task type ,need add ProcessInstanceId
                        todoInfo.setProcessInstanceId(dProcessInstanceId);
                        if(BTN_DEAL.equals(dealType)){
                            reqResult = DingdingTodoUtils.updateTodoTask(accessToken,todoInfo);
                        } else{
                            reqResult = DingdingTodoUtils.deleteTodoTask(accessToken,todoInfo);
                        }
                    } else {
                        String dTodoId = obj.getString("dtodoid");
                        String agentId = (String) this.getModel().getValue(AGENTID);
                        String result = TodoResult.AGREE.getNumber();
                        String status;
                        if(BTN_DEAL.equals(dealType)){
                            status = TodoStatus.COMPLETED.getNumber();
                        } else{
                            status = TodoStatus.CANCELED.getNumber();
                        }
                        reqResult = DingdingTodoUtils.updateTodoStatus(Long.valueOf(agentId), accessToken, dProcessInstanceId, Long.valueOf(dTodoId), status, result);
                    }
                    if(reqResult.getInteger(ERRCODE) != 0){
                        resultText = ResManager.loadKDString("处理失败", WORKFLOWDEALDINGTODOPLUGIN_15,"bos-message-formplugin");
                        apiResult = reqResult.getString(ERRORMSG);
                    } else {
                        resultText = ResManager.loadKDString("处理成功", WORKFLOWDEALDINGTODOPLUGIN_16, "bos-message-formplugin");
                        if("complete".equals(obj.getString("inststate"))){
                            deleteTodoInfo(taskId);
                        }else{
                            updateDingTodo(taskId);
                        }

                    }
                }

            }catch (Exception e){
                resultText = ResManager.loadKDString("处理失败", WORKFLOWDEALDINGTODOPLUGIN_15,"bos-message-formplugin");
                apiResult = e.getMessage();
                logger.info("deal dingtodo is error, errorinfo is :"+e.getMessage());

            }
        }

        Map<String, String> map = new HashMap<>();
        map.put(RESULTTEXT, resultText);
        map.put(APIRESULT, apiResult);
        return map;
    }

    /**
     * Removes every row whose taskid matches.
     */
    private void deleteTodoInfo(Long taskId) {
        QFilter[] filters = new QFilter[]{new QFilter(TASKID, "=", taskId)};
        DeleteServiceHelper.delete(DINGDINGTODO, filters);
    }

    public static void deleteDingProcess(Long processInstanceId){
        QFilter[] filters = new QFilter[]{new QFilter(PROCINSTID, "=", processInstanceId)};
        // delete 删除无用数据
        DeleteServiceHelper.delete(DINGDINGTODO, filters);
    }
    public static void updateDingTodo(Long taskId){
        QFilter[] filters = new QFilter[]{new QFilter(TASKID, "=", taskId)};
        DynamicObject dingTodo = BusinessDataServiceHelper.loadSingle(DINGDINGTODO,"todostate",filters);
        dingTodo.set("todostate","handled");
        SaveServiceHelper.update(dingTodo);
    }

    /**
     * Loads every row for the instance and marks each complete in one batch save; with no rows, it
     * saves an empty array.
     */
    public static void updateDingProcess(Long processInstanceId){
        QFilter[] filters = new QFilter[]{new QFilter(PROCINSTID, "=", processInstanceId)};
        DynamicObject[] dingTodoList = BusinessDataServiceHelper.load(DINGDINGTODO,"inststate",filters);
        for(int i = 0 ; i < dingTodoList.length ; i++){
            dingTodoList[i].set("inststate","complete");
        }
        SaveServiceHelper.update(dingTodoList);
    }

    /**
     * Returns the first failing rule as a message, or null when all pass. The order is user, then
     * the task or process that the mode requires, then agent id, app key and secret; for example,
     * with no user and a blank secret, only the user message is returned.
     */
    private String check(){
        String type = (String) this.getModel().getValue(DEALCONTENT);
        DynamicObject user = (DynamicObject) this.getModel().getValue(USERID);
        if(user == null){
            return ResManager.loadKDString("请选择用户。", "WorkflowDealDingTodoPlugin_1","bos-message-formplugin");
        }
        if(TYPE_TASK.equals(type)){
            DynamicObject task = (DynamicObject)this.getModel().getValue(TASK);
            if(task == null){
                return ResManager.loadKDString("请选择任务。", "WorkflowDealDingTodoPlugin_2","bos-message-formplugin");
            }
        }
        if(TYPE_PROCESS.equals(type)){
            DynamicObject process = (DynamicObject)this.getModel().getValue(PROCESS);
            if(process == null){
                return ResManager.loadKDString("请选择“流程实例”。", "WorkflowDealDingTodoPlugin_3","bos-message-formplugin");
            }
        }
        if(StringUtils.isBlank(this.getModel().getValue(AGENTID))){
            return ResManager.loadKDString("请设置“应用ID”。", "WorkflowDealDingTodoPlugin_4","bos-message-formplugin");
        }
        if(StringUtils.isBlank(this.getModel().getValue(APPKEY))){
            return ResManager.loadKDString("请设置应用Key。", "WorkflowDealDingTodoPlugin_5","bos-message-formplugin");
        }
        if(StringUtils.isBlank(this.getModel().getValue(APPSCRET))){
            return ResManager.loadKDString("请设置应用秘钥。", "WorkflowDealDingTodoPlugin_6","bos-message-formplugin");
        }
        return null;
    }

    /**
     * A null map shows nothing. A blank result text leaves its label showing what it showed
     * before; the API label shows the API error, and nothing after a success. The panel is made visible.
     */
    private void analyResult(Map<String,String> result){
        if(result != null){
            String resultText = result.get(RESULTTEXT);
            if(StringUtils.isNotBlank(resultText)){
                Label resultLabel = this.getControl(RESULT);
                resultLabel.setText(resultText);
            }

            String apiResText = result.get(APIRESULT);
            Label apiResult = this.getControl(API_RESULT);
            apiResult.setText(StringUtils.isNotBlank(apiResText) ? apiResText : "");
            this.getView().setVisible(true,RET_PANEL);
        }
    }
}
