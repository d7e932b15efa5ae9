/*
 * Drives BuglyAgent against Bugly's CrashReport under Robolectric and reads back what Bugly
 * recorded. After init it checks the device id and the channel, which is kept as the deviceModel
 * entry. It then checks the stored report for a posted exception and the user id. The report is
 * found by polling Bugly's own SQLite database, because a worker thread writes it there.
 */
package com.zenbevio.bugly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.tencent.bugly.crashreport.CrashReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BuglyAgentTest {

    // Bugly takes one init a JVM, so this one test covers init, postCatchedException and setUserId.
    @Test
    public void initPostAndSetUserIdReachBugly() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Uploads go to this machine rather than to Bugly's server.
        CrashReport.setServerUrl("http://127.0.0.1:9/bugly");
        // Init can replace the JVM's default uncaught-exception handler, so the previous one is
        // restored afterwards and later tests in the same JVM keep their own handling.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        try {
            BuglyAgent.init(context, "player-42", "channel-gp");
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertEquals("player-42", CrashReport.getDeviceID(context));
        // The channel passed to init ends up as the deviceModel value in Bugly's shared
        // preferences.
        assertEquals("channel-gp", context.getSharedPreferences("BUGLY_COMMON_VALUES", Context.MODE_PRIVATE)
                .getString("deviceModel", null));

        BuglyAgent.postCatchedException("pay", "timeout");
        String report = firstStoredReport(context);
        assertTrue(report, report.contains("java.lang.Throwable"));
        // The category and message appear joined by a newline inside a report for a plain
        // Throwable.
        assertTrue(report, report.contains("pay\ntimeout"));

        BuglyAgent.setUserId("user-7");
        assertEquals("user-7", CrashReport.getUserId());
    }

    /** Waits for Bugly's worker to store the report, then gives its blob as text. */
    private static String firstStoredReport(Context context) throws InterruptedException {
        // Polls up to 100 times, 100 ms apart, so about ten seconds, before giving up.
        for (int i = 0; i < 100; i++) {
            if (Arrays.asList(context.databaseList()).contains("bugly_db_")) {
                SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("bugly_db_").getPath(),
                        null, SQLiteDatabase.OPEN_READONLY);
                // Until the worker has created table t_cr, this query throws; that case just waits
                // and tries again.
                try (Cursor cursor = db.rawQuery("SELECT _dt FROM t_cr", null)) {
                    if (cursor.moveToFirst()) {
                        // ISO-8859-1 maps each byte to one char, so any blob decodes without error
                        // and the ASCII text in it can be searched.
                        return new String(cursor.getBlob(0), StandardCharsets.ISO_8859_1);
                    }
                } catch (SQLiteException notYetCreated) {
                    // Bugly's worker is still creating its tables.
                } finally {
                    db.close();
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no report stored");
    }
}
