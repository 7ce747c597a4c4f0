/*
 * Groups stateless helpers for the message center: regex checks, account-scoped cache keys, blank
 * tests for strings and multi-language values, filling a combo box from a map, JSON-object
 * detection, length-capped trimming with an ellipsis, and choosing one text from a multi-language
 * value. The methods share no fields. getCacheKey reads the account from the current
 * RequestContext, and getLocaleValue reads the current Lang.
 */
package kd.bos.message.util;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.sdk.annotation.SdkInternal;

/**
 * @description 消息中心通用工具类
 */
@SdkInternal
public class PluginUtil {

    /**
     * 正则表达式校验
     */
    public static boolean matchPattern(String patternStr, String value) {
        // find() succeeds on a match anywhere in value, not only on the whole string; for example,
        // pattern \d with "a1" gives true. The pattern is compiled anew on each call.
        Pattern pattern = Pattern.compile(patternStr);
        Matcher matcher = pattern.matcher(value);
        if (matcher.find()) {
            return true;
        }
        return false;
    }

    /**
     * 获取缓存key
     */
    public static String getCacheKey(String... args) {
        //builder
        StringBuilder sb = new StringBuilder();
        // Example: account 100 with args "a","b" gives "100_a_b", because the substring drops the
        // trailing underscore. With no args the result is only the account id.
        sb.append(RequestContext.get().getAccountId()).append('_');
        for (int i = 0; i < args.length; i++) {
            sb.append(args[i]).append('_');
        }
        return sb.substring(0, sb.length() - 1);
    }

    public static boolean isEmpty(ILocaleString value) {
        if (value == null) {
            return true;
        }
        //如果有非空的则返回false
        for (String key : value.keySet()) {
            if (PluginUtil.isNotEmpty(value.get(key))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotEmpty(ILocaleString value) {
        return !PluginUtil.isEmpty(value);
    }

    /**
     * 常用的判断代码块抽取为方法 判断是否为空
     */
    public static boolean isEmpty(String value) {
        // A string made only of whitespace counts as empty.
        return !(value != null && value.trim().length() > 0);
    }

    /**
     * 常用的判断代码块抽取为方法 判断是否非空
     */
    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    /**
     * Each map key becomes a caption, and the toString of its value becomes the stored value, so a
     * null value throws NullPointerException. Items follow the map's iteration order.
     */
    public static void setComboForControl(Map<String, Object> items, ComboEdit combo) {
        //放到控件里以供显示
        ComboItem comboItem = null;
        LocaleString localeString = null;
        Set<Map.Entry<String, Object>> entrySet = items.entrySet();
        // 创建下拉项属性列表
        List<ComboItem> comboItems = new ArrayList<>(entrySet.size());
        for (Iterator<Map.Entry<String, Object>> iterator = entrySet.iterator(); iterator.hasNext(); ) {
            Map.Entry<String, Object> entry = iterator.next();
            // 创建下拉项
            comboItem = new ComboItem();
            localeString = new LocaleString();
            localeString.setLocaleValue(entry.getKey());
            comboItem.setCaption(localeString);//显示值
            comboItem.setValue(entry.getValue().toString()); // 值
            comboItems.add(comboItem);
        }
        combo.setComboItems(comboItems);
    }

    /**
     * 检测目标字符串是否为JSON对象。利用了JSONObject的parseObject方法，
     * 这个方法可以区分JSON对象和JSON数组、普通字符串。
     */
    public static boolean isJSONObject(Object value) {
        // Blank input returns false without any parse attempt.
        if (StringUtils.isNotBlank(value)) {
            try {
                JSONObject.parseObject(value.toString());
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * 判断对象是否为空字符串
     */
    public static boolean isEmptyString(Object obj) {
        if (Objects.isNull(obj)) {
            return true;
        }
        // The object's toString is tested, so an object whose text is only whitespace counts as
        // empty.
        return isEmpty(obj.toString());
    }

    /**
     * 将字符串裁剪到指定长度，超出部分用"…"表示，且保证字符串末尾没有脏数据
     *
     * @param s 输入字符串
     * @param maxLength 字符串的最大长度
     * @return 裁剪后的字符串
     */
    public static String trim(String s,int maxLength) {
        if (s == null) {
            return s;
        }
        // 将字符串两端的空白字符裁剪掉
        s = s.trim();
        // 判断字符串是否超出最大长度
        if (s.length() <= maxLength) {
            return s;
        }
        // 将字符串裁剪到最大长度
        s = s.substring(0, maxLength - 3);
        // 查找末尾换行符
        int i = s.lastIndexOf('\n');
        if (i < 0) {
            // 末尾没有换行符不用处理
            return s + "\u2026";
        }
        // 末尾有换行符，将脏数据裁剪掉
        return s.substring(0, i).trim() + " \u2026";
    }

    public static String getLocaleValue(ILocaleString val){
        if(val == null){
            return "";
        }
        String localValue;
        // A plain LocaleString resolves its own current value. Other implementations try, in
        // order: the current language key, the raw GLang entry, the default language from
        // InteServiceHelper, then zh_CN.
        if (val instanceof LocaleString) {
            localValue = val.getLocaleValue();
        } else {
            localValue = val.get(Lang.get().toString());
            // Only a null value moves on here, whereas at the next step a blank GLang value also
            // falls through to the default language.
            if(localValue ==null ) {
                // 获取系统默认语言版本,intl
                localValue = (String) val.getRawValue("GLang");
                // 如果为空则取默认(主语言版本)
                if (StringUtils.isBlank(localValue)) {
                    String defaultLangNumber = InteServiceHelper.getDefaultLangNumber();
                    // 获取默认语言所存储的值
                    localValue = (String) val.getRawValue(defaultLangNumber);
                    if (localValue == null) {
                        localValue = (String) val.getRawValue(Lang.zh_CN.toString());
                    }
                }
            }
        }
        // The result can still be null when none of the tried languages holds a value.
        return localValue;
    }

}
