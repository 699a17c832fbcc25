/*
 * Checks three helpers under Robolectric. CountdownTimer runs through a subclass that records each
 * tick and the state seen at finish into events. FileRequestBody is written into an okio Buffer
 * while its progress callbacks are collected. AuditLogger's events are read back from the
 * backend's audit log.
 */
package com.telnovo.partnersminiscreentester_ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telnovo.partnersminiscreentester_ble.utilities.AuditLogger;
import com.telnovo.partnersminiscreentester_ble.utilities.CountdownTimer;
import com.telnovo.partnersminiscreentester_ble.utilities.FileRequestBody;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest extends BackendTestBase {

    private final List<String> events = new ArrayList<>();

    private CountdownTimer timer(long ticks, TimeUnit unit) {
        return new CountdownTimer(ticks, unit) {
            @Override
            public void onTick(long seconds) {
                // Ticks that run off the main looper are marked, so a list of bare numbers shows
                // that every tick ran on the main thread.
                events.add(seconds + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off main"));
            }

            @Override
            public void onFinish() {
                // "finish true false" means the timer already counts as finished and no longer
                // running when onFinish is called.
                events.add("finish " + isFinished() + " " + isRunning());
            }
        };
    }

    @Test
    public void countdownTicksDownOnMainThreadThenFinishes() {
        CountdownTimer timer = timer(3, TimeUnit.MILLISECONDS);
        timer.start();
        assertTrue(timer.isRunning());
        await(timer::isFinished);
        // onTick gets the remaining count, 3, then 2, then 1, and finish follows.
        assertEquals(List.of("3", "2", "1", "finish true false"), events);
        assertFalse(timer.isRunning());
    }

    @Test
    public void countdownStopSkipsFinishAndRestartRunsAgain() throws Exception {
        CountdownTimer timer = timer(1000, TimeUnit.MILLISECONDS);
        timer.start();
        timer.stop();
        // Gives the timer 100 ms and drains the main looper; events must stay empty, so after stop
        // no tick or finish is delivered.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(timer.isRunning());
        assertFalse(timer.isFinished());
        assertTrue(events.isEmpty());

        CountdownTimer again = timer(2, TimeUnit.MILLISECONDS);
        again.start();
        await(again::isFinished);
        // Starting a finished timer resets it: isFinished is false at once and the count repeats
        // from 2.
        again.start();
        assertFalse(again.isFinished());
        assertTrue(again.isRunning());
        await(again::isFinished);
        assertEquals(List.of("2", "1", "finish true false", "2", "1", "finish true false"), events);
    }

    @Test
    public void fileBodyWritesFileAndPostsProgressPerChunkOnMainThread() throws Exception {
        byte[] bytes = new byte[5000];
        // The fixed seed gives the same 5000 bytes on every run.
        new Random(1).nextBytes(bytes);
        File file = File.createTempFile("snap", ".jpg");
        file.deleteOnExit();
        Files.write(file.toPath(), bytes);
        List<String> progress = new ArrayList<>();
        FileRequestBody body = new FileRequestBody(file, (p, writes, sent) -> progress.add(p + "/" + writes + "/" + sent));
        Buffer sink = new Buffer();
        body.writeTo(sink);
        // Progress is posted to the main looper rather than called inside writeTo, so nothing
        // arrives until the looper is idled.
        assertTrue(progress.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(bytes, sink.readByteArray());
        // One writeTo of 5000 bytes gives three callbacks with 0, 40 and 81; the last value pinned
        // is 81, not 100, and the second field is 1.
        assertEquals(List.of("0/1/0", "40/1/0", "81/1/0"), progress);
        body.writeTo(new Buffer());
        shadowOf(Looper.getMainLooper()).idle();
        // The second writeTo adds three more callbacks with the second field 2, so index 5 is the
        // last of them.
        assertEquals("81/2/0", progress.get(5));
    }

    @Test
    public void auditLoggerSendsEachEventWithSessionAndCompany() {
        AuditLogger session = App.getInstance().getSession();
        // Set before logging, since every entry must carry company 551.
        session.setCompanyId("551");
        long now = System.currentTimeMillis() / 1000;
        session.logAppStarted();
        session.logUploadStarted(5);
        session.logDevicesConnected();
        session.logPictureTaken();
        session.logUploadFinished();
        session.logAppClosed();
        // The test waits until all six entries have arrived before it checks them.
        await(() -> backend.auditLog().size() == 6);
        Map<String, Map<String, String>> byEvent = new HashMap<>();
        for (Map<String, String> entry : backend.auditLog())
            byEvent.put(entry.get("event"), entry);
        assertEquals("123123123123123", byEvent.get("companion_app_start").get("imei"));
        assertEquals("5", byEvent.get("companion_upload_start").get("pictureCount"));
        String sessionId = byEvent.get("companion_app_start").get("sessionId");
        assertTrue(sessionId.matches("[0-9a-f]{32}"));
        for (String event : List.of("companion_app_start", "companion_upload_start", "companion_devices_connect",
                "companion_pic_taken", "companion_upload_done", "companion_app_closed")) {
            Map<String, String> entry = byEvent.get(event);
            assertEquals(sessionId, entry.get("sessionId"));
            assertEquals("551", entry.get("companyId"));
            // timeStamp is in seconds, like now, and must lie within 5 seconds of when logging
            // began.
            assertTrue(Math.abs(Long.parseLong(entry.get("timeStamp")) - now) <= 5);
        }
    }
}
