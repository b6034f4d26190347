/*
 * Reports crash data to Firebase Crashlytics: the user id, breadcrumbs, custom keys and
 * exceptions. An exception that arrives as a name and a text stack trace is rebuilt into a
 * Throwable and recorded as non-fatal. Its frames are parsed line by line against three formats.
 * The constructor hands this instance to TTPBreadCrumbs as its crash tool.
 */
package com.caltavia.ttplugins.crashtool;

import android.util.Log;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs;
import com.caltavia.ttplugins.core.interfaces.CrashTool;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class TTPCrashToolImpl implements CrashTool {
    ///////////////////////////////////////////////////////////////////////////
    public TTPCrashToolImpl(TTPServiceManager.ServiceMap serviceMap, JSONObject startParams) {
        TTPBreadCrumbs.initCrashTool(this);
        Log.d("TTPCrashToolImpl", "TTP FULL VERSION " + TTPServiceManager.getTTPVersion());
    }

    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void setUserId(String uid) {
        FirebaseCrashlytics.getInstance().setUserId(uid);
    }

    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void addBreadCrumb(String breadCrumb) {
        FirebaseCrashlytics.getInstance().log(breadCrumb);
    }

    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void logException(String name, String trace) {
        Log.e("TTPCrashToolImpl", name);
        Log.e("TTPCrashToolImpl", trace);

        List<StackTraceElement> stackTraceElements = new ArrayList<>();

        Pattern pattern1 = Pattern.compile("^([\\w.$]+)\\.([\\w$<init>]+)\\(([^:]+):(\\d+)\\)$");
        Pattern pattern2 = Pattern.compile("^([\\w.]+)\\.([\\w`]+) \\((.*?)\\) \\(at ([^:]+):(\\d+)\\)$");
        // Matches frames such as Game.Player:Jump(Int32) that carry no location; they are recorded
        // with a null file and line -1.
        Pattern pattern3 = Pattern.compile("^([\\w.]+):([\\w`]+)\\((.*?)\\)$");

        // \R splits on any line break, and trim drops surrounding whitespace so no empty first or
        // last line is tried. Each line must match a pattern from its very first character.
        String[] lines = trace.trim().split("\\R");

        for (String line : lines) {
            StackTraceElement ste;

            Matcher matcher1 = pattern1.matcher(line);
            // The patterns are tried in order, and the first full match wins.
            if (matcher1.matches()) {
                ste = new StackTraceElement(matcher1.group(1), matcher1.group(2), matcher1.group(3), Integer.parseInt(matcher1.group(4)));
            } else {
                Matcher matcher2 = pattern2.matcher(line);
                if (matcher2.matches()) {
                    ste = new StackTraceElement(matcher2.group(1), matcher2.group(2), matcher2.group(4), Integer.parseInt(matcher2.group(5)));
                } else {
                    Matcher matcher3 = pattern3.matcher(line);
                    if (matcher3.matches()) {
                        ste = new StackTraceElement(matcher3.group(1), matcher3.group(2), null, -1);
                    } else {
                        // Unmatched lines are printed and skipped, so the rebuilt stack can be
                        // shorter than the input or even empty.
                        System.out.println("Unrecognized line: " + line);
                        continue;
                    }
                }
            }
            stackTraceElements.add(ste);
        }

        // The name becomes the message, and the parsed frames replace the stack captured here. The
        // report therefore points at the traced code rather than at this method.
        Throwable ex = new Throwable(name);
        ex.setStackTrace(stackTraceElements.toArray(new StackTraceElement[0]));

        FirebaseCrashlytics.getInstance().recordException(ex);
    }

    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void sendNonFatalException(Throwable ex) {
        FirebaseCrashlytics.getInstance().recordException(ex);
    }
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void setCustomKey(String key, Object value) {
        // A null key or value is dropped without notice. Other values are stored as their toString
        // text, so the Integer 5 is stored as "5".
        if (key != null && value != null) {
            FirebaseCrashlytics.getInstance().setCustomKey(key, value.toString());
        }
    }
    ///////////////////////////////////////////////////////////////////////////
}
