/*
 * Holds three default addresses: the privacy popup page and the privacy and user agreement pages.
 * PrivacyManager replaces them after a successful server reply.
 */
package app.links;

public class AppUrls {

    /** 隐私协议弹窗链接*/
    protected static String privacyPopupUrl = "file:///android_asset/aiyagames_privacyhtml.html";

    /** 隐私协议地址*/
    protected static String privacyAgreementUrl = "https://www.studio.example/resource/ys.html?s=1";

    /** 用户协议地址*/
    protected static String userAgreementUrl = "https://www.studio.example/resource/sdkRule.html?s=1";

}
