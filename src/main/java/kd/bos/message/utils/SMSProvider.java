/*
 * Maps SMS platform choices to their stored codes and checks a stored code against each one.
 */
package kd.bos.message.utils;

/**
 * 短信服务平台，编码同渠道表单的短信服务平台下拉项
 */
public enum SMSProvider {

    CLOUD_PLAT("cloudplatform"),
    WEI_GOU_TONG("weigoutong");

    private final String number;

    SMSProvider(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Compares with the constant first, so a null provider gives false rather than an exception.
     */
    public static boolean isCloudPlat(String provider) {
        return CLOUD_PLAT.number.equals(provider);
    }

    public static boolean isWeiGouTong(String provider) {
        return WEI_GOU_TONG.number.equals(provider);
    }
}
