/*
 * Holds the server endpoint addresses the app posts to. Each API_ field is an endpoint name
 * appended to Init.API_PATH, and the concatenation runs once, when this class is first touched. If
 * that happens before Init.parseJSONResponse has stored main_api, every such field starts with the
 * text "null" and stays that way. IMAGE_PATH is the one fixed address and does not depend on the
 * server reply.
 */
package com.zennovio;

public class APIConstant {
    /**
     * Base address for files. It is not built from API_PATH, so it is usable even before the
     * splash request has answered.
     */
    public static String IMAGE_PATH = "https://api.example/epay_money/files/";

    /**
     * The screenshot fields point at update_review and get_review, while review images come from
     * get_review_images; the endpoint name, not the field name, decides what the server does.
     */
    public static String API_UPLOAD_SCREENSHOT = Init.API_PATH + "update_review";
    public static String API_GET_SCREENSHOT = Init.API_PATH + "get_review";
    public static String API_SAVE_REVIEW = Init.API_PATH + "save_review";
    public static String API_GET_REVIEW = Init.API_PATH + "get_review_images";
    public static String API_UPDATE_PROFILE = Init.API_PATH + "update_profile";
    public static String API_GET_PROFILE = Init.API_PATH + "get_profile";
    public static String API_EXCHANGE = Init.API_PATH + "exchanges";
    public static String API_DOMESTIC_EXCHANGE = Init.API_PATH + "domestic_exchanges";
    public static String API_CONVERTER = Init.API_PATH + "converters";
    /**
     * Posted to by ApplicationInstallBroadcastReceiver.sendImpressionRequest after a recorded
     * banner or interstitial click.
     */
    public static String API_ADs_APP = Init.API_PATH + "click";
    public static String API_IMPRESSION = Init.API_PATH + "impression";
    public static String API_WALLET = Init.API_PATH + "wallet";
    public static String API_VIDEO = Init.API_PATH + "video";
    /**
     * Posted to by ApplicationInstallBroadcastReceiver.sendAppRequest when an installed package
     * matches the one picked in EarnMoreFragment.
     */
    public static String API_INSTALL_APP = Init.API_PATH + "install_app";
    public static String API_APPLICATION = Init.API_PATH + "application";
    public static String API_FAQ = Init.API_PATH + "faq";
    public static String API_NETWORK = Init.API_PATH + "network";
    public static String API_NOTIFICATION = Init.API_PATH + "notification";
    /**
     * All fields here are public and non-final, so any code can reassign an endpoint at runtime,
     * and a change is seen by every later reader.
     */
    public static String API_INIT = Init.API_PATH + "initial";
    public static String API_MENU = Init.API_PATH + "getMenu";

    public static String API_VIDEO_TASK = Init.API_PATH + "video_task";
    public static String API_CLICK_CONFIG = Init.API_PATH + "getClickConfigs";
    public static String API_WALLPAPER = Init.API_PATH + "wallpaper";
    public static String API_RESET_PASSWORD = Init.API_PATH + "reset_password";
    public static String API_TEAM_STATUS = Init.API_PATH + "team_status";
    public static String API_SHARE_MESSAGE = Init.API_PATH + "shareApp";

    public static String API_TRANSFER_REQUEST = Init.API_PATH + "transfer_request";
    public static String API_DOMESTIC_TRANSFER_REQUEST = Init.API_PATH + "domestic_transfer_request";
    public static String API_TRANSFER_HISTORY = Init.API_PATH + "transfer_history";
    public static String API_DOMESTIC_TRANSFER_HISTORY = Init.API_PATH + "domestic_transfer_history";
    public static String API_GET_SUPPORT_TITLE = Init.API_PATH + "getSupportTitle";
    public static String API_SUPPORT_REQUEST = Init.API_PATH + "support_request";
    public static String API_SUPPORT_HISTORY = Init.API_PATH + "support_history";
    public static String API_TASK = Init.API_PATH + "task";

    public static String API_NEWS = Init.API_PATH + "news";
    public static String API_VERIFY_MOBILE = Init.API_PATH + "mobile_verify";

    public static String API_CHARGES = Init.API_PATH + "getCharges";
    public static String API_PAYTM_CHARGES = Init.API_PATH + "getPaytmCharges";

    public static String API_PAYTM_NOTIFICATION = Init.API_PATH + "paytm_notification";
    public static String API_PAYTM_REQUEST = Init.API_PATH + "paytm_request";
    public static String API_PAYTM_HISTORY = Init.API_PATH + "paytm_history";
    /**
     * The names below are used as the server spells them; the field names and endpoint strings
     * differ in case and wording, so search by string when tracing a call.
     */
    public static String API_CAPCHA = Init.API_PATH + "question";
    public static String API_SEND_NUMBER = Init.API_PATH + "contact_number";
}
