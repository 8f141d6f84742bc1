/*
 * Replays a file of plugin calls against the same provider and activity setup the tests use,
 * printing each call above its answers so the module can be tried by hand.
 */
package com.quanovex.calendar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.provider.CalendarContract;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.calendar.CalendarProviderStandIn;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: does the Weex host's part for CalebdarPlug under Robolectric. Each line of the calls
 * file (-Dcalls, default src/test/resources/calls.txt) is a method's name, a space and its options
 * as a JSON object; every answer is printed as JSON. A permission request is answered with Allow.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarExample {
    @Test
    public void run() throws Exception {
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CalebdarPlug plug = new CalebdarPlug();
        plug.mWXSDKInstance = new WXSDKInstance(activity);
        // Both invoke paths print, indented under the call line that caused them.
        JSCallback print = new JSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println("  " + JSON.toJSONString(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        };

        String calls = System.getProperty("calls", "src/test/resources/calls.txt");
        for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty()) {
                continue;
            }
            // Splits at the first space only, so spaces inside the JSON are kept; a line with just
            // a name gets {} options.
            String[] call = line.trim().split(" ", 2);
            System.out.println("> " + line.trim());
            // Robolectric keeps returning the previous request, so keeping it lets a new request
            // be told apart by identity.
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            jsMethod(call[0]).invoke(plug, JSON.parseObject(call.length > 1 ? call[1] : "{}"), print);

            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // A new request means the plug held the call back; granting and reporting success
            // should run it, and its answer prints here.
            if (request != null && request != asked) {
                System.out.println("  (asked for " + String.join(", ", request.requestedPermissions) + ": Allow)");
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                plug.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[]{PackageManager.PERMISSION_GRANTED});
            }
        }
    }

    private static Method jsMethod(String name) {
        for (Method method : CalebdarPlug.class.getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(JSMethod.class)) {
                return method;
            }
        }
        throw new IllegalArgumentException("CalebdarPlug has no public @JSMethod " + name);
    }
}
