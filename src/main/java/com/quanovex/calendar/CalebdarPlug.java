/*
 * Exposes calendar operations to a Weex JavaScript page: inserting, updating, querying and
 * deleting events in the Android calendar provider, and replacing or deleting their reminders.
 * Each entry point stores its work as a PermissionBack in the single permissionBack field, then
 * runs it at once when the needed calendar permission is already granted; otherwise it asks for
 * the permission, and onRequestPermissionsResult runs the stored action after a grant. Because
 * only one pending action is kept, a second call made before the user answers replaces the first.
 * Insert and update share dataOpt, which dateTimeString reads for the time zone, so dataOpt must
 * be set before any date is parsed. Most results reach the page as JSON objects with code 0 for
 * success or 1 for failure, plus a message.
 */
package com.quanovex.calendar;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class CalebdarPlug extends WXModule {
    /**
     * Options of the insert or update in progress. Both insert and dateTimeString read it, so they
     * always act on whichever object was stored last.
     */
    private JSONObject dataOpt;

    /**
     * Callback of the latest insertCalendar call. invokeAndKeepAlive is used on it, so it stays
     * usable for later results.
     */
    private JSCallback calendarCallback;

    /**
     * One deferred action, run only once the needed permission is known to be granted.
     */
    private interface  PermissionBack{
        void Authorized();
    }

    /**
     * The single pending action. Every entry point overwrites it, and onRequestPermissionsResult
     * runs whatever was stored last.
     */
    private PermissionBack permissionBack;
    /**
     * The two request codes let onRequestPermissionsResult recognise replies to this module's own
     * permission requests. Any other code is ignored.
     */
    private int WRITE_PERMISSION_REQUEST_CODE =10010;

    private int READ_PERMISSION_REQUEST_CODE =10020;
    /**
     * Stores the callback and options, then inserts an event at once or after WRITE_CALENDAR is
     * granted. The input calendatId names the calendar that receives the event, and it defaults to
     * 1.
     */
    @JSMethod(uiThread = false)

    public void insertCalendar(JSONObject opt, JSCallback callback){

        calendarCallback = callback;
        dataOpt = opt;

        // getInteger gives null when the key is absent. Writing the default through dataOpt also
        // changes the caller's opt, since both names refer to the same object.
        if (opt.getInteger("calendatId") == null) {
            dataOpt.put("calendatId",1);
        }
        permissionBack = new PermissionBack() {
            @Override
            public void Authorized() {
                insert();
            }
        };

        // When permission is missing, writePermission starts the request and returns false. The
        // insert then runs later from onRequestPermissionsResult.
        if(writePermission()){
            permissionBack.Authorized();
        }
    }
    /**
     * Text with no colon is parsed as yyyy-MM-dd, giving midnight. Both patterns parse in the
     * timeZone option's zone when one is given, else in the device default zone. Null input throws,
     * and unparseable text throws RuntimeException to the caller.
     */
    private long dateTimeString(String dateTime) {
        // 解析日期时间字符串
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
         // 判断日期时间字符串是否包含时间部分
        if (dateTime.indexOf(":") < 0) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        }
        // A null or empty timeZone leaves the formatter on the device default zone.
        // TimeZone.getTimeZone turns an unknown zone ID into GMT rather than failing.
        if (!TextUtils.isEmpty(dataOpt.getString("timeZone"))) {
            dateFormat.setTimeZone(TimeZone.getTimeZone(dataOpt.getString("timeZone")));
        }
        try {
            return dateFormat.parse(dateTime).getTime();
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Builds one Events row from dataOpt, inserts it, adds one alert reminder per minutes entry,
     * and reports the new event id to calendarCallback. startTime and endTime must both be present
     * and parseable, because dateTimeString throws on null or bad text before any row is written.
     */
    private void  insert(){
        ContentResolver contentResolver = mWXSDKInstance.getContext().getContentResolver();

        ContentValues values = new ContentValues();

        // Set the event details

        values.put(CalendarContract.Events.DTSTART, dateTimeString(dataOpt.getString("startTime")));
        values.put(CalendarContract.Events.DTEND, dateTimeString(dataOpt.getString("endTime")));
        values.put(CalendarContract.Events.TITLE, dataOpt.getString("title"));
        values.put(CalendarContract.Events.DESCRIPTION, dataOpt.getString("description"));
        // insertCalendar has already set calendatId to 1 when it was missing, so getIntValue reads
        // a real value here.
        values.put(CalendarContract.Events.CALENDAR_ID, dataOpt.getIntValue("calendatId"));
        // ALL_DAY is written only when allday is true. A false or missing flag leaves the column
        // to the provider's default.
        if(dataOpt.getBooleanValue("allday")){
            values.put(CalendarContract.Events.ALL_DAY, 1);
        }
        // An event time zone is always written on insert. The device zone ID is used when the
        // options give none.
        if(!TextUtils.isEmpty(dataOpt.getString("timeZone"))){
            values.put(CalendarContract.Events.EVENT_TIMEZONE, dataOpt.getString("timeZone"));
        } else {
            values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        }

        if(!TextUtils.isEmpty(dataOpt.getString("location"))){
            values.put(CalendarContract.Events.EVENT_LOCATION, dataOpt.getString("location"));
        }
       // hasAlarm marks the event as having reminders, and points its custom app package and URI
       // at this app's package name.
       if(dataOpt.getBooleanValue("hasAlarm")){
           values.put(CalendarContract.Events.HAS_ALARM,1);
           values.put(CalendarContract.Events.CUSTOM_APP_PACKAGE,mWXSDKInstance.getContext().getPackageName());
           values.put(CalendarContract.Events.CUSTOM_APP_URI, "content://"+ mWXSDKInstance.getContext().getPackageName()+"/");
        }
       JSONObject repeat= dataOpt.getJSONObject("repeat");
        if(repeat !=null){
            // For freq "WEEKLY" and count 4 this builds "FREQ=WEEKLY;COUNT=4". A missing count
            // leaves COUNT out, so the event repeats with no end.
            values.put(CalendarContract.Events.RRULE, "FREQ=" + repeat.getString("freq") + (repeat.getInteger("count") != null ? ";COUNT=" + repeat.getIntValue("count") : ""));
        }
        // 插入事件
        Uri uri = contentResolver.insert(CalendarContract.Events.CONTENT_URI, values);
        // The new row's id is the last path segment of the returned URI, so a URI ending in
        // /events/57 gives 57. The value -1 stands for a failed insert.
        long eventId = uri != null ? Long.parseLong(uri.getLastPathSegment()) : -1;

        JSONArray minutesArray = dataOpt.getJSONArray("minutes");
        JSONArray reminderIds = new JSONArray();
        // 遍历分钟数数组，为每个提醒时间插入提醒
        if(minutesArray !=null && uri != null){
            for (int i = 0; i < minutesArray.size(); i++) {
                ContentValues reminderValues = new ContentValues();
                reminderValues.put(CalendarContract.Reminders.EVENT_ID, eventId);
                reminderValues.put(CalendarContract.Reminders.MINUTES, minutesArray.getIntValue(i));
                reminderValues.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);

                // 插入提醒
                Uri reminderUri = contentResolver.insert(CalendarContract.Reminders.CONTENT_URI, reminderValues);
                // A failed reminder insert is skipped and does not change the event result
                // reported below.
                if(reminderUri !=null){
                    reminderIds.add(Long.parseLong(reminderUri.getLastPathSegment()));
                }
            }
        }

        // The reply reflects only the event insert. On success, calendatId carries the new event
        // id, which the other methods accept back under the same key.
        if (uri == null) {
            JSONObject result = new JSONObject();
            result.put("code",1);
            result.put("msg","插入日程失败");

            if(calendarCallback !=null){
                calendarCallback.invokeAndKeepAlive(result);
            }

        } else {
           if(calendarCallback !=null){
               JSONObject result = new JSONObject();
               result.put("code",0);
               result.put("msg","插入日程成功");
               result.put("calendatId",eventId);
               calendarCallback.invokeAndKeepAlive(result);
           }
        }
    }
    /**
     * Under READ_CALENDAR, reads the calendars table and passes the first row's _ID to the
     * callback as a bare number. When the query returns null or no rows, the callback is never
     * invoked.
     */
    @JSMethod(uiThread = false)
    private void getCalendarId(Context context, JSCallback callback) {
        permissionBack = new PermissionBack() {
            @Override
            public void Authorized() {
                Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                        new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME},
                        null, null, null);
                if (cursor != null) {
                    // Only the first row is used. No sort order is given, so which calendar comes
                    // first depends on the provider.
                    if (cursor.moveToNext()) {
                        long calendarId = cursor.getLong(cursor.getColumnIndex(CalendarContract.Calendars._ID));
                        cursor.close();
                        callback.invoke(calendarId);
                        return;
                    }
                    cursor.close();
                }
            }
        };

        if(readPermission()){
            permissionBack.Authorized();
        }
    }

    /**
     * Deletes the single event whose id is calendatId, under WRITE_CALENDAR. getLongValue yields 0
     * when the key is missing, so the URI then targets id 0.
     */
    @JSMethod(uiThread = false)
    public void deleteCalendar(JSONObject opt, JSCallback callback){
        permissionBack = new PermissionBack() {
            @Override
            public void Authorized() {
                long eventId =  opt.getLongValue("calendatId");
                Uri eventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
                ContentResolver contentResolver  = mWXSDKInstance.getContext().getContentResolver();
                // A count of 0 means no event had that id, and it is reported as code 1.
                int rowsDeleted = contentResolver.delete(eventUri, null, null);
                JSONObject result = new JSONObject();
                if (rowsDeleted > 0) {
                    result.put("code",0);
                    result.put("msg","删除日历成功");
                    callback.invoke(result);
                } else {
                    result.put("code",1);
                    result.put("msg","删除日历失败");
                    callback.invoke(result);
                }
            }
        };
        if(writePermission()){
            permissionBack.Authorized();
        }

    }
    /**
     * Under READ_CALENDAR, looks up the event with id calendatId and reports whether it exists,
     * along with its title.
     */
    @JSMethod(uiThread = false)
    public void queryCalendar(JSONObject opt, JSCallback callback){

        permissionBack = new PermissionBack() {
            @Override
            public void Authorized() {
                long eventId =  opt.getLongValue("calendatId");
                ContentResolver contentResolver = mWXSDKInstance.getContext().getContentResolver();
                Uri eventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
                Cursor cursor = contentResolver.query(eventUri, new String[]{CalendarContract.Events._ID, CalendarContract.Events.TITLE}, null, null, null);

                // Existence is decided from the row count before any read. With zero rows
                // moveToFirst fails and getString throws, and the catch turns that into the same
                // not-found reply.
                boolean hasCalendar = cursor != null && cursor.getCount() > 0;
                String title="";
                try {
                    if (cursor != null) {
                        cursor.moveToFirst();
                        title = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.TITLE));
                        cursor.close();
                    }
                }catch (Exception e){
                    cursor.close();
                    JSONObject errorResult = new JSONObject();
                    errorResult.put("code",1);
                    errorResult.put("msg","未找到对象。它可能已被删除");
                    callback.invoke(errorResult);
                    return;
                }

                JSONObject result = new JSONObject();
                if (hasCalendar) {
                    result.put("code",0);
                    result.put("msg","当前日程存在");
                    result.put("title",title);
                    callback.invoke(result);
                } else {
                    result.put("code",1);
                    result.put("msg","未找到对象。它可能已被删除");
                    callback.invoke(result);
                }
            }
        };

        if(readPermission()){
            permissionBack.Authorized();
        }

    }
    /**
     * Removes every reminder row whose EVENT_ID equals calendatId and leaves the event itself
     * untouched. The reply is code 0 when at least one row was deleted.
     */
    @JSMethod(uiThread = false)
    public void deleteReminder(JSONObject opt, JSCallback callback){
        permissionBack = new PermissionBack() {
            @Override
            public void Authorized() {
                long eventId =  opt.getLongValue("calendatId");
                int rowsDeleted = mWXSDKInstance.getContext().getContentResolver().delete(CalendarContract.Reminders.CONTENT_URI,
                        CalendarContract.Reminders.EVENT_ID + " = ?",
                        new String[]{String.valueOf(eventId)});
                JSONObject result = new JSONObject();
                if (rowsDeleted > 0) {
                    result.put("code",0);
                    result.put("msg","删除提醒成功");
                    callback.invoke(result);

                } else {
                    result.put("code",1);
                    result.put("msg","删除提醒失败");
                    callback.invoke(result);
                }

            }
        };

        if(writePermission()){
            permissionBack.Authorized();
        }
    }
    /**
     * Replaces the reminders of event calendatId with one alert per entry in minutes, under
     * WRITE_CALENDAR.
     */
    @JSMethod(uiThread = false)
    public void updateReminder(JSONObject opt,JSCallback callback){
        permissionBack = new PermissionBack() {
            @Override
            public void Authorized() {
                long eventId =  opt.getLongValue("calendatId");
                JSONArray minutesArray  =opt.getJSONArray("minutes");

                ContentResolver contentResolver = mWXSDKInstance.getContext().getContentResolver();
                // All existing reminders are deleted before any insert, unless minutes is missing.
                // If an insert throws, the old reminders are already gone.
                if (minutesArray != null) {
                    contentResolver.delete(CalendarContract.Reminders.CONTENT_URI, CalendarContract.Reminders.EVENT_ID + " = ?", new String[]{String.valueOf(eventId)});
                }
                try {
                    Uri newUri = null;
                    for (int i = 0; i < minutesArray.size(); i++) {
                        ContentValues reminderValues = new ContentValues();
                        reminderValues.put(CalendarContract.Reminders.EVENT_ID, eventId);
                        reminderValues.put(CalendarContract.Reminders.MINUTES, minutesArray.getIntValue(i));
                        reminderValues.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                        newUri = contentResolver.insert(CalendarContract.Reminders.CONTENT_URI, reminderValues);
                    }
                     JSONObject result = new JSONObject();
                    // Success is judged by the last insert alone. An empty minutes array inserts
                    // nothing, so newUri stays null and code 1 is returned even though the old
                    // reminders were deleted.
                    if (newUri != null) {
                        result.put("code",0);
                        result.put("msg","更新提醒成功");
                        callback.invoke(result);

                    } else {
                        result.put("code",1);
                        result.put("msg","更新提醒失败");
                        callback.invoke(result);
                    }

                } catch (Exception e) {
                    // A missing minutes array makes minutesArray.size() throw, and that case also
                    // ends here with this failure reply.
                    JSONObject errorResult = new JSONObject();
                    errorResult.put("code",1);
                    errorResult.put("msg","更新提醒失败");
                    errorResult.put("error","未找到对象。它可能已被删除");
                    callback.invoke(errorResult);

                }

            }
        };

        if(writePermission()){
            permissionBack.Authorized();
        }

    }
    /**
     * Writes only the fields present in opt to event calendatId. Absent or empty keys leave their
     * columns as stored.
     */
    @JSMethod(uiThread = false)
    public void updateCalendar(JSONObject opt, JSCallback  callback){

        permissionBack = new PermissionBack() {
            @Override
            public void Authorized() {
                long eventId = opt.getLongValue("calendatId");
                // dataOpt must be set before dateTimeString runs, because dateTimeString reads
                // timeZone from it. This also replaces any options stored by an earlier insert.
                dataOpt = opt;

                ContentResolver contentResolver = mWXSDKInstance.getContext().getContentResolver();

                ContentValues values = new ContentValues();
                if (!TextUtils.isEmpty(dataOpt.getString("startTime"))) {
                    values.put(CalendarContract.Events.DTSTART, dateTimeString(dataOpt.getString("startTime")));
                }
                if (!TextUtils.isEmpty(dataOpt.getString("endTime"))) {
                    values.put(CalendarContract.Events.DTEND, dateTimeString(dataOpt.getString("endTime")));
                }
                if (!TextUtils.isEmpty(dataOpt.getString("title"))) {
                    values.put(CalendarContract.Events.TITLE, dataOpt.getString("title"));
                }
                if (!TextUtils.isEmpty(dataOpt.getString("description"))) {
                    values.put(CalendarContract.Events.DESCRIPTION, dataOpt.getString("description"));
                }
                // Only a true allday writes ALL_DAY. False leaves the stored value as it is, and
                // hasAlarm below follows the same rule.
                if (dataOpt.getBooleanValue("allday")) {
                    values.put(CalendarContract.Events.ALL_DAY, 1);
                }
                if (!TextUtils.isEmpty(dataOpt.getString("timeZone"))) {
                    values.put(CalendarContract.Events.EVENT_TIMEZONE, dataOpt.getString("timeZone"));
                }
                if (!TextUtils.isEmpty(dataOpt.getString("location"))) {
                    values.put(CalendarContract.Events.EVENT_LOCATION, dataOpt.getString("location"));
                }
                if (dataOpt.getBooleanValue("hasAlarm")) {
                    values.put(CalendarContract.Events.HAS_ALARM, 1);
                    values.put(CalendarContract.Events.CUSTOM_APP_PACKAGE,mWXSDKInstance.getContext().getPackageName());
                    values.put(CalendarContract.Events.CUSTOM_APP_URI, "content://"+ mWXSDKInstance.getContext().getPackageName()+"/");
                }
                JSONObject repeat= dataOpt.getJSONObject("repeat");
                if(repeat !=null){
                    values.put(CalendarContract.Events.RRULE, "FREQ=" + repeat.getString("freq") + (repeat.getInteger("count") != null ? ";COUNT=" + repeat.getIntValue("count") : ""));
                }

                Uri eventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
                // rowsUpdated counts the rows changed for this id. A count of 0 means no such
                // event and gives code 1.
                int rowsUpdated = contentResolver.update(eventUri, values, null, null);
                if (rowsUpdated > 0) {
                    JSONObject result = new JSONObject();
                    result.put("code",0);
                    result.put("msg","更新日程成功");
                    callback.invoke(result);

                } else {
                    JSONObject result = new JSONObject();
                    result.put("code",1);
                    result.put("msg","更新日程失败");
                    callback.invoke(result);

                }
            }
        };
        if(writePermission()){
            permissionBack.Authorized();
        }
    }
    /**
     * Logs every reminder row of every event. Columns are read by position in the projection order
     * (_ID, EVENT_ID, MINUTES, METHOD), so reordering the projection changes what each value
     * means.
     */
    private  void readRemindersData(){

        Cursor remindersCursor = mWXSDKInstance.getContext().getContentResolver().query(
                CalendarContract.Reminders.CONTENT_URI,
                new String[]{
                        CalendarContract.Reminders._ID,
                        CalendarContract.Reminders.EVENT_ID,
                        CalendarContract.Reminders.MINUTES,
                        CalendarContract.Reminders.METHOD
                },
                null,
                null,
                null
        );

        if (remindersCursor != null && remindersCursor.moveToFirst()) {
            do {
                long reminderId = remindersCursor.getLong(0);
                long eventId = remindersCursor.getLong(1);
                int minutes = remindersCursor.getInt(2);
                int method = remindersCursor.getInt(3);
                Log.i("Reminder", "Reminder ID: " + reminderId + ",Event ID: " + eventId + ",Minutes: " + minutes + ",Method: " + method);
            } while (remindersCursor.moveToNext());
            remindersCursor.close();
        } else {
            Log.e("MainActivity", "No reminder data found");
        }
    }

    /**
     * Returns true when READ_CALENDAR is granted. Otherwise it starts the system request and
     * returns false, leaving the pending action to onRequestPermissionsResult. The cast needs the
     * Weex instance's context to be an Activity.
     */
    private boolean  readPermission(){
        if (ContextCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.READ_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            // 如果没有权限，进行权限请求
            ActivityCompat.requestPermissions(
                    (Activity)mWXSDKInstance.getContext(),
                    new String[]{Manifest.permission.READ_CALENDAR},
                    READ_PERMISSION_REQUEST_CODE
            );
            return false;
        }

        return true;
    }

    /**
     * Works like readPermission but for WRITE_CALENDAR, and uses its own request code.
     */
    private boolean  writePermission(){
        if (ContextCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.WRITE_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {

            // 如果没有权限，进行权限请求
            ActivityCompat.requestPermissions(
                    (Activity)mWXSDKInstance.getContext(),
                    new String[]{Manifest.permission.WRITE_CALENDAR},
                    WRITE_PERMISSION_REQUEST_CODE
            );
            return false;
        }

        return true;
    }

    /**
     * Runs the pending action when either of this module's request codes returns with the first
     * result granted. Each request asks for one permission, so grantResults[0] is its answer. A
     * denial or an empty result array leaves the action unrun, and no callback is invoked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if ((requestCode == WRITE_PERMISSION_REQUEST_CODE || requestCode == READ_PERMISSION_REQUEST_CODE) && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // 权限被授予

            if(permissionBack !=null){
                permissionBack.Authorized();
            }

        }

    }


}
