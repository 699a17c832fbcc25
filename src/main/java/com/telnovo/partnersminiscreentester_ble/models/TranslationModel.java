/*
 * Holds the UI text strings loaded from JSON, one field per key. Every getter passes its field and
 * its key name to getTranslatedValue. A non-empty value comes back as is, while a null or empty
 * one is logged through LoggingHelper and replaced by the key name. Because every key literal is
 * non-empty, callers always get a non-null, non-empty string. There is no constructor or setter,
 * so values arrive only through Gson deserialization. The ProGuard keep annotations stop the class
 * and its members from being renamed or stripped.
 */
package com.telnovo.partnersminiscreentester_ble.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telnovo.partnersminiscreentester_ble.utilities.LoggingHelper;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMemberNames;
import proguard.annotation.KeepName;

@Keep
@KeepName
@KeepClassMemberNames
public class TranslationModel extends BaseModel {
    /**
     * Each key string, spelling included, must stay identical to the JSON, because SerializedName
     * is matched literally; the getter repeats the same text as its fallback.
     */
    @Expose
    @SerializedName("bst_denied_permenant_text_msg")
    private String bst_denied_permenant_text_msg;

    @Expose
    @SerializedName("bst_must_allow_permission_msg")
    private String bst_must_allow_permission_msg;
    @Expose
    @SerializedName("bst_dont_move_instruction")
    private String bst_dont_move_instruction;
    @Expose
    @SerializedName("bst_be_steady_error")
    private String bst_be_steady_error;
    @Expose
    @SerializedName("bst_fraud_msg_img_qr_detect")
    private String bst_fraud_msg_img_qr_detect;
    @Expose
    @SerializedName("bst_keep_on_flat_surface")
    private String bst_keep_on_flat_surface;
    @Expose
    @SerializedName("bst_take_pic_centered")
    private String bst_take_pic_centered;
    @Expose
    @SerializedName("bst_tilt_center_ball")
    private String bst_tilt_center_ball;
    @Expose
    @SerializedName("broken_screen_tester_global_done_txt")
    private String broken_screen_tester_global_done_txt;
    @Expose
    @SerializedName("bst_finish_uploading")
    private String bst_finish_uploading;

    /**
     * Adding a text means adding an annotated field here and a getter that passes the key to
     * getTranslatedValue; a field without a getter is never readable from outside.
     */
    @Expose
    @SerializedName("bst_finish_title")
    private String bst_finish_title;
    @Expose
    @SerializedName("broken_screen_tester_running_0_instructions_txt")
    private String broken_screen_tester_running_0_instructions_txt;
    @Expose
    @SerializedName("broken_screen_tester_running_1_connection_event")
    private String broken_screen_tester_running_1_connection_event;
    @Expose
    @SerializedName("broken_screen_tester_finish_fail_title")
    private String broken_screen_tester_finish_fail_title;
    @Expose
    @SerializedName("broken_screen_tester_finish_fail_msg")
    private String broken_screen_tester_finish_fail_msg;
    @Expose
    @SerializedName("broken_screen_tester_finish_alert_title")
    private String broken_screen_tester_finish_alert_title;

    @Expose
    @SerializedName("broken_screen_tester_finish_alert_subtitle")
    private String broken_screen_tester_finish_alert_subtitle;
    @Expose
    @SerializedName("title_scaning_for_device")
    private String title_scaning_for_device;

    /**
     * Titles and messages are separate keys, each with its own getter and fallback, so a
     * half-translated pair shows one real text and one raw key.
     */
    @Expose
    @SerializedName("scan_fail_error_title")
    private String scan_fail_error_title;
    @Expose
    @SerializedName("scan_fail_error_msg")
    private String scan_fail_error_msg;
    @Expose
    @SerializedName("error_gps_off_title")
    private String error_gps_off_title;
    @Expose
    @SerializedName("error_gps_off_msg")
    private String error_gps_off_msg;
    @Expose
    @SerializedName("error_gps_declined_title")
    private String error_gps_declined_title;
    @Expose
    @SerializedName("error_gps_declined_msg")
    private String error_gps_declined_msg;

    @Expose
    @SerializedName("error_discover_declined_title")
    private String error_discover_declined_title;
    @Expose
    @SerializedName("error_discover_declined_msg")
    private String error_discover_declined_msg;
    /**
     * global_ok_confirm_text and broken_screen_tester_global_ok_text are distinct keys with
     * separate getters; filling one does not fill the other.
     */
    @Expose
    @SerializedName("global_ok_confirm_text")
    private String global_ok_confirm_text;
    @Expose
    @SerializedName("gatt_connect_fail_error_title")
    private String gatt_connect_fail_error_title;
    @Expose
    @SerializedName("gatt_disconnect_error_title")
    private String gatt_disconnect_error_title;
    @Expose
    @SerializedName("gatt_disconnect_error_pos_btn")
    private String gatt_disconnect_error_pos_btn;
    @Expose
    @SerializedName("gatt_disconnect_error_msg")
    private String gatt_disconnect_error_msg;

    /**
     * This text is also what toString prints.
     */
    @Expose
    @SerializedName("broken_screen_tester_global_ok_text")
    private String broken_screen_tester_global_ok_text;
    @Expose
    @SerializedName("global_go_to_settings_text")
    private String global_go_to_settings_text;


    /**
     * global_go_to_store_text
     */
    @Expose
    @SerializedName("global_go_to_store_text")
    private String bst_go_to_store_btn;
    @Expose
    @SerializedName("bst_error_msg_step_issue")
    private String bst_error_msg_step_issue;


    /**
     * Counts only null and zero length as missing; a value of a single space passes and is
     * returned unchanged.
     */
    private boolean hasText(String arg) {
        return arg != null && arg.length() > 0;
    }

    /**
     * Example: a null scan_fail_error_title logs a NULL message and returns
     * "scan_fail_error_title", while a value of "Scan failed" is returned as is.
     */
    private String getTranslatedValue(String key, String value) {
        if (hasText(value)) {
            return value;
        } else {
            loggIssueStr(key, value);
            return key;
        }
    }

    /**
     * Only reached for null or empty values. The two checks exclude each other, so exactly one
     * line is logged under the tag IGK, e.g. "error_gps_off_msg is Empty in Translations class".
     */
    private void loggIssueStr(String key, String value) {
        if (value == null) {
            LoggingHelper.e("IGK", key + " is NULL in Translations class");
        }
        if (value != null && value.length() == 0) {
            LoggingHelper.e("IGK", key + " is Empty in Translations class");
        }
    }

    /**
     * Each getter below follows this pattern, differing only in the field and the key literal it
     * passes. Renaming a getter breaks its callers but not the JSON mapping, which depends only on
     * SerializedName.
     */
    public String getBroken_screen_tester_global_ok_text() {
        return getTranslatedValue("broken_screen_tester_global_ok_text", this.broken_screen_tester_global_ok_text);
    }

    public String getBroken_screen_tester_running_1_connection_event() {
        return getTranslatedValue("broken_screen_tester_running_1_connection_event", this.broken_screen_tester_running_1_connection_event);
    }

    public String getTitle_scaning_for_device() {
        return getTranslatedValue("title_scaning_for_device", this.title_scaning_for_device);
    }

    public String getScan_fail_error_title() {
        return getTranslatedValue("scan_fail_error_title", this.scan_fail_error_title);
    }

    public String getScan_fail_error_msg() {
        return getTranslatedValue("scan_fail_error_msg", this.scan_fail_error_msg);
    }

    public String getError_gps_off_title() {
        return getTranslatedValue("error_gps_off_title", this.error_gps_off_title);
    }

    public String getError_gps_off_msg() {
        return getTranslatedValue("error_gps_off_msg", this.error_gps_off_msg);
    }

    public String getError_gps_declined_title() {
        return getTranslatedValue("error_gps_declined_title", this.error_gps_declined_title);
    }

    public String getError_gps_declined_msg() {
        return getTranslatedValue("error_gps_declined_msg", this.error_gps_declined_msg);
    }

    public String getError_discover_declined_title() {
        return getTranslatedValue("error_discover_declined_title", this.error_discover_declined_title);
    }

    public String getError_discover_declined_msg() {
        return getTranslatedValue("error_discover_declined_msg", this.error_discover_declined_msg);
    }

    public String getGlobal_ok_confirm_text() {
        return getTranslatedValue("global_ok_confirm_text", this.global_ok_confirm_text);
    }

    public String getGatt_connect_fail_error_title() {
        return getTranslatedValue("gatt_connect_fail_error_title", this.gatt_connect_fail_error_title);
    }

    public String getGatt_disconnect_error_title() {
        return getTranslatedValue("gatt_disconnect_error_title", this.gatt_disconnect_error_title);
    }

    public String getGatt_disconnect_error_pos_btn() {
        return getTranslatedValue("gatt_disconnect_error_pos_btn", this.gatt_disconnect_error_pos_btn);
    }

    public String getGatt_disconnect_error_msg() {
        return getTranslatedValue("gatt_disconnect_error_msg", this.gatt_disconnect_error_msg);
    }

    public String getBroken_screen_tester_running_0_instructions_txt() {
        return getTranslatedValue("broken_screen_tester_running_0_instructions_txt", this.broken_screen_tester_running_0_instructions_txt);
    }

    public String getBroken_screen_tester_global_done_txt() {
        return getTranslatedValue("broken_screen_tester_global_done_txt", this.broken_screen_tester_global_done_txt);
    }

    public String getBroken_screen_tester_finish_fail_title() {
        return getTranslatedValue("broken_screen_tester_finish_fail_title", this.broken_screen_tester_finish_fail_title);
    }

    public String getBroken_screen_tester_finish_fail_msg() {
        return getTranslatedValue("broken_screen_tester_finish_fail_msg", this.broken_screen_tester_finish_fail_msg);
    }

    public String getBroken_screen_tester_finish_alert_title() {
        return getTranslatedValue("broken_screen_tester_finish_alert_title", this.broken_screen_tester_finish_alert_title);
    }

    public String getBroken_screen_tester_finish_alert_subtitle() {
        return getTranslatedValue("broken_screen_tester_finish_alert_subtitle", this.broken_screen_tester_finish_alert_subtitle);
    }

    public String getBst_finish_title() {
        return getTranslatedValue("bst_finish_title", this.bst_finish_title);
    }

    public String getBst_finish_uploading() {
        return getTranslatedValue("bst_finish_uploading", this.bst_finish_uploading);
    }

    public String getBst_tilt_center_ball() {
        return getTranslatedValue("bst_tilt_center_ball", this.bst_tilt_center_ball);
    }

    public String getBst_take_pic_centered() {
        return getTranslatedValue("bst_take_pic_centered", this.bst_take_pic_centered);
    }

    public String getBst_keep_on_flat_surface() {
        return getTranslatedValue("bst_keep_on_flat_surface", this.bst_keep_on_flat_surface);
    }

    public String getBst_fraud_msg_img_qr_detect() {
        return getTranslatedValue("bst_fraud_msg_img_qr_detect", this.bst_fraud_msg_img_qr_detect);
    }

    public String getBst_be_steady_error() {
        return getTranslatedValue("bst_be_steady_error", this.bst_be_steady_error);
    }

    public String getBst_dont_move_instruction() {
        return getTranslatedValue("bst_dont_move_instruction", this.bst_dont_move_instruction);
    }

    public String getBst_must_allow_permission_msg() {
        return getTranslatedValue("bst_must_allow_permission_msg", this.bst_must_allow_permission_msg);
    }

    /**
     * The getter name keeps the key's spelling, so callers must use
     * getBst_denied_permenant_text_msg exactly as written.
     */
    public String getBst_denied_permenant_text_msg() {
        return getTranslatedValue("bst_denied_permenant_text_msg", this.bst_denied_permenant_text_msg);
    }

    public String getGlobal_go_to_settings_text() {
        return getTranslatedValue("global_go_to_settings_text", this.global_go_to_settings_text);
    }

    /**
     * The field it reads is declared further down; in Java a field is visible to every method of
     * the class wherever it is declared.
     */
    public String getGlobal_btn_cancel_txt() {
        return getTranslatedValue("global_btn_cancel_txt", this.global_btn_cancel_txt);
    }

    /**
     * Unlike the others, passes the field's Java name bst_go_to_store_btn, while the JSON key is
     * global_go_to_store_text, so a missing value logs and shows bst_go_to_store_btn.
     */
    public String getGlobal_go_to_store_text() {
        return getTranslatedValue("bst_go_to_store_btn", this.bst_go_to_store_btn);
    }

    public String getBst_error_msg_step_issue() {
        return getTranslatedValue("bst_error_msg_step_issue", this.bst_error_msg_step_issue);
    }
    /**
     * Read by getGlobal_btn_cancel_txt; its position after the getters does not affect how Gson
     * binds the global_btn_cancel_txt key.
     */
    @Expose
    @SerializedName("global_btn_cancel_txt")

    private String global_btn_cancel_txt;

    /**
     * Joins the key and the value with no separator, e.g. a value of OK gives
     * broken_screen_tester_global_ok_textOK. A missing value prints the key twice and also logs
     * the issue.
     */
    @Override
    public String toString() {
        return "broken_screen_tester_global_ok_text" + getBroken_screen_tester_global_ok_text();
    }
}
