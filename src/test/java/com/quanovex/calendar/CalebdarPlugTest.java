/*
 * Checks CalebdarPlug's script-facing calls against a SQLite-backed calendar ContentProvider that
 * Robolectric registers under the calendar authority. Each test builds a fresh provider, activity
 * and plug with calendar permissions granted. It calls a method with fastjson options and reads
 * the answer the plug passes to a shared callback, which appends to answers, so last() is the
 * newest one. Effects are checked by querying the Events and Reminders tables through the
 * activity's ContentResolver. The permission tests deny access first, then pass
 * onRequestPermissionsResult the request Robolectric recorded, as the host would.
 */
package com.quanovex.calendar;

import static android.Manifest.permission.READ_CALENDAR;
import static android.Manifest.permission.WRITE_CALENDAR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.calendar.CalendarProviderStandIn;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CalebdarPlugTest {
    /**
     * Base event for most tests: a one-hour timed event with two reminder entries. Its times carry
     * no zone, so the assertions convert them with the system default zone through millis.
     */
    private static final String EVENT = "{\"title\":\"Meeting\",\"description\":\"Sync\","
            + "\"startTime\":\"2026-12-21 10:00:00\",\"endTime\":\"2026-12-21 11:00:00\",\"minutes\":[10,30]}";

    private CalendarProviderStandIn provider;
    private Activity activity;
    private CalebdarPlug plug;
    /**
     * Every answer handed to callback, oldest first; insert and last read it, and one test clears
     * it so it counts only the answers that come later.
     */
    private final List<JSONObject> answers = new ArrayList<>();
    /**
     * Both invoke paths record the same way, so no test depends on which one the plug uses; the
     * cast expects every answer to be a fastjson JSONObject.
     */
    private final JSCallback callback = new JSCallback() {
        @Override
        public void invoke(Object data) {
            answers.add((JSONObject) data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            invoke(data);
        }
    };

    @Before
    public void setUp() {
        // Registering under CalendarContract's authority makes the plug's ContentResolver calls
        // and this test's own queries reach the same tables.
        provider = Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plug = new CalebdarPlug();
        // The plug gets its Context from mWXSDKInstance, which the host would set; an Activity
        // context lets it request permissions.
        plug.mWXSDKInstance = new WXSDKInstance(activity);
        // Granted by default so most tests run straight through; the permission tests call deny
        // first.
        allow();
    }

    @After
    public void tearDown() {
        // Closes the provider's database; it is opened with no file name, so its rows go with it.
        provider.shutdown();
    }

    /**
     * Grants both calendar permissions on the app's context, which is what the plug's checks see.
     */
    private void allow() {
        shadowOf(activity.getApplication()).grantPermissions(READ_CALENDAR, WRITE_CALENDAR);
    }

    /**
     * Revokes both, so the next plug call has to request them.
     */
    private void deny() {
        shadowOf(activity.getApplication()).denyPermissions(READ_CALENDAR, WRITE_CALENDAR);
    }

    /**
     * Throws IndexOutOfBoundsException when no answer has arrived, so don't call it after a call
     * that only requested permission.
     */
    private JSONObject last() {
        return answers.get(answers.size() - 1);
    }

    /**
     * Returns the new event's row id from the answer's calendatId key; getLongValue gives 0 if the
     * key is absent.
     */
    private long insert(String json) {
        plug.insertCalendar(JSON.parseObject(json), callback);
        return last().getLongValue("calendatId");
    }

    /**
     * Options for calls on an existing event: parses json and sets calendatId, replacing any value
     * the json already had.
     */
    private static JSONObject opt(long id, String json) {
        JSONObject opt = JSON.parseObject(json);
        opt.put("calendatId", id);
        return opt;
    }

    /**
     * Epoch milliseconds of a zone-free time read in the JVM's default zone, matching how the
     * tests expect startTime and endTime to be read when no timeZone option is given.
     */
    private static long millis(LocalDateTime time) {
        return time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * Reads every row of uri whose column equals id, with id passed as a bound argument. Rows are
     * ordered by _ID, so reminders come back in insertion order. Each row is copied into
     * ContentValues so try-with-resources can close the cursor.
     */
    private List<ContentValues> rows(Uri uri, String column, long id) {
        List<ContentValues> rows = new ArrayList<>();
        try (Cursor cursor = activity.getContentResolver().query(uri, null, column + " = ?",
                new String[]{String.valueOf(id)}, Reminders._ID)) {
            while (cursor.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, row);
                rows.add(row);
            }
        }
        return rows;
    }

    private ContentValues event(long id) {
        List<ContentValues> rows = rows(Events.CONTENT_URI, Events._ID, id);
        // null when no event has that id; the delete tests rely on this.
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Minutes of the event's reminders in row order; for example, EVENT yields [10, 30].
     */
    private List<Integer> reminderMinutes(long eventId) {
        List<Integer> minutes = new ArrayList<>();
        for (ContentValues row : rows(Reminders.CONTENT_URI, Reminders.EVENT_ID, eventId)) {
            minutes.add(row.getAsInteger(Reminders.MINUTES));
        }
        return minutes;
    }

    @Test
    public void insertCalendarAddsTheEventWithOneReminderPerMinutesEntry() {
        long id = insert(EVENT);

        assertEquals(0, last().getIntValue("code"));
        ContentValues event = event(id);
        assertEquals("Meeting", event.getAsString(Events.TITLE));
        assertEquals("Sync", event.getAsString(Events.DESCRIPTION));
        // Start and end are compared as epoch milliseconds in the default zone.
        assertEquals(millis(LocalDateTime.of(2026, 12, 21, 10, 0)), (long) event.getAsLong(Events.DTSTART));
        assertEquals(millis(LocalDateTime.of(2026, 12, 21, 11, 0)), (long) event.getAsLong(Events.DTEND));
        assertEquals(List.of(10, 30), reminderMinutes(id));
        // Each reminder is expected to use METHOD_ALERT, but only the first row is checked.
        assertEquals(Integer.valueOf(Reminders.METHOD_ALERT),
                rows(Reminders.CONTENT_URI, Reminders.EVENT_ID, id).get(0).getAsInteger(Reminders.METHOD));
    }

    @Test
    public void insertWritesEachGivenOption() {
        // Here calendatId names the calendar to write to, not an event; the returned event id
        // comes from the answer.
        long id = insert("{\"calendatId\":3,\"title\":\"Trip\",\"startTime\":\"2026-12-24 08:30:00\","
                + "\"endTime\":\"2026-12-26\",\"allday\":true,\"timeZone\":\"Asia/Tokyo\",\"location\":\"Kyoto\","
                + "\"hasAlarm\":true,\"repeat\":{\"freq\":\"WEEKLY\",\"count\":4}}");

        ContentValues event = event(id);
        assertEquals(Integer.valueOf(3), event.getAsInteger(Events.CALENDAR_ID));
        assertEquals(Integer.valueOf(1), event.getAsInteger(Events.ALL_DAY));
        assertEquals("Asia/Tokyo", event.getAsString(Events.EVENT_TIMEZONE));
        assertEquals("Kyoto", event.getAsString(Events.EVENT_LOCATION));
        assertEquals(Integer.valueOf(1), event.getAsInteger(Events.HAS_ALARM));
        // The expected package and URI are fixed values; nothing in the options supplies them.
        assertEquals("com.garbetro.lite", event.getAsString(Events.CUSTOM_APP_PACKAGE));
        assertEquals("content://com.garbetro.lite/", event.getAsString(Events.CUSTOM_APP_URI));
        // The repeat object's freq and count are expected to become one RRULE string joined with
        // ';'.
        assertEquals("FREQ=WEEKLY;COUNT=4", event.getAsString(Events.RRULE));
        // endTime has no clock part, so it is read as midnight, and in the timeZone option's zone
        // rather than the default one.
        assertEquals(LocalDate.of(2026, 12, 26).atStartOfDay(ZoneId.of("Asia/Tokyo")).toInstant().toEpochMilli(),
                (long) event.getAsLong(Events.DTEND));
        // hasAlarm without minutes writes no reminder rows.
        assertTrue(reminderMinutes(id).isEmpty());
    }

    @Test
    public void insertLeavesOutOptionsThatAreMissingOrFalse() {
        long id = insert("{\"title\":\"Plain\",\"startTime\":\"2026-12-24\",\"endTime\":\"2026-12-25\","
                + "\"allday\":false,\"timeZone\":\"\",\"location\":\"\",\"hasAlarm\":false}");

        ContentValues event = event(id);
        // With no calendatId the event goes to calendar 1.
        assertEquals(Integer.valueOf(1), event.getAsInteger(Events.CALENDAR_ID));
        assertEquals(millis(LocalDate.of(2026, 12, 24).atStartOfDay()), (long) event.getAsLong(Events.DTSTART));
        // Options that are false or empty strings leave their columns unset, so they read back as
        // null. EVENT_TIMEZONE is NOT NULL in the provider's table, so it falls back to the
        // default zone's id.
        assertNull(event.get(Events.ALL_DAY));
        assertEquals(TimeZone.getDefault().getID(), event.getAsString(Events.EVENT_TIMEZONE));
        assertNull(event.get(Events.EVENT_LOCATION));
        assertNull(event.get(Events.HAS_ALARM));
        assertNull(event.get(Events.CUSTOM_APP_PACKAGE));
        assertNull(event.get(Events.RRULE));
    }

    @Test
    public void queryCalendarAnswersTheTitleOrCode1ForAnUnknownId() {
        long id = insert(EVENT);

        // For query, calendatId is the event's row id.
        plug.queryCalendar(opt(id, "{}"), callback);
        assertEquals(0, last().getIntValue("code"));
        assertEquals("Meeting", last().getString("title"));

        // id + 1 was never inserted into this test's fresh tables, so the answer is code 1 with no
        // title.
        plug.queryCalendar(opt(id + 1, "{}"), callback);
        assertEquals(1, last().getIntValue("code"));
        assertNull(last().get("title"));
    }

    @Test
    public void updateCalendarChangesTheGivenFields() {
        long id = insert(EVENT);

        // Only title, startTime and location are sent.
        plug.updateCalendar(opt(id, "{\"title\":\"Moved\",\"startTime\":\"2026-12-22 09:00:00\",\"location\":\"Hall\"}"),
                callback);

        assertEquals(0, last().getIntValue("code"));
        ContentValues event = event(id);
        assertEquals("Moved", event.getAsString(Events.TITLE));
        assertEquals("Hall", event.getAsString(Events.EVENT_LOCATION));
        assertEquals(millis(LocalDateTime.of(2026, 12, 22, 9, 0)), (long) event.getAsLong(Events.DTSTART));
    }

    @Test
    public void updateCalendarKeepsEmptyFieldsAndAnswersCode1ForAnUnknownId() {
        long id = insert(EVENT);
        ContentValues before = event(id);

        // Empty strings count as not given, so only location should change. Removing that column
        // from both snapshots lets assertEquals compare all the others.
        plug.updateCalendar(opt(id, "{\"title\":\"\",\"description\":\"\",\"startTime\":\"\",\"endTime\":\"\","
                + "\"timeZone\":\"\",\"location\":\"Hall\"}"), callback);
        assertEquals(0, last().getIntValue("code"));
        ContentValues after = event(id);
        after.remove(Events.EVENT_LOCATION);
        before.remove(Events.EVENT_LOCATION);
        assertEquals(before, after);

        // Code 1 here follows an update that matched no event.
        plug.updateCalendar(opt(id + 1, "{\"title\":\"Lost\"}"), callback);
        assertEquals(1, last().getIntValue("code"));
    }

    @Test
    public void updateReminderReplacesTheReminders() {
        long id = insert(EVENT);

        // The new minutes replace the reminders rather than add to them: 10 and 30 must be gone.
        plug.updateReminder(opt(id, "{\"minutes\":[5,15,60]}"), callback);

        assertEquals(0, last().getIntValue("code"));
        assertEquals(List.of(5, 15, 60), reminderMinutes(id));
    }

    @Test
    public void updateReminderWithEmptyMinutesClearsThemAndAnswersCode1() {
        long id = insert(EVENT);

        // Empty minutes removes the old reminders, yet the answer is code 1.
        plug.updateReminder(opt(id, "{\"minutes\":[]}"), callback);

        assertEquals(1, last().getIntValue("code"));
        assertTrue(reminderMinutes(id).isEmpty());
    }

    @Test
    public void deleteReminderRemovesAllRemindersOfTheEvent() {
        long id = insert(EVENT);
        // A second event with the same reminders shows the delete is limited to one event id.
        long other = insert(EVENT);

        plug.deleteReminder(opt(id, "{}"), callback);
        assertEquals(0, last().getIntValue("code"));
        assertTrue(reminderMinutes(id).isEmpty());
        assertEquals(List.of(10, 30), reminderMinutes(other));

        // The second delete finds no reminders left and answers code 1.
        plug.deleteReminder(opt(id, "{}"), callback);
        assertEquals(1, last().getIntValue("code"));
    }

    @Test
    public void deleteCalendarRemovesTheEvent() {
        long id = insert(EVENT);

        plug.deleteCalendar(opt(id, "{}"), callback);
        assertEquals(0, last().getIntValue("code"));
        // The provider's delete trigger also drops the event's reminders.
        assertNull(event(id));

        plug.deleteCalendar(opt(id, "{}"), callback);
        assertEquals(1, last().getIntValue("code"));
    }

    @Test
    public void aCallWithoutPermissionAsksAndRunsWhenGranted() {
        // While denied, insertCalendar should request permission instead of writing.
        deny();
        plug.insertCalendar(JSON.parseObject(EVENT), callback);

        assertTrue(answers.isEmpty());
        // Ids start at 1 in each test's fresh tables, so this checks that nothing was inserted.
        assertNull(event(1));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // An insert asks only for write access.
        assertArrayEquals(new String[]{WRITE_CALENDAR}, request.requestedPermissions);

        // The app is granted access before the result is delivered, as after a real Allow.
        allow();
        // Passing the recorded request's code and permissions lets the plug run the call it held
        // back; the answer and row id come from that run.
        plug.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(0, last().getIntValue("code"));
        assertEquals("Meeting", event(last().getLongValue("calendatId")).getAsString(Events.TITLE));
    }

    @Test
    public void aDeniedPermissionRunsNothing() {
        deny();
        plug.queryCalendar(opt(1, "{}"), callback);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{READ_CALENDAR}, request.requestedPermissions);

        // A DENIED result ends the held call with no answer.
        plug.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        assertTrue(answers.isEmpty());
    }

    @Test
    public void theCallThatAskedLastRunsOnTheGrant() {
        long id = insert(EVENT);
        deny();
        // Clearing drops the insert's answer, so only answers after the grant are counted.
        answers.clear();

        plug.queryCalendar(opt(id, "{}"), callback);
        ShadowActivity.PermissionsRequest readRequest = shadowOf(activity).getLastRequestedPermission();
        // deleteCalendar asks again while the read request is still open; granting the earlier
        // request's code should run the delete, not the query.
        plug.deleteCalendar(opt(id, "{}"), callback);
        allow();
        plug.onRequestPermissionsResult(readRequest.requestCode, readRequest.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        // One answer with no title, and the event gone: only the later call ran.
        assertEquals(1, answers.size());
        assertNull(last().get("title"));
        assertNull(event(id));
    }
}
