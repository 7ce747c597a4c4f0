/*
 * Gives a form for sending one test email through SMTP settings passed in by the opening form,
 * with a per-cache rate limit. On a click of the send button, beforeClick checks the recipient
 * address and the limit, using send times kept in MsgServiceCacheHelper, and cancels the click
 * when either fails. Otherwise click builds an EmailInfo and EmailParameter, sends through
 * EmailHandler, reports to the parent view, writes an operation log and records the send time.
 * beforeClick prunes the shared list of times and click appends to it, so the limit counts sends
 * recorded in the cache rather than sends from this form alone.
 */
package kd.bos.message.config.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.EmailInfo;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.message.service.handler.EmailHandler;
import kd.bos.message.service.pa.message.EmailParameter;
import kd.bos.message.utils.MessageUtils;

public class SendEmailTestPlugin extends AbstractFormPlugin implements ClickListener {

    private Log logger = LogFactory.getLog(getClass());
    /**
     * 发送邮件按钮
     */
    private static final String BTN_SENDEMAIL = "btnsendemail";
    /**
     * 邮件地址
     */
    private static final String RECEIVEDADDRESS = "receivedaddress";
    /**
     * 邮件标题
     */
    private static final String EMAILTITLE = "emailtitle";
    /**
     * 邮件内容
     */
    private static final String EMAILCONTENT = "emailcontent";
    /**
     * 服务配置参数：SMTP是否需要身份验证
     */
    private static final String PROP_AUTH = "auth";
    /**
     * 服务配置参数：SMTP协议
     */
    private static final String PROP_SMTPPROTOCOL = "smtpProtocol";
    /**
     * 服务配置参数：SMTP服务器地址
     */
    private static final String PROP_SMTPHOST = "smtphost";
    /**
     * 服务配置参数：SMTP端口
     */
    private static final String PROP_SMTPPORT = "smtpport";
    /**
     * 服务配置参数：用户名
     */
    private static final String PROP_USERNAME = "username";
    /**
     * 服务配置参数：密码
     */
    private static final String PROP_PASSWORD = "password";
    /**
     * 服务配置参数：发件人地址
     */
    private static final String PROP_FROMACCOUNT = "fromaccount";
    /**
     * 服务配置参数：发件人昵称
     */
    private static final String PROP_FROMUSERNAME = "fromusername";
    /**
     * 服务配置参数：邮件域
     */
    private static final String PROP_DOMAIN = "domain";
    
    /**
     * 消息渠道单据标识
     */
    private static final String MSG_CHANNEL = "msg_channel";
    
    /**
     * Form id of the page opened in a new main tab to show why a failed send failed.
     */
    private static final String TIP_FORMID = "channel_test_message";


    /**
     * At most this many recorded sends may fall inside TIME_WINDOW before further sends are
     * refused.
     */
    private static final int MAX_SEND_COUNT = 3;

    private static final long TIME_WINDOW  = TimeUnit.MINUTES.toMillis(1);

    /**
     * Smallest gap allowed between the newest recorded send and a new one.
     */
    private static final long MIN_INTERVAL  = TimeUnit.SECONDS.toMillis(10);



    /**
     * Only the send button is registered, so beforeClick and click react to that key alone.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{BTN_SENDEMAIL});
    }

    /**
     * Fills a default title and body so the user only has to enter a recipient.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        getModel().setValue(EMAILTITLE, ResManager.loadKDString("测试邮件发送", "SendEmailTestPlugin_4",
            "bos-message-formplugin"));
        getModel().setValue(EMAILCONTENT, ResManager.loadKDString("测试邮件是否发送成功！", "SendEmailTestPlugin_5",
            "bos-message-formplugin"));
    }

    /**
     * Runs before click and can veto it, so every check must finish here; a cancelled event never
     * reaches click.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Button button = (Button) evt.getSource();
        String key = button.getKey();
        if (BTN_SENDEMAIL.equals(key)) {
            String email = (String) getModel().getValue(RECEIVEDADDRESS);
            if (!StringUtils.isEmail(email)) {
                evt.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("请输入正确的接收邮箱地址。",
                                                                      "SendEmailTestPlugin_6",
                                                                      "bos-message-formplugin"));
                return;
            }
            //邮件测试次数限制及间隔时间限制
            try {
                String msg = checkEmailTestLimit();
                // An empty message means every limit passed and the click goes ahead.
                if(!MessageUtils.isNotEmpty(msg)){
                    return;
                }
                evt.setCancel(true);
                getView().showTipNotification(msg);
            }catch (Exception e){
                logger.error("checkEmailTestLimit error");
            }
        }
    }

    /**
     * Returns a localized refusal message, or an empty string when the send may go ahead. The
     * cached times are parsed and sorted ascending, then those older than TIME_WINDOW are dropped;
     * exactly 60000 ms old still counts. Example: recorded sends at now-70s, now-40s and now-5s
     * leave two in the window, below MAX_SEND_COUNT, but the newest is 5000 ms old, so the wait is
     * 10000-5000=5000 ms and the message asks for 5000/1000+1=6 seconds. Each cached string must
     * parse as a long, or parseLong throws.
     */
    private String checkEmailTestLimit(){
        long now = System.currentTimeMillis();
        String[] emailTestTimeMillis = MsgServiceCacheHelper.getEmailTestTimeMillis();
        if (emailTestTimeMillis == null || emailTestTimeMillis.length <= 0) {
            return "";
        }
        // Sorting puts the newest time last, which the interval check relies on.
        List<Long> emailTestTimes = Arrays.stream(emailTestTimeMillis).map(Long::parseLong).sorted().collect(Collectors.toList());
        emailTestTimes.removeIf(time -> now - time > TIME_WINDOW);
        //判断最近一段时间内测试邮件数量
        if(emailTestTimes.size()>=MAX_SEND_COUNT){
            return String.format(ResManager.loadKDString("发送频率过高，请%s分钟后再试。",
                    "SendEmailTestPlugin_7",
                    "bos-message-formplugin"), TimeUnit.MILLISECONDS.toMinutes(TIME_WINDOW));
        }
        //判断两次测试邮件间发送时间间隔
        if(!emailTestTimes.isEmpty()){
            Long lastSendTime = emailTestTimes.get(emailTestTimes.size() - 1);
            if(now - lastSendTime < MIN_INTERVAL) {
                long waitMillis = MIN_INTERVAL - (now - lastSendTime);
                return String.format(ResManager.loadKDString("发送频率过高，请%s秒后再试。",
                        "SendEmailTestPlugin_8",
                        "bos-message-formplugin"), waitMillis / 1000 + 1);
            }
        }
        // 检查限制通过，清除时间窗口外的记录
        if(emailTestTimes.size() < emailTestTimeMillis.length){
            resetEmailTestTimeMillis(emailTestTimes);
        }
        return "";
    }

    /**
     * Reads the recipient, title and body from the model and the SMTP settings from the custom
     * parameters the opener supplied. Returns without sending or recording a time when no
     * parameters exist.
     */
    @Override
    public void click(EventObject evt) {
    	String receivedAddress = (String) getModel().getValue(RECEIVEDADDRESS);
        String emailTitle = (String) getModel().getValue(EMAILTITLE);
        String emailContent = (String) getModel().getValue(EMAILCONTENT);
        EmailInfo emailInfo = new EmailInfo();
        emailInfo.setTitle(emailTitle);
        emailInfo.setContent(emailContent);
        emailInfo.setSignleEmail(true);
        List<String> receiver = new ArrayList<>();
        receiver.add(receivedAddress);
        emailInfo.setReceiver(receiver);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if (ObjectUtils.isEmpty(customParams)) {
            return;
        }
        // Each setting is accepted only with the expected type: a non-Boolean auth becomes false
        // and any non-String value becomes null.
        boolean auth = customParams.get(PROP_AUTH) instanceof Boolean ? (boolean)customParams.get(PROP_AUTH) : false;
        String smtpHost = customParams.get(PROP_SMTPHOST) instanceof String ? (String)customParams.get(PROP_SMTPHOST) : null;
        String smtpPort = customParams.get(PROP_SMTPPORT) instanceof String ? (String)customParams.get(PROP_SMTPPORT) : null;
        String smtpProtocol = customParams.get(PROP_SMTPPROTOCOL) instanceof String ? (String)customParams.get(PROP_SMTPPROTOCOL) : null;
        String username = customParams.get(PROP_USERNAME) instanceof String ? (String)customParams.get(PROP_USERNAME) : null;
        String password = customParams.get(PROP_PASSWORD) instanceof String ? (String)customParams.get(PROP_PASSWORD) : null;
        String fromAccount = customParams.get(PROP_FROMACCOUNT) instanceof String ? (String)customParams.get(PROP_FROMACCOUNT) : null;
        String fromUsername = customParams.get(PROP_FROMUSERNAME) instanceof String ? (String)customParams.get(PROP_FROMUSERNAME) : null;
        String domain = customParams.get(PROP_DOMAIN) instanceof String ? (String)customParams.get(PROP_DOMAIN) : null;

        //SMTP邮件发送
        EmailParameter emailParameter = new EmailParameter(auth, smtpHost, smtpPort, smtpProtocol, username,
                password, fromAccount, fromUsername, domain, emailInfo);
        Map<String, Object> testEmailResult = EmailHandler.sendTestEmail(emailParameter);
        // The result is read through String.valueOf, so a Boolean true or the string "true" both
        // count as success; a missing key counts as failure.
        boolean success  = testEmailResult.get("result") != null ? Boolean.parseBoolean(String.valueOf(testEmailResult.get("result"))) : false;
        // The log's operation name always takes the zh_CN text, whatever the user's locale.
        String operateName = ResManager.getLocaleString("测试邮件发送", "SendEmailTestPlugin_0",
            "bos-message-formplugin").getLocaleValue_zh_CN();

        IFormView parentView  = getView().getParentView();
        // Without a parent view this form stays open and shows nothing, but the operation log is
        // still written.
        if (success) {
            if (parentView != null) {
                getView().close();
                parentView.showSuccessNotification(
                        ResManager.loadKDString("测试邮件发送成功！", "SendEmailTestPlugin_1",
                                "bos-message-formplugin"),
                        5000);
                getView().sendFormAction(parentView);
            }
            MessageUtils.addOperateLog(MSG_CHANNEL, "testemail", operateName, new MultiLangEnumBridge(
                "接收邮箱为%s的测试邮件发送成功！",
                "SendEmailTestPlugin_3",
                "bos-message-formplugin"), new Object[]{receivedAddress});
        } else {
            // Only non-empty stack trace and suggestion entries are passed on, so the tip page
            // gets just the details the handler returned.
            FormShowParameter parameter = new FormShowParameter();
            if (!ObjectUtils.isEmpty(testEmailResult.get("exceptionStacktrace"))) {
                parameter.getCustomParams().put("exceptionStacktrace", testEmailResult.get("exceptionStacktrace"));
            }
            if (!ObjectUtils.isEmpty(testEmailResult.get("suggestTips"))) {
                parameter.getCustomParams().put("suggestTips", testEmailResult.get("suggestTips"));
            }
            parameter.setFormId(TIP_FORMID);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            if (parentView != null) {
                getView().close();
                parentView.showForm(parameter);
                getView().sendFormAction(parentView);
            }
            MessageUtils.addOperateLog(MSG_CHANNEL, "testemail", operateName, new MultiLangEnumBridge(
                "接收邮箱为%s的测试邮件发送异常。",
                "SendEmailTestPlugin_2",
                "bos-message-formplugin"), new Object[]{receivedAddress});
        }
        //记录用户最后的邮件测试时间
        recordEmailTestTimeMillis();
    }

    /**
     * Appends the current time as a string, which checkEmailTestLimit later parses back with
     * Long.parseLong.
     */
    private void recordEmailTestTimeMillis(){
        // 记录本次测试邮件发送的时间
        MsgServiceCacheHelper.addEmailTestTimeMillis(String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Replaces the cached times with the pruned list. An empty list returns early, so when every
     * entry has aged out the old strings remain and are filtered again on the next check.
     */
    private void resetEmailTestTimeMillis(List<Long> sendTimes){
        if(MessageUtils.isEmptyForCollection(sendTimes)){
            return;
        }
        String[] sendTimesArray = new String[sendTimes.size()];
        int i = 0;
        for (Long sendTime : sendTimes) {
            sendTimesArray[i++] = String.valueOf(sendTime);
        }
        MsgServiceCacheHelper.resetEmailTestTimeMillis(sendTimesArray);
    }


}
