/*
 * Backs the message channel form. On load it unpacks the channel's stored JSON (mobileappconfig
 * and config) into editable fields, decrypts secrets and shows only the panels of the chosen
 * category. On Save it validates the input, packs the fields back into that JSON and re-encrypts
 * the secrets. The page cache carries state between these steps: the number and name as loaded,
 * the public-account array, the original flowassist app id and key, the account being edited and
 * the per-provider new-SMS rows. Popup and confirm callbacks edit the cached account array and
 * mirror it into the model, and a successful save refreshes channel caches and logs flowassist app
 * id changes.
 */
package kd.bos.message.config.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ComboItemUpdateDto;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.message.channel.MessageChannelUtils;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.util.PluginUtil;
import kd.bos.message.utils.MessageConfigurationUtil;
import kd.bos.message.utils.MessageUtils;
import kd.bos.message.utils.SMSProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang.math.NumberUtils;

/**
 * Receives row clicks from the public-account grid and clicks on the keys registered in
 * registerListener; every other form event arrives through the AbstractFormPlugin overrides below.
 */
public class MessageChannelPlugin extends AbstractFormPlugin implements ClickListener, RowClickEventListener {

    private static Log logger = LogFactory.getLog(MessageChannelPlugin.class);
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String CATEGORY = "category";
    private static final String MOBILEAPP = "mobileapp";
    private static final String MOBILEAPPCONFIG = "mobileappconfig";  //移动应用配置
    private static final String FLEXPANELEMAIL = "flexpanelemail";    //电子邮件面板
    private static final String FLEXPANELSMS = "flexpanelsms"; //短信配置面板
    private static final String FLEXPANELNEWSMS = "flexpanelnewsms";//新短信配置面板
    private static final String FLEXPANELAPP = "flexpanelapp";        //移动应用面板
    private static final String FLEXDINGDING = "flexdingding"; //钉钉面板
    private static final String FLEXWELINK = "flexwelink"; //Welink面板
    private static final String EDITPUBACC = "editPubacc";
    private static final String MAINEID = "maineid";
    private static final String FLEXPANELCIINTEGRATED = "flexpanelciintegration";//自定义渠道
    private static final String YZJCONFIG = "msg_yzjconfig"; //云之家配置
    private static final String APPCONFIG = "msg_appconfig";
    private static final String APPKEY = "appkey";
    private static final String CIENTRYENTITY = "cientryentity";//自定义渠道 分录实体
    private static final String NEWSMSENTRYENTITY = "newsmsentryentity";//新短信分录实体
    private static final String PUBACCLIST = "pubacclist"; //公众号列表
    private static final String PUBACCADDNEW = "pubaccaddnew";
    private static final String PUBACCMODIFY = "pubaccmodify";
    private static final String PUBACCDELETE = "pubaccdelete";
    /**
     * Shares the key "password" with PROP_PASSWORD, so the email password decoded in
     * afterBindData, encoded on Save and handed to the test-email form is one and the same field.
     */
    private static final String SECRETCODE = "password";
    private static final String YUNZHIJIAECO = "yunzhijiaeco"; //云之家企业版
    private static final String YUNZHIJIA = "yunzhijia"; //云之家公众版
    private static final String FLOWASSIST = "flowassist";//公众号小秘书
    private static final String PUBACCNUMBER = "pubaccnumber";
    private static final String ORGINALAPPID = "orginalAppId";
    private static final String ORGINALAPPSECRET = "orginalAppSecret";
    private static final String APPID = "appid";
    /**
     * Differs from APPID only in case: APPID reads the app id inside public-account entries, while
     * APPID2 names the app id in the switch records that saveLightAppInfo writes to wf_confcenter.
     */
    private static final String APPID2 = "appId";
    // welink
    private static final String WLCORPID = "wlcorpid";
    private static final String WLAPPID = "wlappid";
    private static final String WLAPPSECRET = "wlappsecret";
    private static final String WLAPPNAME = "wlappname";
    private static final String WLPUBACCID = "wlpubaccid";
    
    private static final String WF_CONFCENTER = "wf_confcenter";
    private static final String MSG_CHANNEL = "msg_channel";
    private static final String VALUE = "value";
    private static final String SWITCHDATE = "switchDate";
    private static final String CHANNELNUMBER = "channelNumber";
    private static final String PUBACCNAME = "pubaccname";
    private static final String MOBILEAPP_UP = "mobileApp";
    private static final String SMS_SIGNATURE = "signature";
    private static final String CONFIG = "config";
    private static final String QUICKLYAGREECONFIG = "quicklyagreeconfig";
    private static final String QUICKAGREEFORM = "msg_yzjquickrule";
    private static final String QUICKLYAGREECONFIGDISPLAY ="quicklyagreedisplay";
    // 云平台短信
    private static final String PROP_SMS_PROVIDER = "smsprovider";
    private static final String PROP_SERVICE_CLASS = "serviceclass";
    private static final String PROP_SMSAPIURL = "smsapiurl";
    private static final String PROP_SMSCODE = "smscode";
    private static final String PROP_CLIENTID = "clientid";
    private static final String PROP_CLIENTSECRET = "clientsecret";

    // 卫哥通短信
    private static final String PROP_WEI_GOU_TONG_SMS_API_URL = "weigoutongsmsapiurl";
    private static final String PROP_WEI_GOU_TONG_CLIENT_ID = "weigoutongclientid";
    private static final String PROP_WEI_GOU_TONG_CLIENT_SECRET = "weigoutongclientsecret";
    private static final String PROP_WEIGOUTONGEXTNO = "weigoutongextno";

    private static final String FLEX_PANEL_WEI_GOU_TONG = "flexpanelweigoutong";
    private static final String FLEX_PANEL_CLOUD_PLAT = "flexpanelcloudplat";

    //新短信配置
    private static final String PROP_NEWSMS_PROVIDER = "newsmsprovider";
    private static final String PROP_PARAMNAME = "paramname";
    private static final String PROP_PARAMVALUE = "paramvalue";
    private static final String PROP_PARAMVALUE_ENCRYPT = "paramvalueencrypt";
    /**
     * Page-cache key for a JSON object that maps each new-SMS provider name to its parameter-row
     * array, next to newsmsprovider; it lets each provider keep its own rows while the user
     * switches between them.
     */
    private static final String NEWSMSCONFIGCACHE ="newsmsconfigcache";

    //自定义渠道分录实体字段
    private static final String CI_OPERATION_CATEGORY = "operationcategory";//操作类型
    private static final String CI_SERVE_PROCESS ="serveprocess";//服务流程
    private static final String CI_CHANNEL ="cichannel";//自定义渠道：配置至mobileappconfig字段中（json）
    private static final String CI_CLOSE_PAGE_AFTER_AUDIT = "closepageafteraudit"; // 审批（工作流）完成后是否关闭页面
    private static final String CI_ENABLE_RICH_TEXT = "enablerichtext"; // 意见区是否启用富文本

    //云平台短信license
    private static final String LICENSE_GROUP_SMS = "CP_SMS";
    private static final String EMAIL = "email";
    // 邮件
    private static final String PROP_AUTH = "auth";
    private static final String PROP_IMAGEEMBEDMODE = "imageembedmode";
    private static final String PROP_SMTPPROTOCOL = "smtpProtocol";
    private static final String PROP_SMTPHOST = "smtphost";
    private static final String PROP_SMTPPORT = "smtpport";
    private static final String PROP_USERNAME = "username";
    private static final String PROP_PASSWORD = "password";
    private static final String PROP_FROMACCOUNT = "fromaccount";
    private static final String PROP_FROMUSERNAME = "fromusername";
    private static final String PROP_DOMAIN = "domain";
    private static final String PROP_TLS = "tls";
    private static final String BTN_TESTEMAIL = "btntestemail";
    //企业微信
    private static final String PROP_CORPID = "corpid";
    private static final String PROP_AGENTID = "agentid";
    private static final String PROP_APPSECRET = "appsecret";
    /**
     * Same key "appkey" as APPKEY; the dingding encryption and decryption use APPKEY, while
     * trimChannelPropValue uses this name.
     */
    private static final String PROP_APPKEY = "appkey";
    // 协同应用
    private static final String YUNZHIJIAUP = "yunzhijiaup";
    
    // 短信接口
    private static final String CATEGORY_SHORTMSG = "shortMsg";
    private static final String CATEGORY_NEWSHORTMSG = "newshortMsg";
	private static final String CATEGORY_CUSTOMINTEGRATION = "customIntegration";
	private static final String CLOUDHUB = "cloudHub";
	private static final String SENDTONOTIFYCENTER = "sendtonotifycenter";
	/**
	 * Page-cache keys cleared in pageRelease; NEWSMSCONFIGCACHE is not among them.
	 */
	private static final String[] removeList =
			new String[] {NUMBER, NAME, EDITPUBACC, MOBILEAPPCONFIG, ORGINALAPPID,
					ORGINALAPPSECRET};

	/**
	 * Baseline SMTP ports for the connection test. beforeClick unions them with the ports from
	 * MessageConfigurationUtil and looks the port up by String equality, so the field must match
	 * exactly: "465" passes, " 465" does not.
	 */
	private static final List<String> TEST_EMAIL_PORT_WHITELIST = Arrays.asList("25", "465", "587");

    /**
     * Sends grid row clicks to entryRowClick and clicks on the three public-account buttons and
     * the four extra keys to click; the test-email button is among them, so beforeClick can cancel
     * it before click runs.
     */
    @Override
    public void registerListener(EventObject e) {
        // 添加公众号管理子表的行点击事件
        EntryGrid entryGrid = this.getView().getControl(PUBACCLIST);
        entryGrid.addRowClickListener(this);
        // 添加公众号的新增，修改，删除事件
        Button addNew = this.getControl(PUBACCADDNEW);
        addNew.addClickListener(this);
        Button modify = this.getControl(PUBACCMODIFY);
        modify.addClickListener(this);
        Button delete = this.getControl(PUBACCDELETE);
        delete.addClickListener(this);
        this.addClickListeners(new String[]{QUICKLYAGREECONFIGDISPLAY,PROP_AUTH,BTN_TESTEMAIL,PROP_IMAGEEMBEDMODE});
    }
    
    /**
     * 加载数据后执行的操作
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        // Order matters below: the page cache is filled before setVisibleByCategory, because
        // showPubConfigList reads it. The secret fields are decrypted only after that call, so
        // values it copies from the JSON are decrypted too. The final setDataChanged(false) keeps
        // all these programmatic writes from marking the record as modified.
        super.afterBindData(e);

        // A missing or non-String number becomes "", so the equality checks below simply fail
        // instead of throwing.
        String number = this.getModel().getValue(NUMBER) instanceof String ? ((String)this.getModel().getValue(NUMBER)).trim() : "";
        // Only the one channel number tested here shows flexpanelap4 and wxqypublic; every other
        // number hides them.
        if(MessageUtils.isNotEmpty(number) && "kingdee_sky".equals(number)){// 该渠道下显示app4相关面板
			this.getView().setVisible(true,new String[]{"flexpanelap4","wxqypublic"});
		}else{
        	this.getView().setVisible(false,new String[]{"flexpanelap4","wxqypublic"});
		}
        // OEM环境下隐藏自定义集成
        if (DevVerifyServiceHelper.isOEMEnv()) {
            // In an OEM environment the customIntegration entry of the category combo is hidden so
            // it can't be picked; the stored category value is not touched.
            ComboEdit comboEdit = this.getView().getControl(CATEGORY);
            List<ComboItemUpdateDto> updateDtos = new ArrayList<>(1);
            ComboItemUpdateDto item = new ComboItemUpdateDto(CATEGORY_CUSTOMINTEGRATION);
            item.setItemVisible(false);
            updateDtos.add(item);
            // 更新控件属性为新的属性
            if (comboEdit != null) {
                comboEdit.updateComboItems(updateDtos);
            }
        }


        // The stored password is kept encoded. It is decoded here for editing and re-encoded in
        // beforeDoOperation, so each load and save must stay paired or the value would be decoded
        // or encoded twice.
        Object pw = this.getModel().getValue(SECRETCODE);
        if(pw != null && StringUtils.isNotBlank((String)pw)){
            String pwStr = (String) pw;
            String pwAfterDecode = Encrypters.decode(pwStr);
            this.getModel().setValue(SECRETCODE,pwAfterDecode);
        }

        Object yzjConfig = this.getModel().getValue(MOBILEAPPCONFIG);
        // 将配置参数存入pagecache，在云之家渠道下需要判断配置的是否与最初的参数一致
        getPageCache().put(NUMBER, number);//渠道编码
        // The cached number and name are the values as loaded; saveLightAppInfo compares against
        // this number, not the field's current value. The name field must hold an OrmLocaleValue,
        // and its current-language text is cached. handleSMSProvider then runs before any provider
        // is set, so the combo no longer offers the cloud platform without a license.
        getPageCache().put(NAME, ((OrmLocaleValue) this.getModel().getValue(NAME)).getLocaleValue());//渠道名称
        // 设置支持的短信服务平台，无license时需去除云平台短信
        this.handleSMSProvider();
        // 根据不同属性类别修改展现界面
        String category = (String)this.getModel().getValue(CATEGORY);
        // Any non-blank config is cached as is under MOBILEAPPCONFIG, whatever the category;
        // showPubConfigList later treats it as a public-account array or as a single-app object.
        if(StringUtils.isNotBlank(yzjConfig)) {
            String mobAppConfig = ((String) yzjConfig).trim();
            getPageCache().put(MOBILEAPPCONFIG, mobAppConfig);//配置信息
            // For shortMsg the signature sits inside the config as a nested JSON string of a
            // language map, so it is deserialized twice: once with the config, then on its own
            // into a LocaleString.
            if ("shortMsg".equals(category)) { // 短信的配置
                JSONObject mobAppConfigJson = JSONObject.parseObject(mobAppConfig);
                this.getModel().setValue(SMS_SIGNATURE, LocaleString.fromMap((Map<?, ?>) SerializationUtils.fromJsonString(mobAppConfigJson.getString(SMS_SIGNATURE), Map.class)));
                //卫哥通短信
                this.handleWeiGouTongFlex(mobAppConfigJson.getString(PROP_SMS_PROVIDER));
                // handleWeiGouTongFlex has just resolved the provider and its panel; the four
                // second-provider fields are restored from the JSON here, while the cloud-platform
                // fields are not copied from it.
                this.getModel().setValue(PROP_WEI_GOU_TONG_SMS_API_URL, mobAppConfigJson.getString(PROP_WEI_GOU_TONG_SMS_API_URL));
                this.getModel().setValue(PROP_WEI_GOU_TONG_CLIENT_ID, mobAppConfigJson.getString(PROP_WEI_GOU_TONG_CLIENT_ID));
                this.getModel().setValue(PROP_WEI_GOU_TONG_CLIENT_SECRET, mobAppConfigJson.getString(PROP_WEI_GOU_TONG_CLIENT_SECRET));
                this.getModel().setValue(PROP_WEIGOUTONGEXTNO, mobAppConfigJson.getString(PROP_WEIGOUTONGEXTNO));
                // 云平台密钥解密
                if (SMSProvider.isCloudPlat(mobAppConfigJson.getString(PROP_SMS_PROVIDER))) {
                    // Only the stored provider's secret is decrypted, here or in the branch below,
                    // matching beforeDoOperation, which encrypts only the selected provider's
                    // secret; the other secret keeps its stored form.
                    this.decryptedField(PROP_CLIENTSECRET);
                } else if (SMSProvider.isWeiGouTong(mobAppConfigJson.getString(PROP_SMS_PROVIDER))) {
                    // 卫哥通密钥解密
                    this.decryptedField(PROP_WEI_GOU_TONG_CLIENT_SECRET);
                }
            }
        } else if (CATEGORY_SHORTMSG.equals(category)) {
            // A shortMsg channel with no config still gets a provider: the blank value makes
            // handleWeiGouTongFlex choose by license.
            this.handleWeiGouTongFlex("");
        }
        String mobileAppType = (String)this.getModel().getValue(MOBILEAPP);
        this.setVisibleByCategory(category, mobileAppType);
        // 编辑状态下编码不可修改
        if (OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())) {
            // An existing channel's number can't be edited, which is why the uniqueness check in
            // beforeDoOperation runs only for new records.
            this.getView().setEnable(Boolean.FALSE, new String[]{NUMBER});
            // Yunzhijia channels store mobileappconfig as a JSON array of public accounts. The
            // flowassist entry's app id and key are kept in the page cache so saveLightAppInfo can
            // tell whether the app id changed.
            if((YUNZHIJIA.equals(number) || YUNZHIJIAECO.equals(number)) && yzjConfig != null) {
            	// 在云之家渠道下需要判断公众号小秘书配置的是否与最初的参数一致
                JSONArray flowassistConfig = JSONArray.parseArray((String)yzjConfig);
                // Each entry's pubaccnumber is read directly, so every entry is expected to carry
                // it; if several entries match flowassist, the last one's values stay in the
                // cache.
                for (int i = 0; i < flowassistConfig.size(); i++) {
                	JSONObject cfg = flowassistConfig.getJSONObject(i);
                	if(cfg.getString(PUBACCNUMBER).equalsIgnoreCase(FLOWASSIST)) {
                		IPageCache pageCache = getPageCache();
       	    		 	pageCache.put(ORGINALAPPID, cfg.getString(APPID));//appid
       	    		 	pageCache.put(ORGINALAPPSECRET, cfg.getString(APPKEY));//密钥
                	}
                }
            }
        }else {
			this.getView().setEnable(Boolean.TRUE, new String[]{NUMBER});
        }
        //云之家企业版显示企业号ID字段
        if(YUNZHIJIAECO.equalsIgnoreCase(number)) {
        	// The yunzhijiaeco number shows the maineid column; every other number shows
        	// pubaccappkey.
        	this.getView().setVisible(Boolean.TRUE, new String[]{MAINEID});
        }else {
        	this.getView().setVisible(Boolean.TRUE, new String[]{"pubaccappkey"});
        }

        // Quick-approval settings apply only to the enterprise-app category with cloudHub as the
        // app type.
        if(MOBILEAPP_UP.equals(category) && CLOUDHUB.equals(mobileAppType)) {
            // 设置快捷审批参数
            this.setQuickProp();
        }        
        // Only the yunzhijiaup channel shows the notify-center flag.
        if(YUNZHIJIAUP.equals(number)) {
        	this.getView().setVisible(Boolean.TRUE, new String[]{SENDTONOTIFYCENTER});
			// The flag comes from config: {"sendtonotifycenter":true} gives true, while a missing
			// key gives null, which the blank check turns into false.
			if (StringUtils.isNotBlank(this.getModel().getValue(CONFIG))){
				JSONObject config = JSONObject.parseObject(this.getModel().getValue(CONFIG).toString().trim());
				Boolean isSendToNoticeCenter = StringUtils.isNotBlank(config.getBoolean(SENDTONOTIFYCENTER)) && config.getBoolean(SENDTONOTIFYCENTER);
				this.getModel().setValue(SENDTONOTIFYCENTER,isSendToNoticeCenter);
			}
        }else {
        	this.getView().setVisible(Boolean.FALSE, new String[]{SENDTONOTIFYCENTER});
        }
        // 设置电子邮件参数
		if (EMAIL.equalsIgnoreCase(category)) {
			// Email options live in mobileappconfig and are copied back into the form by
			// setEmailProp.
			this.setEmailProp();
		}
		// 设置新短信参数
		if (StringUtils.equals(CATEGORY_NEWSHORTMSG, category)) {
			Object configObj = this.getModel().getValue(MOBILEAPPCONFIG);
			this.setNewSmsProp(configObj);
		}
		// 钉钉相关字段解密
		if (StringUtils.equalsIgnoreCase("dingding", mobileAppType)) {
			// These decryptions mirror the encryptions at the end of beforeDoOperation: dingding
			// encrypts appkey and appsecret, weixinqy appsecret and welink wlappsecret.
			decryptedField(APPKEY);
			decryptedField(PROP_APPSECRET);
		}
		// 企业微信相关字段解密
		if (StringUtils.equalsIgnoreCase("weixinqy", mobileAppType)) {
			decryptedField(PROP_APPSECRET);
		}
		// welink相关字段解密
		if (StringUtils.equalsIgnoreCase("welink", mobileAppType)) {
			decryptedField(WLAPPSECRET);
		}
		// 自定义渠道设置相关字段
		if (StringUtils.equals(CATEGORY_CUSTOMINTEGRATION, category)) {
			// Custom-integration rows are rebuilt from the cichannel map in the config.
			setCIProp();
		}
		this.getModel().setDataChanged(Boolean.FALSE);
    }

	/**
	 * 设置电子邮件参数
	 */
	private void setEmailProp() {
		// A blank config, or one that parses to null, leaves the form defaults. Protocol and image
		// mode are written only when present, so a missing key keeps the default, while auth is
		// always written and becomes null when its key is missing.
		Object configObj = this.getModel().getValue(MOBILEAPPCONFIG);
		if (StringUtils.isBlank(configObj)) {
			return;
		}
		JSONObject config = JSONObject.parseObject(configObj.toString().trim());
		if (config == null) {
			return;
		}
		// 发送协议
		String smtpProtocol = config.getString(PROP_SMTPPROTOCOL);
		if (StringUtils.isNotBlank(smtpProtocol)) {
			this.getModel().setValue(PROP_SMTPPROTOCOL, smtpProtocol);
		}

		// 用户认证
		this.getModel().setValue(PROP_AUTH, config.getBoolean(PROP_AUTH));

		// 图片嵌入式
		String imageEmbedMode = config.getString(PROP_IMAGEEMBEDMODE);
		if (StringUtils.isNotBlank(imageEmbedMode)) {
			this.getModel().setValue(PROP_IMAGEEMBEDMODE, imageEmbedMode);
		}
	}

	/**
	 * 设置新短信参数
	 *
	 * @param configObj
	 */
	private void setNewSmsProp(Object configObj) {
		// An empty config means the aliyun default with its three template rows. A non-String
		// value is ignored entirely. If parsing throws, config stays the empty object, so the
		// provider lookup finds nothing and the aliyun default is shown; only a null parse result
		// returns without touching the grid.
		if(ObjectUtils.isEmpty(configObj)){
			this.getModel().setValue(PROP_NEWSMS_PROVIDER,"aliyun");
			showNewSmsEntry(null,"aliyun");
			return;
		}
		String configStr = configObj instanceof String ? String.valueOf(configObj) : "";
		if (StringUtils.isEmpty(configStr)) {
			return;
		}
		JSONObject config = new JSONObject();
		try{
			config = JSONObject.parseObject(configStr.trim());
		}catch(Exception e){
			//未知不能解析，正常执行
		}
		if (config == null) {
			return;
		}

		// 新短信平台
		String provider = config.getString(PROP_NEWSMS_PROVIDER);
		// A config without a provider is treated like an empty one and falls back to aliyun.
		if(StringUtils.isEmpty(provider)){
			this.getModel().setValue(PROP_NEWSMS_PROVIDER,"aliyun");
			showNewSmsEntry(null,"aliyun");
			return;
		}
		// 展示自定义数据结构
		this.getModel().setValue(PROP_NEWSMS_PROVIDER,provider);
		// The config holds one parameter array per provider, keyed by provider name, next to
		// newsmsprovider; e.g. {"newsmsprovider":"aliyun","aliyun":[...]} shows the aliyun array.
		// The whole object is then cached so smsConfigHandle and a later category switch can
		// restore every provider's rows, not only the current one.
		showNewSmsEntry(config.getJSONArray(provider),provider);

		//配置项缓存
		this.getPageCache().put(NEWSMSCONFIGCACHE,config.toString());
	}

	// 设置快捷审批参数
    private void setQuickProp() {
        // 加载配置
        Object config = this.getModel().getValue(CONFIG);
        // The substring test skips parsing configs that can't hold quick-approval settings. When
        // the key is present but its value is blank, the display field is left as it is; only a
        // config without the key gets the default text.
        if(StringUtils.isNotBlank(config) && config.toString().contains(QUICKLYAGREECONFIG)) {
            JSONObject mobAppConfigJson = JSONObject.parseObject(config.toString().trim());
            if(StringUtils.isNotBlank(mobAppConfigJson.get(QUICKLYAGREECONFIG))) {
                // The display name is a map keyed by the current language's string; a language
                // missing from the map yields null in the display field.
                JSONObject quickObj = mobAppConfigJson.getJSONObject(QUICKLYAGREECONFIG);
                // 加载显示值
                this.getModel().setValue(QUICKLYAGREECONFIGDISPLAY, quickObj.getJSONObject("displayname").getString(RequestContext.get().getLang().toString()));
            }
        }else {
        	this.getModel().setValue(QUICKLYAGREECONFIGDISPLAY, ResManager.loadKDString("所有单据都使用", "MessageChannelPlugin_13", "bos-message-formplugin"));
        }
    }
    
    // 设置自定义渠道参数
    private void setCIProp() {
        // Same tolerant parse as setNewSmsProp: empty, non-String or unparseable configs return
        // before touching the form.
        Object configObj = this.getModel().getValue(MOBILEAPPCONFIG);
        if(ObjectUtils.isEmpty(configObj)){
            return;
        }
        String configStr = configObj instanceof String ? String.valueOf(configObj) : "";
        if(StringUtils.isEmpty(configStr)){
            return ;
        }
        JSONObject config = new JSONObject();
        try{
            config = JSONObject.parseObject(configStr.trim());
        }catch(Exception e){
            //未知不能解析，正常执行
        }
        if (ObjectUtils.isEmpty(config)) {
            return;
        }
        Object ciChannelObj = config.get(CI_CHANNEL);
        // 审批完成后是否关闭页面
		Boolean isClosePageAfterAudit = config.getBoolean(CI_CLOSE_PAGE_AFTER_AUDIT);
		// The two flags are restored before the cichannel check, so they load even when no rows
		// are configured; a missing key writes null.
		this.getModel().setValue(CI_CLOSE_PAGE_AFTER_AUDIT, isClosePageAfterAudit);
		// 意见区是否启用富文本
		Boolean isEnableRichText = config.getBoolean(CI_ENABLE_RICH_TEXT);
		this.getModel().setValue(CI_ENABLE_RICH_TEXT, isEnableRichText);
        if(ObjectUtils.isEmpty(ciChannelObj)){
            return;
        }

		Map<String, Map<String, Object>> ciChannelConfig;
		try {
			// cichannel maps each operation category to {service_id, service_number}, as written
			// by beforeDoOperation; a deserialization failure is logged and leaves the grid empty.
			ciChannelConfig = SerializationUtils.fromJsonString(ciChannelObj.toString(), Map.class);
		} catch (Exception e) {
			logger.error("自定义渠道配置反序列化失败: " + e);
			return;
		}
		if (ciChannelConfig == null || ciChannelConfig.isEmpty()) {
			return;
		}
        // Rows are appended in map order and index tracks the new row, which assumes the grid
        // starts empty; e.g. a map with keys A and B fills rows 0 and 1. service_id is cast to
        // Long, matching the Long.valueOf used on save.
        int index = 0;
        for (Map.Entry<String, Map<String, Object>> entry : ciChannelConfig.entrySet()) {
            this.getModel().createNewEntryRow(CIENTRYENTITY);
            this.getModel().setValue(CI_OPERATION_CATEGORY, entry.getKey(), index);

            Map<String, Object> values = entry.getValue();
            Long serviceId = (Long)values.get("service_id");
            this.getModel().setValue(CI_SERVE_PROCESS, serviceId, index);
            index++;
        }
    }
	/**
     * 单击子表分录事件
     */
    public void entryRowClick(RowClickEvent evt) {
        // Uses the grid's focus row rather than the event's row; with no focus (-1) the delete
        // button keeps its state. The two built-in accounts can't be deleted, and any other
        // account re-enables delete.
        AbstractGrid grid = this.getView().getControl(PUBACCLIST);
        int row = grid.getEntryState().getFocusRow();
        if (row > -1) {
            Object value = getModel().getValue(PUBACCNUMBER, row);
            // 系统内置的公众号不能删除
            if ("systempubacc".equals(value) || FLOWASSIST.equals(value)) {
                getView().setEnable(Boolean.FALSE, new String[]{PUBACCDELETE});
            } else {
                getView().setEnable(Boolean.TRUE, new String[]{PUBACCDELETE});
            }
        }
    }

    /**
     * 点击事件触发
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // Only the test-email button is checked: its port must be in the union of the baseline and
        // configured ports, otherwise the click is cancelled and a tip lists the allowed ports,
        // e.g. "25 | 465 | 587" when none are configured; the order follows the HashSet and is not
        // fixed.
        super.beforeClick(evt);
        //测试邮件连接端口限制
        if (evt.getSource() instanceof Control && BTN_TESTEMAIL.equals(((Control)evt.getSource()).getKey())) {
            Set<String> msgChannelEmailPort = MessageConfigurationUtil.getMsgChannelEmailPort();
            Set<String> emailPortWhiteList = new HashSet<>(TEST_EMAIL_PORT_WHITELIST);
            emailPortWhiteList.addAll(msgChannelEmailPort);
            Object port = this.getModel().getValue(PROP_SMTPPORT);
            if (!emailPortWhiteList.contains(port)) {
                //检测到不支持的邮件端口，取消事件
                evt.setCancel(true);
                Object ports = emailPortWhiteList.stream().collect(Collectors.joining(" | "));
                this.getView().showTipNotification(
                        String.format(
                                ResManager.loadKDString("请选择邮件服务端口输入：%s，其他端口请联系管理员。", "MessageChannelPlugin_19", "bos-message-formplugin"), ports));
            }
        }
    }

    /**
     * 操作触发
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only Save is handled; other operations pass through. Every cancel point returns before
        // any secret in the form is encrypted, so a cancelled save leaves the form's decrypted
        // values as they were and a retry doesn't encode them twice.
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Save) {
            boolean checkNumberResult=false;
            String number = (String)this.getModel().getValue(NUMBER);

            // Number uniqueness is queried only for new records; in edit mode the number field is
            // locked by afterBindData.
            if(this.getView().getFormShowParameter().getStatus()== OperationStatus.ADDNEW){
                String tips = ResManager.loadKDString("“编码”已存在。", "MessageChannelPlugin_0", "bos-message-formplugin");
                checkNumberResult = this.isUniqueness(NUMBER, tips,number);
                if (!checkNumberResult) {
                    args.setCancel(true);
                    return;
                }
            }

            // 检查特殊字符
            String name = ((OrmLocaleValue)this.getModel().getValue(NAME)).getLocaleValue();
            // Only the number is validated here; on failure the tip has already been shown.
            checkNumberResult = this.isSpecialCharacter(number, name);
            if (!checkNumberResult) {
                args.setCancel(true);
                return;
            }
            String mobileApp = this.getModel().getValue(MOBILEAPP) instanceof String ? String.valueOf(this.getModel().getValue(MOBILEAPP)) :  "";
            String mobileappconfig = (String)this.getModel().getValue(MOBILEAPPCONFIG);
            // The one hard-coded channel number can't be saved without a config.
            if("kingdee_sky".equals(number) && MessageUtils.isEmpty(mobileappconfig)) {
            	this.getView().showTipNotification(ResManager.loadKDString("不能启用。公有云企业微信未完成配置，请联系企业微信管理员。","MessageChannelPlugin_6", "bos-message-formplugin"),3000);
            	args.setCancel(true);
            	return;
            }
            // Trimming runs before the values are copied into the JSON below, so the stored config
            // carries trimmed values; it acts only when the number equals one of the
            // MessageChannels numbers.
            this.trimChannelPropValue(number);
            //字段默认值设置
            this.getModel().setValue(NAME, this.getModel().getValue(NAME));

            //新增或更新的邮件的默认设置
            Object category = this.getModel().getValue("category");
            // Email clears mobileapp and merges its three options into the existing config.
            if ("email".equals(category)) {
            	this.getModel().setValue(MOBILEAPP, "");//清理mobileapp字段的数据

            	this.saveEmailProps();
            }

            //新增或更新的短信渠道的默认设置
            if ("shortMsg".equals(category)) {
                // 将相关短信参数存入后台
                String smsProvider = this.getModel().getValue(PROP_SMS_PROVIDER) instanceof String ? String.valueOf(this.getModel().getValue(PROP_SMS_PROVIDER)) : ""; // 云平台和卫哥通都有的字段
                // Only the selected provider's URL is checked and its secret encrypted. With any
                // other provider value, isValid stays true and secretField stays null, which
                // encryptedField ignores.
                boolean isValid = true;
                String secretField = null;
                // 判断接口地址格式，仅允许http、https开头，包括但不限于ftp...的开头都不允许
                if (SMSProvider.isCloudPlat(smsProvider)) {
                    // 云平台短信添加校验
                    String urlStr = this.getModel().getValue(PROP_SMSAPIURL) instanceof String ? String.valueOf(this.getModel().getValue(PROP_SMSAPIURL)) : "";
                    isValid = isValidHttpOrHttpsUrl(urlStr);
                    // 云平台密钥加密
                    secretField = PROP_CLIENTSECRET;
                } else if (SMSProvider.isWeiGouTong(smsProvider)) {
                    // 卫哥通短信添加校验
                    String urlStr = this.getModel().getValue(PROP_WEI_GOU_TONG_SMS_API_URL) instanceof String ? String.valueOf(this.getModel().getValue(PROP_WEI_GOU_TONG_SMS_API_URL)) : "";
                    isValid = isValidHttpOrHttpsUrl(urlStr);
                    secretField = PROP_WEI_GOU_TONG_CLIENT_SECRET;
                }
                // Encrypting only after the URL check passes means a rejected save leaves the
                // secret in plain form, so the next attempt doesn't encode it twice.
                if (!isValid) {
                    // 保存失败，短信接口HTTPS请求不合法，请检查短信接口是否以http或https开头。
                    this.getView().showErrorNotification(ResManager.loadKDString("保存失败。短信接口HTTPS请求不合法，请检查短信接口是否以http或https开头。", "MessageChannelPlugin_17", "bos-message-formplugin"));
                    args.setCancel(true);
                    return;
                }
                // 密钥加密（接口地址校验通过后）
                this.encryptedField(secretField);

                // Both providers' fields are stored together, so switching provider later doesn't
                // lose the other's settings; the signature becomes a nested JSON string, which
                // afterBindData decodes back.
                JSONObject smsConfig = new JSONObject();
                smsConfig.put(PROP_SMS_PROVIDER,this.getModel().getValue(PROP_SMS_PROVIDER)); // 短信类型
                // 云平台参数
                smsConfig.put(PROP_SMSAPIURL,this.getModel().getValue(PROP_SMSAPIURL));
                smsConfig.put(PROP_SMSCODE,this.getModel().getValue(PROP_SMSCODE));
                smsConfig.put(PROP_CLIENTID,this.getModel().getValue(PROP_CLIENTID));
                smsConfig.put(PROP_CLIENTSECRET,this.getModel().getValue(PROP_CLIENTSECRET));
                smsConfig.put(SMS_SIGNATURE,SerializationUtils.toJsonString((ILocaleString) this.getModel().getValue(SMS_SIGNATURE)));

                // 卫哥通参数
                smsConfig.put(PROP_WEI_GOU_TONG_SMS_API_URL, this.getModel().getValue(PROP_WEI_GOU_TONG_SMS_API_URL));
                smsConfig.put(PROP_WEI_GOU_TONG_CLIENT_ID, this.getModel().getValue(PROP_WEI_GOU_TONG_CLIENT_ID));
                smsConfig.put(PROP_WEI_GOU_TONG_CLIENT_SECRET, this.getModel().getValue(PROP_WEI_GOU_TONG_CLIENT_SECRET));
                smsConfig.put(PROP_WEIGOUTONGEXTNO, this.getModel().getValue(PROP_WEIGOUTONGEXTNO));


                this.getModel().setValue(MOBILEAPPCONFIG, smsConfig.toJSONString());
                this.getModel().setValue(MOBILEAPP, ""); // 清理企业应用字段的数据
            }

            //新增或更新的新短信渠道的默认设置
            if(CATEGORY_NEWSHORTMSG.equals(category)){
				// smsConfigHandle stores the current grid rows, with encrypted values, under this
				// provider in the cached per-provider object and returns it. A blank provider
				// yields an empty object, so the config is still written, holding only
				// newsmsprovider.
				String provider = (String)this.getModel().getValue(PROP_NEWSMS_PROVIDER);
				JSONObject newSmsConfig = this.smsConfigHandle(provider);
				if(newSmsConfig!=null){
					newSmsConfig.put(PROP_NEWSMS_PROVIDER,provider); // 短信类型

					this.getModel().setValue(MOBILEAPPCONFIG, newSmsConfig.toJSONString());
					this.getModel().setValue(MOBILEAPP, ""); // 清理企业应用字段的数据
				}
            }

            //新增或更新的自定义渠道的默认设置
            if(CATEGORY_CUSTOMINTEGRATION.equals(category)){
                // Custom integration always uses the CIServiceHandler class, set here rather than
                // on category change.
                this.getModel().setValue(PROP_SERVICE_CLASS,"kd.bos.workflow.engine.msg.handler.CIServiceHandler");
                // 映射操作类别和服务流程
                JSONObject OAIntegrateConfig = new JSONObject();
                int rowCount = this.getModel().getEntryRowCount(CIENTRYENTITY);
                Map<String, Map<String, Object>> rowData = new LinkedHashMap<>(8);
                Set<String> repeatedCategory = new HashSet<>(8);//存在重复的操作类型
                // Rows become an ordered map from operation category to its service. A row without
                // a category, or a repeated category, cancels the save; e.g. two rows both typed A
                // fail on the second. A service value that isn't a DynamicObject stores an empty
                // map for that category.
                for (int i = 0; i < rowCount; i++) {
                    Map<String, Object> rowDataMap = new LinkedHashMap<>(2);

                    String operationCategory = (String)this.getModel().getValue(CI_OPERATION_CATEGORY, i);
                    if (operationCategory == null) {
						this.getView().showErrorNotification(ResManager.loadKDString("保存失败。“类型”不能为空。", "MessageChannelPlugin_21", "bos-message-formplugin"));
						args.setCancel(true);
						return;
					}
                    if (repeatedCategory.contains(operationCategory)) {
						this.getView().showErrorNotification(ResManager.loadKDString("保存失败。存在重复的“类型”。", "MessageChannelPlugin_20", "bos-message-formplugin"));
                        args.setCancel(true);
                        return;
                    }
                    repeatedCategory.add(operationCategory);

                    Object serveProcess =  this.getModel().getValue(CI_SERVE_PROCESS, i);
                    if (serveProcess instanceof DynamicObject) {
						DynamicObject serveProcessDynObj = (DynamicObject)serveProcess;
						Object serve_id = serveProcessDynObj.getPkValue();
						String serve_number = serveProcessDynObj.getString("number");
						rowDataMap.put("service_id", Long.valueOf(serve_id.toString()));
						rowDataMap.put("service_number", serve_number);
                    }
                    rowData.put(operationCategory, rowDataMap);
                }
                // The saved JSON is {cichannel:{...}, closepageafteraudit, enablerichtext}, the
                // shape setCIProp reads back.
                OAIntegrateConfig.put(CI_CHANNEL, rowData);
                OAIntegrateConfig.put(CI_CLOSE_PAGE_AFTER_AUDIT, this.getModel().getValue(CI_CLOSE_PAGE_AFTER_AUDIT));
				OAIntegrateConfig.put(CI_ENABLE_RICH_TEXT, this.getModel().getValue(CI_ENABLE_RICH_TEXT));

				this.getModel().setValue(MOBILEAPPCONFIG, OAIntegrateConfig.toJSONString());
				this.getModel().setValue(MOBILEAPP, ""); // 清理企业应用字段的数据
            }

			// The password is encoded on every save whatever the category, pairing with the decode
			// in afterBindData.
			Object emailPassword = this.getModel().getValue(SECRETCODE);
			if (emailPassword != null && StringUtils.isNotBlank((String) emailPassword)) {
				String pwAfterEncode = Encrypters.encode((String) emailPassword);
				this.getModel().setValue(SECRETCODE, pwAfterEncode);
			}

			//新增或更新的Welink的默认设置
			if ("welink".equalsIgnoreCase(mobileApp)) {
				// The WeLink secret is encrypted before it is copied, so both the field and the
				// JSON hold the encrypted form. The channel number is stored as number, and
				// showPubConfigList restores these fields only when that number equals the
				// mobileapp value.
				encryptedField(WLAPPSECRET);

				JSONObject weLinkConfig = new JSONObject();
				weLinkConfig.put(NUMBER, number);
				weLinkConfig.put(WLCORPID, this.getModel().getValue(WLCORPID));
				weLinkConfig.put(WLAPPID, this.getModel().getValue(WLAPPID));
				weLinkConfig.put(WLAPPSECRET, this.getModel().getValue(WLAPPSECRET));
				weLinkConfig.put(WLAPPNAME, this.getModel().getValue(WLAPPNAME));
				weLinkConfig.put(WLPUBACCID, this.getModel().getValue(WLPUBACCID));

				this.getModel().setValue(MOBILEAPPCONFIG, weLinkConfig.toJSONString());
			}

			//新增或更新的企业微信的默认设置
			if (StringUtils.equalsIgnoreCase("weixinqy", mobileApp)) {
				// For weixinqy the config holds only the number and isreplaceapp; the secret isn't
				// part of it and is encrypted in the field after the JSON is built.
				JSONObject weixinqyConfig = new JSONObject();
				weixinqyConfig.put(NUMBER, number);
				weixinqyConfig.put("isreplaceapp", this.getModel().getValue("isreplaceapp"));
				this.getModel().setValue(MOBILEAPPCONFIG, weixinqyConfig.toJSONString());
				encryptedField(PROP_APPSECRET);
			}

			// 协同应用设置
			if (YUNZHIJIAUP.equalsIgnoreCase(number)) {
				// Merges the notify-center flag into the existing config, keeping other keys such
				// as quicklyagreeconfig; the model receives the JSONObject itself rather than a
				// string.
				Object config = this.getModel().getValue(CONFIG);
				JSONObject configObj;
				if(StringUtils.isNotBlank(config)){
					configObj = JSONObject.parseObject(config.toString().trim());
				}else{
					configObj = new JSONObject();
				}
				configObj.put(SENDTONOTIFYCENTER, this.getModel().getValue(SENDTONOTIFYCENTER));
				this.getModel().setValue(CONFIG,configObj);
			}

			if (StringUtils.equalsIgnoreCase("dingding", mobileApp)) {
				encryptedField(PROP_APPSECRET);
				encryptedField(APPKEY);
			}

        }

    }
    
    // 邮件渠道的参数设置
    private void saveEmailProps() {
        // Starts from the existing config so keys other than the three email options survive; a
        // blank config starts from an empty object.
        Object configObj =  this.getModel().getValue(MOBILEAPPCONFIG);
        JSONObject config = new JSONObject();
        if(StringUtils.isNotBlank(configObj)){
            config = JSONObject.parseObject(configObj.toString().trim());
        }
        config.put(PROP_SMTPPROTOCOL, this.getModel().getValue(PROP_SMTPPROTOCOL));
        config.put(PROP_AUTH, this.getModel().getValue(PROP_AUTH));
        config.put(PROP_IMAGEEMBEDMODE, this.getModel().getValue(PROP_IMAGEEMBEDMODE));
        this.getModel().setValue(MOBILEAPPCONFIG, config.toJSONString());
    }

    /**
     * 操作ID触发
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Runs only after a successful Save. enable is unboxed, so the field must hold a Boolean.
        // The channel cache is refreshed with the inverse of enable, an enabled channel is then
        // passed to wrapYunzhijiaChannel, and finally saveLightAppInfo records any flowassist app
        // id change.
        if (args.getSource() instanceof Save) {
            if(args.getOperationResult().isSuccess()) {
                String number = (String) this.getModel().getValue(NUMBER);

                MessageChannelUtils.updateMsgChannelTagKeyInCache();

                // 刷新该渠道编码的缓存数据
                boolean enable = (boolean)this.getModel().getValue("enable");
                MsgServiceCache.refreshMsgChannelCacheInfo(number, !enable);

                if (enable) {
                	MessageUtils.wrapYunzhijiaChannel(null, number);
                }
                saveLightAppInfo();
            }
        }
    }

    // 申请appID发生变更时，记录appID切换时间
    private void saveLightAppInfo() {
        // Compares against the page cache filled at load: the channel number as loaded and the
        // original flowassist app id and key. It acts only for the two Yunzhijia numbers in edit
        // mode.
        IPageCache pageCache = this.getPageCache();
        String channelNumber = pageCache.get(NUMBER);//渠道编码
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();

        // 在云之家渠道下需要判断公众号小秘书配置的是否与最初的参数一致
        if ((YUNZHIJIA.equals(channelNumber) || YUNZHIJIAECO.equals(channelNumber))
                && OperationStatus.EDIT.equals(operationStatus)) {
            JSONArray channelConfigNew = JSONArray.parseArray((String) (this.getModel().getValue(MOBILEAPPCONFIG)));

            JSONArray appInfos = new JSONArray();
            for (int i = 0; i < channelConfigNew.size(); i++) {// 构造lightAppInfo数据结构
                String originalAppId = pageCache.get(ORGINALAPPID);
                String orginalAppSecret = pageCache.get(ORGINALAPPSECRET);
                JSONObject cfg = channelConfigNew.getJSONObject(i);
                // A switch is logged when the flowassist entry's appid differs from the original;
                // the entry must have an appid because it is dereferenced. The record stores the
                // old app id and key together with the switch time.
                if (FLOWASSIST.equals(cfg.getString(PUBACCNUMBER))
                        && !cfg.getString(APPID).equals(originalAppId)) {// 公众号小秘书的appID发生了变更
                    // All switches live in one wf_confcenter row with key
                    // msg.channel.yzjappidchange, whose value is a JSON array of {switchDate,
                    // appId, appsecret, channelNumber}.
                    QFilter qs = new QFilter("key", "=", "msg.channel.yzjappidchange");
                    DynamicObject[] cfgObjects = BusinessDataServiceHelper.load(WF_CONFCENTER, "id, " + VALUE, new QFilter[]{qs});
                    // With no row yet, a new one of type message is created holding a one-element
                    // array.
                    if (cfgObjects == null || cfgObjects.length == 0) {
						// first set
						JSONObject appInfo = new JSONObject();
						appInfo.put(SWITCHDATE, new Date());
						appInfo.put(APPID2, originalAppId);
						appInfo.put(PROP_APPSECRET, orginalAppSecret);
						appInfo.put(CHANNELNUMBER, channelNumber);

						appInfos.add(appInfo);

						DynamicObject confCenter = BusinessDataServiceHelper.newDynamicObject(WF_CONFCENTER);
						confCenter.set("type", "message");
						confCenter.set("key", "msg.channel.yzjappidchange");
						confCenter.set(VALUE, appInfos.toJSONString());

						appInfos.clear();

						SaveServiceHelper.save(new DynamicObject[] { confCenter });
					} else {
						// 记录新的appID的切换时间
						DynamicObject cfgObj = cfgObjects[0];
						JSONArray yzjAppInfo = JSONArray.parseArray(cfgObj.getString(VALUE));
						JSONObject appInfo = new JSONObject();
						appInfo.put(SWITCHDATE, new Date());
						appInfo.put(APPID2, originalAppId);
						appInfo.put(PROP_APPSECRET, orginalAppSecret);
						appInfo.put(CHANNELNUMBER, channelNumber);

						// An existing element with the same old app id for this channel only gets
						// a new switchDate, and an element without channelNumber counts as
						// belonging to the yunzhijia channel; otherwise the new element is
						// appended. E.g. switching away from app id X twice on yunzhijia keeps a
						// single X element with the latest date.
						boolean flag = true;
						if (yzjAppInfo != null) {
							for (int j = 0; j < yzjAppInfo.size(); j++) {
								JSONObject obj = yzjAppInfo.getJSONObject(j);
								if (obj.getString(APPID2).equals(originalAppId) && (channelNumber
										.equals(obj.getString(CHANNELNUMBER))
										|| (obj.getString(CHANNELNUMBER) == null
										&& channelNumber.equals(YUNZHIJIA)))) {
									obj.put(SWITCHDATE, new Date());
									flag = false;
									break;
								}
							}
						} else {
							yzjAppInfo = new JSONArray();
						}

						if (flag) {
							yzjAppInfo.add(appInfo);
						}
						cfgObj.set(VALUE, yzjAppInfo.toJSONString());
						SaveServiceHelper.save(new DynamicObject[] { cfgObj });
					}
                }
            }
        }
    }

    /**
     * 按钮事件处理
     */
    @Override
    public void click(EventObject evt) {
        // Dispatches by control key: add opens the account form, the quick-approval display opens
        // its modal, test email opens msg_testemail, and every other key falls through to the
        // row-based modify or delete branch.
        AbstractGrid pubaccGrid = this.getControl(PUBACCLIST);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if(PUBACCADDNEW.equals(key)) { //公众号新增
            String mobileApp = (String)this.getModel().getValue(MOBILEAPP);
            this.showFormByMobileApp(mobileApp, key, null);
        }else if(QUICKLYAGREECONFIGDISPLAY.equals(key)) { //打开快捷审批参数页面
            // The modal opens only when the system properties checked by checkMCProp are set. Any
            // stored quick-approval object is passed in so the form starts from it, and the
            // callback id routes the result to closedCallBack.
            if(this.checkMCProp()) {
                FormShowParameter parameter = new FormShowParameter();
                parameter.setCloseCallBack(new CloseCallBack(this, QUICKAGREEFORM));
                parameter.setFormId(QUICKAGREEFORM);
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                Object config = this.getModel().getValue(CONFIG);
                if(config!= null && config.toString().contains(QUICKLYAGREECONFIG)){
                    JSONObject configObj = JSONObject.parseObject(config.toString().trim());
                    parameter.getCustomParams().put(QUICKLYAGREECONFIG, configObj.getJSONObject(QUICKLYAGREECONFIG).toJSONString());
                }
                this.getView().showForm(parameter);
            }else {
                this.getView().showTipNotification(ResManager.loadKDString("您没有在mc中配置快捷审批参数，请配置后再使用此功能。","MessageChannelPlugin_12", "bos-message-formplugin"));
            }
        }else if(BTN_TESTEMAIL.equals(key)){
            //测试连接
            String category = (String) this.getModel().getValue(CATEGORY);
            String number = (String) this.getModel().getValue(NUMBER);
            String serviceClass = (String) this.getModel().getValue(PROP_SERVICE_CLASS);
            // The test supports only the preset email handler class; a custom serviceclass or a
            // non-email category stops here.
            if (!EMAIL.equals(category) || !"kd.bos.workflow.engine.msg.handler.EmailServiceHandler".equals(serviceClass)) {
                this.getView().showErrorNotification(ResManager.loadKDString("检测到邮件渠道的“实现类”不是标品预置，不支持邮件连接测试。", "MessageChannelPlugin_14", "bos-message-formplugin"));
                return;
            }

            // A missing host, port or sender, or a missing username or password while auth is on,
            // stops the test; the message lists the fields that apply to the auth setting.
            if (!this.inspectEmailChannelInfo()) {
                boolean auth = this.getModel().getValue(PROP_AUTH) instanceof Boolean ? ((boolean)this.getModel().getValue(PROP_AUTH)) : false;
                if (auth) {
                    this.getView().showErrorNotification(ResManager.loadKDString("电子邮件渠道存在参数未配置，请检查“邮件服务地址”、“邮件服务端口”、“发件人账号”、“用户名”、“密码”是否配置完整。", "MessageChannelPlugin_16", "bos-message-formplugin"));
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("电子邮件渠道存在参数未配置，请检查“邮件服务地址”、“邮件服务端口”、“发件人账号”是否配置完整。", "MessageChannelPlugin_15", "bos-message-formplugin"));
                }
                return;
            }
            // Trims the email fields so the test sees the values a save would store; it acts only
            // when the number equals the MessageChannels email number.
            this.trimChannelPropValue(number);

            // The test form gets the current, unsaved values, including the password in the
            // decoded form the field holds since load.
            FormShowParameter parameter = new FormShowParameter();
            parameter.getCustomParams().put(PROP_AUTH,this.getModel().getValue(PROP_AUTH));
            parameter.getCustomParams().put(PROP_SMTPHOST,this.getModel().getValue(PROP_SMTPHOST));
            parameter.getCustomParams().put(PROP_SMTPPORT,this.getModel().getValue(PROP_SMTPPORT));
            parameter.getCustomParams().put(PROP_SMTPPROTOCOL,this.getModel().getValue(PROP_SMTPPROTOCOL));
            parameter.getCustomParams().put(PROP_USERNAME,this.getModel().getValue(PROP_USERNAME));
            parameter.getCustomParams().put(PROP_PASSWORD,this.getModel().getValue(PROP_PASSWORD));
            parameter.getCustomParams().put(PROP_FROMACCOUNT,this.getModel().getValue(PROP_FROMACCOUNT));
            //发件人名称为多语对象，这里转成普通String
            String fromUsername = this.getModel().getValue(PROP_FROMUSERNAME) instanceof OrmLocaleValue ? ((OrmLocaleValue)this.getModel().getValue(PROP_FROMUSERNAME)).getLocaleValue() : null;
            parameter.getCustomParams().put(PROP_FROMUSERNAME, fromUsername);
            parameter.getCustomParams().put(PROP_DOMAIN,this.getModel().getValue(PROP_DOMAIN));
            parameter.getCustomParams().put(PROP_IMAGEEMBEDMODE,this.getModel().getValue(PROP_IMAGEEMBEDMODE));

            parameter.setFormId("msg_testemail");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(parameter);
        }else {
            // A focused row is required. For delete, the callback id packs the key and account
            // number as key&&number, which confirmCallBack splits on &&.
            int focusRow = pubaccGrid.getEntryState().getFocusRow();
            if(focusRow != -1) {
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                DynamicObjectCollection entrys = (DynamicObjectCollection)dataEntity.get(PUBACCLIST);
                DynamicObject focusData = entrys.get(focusRow);
                String pubaccNumber = focusData.getString(PUBACCNUMBER);
                String pubaccName = focusData.getString(PUBACCNAME);

                if(PUBACCMODIFY.equals(key)) { //公众号修改
                    String mobileApp = (String)this.getModel().getValue(MOBILEAPP);
                    this.showFormByMobileApp(mobileApp, key, pubaccNumber);
                }else{ // 公众号删除
					this.getView().showConfirm(
							String.format(
									ResManager.loadKDString("确定要删除公众号“%s”的配置信息吗？", "MessageChannelPlugin_5",
											"bos-message-formplugin"), pubaccName),
							MessageBoxOptions.OKCancel,
							new ConfirmCallBackListener(String.format("%1$s&&%2$s", key, pubaccNumber)));
				}
            }else{
				this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的行。", "MessageChannelPlugin_7",
								"bos-message-formplugin"));
			}
        }
    }

    // 校验MC中是否配置快捷审批参数
    private boolean checkMCProp() {
        // Needs a sign key, either global or prefixed with the tenant id, plus the sign URLs
        // property; e.g. for tenant t1 either yzj_app_sign_key or t1_yzj_app_sign_key will do.
        String tenantId = RequestContext.get().getTenantId();
		// 检查appSignKey
        return (StringUtils.isNotBlank(System.getProperty("yzj_app_sign_key"))
                || StringUtils.isNotBlank(System.getProperty(tenantId + "_yzj_app_sign_key"))) 
        		&& StringUtils.isNotBlank(System.getProperty("yzj_sign_urls"));//检查个性域名
    }
    // 窗口关闭后后续操作
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Handles two kinds of return: the quick-approval modal's JSON, and the account form's
        // JSON for add or modify; a blank or null return changes nothing.
        String key = evt.getActionId();
        if(QUICKAGREEFORM.equals(key) && StringUtils.isNotBlank(evt.getReturnData())) { //快捷审批窗口回调事件
            // 保存返回的参数,快捷审批参数格式为：{"enable":"true/false","displayname":{"ZH_CN":"","ZH_TW":{},""EN":{},"ES":{}},"quicklyagreeuser":{"ids":"","names":{"ZH_CN":"","ZH_TW":{},""EN":{},"ES":{}}}}
            JSONObject quickObj = JSON.parseObject((String) evt.getReturnData());
            JSONObject displayName = quickObj.getJSONObject("displayname");
            this.getModel().setValue(QUICKLYAGREECONFIGDISPLAY,displayName.getString(RequestContext.get().getLang().toString()));

            Object config = this.getModel().getValue(CONFIG);
            JSONObject configObj;
            if(StringUtils.isNotBlank(config)){
                configObj = JSONObject.parseObject(config.toString().trim());
            }else{
                configObj = new JSONObject();
            }
            configObj.put(QUICKLYAGREECONFIG, quickObj);

            this.getModel().setValue(CONFIG, configObj);
        }else if((PUBACCMODIFY.equals(key) || PUBACCADDNEW.equals(key)) && evt.getReturnData() != null) {
            // Works on the cached account array, the same one the grid shows; a cache that fails
            // to parse is logged and treated as empty.
            String mobileAppConfig = getPageCache().get(MOBILEAPPCONFIG);//获取已添加的公众号
            JSONArray configArray = null;
            try{
                 configArray = JSONArray.parseArray(mobileAppConfig);
            }catch (Exception e){
                logger.info(String.format("parse jsonArra is error [%s]", e.getMessage()));
            }
            if(configArray==null){
                configArray= new JSONArray();
            }

            JSONObject cfg = JSONObject.parseObject(evt.getReturnData().toString());
            // Modify replaces the entry whose number matches the one remembered by
            // showFormByMobileApp and keeps its position: [a,b,c] with b edited becomes [a,b',c].
            // If no entry matches, nothing is added.
            if (!PUBACCADDNEW.equals(key)) { // 修改公众号信息
                String pubaccNumber = getPageCache().get(EDITPUBACC);
                for (int i = 0; i < configArray.size(); i++) {
                    JSONObject config = configArray.getJSONObject(i);
                    if (pubaccNumber.equalsIgnoreCase(config.getString(PUBACCNUMBER))) {
                        configArray.remove(config);
                        configArray.add(i, cfg);
                        break;
                    }
                }
            } else {
                configArray.add(cfg);// 新增公众号信息
            }
            // Model and page cache get the same string, so the grid, the next callback and the
            // save all see one list.
            this.getModel().setValue(MOBILEAPPCONFIG, configArray.toJSONString());// 存入已添加的公众号
            getPageCache().put(MOBILEAPPCONFIG, configArray.toJSONString());
            this.showPubConfigList();//显示公众号列表
        }
    }

    // 确定框回调函数
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Second half of delete: the account number comes from the callback id built in click.
        // Only a Yes result removes the first entry whose number matches case-insensitively; the
        // array is then written to model and cache and the grid is rebuilt.
        JSONArray configArray = JSONArray.parseArray(getPageCache().get(MOBILEAPPCONFIG));
        String pubaccNumber = messageBoxClosedEvent.getCallBackId().split("&&")[1];
        String operation = "Yes";
        if(operation.equalsIgnoreCase(messageBoxClosedEvent.getResultValue())){
            for (int i = 0 ; i < configArray.size() ; i ++) {
                JSONObject config = configArray.getJSONObject(i);
                if(pubaccNumber.equalsIgnoreCase(config.getString(PUBACCNUMBER))) {
                    configArray.remove(config);
                    break;
                }
            }

            this.getModel().setValue(MOBILEAPPCONFIG, configArray.toJSONString()); //存入公众号信息
            this.getPageCache().put(MOBILEAPPCONFIG, configArray.toJSONString());
            this.showPubConfigList();
        }
    }

	/**
     * 释放pagecache
     */
    public void pageRelease(EventObject e){
    	this.getPageCache().batchRemove(Arrays.asList(removeList));
    }

    // 字段值被改变后需处理的事件
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Reacts to five fields, and each branch reads only the first entry of the change set.
        super.propertyChanged(e);
        IDataEntityProperty property =e.getProperty();
        String propName = property.getName();
        if(CATEGORY.equalsIgnoreCase(propName)){
            String value = (String)e.getChangeSet()[0].getNewValue();
            String mobileAppType = null;
            // Each category sets a fixed service class, except the enterprise-app category, which
            // clears it, and customIntegration, whose class is set only on save. Switching to the
            // new-SMS category restores rows from the cached per-provider config and falls back to
            // the aliyun defaults when nothing is cached.
            if(MOBILEAPP_UP.equalsIgnoreCase(value)) {
                mobileAppType = (String)this.getModel().getValue("MOBILEAPP");
                this.getModel().setValue(PROP_SERVICE_CLASS, "");
            } else if(CATEGORY_SHORTMSG.equalsIgnoreCase(value)) {
                // 还要对短信渠道下的云平台或卫哥通的服务渠道进行选择
                this.handleWeiGouTongFlex(org.apache.commons.lang.ObjectUtils.toString(this.getModel().getValue(PROP_SMS_PROVIDER)));
                this.getModel().setValue(PROP_SERVICE_CLASS, "kd.bos.workflow.engine.msg.handler.SMSServiceHandler");
            } else if(StringUtils.equalsIgnoreCase(CATEGORY_NEWSHORTMSG, value)) {
				String cacheStr = getPageCache().get(NEWSMSCONFIGCACHE);
				this.setNewSmsProp(cacheStr);
				this.getModel().setValue(PROP_SERVICE_CLASS, "kd.bos.workflow.engine.msg.handler.NewSMSServiceHandler");
			} else if(StringUtils.equalsIgnoreCase(EMAIL, value)) {
				this.getModel().setValue(PROP_SERVICE_CLASS, "kd.bos.workflow.engine.msg.handler.EmailServiceHandler");
			}
            setVisibleByCategory(value, mobileAppType);
        }else if(MOBILEAPP.equalsIgnoreCase(propName)) {
            // Changing the app type reuses the enterprise-app layout with the new type.
            String value = (String)e.getChangeSet()[0].getNewValue();
            setVisibleByCategory(MOBILEAPP_UP, value);
        }else if (PROP_AUTH.equalsIgnoreCase(propName)) {
			// Username and password are editable only while auth is on; the new value is unboxed,
			// so it must not be null.
			Boolean isAuth = (Boolean)e.getChangeSet()[0].getNewValue();
			if(!isAuth){
				this.getView().setEnable(Boolean.FALSE, new String[]{PROP_USERNAME, PROP_PASSWORD});
			}else {
				this.getView().setEnable(Boolean.TRUE, new String[]{PROP_USERNAME, PROP_PASSWORD});
			}
        }else if (PROP_SMS_PROVIDER.equalsIgnoreCase(propName)) {
            // Provider changes go through handleWeiGouTongFlex, which may replace the picked
            // value, e.g. a cloud-platform pick without a license becomes the second provider.
            ChangeData[] changeSet = e.getChangeSet();
            if (ArrayUtils.isNotEmpty(changeSet)) {
                String smsProvider = (String) changeSet[NumberUtils.INTEGER_ZERO].getNewValue();
                this.handleWeiGouTongFlex(smsProvider);
            }
        }else if(StringUtils.equalsIgnoreCase(PROP_NEWSMS_PROVIDER,propName)){
			// Only a real switch between two non-blank providers moves rows: the old provider's
			// rows are saved under its name, then the new provider's cached rows, if any, are
			// shown. E.g. aliyun to P and back to aliyun restores the aliyun rows typed earlier.
			String oldProvider = (String)e.getChangeSet()[0].getOldValue();
			String newProvider = (String)e.getChangeSet()[0].getNewValue();
			if(StringUtils.isNotBlank(oldProvider)&&StringUtils.isNotBlank(newProvider)){
				if(!StringUtils.equals(oldProvider,newProvider)) {
					JSONObject obj = this.smsConfigHandle(oldProvider);
					if (ObjectUtils.isEmpty(obj)) {
						return;
					}
					JSONArray paramArray = obj.getJSONArray(newProvider);
					showNewSmsEntry(paramArray,newProvider);
				}
			}
		}
    }

	/**
	 * 短信配置数据缓存转化
	 * @param oldprovider
	 */
	private JSONObject smsConfigHandle(String oldprovider) {
    	// 原短信平台配置数据缓存
		JSONObject obj = new JSONObject();
		// Writes the grid rows under the given provider into the cached per-provider object,
		// creating it if absent, and returns the whole object; a blank provider returns an empty
		// object and leaves the cache alone. Cached values are encrypted by getNewSmsConfigEntry.
		if( StringUtils.isNotBlank(oldprovider)){
			String configCache = this.getPageCache().get(NEWSMSCONFIGCACHE);
			JSONObject configObj = new JSONObject();
			if(StringUtils.isNotBlank(configCache)){
				configObj = JSONObject.parseObject(configCache);
			}
			JSONArray newSmsConfigEntry = this.getNewSmsConfigEntry();
			configObj.put(oldprovider,newSmsConfigEntry);
			this.getPageCache().put(NEWSMSCONFIGCACHE,configObj.toJSONString());
			obj = configObj;
		}
		return obj;
	}

	private JSONArray getNewSmsConfigEntry() {
		// Each row keeps either a plain value or an encrypted one, never both: a non-blank encrypt
		// column is encoded and the plain value blanked; e.g. {name k, value v, encrypt s} gives
		// {k, "", encode(s)}.
		JSONArray jsonArray = new JSONArray();
		int entryRowCount = this.getModel().getEntryRowCount(NEWSMSENTRYENTITY);
		for(int i=0 ; i< entryRowCount; i++){
			String paramname = (String) this.getModel().getValue(PROP_PARAMNAME, i);
			String paramvalue = (String) this.getModel().getValue(PROP_PARAMVALUE, i);
			String encryptvalue = (String) this.getModel().getValue(PROP_PARAMVALUE_ENCRYPT, i);
			JSONObject paramObj = new JSONObject();
			paramObj.put(PROP_PARAMNAME,paramname);
			if(StringUtils.isNotBlank(encryptvalue)){
				//加密
				String encryptedValueAfterEncode = Encrypters.encode(encryptvalue);
				paramObj.put(PROP_PARAMVALUE,"");
				paramObj.put(PROP_PARAMVALUE_ENCRYPT, encryptedValueAfterEncode);
			}else{
				paramObj.put(PROP_PARAMVALUE,paramvalue);
				paramObj.put(PROP_PARAMVALUE_ENCRYPT,"");
			}
			jsonArray.add(paramObj);
		}
		return jsonArray;
	}

	private void showNewSmsEntry(JSONArray obj,String provider){
    	//先清除entry 数据
		this.getModel().deleteEntryData(NEWSMSENTRYENTITY);
		// The grid is cleared first so rows never pile up across calls. aliyun with no stored rows
		// gets three name-only rows: the localized sign-name label, AccessKeyID and
		// AccessKeySecert, spelled as in the code. Any other provider with no rows leaves the grid
		// empty.
		if(StringUtils.equals("aliyun",provider) && ObjectUtils.isEmpty(obj)){
			this.getModel().batchCreateNewEntryRow(NEWSMSENTRYENTITY,3);
			this.getModel().setValue(PROP_PARAMNAME,getNewSmsSignName(),0);
			this.getModel().setValue(PROP_PARAMNAME,"AccessKeyID",1);
			this.getModel().setValue(PROP_PARAMNAME,"AccessKeySecert",2);
		}else {
			if (!ObjectUtils.isEmpty(obj)) {
				int size = obj.size();
				// Rows are appended in array order and filled by index i; encrypted values are
				// decoded into the encrypt column, the reverse of getNewSmsConfigEntry.
				for (int i = 0; i < size; i++) {
					JSONObject jsonObj = obj.getJSONObject(i);
					if(!ObjectUtils.isEmpty(jsonObj)){
						String paramname = jsonObj.getString(PROP_PARAMNAME);
						String paramvalue = jsonObj.getString(PROP_PARAMVALUE);
						String encryptvalue = jsonObj.getString(PROP_PARAMVALUE_ENCRYPT);
						this.getModel().createNewEntryRow(NEWSMSENTRYENTITY);
						this.getModel().setValue(PROP_PARAMNAME, paramname, i);
						if(StringUtils.isNotBlank(encryptvalue)){
							String decryptvalueAfterDecode = Encrypters.decode(encryptvalue);
							this.getModel().setValue(PROP_PARAMVALUE_ENCRYPT, decryptvalueAfterDecode, i);
							this.getModel().setValue(PROP_PARAMVALUE, paramvalue, i);
						}else {
							this.getModel().setValue(PROP_PARAMVALUE, paramvalue, i);
							this.getModel().setValue(PROP_PARAMVALUE_ENCRYPT, encryptvalue, i);
						}
					}
				}
			}
		}
	}

	/**
     * 无云平台短信license时，从短信服务平台下拉项中去除云平台
     *
     */
    private void handleSMSProvider() {
        // With a license the combo keeps every item; without one, the cloud-platform item is
        // filtered out and the rest are rebuilt as ComboItems with their names and values.
        if (this.getSMSLicense()) {
            return;
        }
        ComboEdit comboEdit = this.getControl(PROP_SMS_PROVIDER);
        ComboProp property = (ComboProp) comboEdit.getProperty();
        List<ValueMapItem> comboItems = property.getComboItems();
        List<ComboItem> res = comboItems.stream()
                .filter(t -> !Objects.equals(SMSProvider.CLOUD_PLAT.getNumber(), t.getValue()))
                .map(t -> new ComboItem(t.getName(), t.getValue()))
                .collect(Collectors.toList());
        comboEdit.setComboItems(res);
    }

    /**
     * 获取云平台license权限校验
     *
     * @return 是否有权限云平台短信权限
     */
    private Boolean getSMSLicense() {
        // Any failure of the license check counts as no license and is logged only at debug level.
        Boolean isSMSLicense = Boolean.FALSE;
        try {
            isSMSLicense = LicenseServiceHelper.checkPerformGroup(LICENSE_GROUP_SMS).getHasLicense();
        } catch (Exception e) {
            logger.debug("msg:%s; stack trace:%s}", e.getMessage(), MessageUtils.getExceptionStacktrace(e));
        }
        return isSMSLicense;
    }

    /**
     * 处理卫哥通短信平台
     *
     * @param smsProvider 短信服务渠道
     */
    private void handleWeiGouTongFlex(String smsProvider) {
        // Resolves the provider and shows its panel. Blank becomes the cloud platform with a
        // license, or the second provider without one; a cloud-platform value without a license is
        // also forced to the second provider. E.g. no license and "" show flexpanelweigoutong and
        // hide flexpanelcloudplat. Any other provider hides both panels, and the resolved value is
        // written back to the field.
        this.getView().setVisible(Boolean.TRUE, new String[]{PROP_SMS_PROVIDER});
        Boolean isSmsLicense = this.getSMSLicense();
        if (StringUtils.isBlank(smsProvider)) {
            smsProvider = isSmsLicense ? SMSProvider.CLOUD_PLAT.getNumber() : SMSProvider.WEI_GOU_TONG.getNumber();
        }
        boolean cloudPlat = SMSProvider.isCloudPlat(smsProvider);
        if (!isSmsLicense && cloudPlat) {
            smsProvider = SMSProvider.WEI_GOU_TONG.getNumber();
            cloudPlat = Boolean.FALSE;
        }
        boolean weiGouTong = SMSProvider.isWeiGouTong(smsProvider);
        this.getModel().setValue(PROP_SMS_PROVIDER, smsProvider);
        // 云平台
        this.getView().setVisible(cloudPlat, new String[]{FLEX_PANEL_CLOUD_PLAT});
        // 卫哥通短信平台
        this.getView().setVisible(weiGouTong, new String[]{FLEX_PANEL_WEI_GOU_TONG});
    }

    // 设置页面显示内容对应类别类型
    private void setVisibleByCategory(String category, String mobileAppType) {
        // category must be non-null, since a switch on a null String throws NullPointerException;
        // a value outside the four cases leaves every panel as it is. Each case hides the other
        // categories' panels and shows its own, and the test-email button and the two
        // custom-integration flags appear only for their own categories.
        switch (category) {
            case MOBILEAPP_UP: { // 企业应用设置
            	this.getView().setVisible(Boolean.FALSE, new String[]{FLEXPANELEMAIL, FLEXPANELSMS, FLEXPANELNEWSMS, FLEXPANELCIINTEGRATED});
                this.getView().setVisible(Boolean.TRUE, new String[]{MOBILEAPP});
                this.getView().setVisible(Boolean.FALSE, new String[]{CI_CLOSE_PAGE_AFTER_AUDIT});
				this.getView().setVisible(Boolean.FALSE, new String[]{CI_ENABLE_RICH_TEXT});
                this.getView().setVisible(Boolean.TRUE, new String[]{PROP_SERVICE_CLASS});

                // cloudHub, weixinqy and welink refresh from the page cache through
                // showPubConfigList; dingding and weixinqy share the flexdingding panel, with
                // appkey shown only for dingding and isreplaceapp only for weixinqy.
                if(CLOUDHUB.equalsIgnoreCase(mobileAppType)){ // 协同应用设置
                	this.getView().setVisible(Boolean.FALSE, new String[]{FLEXDINGDING, FLEXWELINK});
                    this.getView().setVisible(Boolean.TRUE, new String[]{FLEXPANELAPP});
                    this.showPubConfigList();
                } else if ("dingding".equalsIgnoreCase(mobileAppType)) { // 钉钉设置
					this.getView().setVisible(Boolean.FALSE, new String[]{FLEXPANELAPP, FLEXWELINK});
					this.getView().setVisible(Boolean.TRUE, new String[]{FLEXDINGDING});
					this.getView().setVisible(Boolean.TRUE, new String[]{PROP_APPKEY});
					this.getView().setVisible(Boolean.FALSE, new String[]{"isreplaceapp"});
				}else if("weixinqy".equalsIgnoreCase(mobileAppType)){ // 企业微信设置
                    this.getView().setVisible(Boolean.FALSE, new String[]{FLEXPANELAPP, FLEXWELINK});
                    String number = (String)this.getModel().getValue(NUMBER);
                    // For the one hard-coded number, the flexdingding panel stays hidden even for
                    // weixinqy.
                    if(number!=null && "kingdee_sky".equals(number)) {
        				this.getView().setVisible(Boolean.FALSE, new String[] {FLEXDINGDING});
                    }else {
                    	this.getView().setVisible(Boolean.TRUE, new String[]{FLEXDINGDING});
        				this.getView().setVisible(Boolean.FALSE, new String[]{PROP_APPKEY});
        				this.getView().setVisible(Boolean.TRUE, new String[]{"isreplaceapp"});
                    }
                    
                    this.showPubConfigList();
                } else if ("welink".equalsIgnoreCase(mobileAppType)) {//WeLink
                	this.getView().setVisible(Boolean.FALSE, new String[]{FLEXPANELAPP, FLEXDINGDING});
                	this.getView().setVisible(Boolean.TRUE, new String[]{FLEXWELINK});
                	this.showPubConfigList();
                } else if ("other".equalsIgnoreCase(mobileAppType)) {
                	this.getView().setVisible(Boolean.FALSE, new String[]{FLEXPANELAPP, FLEXDINGDING, FLEXWELINK});
                }
				this.getView().setVisible(Boolean.FALSE, new String[]{BTN_TESTEMAIL});
			}
				break;
			case CATEGORY_SHORTMSG: { // 短信设置
				this.getView().setVisible(Boolean.FALSE, new String[]{MOBILEAPP});
				this.getView().setVisible(Boolean.FALSE, new String[]{FLEXPANELAPP, FLEXDINGDING, FLEXWELINK,
							FLEXPANELEMAIL, FLEXPANELNEWSMS, FLEXPANELCIINTEGRATED});
				this.getView().setVisible(Boolean.TRUE, new String[]{PROP_SERVICE_CLASS});
				this.getView().setVisible(Boolean.TRUE, new String[]{FLEXPANELSMS});
				this.getView().setVisible(Boolean.FALSE, new String[]{BTN_TESTEMAIL});
				this.getView().setVisible(Boolean.FALSE, new String[]{CI_CLOSE_PAGE_AFTER_AUDIT});
				this.getView().setVisible(Boolean.FALSE, new String[]{CI_ENABLE_RICH_TEXT});
			}
				break;
			case CATEGORY_NEWSHORTMSG:{ // 新短信设置
				this.getView().setVisible(Boolean.FALSE, new String[]{MOBILEAPP});
				this.getView().setVisible(Boolean.FALSE, new String[]{FLEXPANELAPP, FLEXDINGDING, FLEXWELINK,
						FLEXPANELEMAIL, FLEXPANELSMS, FLEXPANELCIINTEGRATED});
				this.getView().setVisible(Boolean.TRUE, new String[]{PROP_SERVICE_CLASS});

				this.getView().setVisible(Boolean.TRUE, new String[]{FLEXPANELNEWSMS});
				this.getView().setVisible(Boolean.FALSE, new String[]{BTN_TESTEMAIL});
				this.getView().setVisible(Boolean.FALSE, new String[]{CI_CLOSE_PAGE_AFTER_AUDIT});
				this.getView().setVisible(Boolean.FALSE, new String[]{CI_ENABLE_RICH_TEXT});
			}
				break;

            case EMAIL: { // 电子邮件设置
            	this.getView().setVisible(Boolean.FALSE, new String[]{MOBILEAPP});
                this.getView().setVisible(Boolean.FALSE, new String[]{FLEXPANELAPP, FLEXDINGDING, FLEXWELINK,
					FLEXPANELSMS,FLEXPANELNEWSMS,FLEXPANELCIINTEGRATED});
                this.getView().setVisible(Boolean.TRUE, new String[]{PROP_SERVICE_CLASS});
                this.getView().setVisible(Boolean.TRUE, new String[]{FLEXPANELEMAIL});
                this.getView().setVisible(Boolean.FALSE, new String[]{PROP_TLS});
                this.getView().setVisible(Boolean.TRUE, new String[]{BTN_TESTEMAIL});
                this.getView().setVisible(Boolean.FALSE, new String[]{CI_CLOSE_PAGE_AFTER_AUDIT});
				this.getView().setVisible(Boolean.FALSE, new String[]{CI_ENABLE_RICH_TEXT});
            }
                break;
			case CATEGORY_CUSTOMINTEGRATION: { // 自定义OA集成
				this.getView().setVisible(Boolean.FALSE, new String[]{MOBILEAPP});
				this.getView().setVisible(Boolean.FALSE, new String[]{PROP_SERVICE_CLASS});
				this.getView().setVisible(Boolean.FALSE, new String[]{FLEXPANELAPP, FLEXDINGDING, FLEXWELINK, FLEXPANELSMS
					, FLEXPANELNEWSMS, FLEXPANELEMAIL});
                this.getView().setVisible(Boolean.TRUE, new String[]{FLEXPANELCIINTEGRATED});
				this.getView().setVisible(Boolean.FALSE, new String[]{BTN_TESTEMAIL});
				this.getView().setVisible(Boolean.TRUE, new String[]{CI_CLOSE_PAGE_AFTER_AUDIT});
				this.getView().setVisible(Boolean.TRUE, new String[]{CI_ENABLE_RICH_TEXT});
			}
				break;
        }
    }

    // 显示公众号列表信息
    private void showPubConfigList() {
        // Fills the form from the cached config: a JSON object is a single-app config whose fields
        // are restored only when its number equals the current app type, and a JSON array is the
        // account list that rebuilds the grid. An empty cache leaves the form alone.
        String pubConfigData = this.getPageCache().get(MOBILEAPPCONFIG);
        if(StringUtils.isEmpty(pubConfigData)) {
            return;
        }
        String mobileAppType = (String)this.getModel().getValue(MOBILEAPP);
        IDataModel model = getModel();
        Object data = JSON.parse(pubConfigData);
        if (data instanceof JSONObject) {
			JSONObject config = JSONObject.parseObject(pubConfigData);
			if (config.getString(NUMBER) != null && config.getString(NUMBER).equalsIgnoreCase(mobileAppType)) {
				this.getModel().setValue(WLCORPID, config.getString(WLCORPID));
				this.getModel().setValue(WLAPPID, config.getString(WLAPPID));
				this.getModel().setValue(WLAPPSECRET, config.getString(WLAPPSECRET));
				this.getModel().setValue(WLAPPNAME, config.getString(WLAPPNAME));
				this.getModel().setValue(WLPUBACCID, config.getString(WLPUBACCID));
				this.getModel().setValue("isreplaceapp", config.getString("isreplaceapp"));
			}

		} else {
            // 展示具体配置信息
            JSONArray publicConfigArray = JSONArray.parseArray(pubConfigData);
            // The grid is cleared before rebuilding, so a refresh after add, modify or delete
            // doesn't duplicate rows.
            if (model.getEntryRowEntity(PUBACCLIST, 0) != null) {
                model.deleteEntryData(PUBACCLIST);
            }
            if (publicConfigArray != null && !publicConfigArray.isEmpty()) {
                for (int i = 0; i < publicConfigArray.size(); i++) {
                    JSONObject config = publicConfigArray.getJSONObject(i);
                    model.createNewEntryRow(PUBACCLIST);
                    String pubaccName = "";
                    Object pan = config.get(PUBACCNAME);
                    // A name stored as a language map uses the current language, then its GLang
                    // entry, and otherwise stays empty. Any other value goes through
                    // YzjConfigPlugin.transDefaultPubName, using its default item when it returns
                    // one and the raw value cast to String otherwise.
                    if(pan instanceof JSONObject) {
                        JSONObject name = config.getJSONObject(PUBACCNAME);
                        Lang lang = RequestContext.get().getLang();
                        if(MessageUtils.isNotEmpty(name.getString(lang.toString()))) {
                            pubaccName = name.getString(lang.toString());
                        }else if(name.containsKey("GLang")) {
                            pubaccName = name.getString("GLang");
                        }
                    }else {
                        ILocaleString iLocaleString = YzjConfigPlugin.transDefaultPubName(pan);
                        if(Objects.isNull(iLocaleString)) {
                            pubaccName = (String) pan;
                        }else {
                            pubaccName = (String) iLocaleString.getDefaultItem();
                        }
                    }
                    model.setValue(PUBACCNAME, pubaccName, i);
                    model.setValue(PUBACCNUMBER, config.getString(PUBACCNUMBER), i);
                    model.setValue("pubaccappid", config.getString(APPID), i);
                    model.setValue("pubaccappkey", config.getString(APPKEY), i);
                    model.setValue(MAINEID, config.getString(MAINEID), i);
                }
            }
        }
    }

    // 公众号信息维护界面弹出
    private void showFormByMobileApp(String mobileApp, String operatorKey, String pubaccNumber) {
        // Without an app type nothing opens. cloudHub opens msg_yzjconfig with the channel number,
        // wechatWork, dingTalk and other share msg_appconfig, and any other type sets no form id.
        if (mobileApp == null) {
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        StyleCss sc = new StyleCss();
        parameter.getOpenStyle().setInlineStyleCss(sc);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        switch (mobileApp) {
            case CLOUDHUB: {
                parameter.setCustomParam(CHANNELNUMBER, this.getModel().getValue(NUMBER));
                parameter.setFormId(YZJCONFIG);
            }
            break;
            case "wechatWork":
            case "dingTalk":
            case "other":{
                parameter.setFormId(APPCONFIG);
            }
            break;
            default:
                break;
        }

        // 修改公众号信息时需获取该公众号信息
        if (PUBACCMODIFY.equals(operatorKey)) {
            // For modify, the matching account's JSON is passed in ("" when absent) and its number
            // is cached under EDITPUBACC, so closedCallBack knows which entry to replace.
            parameter.setStatus(OperationStatus.EDIT);
            JSONArray configArray = JSONArray.parseArray(getPageCache().get(MOBILEAPPCONFIG));
            String config = "";
            if(configArray != null) {
                for (int i = 0; i < configArray.size(); i++) {
                    JSONObject cfg = configArray.getJSONObject(i);
                    if (pubaccNumber.equalsIgnoreCase(cfg.getString(PUBACCNUMBER))) {
                        config = cfg.toJSONString();
                        break;
                    }
                }
            }
            getPageCache().put(EDITPUBACC, pubaccNumber);
            parameter.setCustomParam(MOBILEAPPCONFIG, config);
        }

        // The operator key becomes the callback id, which is how closedCallBack tells add from
        // modify.
        parameter.setCloseCallBack(new CloseCallBack(this, operatorKey));
        this.getView().showForm(parameter);
    }
    // 检查特殊字符
    private boolean isSpecialCharacter(String number, String name){
        // The number must be non-empty and match ^[\w]+$, i.e. letters, digits and underscore
        // only: sms_01 passes, sms-01 fails.
        StringBuilder sb= new StringBuilder();
        // 消息渠道编码不能为空，且只能由字母、数字、下划线组成
        if (StringUtils.isEmpty(number) || !PluginUtil.matchPattern("^[\\w]+$", number)) {
			sb.append(ResManager.loadKDString("“编码”应使用字母、数字、下划线的组合方式。", "MessageChannelPlugin_8", "bos-message-formplugin"));
        }
        if(sb.length()>0){
            this.getView().showTipNotification(sb.toString());
            return false;
        }
        return true;

    }
    // 判断唯一性
    private boolean isUniqueness(String field, String label, String value) {
        // Looks for any msg_channel record with the same value; on a hit it shows the given label
        // as a tip and returns false.
        QFilter f1 = new QFilter(field, "=", value);
        QFilter[] filters = new QFilter[] { f1 };
        // 判断是否存在相同的消息渠道
        if (QueryServiceHelper.exists(MSG_CHANNEL, filters)) {
            this.getView().showTipNotification(label);
            return false;
        }
        return true;
    }

    private void trimChannelPropValue(String channel) {
        // Trims the fields of the channel whose number matches a MessageChannels value, turning
        // null into "". Values are cast to String, so these fields must hold strings.
        if (MessageChannels.SMS.getNumber().equals(channel)) {
            this.getModel().setValue(PROP_SMS_PROVIDER, StringUtils.trimToEmpty((String) this.getModel().getValue(PROP_SMS_PROVIDER)));
            this.getModel().setValue(PROP_SMSAPIURL, StringUtils.trimToEmpty((String) this.getModel().getValue(PROP_SMSAPIURL)));
            this.getModel().setValue(PROP_SMSCODE, StringUtils.trimToEmpty((String) this.getModel().getValue(PROP_SMSCODE)));
            this.getModel().setValue(PROP_CLIENTID, StringUtils.trimToEmpty((String) this.getModel().getValue(PROP_CLIENTID)));
            this.getModel().setValue(PROP_CLIENTSECRET, StringUtils.trimToEmpty((String) this.getModel().getValue(PROP_CLIENTSECRET)));
            this.getModel().setValue(PROP_WEI_GOU_TONG_SMS_API_URL, StringUtils.trimToEmpty((String) this.getModel().getValue(PROP_WEI_GOU_TONG_SMS_API_URL)));
            this.getModel().setValue(PROP_WEI_GOU_TONG_CLIENT_ID, StringUtils.trimToEmpty((String) this.getModel().getValue(PROP_WEI_GOU_TONG_CLIENT_ID)));
            this.getModel().setValue(PROP_WEI_GOU_TONG_CLIENT_SECRET, StringUtils.trimToEmpty((String) this.getModel().getValue(PROP_WEI_GOU_TONG_CLIENT_SECRET)));
            this.getModel().setValue(PROP_WEIGOUTONGEXTNO, StringUtils.trimToEmpty((String) this.getModel().getValue(PROP_WEIGOUTONGEXTNO)));
        } else if (MessageChannels.EMAIL.getNumber().equals(channel)) {
            this.getModel().setValue(PROP_SMTPHOST, StringUtils.trimToEmpty((String) this.getModel().getValue(PROP_SMTPHOST)));
            this.getModel().setValue(PROP_SMTPPORT, StringUtils.trimToEmpty((String) this.getModel().getValue(PROP_SMTPPORT)));
            this.getModel().setValue(PROP_USERNAME, StringUtils.trimToEmpty((String) this.getModel().getValue(PROP_USERNAME)));
            this.getModel().setValue(PROP_PASSWORD, StringUtils.trimToEmpty((String) this.getModel().getValue(PROP_PASSWORD)));
            this.getModel().setValue(PROP_FROMACCOUNT, StringUtils.trimToEmpty((String) this.getModel().getValue(PROP_FROMACCOUNT)));
            this.getModel().setValue(PROP_DOMAIN, StringUtils.trimToEmpty((String) this.getModel().getValue(PROP_DOMAIN)));
        } else if (MessageChannels.DINGDING.getNumber().equals(channel) || MessageChannels.WEIXINQY.getNumber().equals(channel)) {
            this.getModel().setValue(PROP_CORPID, StringUtils.trimToEmpty((String) this.getModel().getValue(PROP_CORPID)));
            this.getModel().setValue(PROP_AGENTID, StringUtils.trimToEmpty((String) this.getModel().getValue(PROP_AGENTID)));
            this.getModel().setValue(PROP_APPSECRET, StringUtils.trimToEmpty((String) this.getModel().getValue(PROP_APPSECRET)));
            this.getModel().setValue(PROP_APPKEY, StringUtils.trimToEmpty((String) this.getModel().getValue(PROP_APPKEY)));
        } else if (MessageChannels.WELINK.getNumber().equals(channel)) {
            this.getModel().setValue(WLCORPID, StringUtils.trimToEmpty((String) this.getModel().getValue(WLCORPID)));
            this.getModel().setValue(WLAPPID, StringUtils.trimToEmpty((String) this.getModel().getValue(WLAPPID)));
            this.getModel().setValue(WLAPPSECRET, StringUtils.trimToEmpty((String) this.getModel().getValue(WLAPPSECRET)));
            this.getModel().setValue(WLPUBACCID, StringUtils.trimToEmpty((String) this.getModel().getValue(WLPUBACCID)));
        }
    }

    private boolean inspectEmailChannelInfo() {
        // 检查是否有没配置项
        String smtpHost = (String)this.getModel().getValue(PROP_SMTPHOST);
        // True when host, port and sender are non-empty and, while auth is on, username and
        // password too; a non-Boolean auth counts as off.
        String smtpPort = (String)this.getModel().getValue(PROP_SMTPPORT);
        String fromAccount = (String)this.getModel().getValue(PROP_FROMACCOUNT);
        if (StringUtils.isEmpty(smtpHost) || StringUtils.isEmpty(smtpPort) || StringUtils.isEmpty(fromAccount)) {
            return false;
        }
        boolean auth = this.getModel().getValue(PROP_AUTH) instanceof Boolean ? ((boolean)this.getModel().getValue(PROP_AUTH)) : false;
        // 用户认证的情况下，需要检查用户名和密码是否配置好了
        if (auth) {
            String username = (String)this.getModel().getValue(PROP_USERNAME);
            String password = (String)this.getModel().getValue(PROP_PASSWORD);
            if (StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
                return false;
            }
        }

        return true;
    }

    /**
     * 检查短信接口地址是否合法，仅http或https开头时地址合法，否则地址不合法
     *
     * @param urlStr 短信接口地址
     * @return 是否合法
     */
    private boolean isValidHttpOrHttpsUrl(String urlStr) {
        try {
            URL url = new URL(urlStr);
            String protocol = url.getProtocol();
            return StringUtils.equals("http", protocol) || StringUtils.equals("https", protocol);
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * 加密字段
     *
     * @param field 字段
     */
    private void encryptedField(String field) {
        // Null or blank values are left unchanged, so an empty secret is never encoded; the value
        // is cast to String, so the field must hold one.
        if (StringUtils.isEmpty(field)) {
            return;
        }
        Object encryptedField = this.getModel().getValue(field);
        if(encryptedField != null && StringUtils.isNotBlank((String) encryptedField)){
            String encryptedFieldAfterEncode = Encrypters.encode((String) encryptedField);
            this.getModel().setValue(field, encryptedFieldAfterEncode);
        }
    }

    /**
     * 解密字段
     *
     * @param field 字段
     */
    private void decryptedField(String field) {
        // Follows the same rules as encryptedField: null or blank values stay as they are.
        if (StringUtils.isEmpty(field)) {
            return;
        }
        Object decryptedField = this.getModel().getValue(field);
        if (decryptedField != null && StringUtils.isNotBlank((String) decryptedField)) {
            String decryptedFieldAfterDecode = Encrypters.decode((String) decryptedField);
            this.getModel().setValue(field, decryptedFieldAfterDecode);
        }
    }

	private String getNewSmsSignName(){
		// Always takes the zh_CN text of the resource, so the default row name is the same
		// whatever the user's language.
		return ResManager.getLocaleString("短信签名名称","MessageChannelPlugin_22","bos-message-formplugin").getLocaleValue_zh_CN();
	}
}
