/*
 * Sends audit events through the app component's saveAuditLog call. Each event carries the session
 * id, the current company id, a fixed event name, the current time in whole Unix seconds as a
 * string, and a map of extra fields. Each call subscribes on the io scheduler, and success and
 * failure are only written to Log.e. No result reaches the caller and the returned Disposable is
 * not kept. Call setCompanyId before the log methods if events should carry a company id.
 */
package com.telnovo.partnersminiscreentester_ble.utilities;

import android.util.Log;

import com.telnovo.partnersminiscreentester_ble.App;

import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

/**
 * Logs specific app actions to the audit log service.
 *
 * @see
 *      logAppStarted
 *      logUploadStarted
 *      logDevicesConnected
 *      logPictureTaken
 *      logUploadFinished
 *      logAppClosed
 */
public class AuditLogger {

    /**
     * Set from the constructor argument and passed as the session on every log call.
     */
    private String sessionId;
    /**
     * Stays null until setCompanyId is called, so any earlier log call passes null.
     */
    private String companyId;

    /**
     * The session id is fixed for the lifetime of this logger; there is no setter.
     */
    public AuditLogger(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Set the company ID to log onto.
     * @param companyId company ID
     */
    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }


    /**
     * Sends the start event with an imei entry. That entry is a literal constant, so it is
     * identical on every call.
     */
    public void logAppStarted() {

        HashMap<String, String> map = new HashMap<>();
        map.put("imei", "123123123123123");

        // The timestamp divides milliseconds by 1000 and truncates, so 12345 ms becomes "12". Both
        // callbacks write through Log.e directly, so they ignore the LoggingHelper switch.
        App.getInstance().getComponent().saveAuditLog(
                sessionId,
                companyId,
                "companion_app_start",
                "" + (long)(System.currentTimeMillis()/1000),
                map
                )
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(
                        aBoolean -> Log.e("AuditLogs", "onAppStarted: success"),
                        throwable -> Log.e("AuditLogs", "onAppStarted: fail")
                );
    }

    /**
     * The count is sent as a decimal string, so 3 becomes "3" under the pictureCount key.
     */
    public void logUploadStarted(int count) {

        HashMap<String, String> map = new HashMap<>();
        map.put("pictureCount", "" + count);

        App.getInstance().getComponent().saveAuditLog(
                sessionId,
                companyId,
                "companion_upload_start",
                "" + (long)(System.currentTimeMillis()/1000),
                map
                )
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(
                        aBoolean -> Log.e("AuditLogs", "onUploadStarted: success"),
                        throwable -> Log.e("AuditLogs", "onUploadStarted: fail")
                );
    }

    /**
     * The extras map is empty, so only the common fields identify this event.
     */
    public void logDevicesConnected() {

        HashMap<String, String> map = new HashMap<>();

        App.getInstance().getComponent().saveAuditLog(
                sessionId,
                companyId,
                "companion_devices_connect",
                "" + (long)(System.currentTimeMillis()/1000),
                map
                )
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(
                        aBoolean -> Log.e("AuditLogs", "onDevicesConnected: success"),
                        throwable -> Log.e("AuditLogs", "onDevicesConnected: fail")
                );
    }

    /**
     * Same flow as the other events, with an empty extras map and its own event name.
     */
    public void logPictureTaken() {

        HashMap<String, String> map = new HashMap<>();

        App.getInstance().getComponent().saveAuditLog(
                sessionId,
                companyId,
                "companion_pic_taken",
                "" + (long)(System.currentTimeMillis()/1000),
                map
                )
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(
                        aBoolean -> Log.e("AuditLogs", "onPictureTaken: success"),
                        throwable -> Log.e("AuditLogs", "onPictureTaken: fail")
                );
    }

    /**
     * Same flow with an empty extras map. A failed send is only logged and is not retried.
     */
    public void logUploadFinished() {

        HashMap<String, String> map = new HashMap<>();

        App.getInstance().getComponent().saveAuditLog(
                sessionId,
                companyId,
                "companion_upload_done",
                "" + (long)(System.currentTimeMillis()/1000),
                map
                )
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(
                        aBoolean -> Log.e("AuditLogs", "onUploadloadFinished: success"),
                        throwable -> Log.e("AuditLogs", "onUploadloadFinished: fail")
                );
    }

    /**
     * Same flow with an empty extras map. The call returns before the request completes, because
     * it is asynchronous on the io scheduler.
     */
    public void logAppClosed() {

        HashMap<String, String> map = new HashMap<>();

        App.getInstance().getComponent().saveAuditLog(
                sessionId,
                companyId,
                "companion_app_closed",
                "" + (long)(System.currentTimeMillis()/1000),
                map
                )
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(
                        aBoolean -> Log.e("AuditLogs", "onAppClosed: success"),
                        throwable -> Log.e("AuditLogs", "onAppClosed: fail")
                );
    }
}
