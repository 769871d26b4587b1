/*
 * Gates every Android log call behind one process-wide debug switch and formats messages
 * printf-style. Each level (v, d, i, w, e) has three overloads: a plain one, a Throwable-first one
 * with format arguments, and a tag, message, Throwable form that forwards to the Throwable-first
 * one with no arguments.
 */
package com.xiaomi.mi_connect_sdk.util;

import android.util.Log;

public class LogUtil {

    /**
     * Starts true, so output is on until setDebug(false) is called. Because the field is static,
     * one call affects every caller, and the check silences errors as well as verbose output.
     */
    private static boolean sIsDebug = true;

    public static void setDebug(boolean isDebug) {
        sIsDebug = isDebug;
    }

    public static void v(String tag, String msg, Object ... args){
        if (!sIsDebug) {
            return;
        }
        Log.v(tag, formatString(msg, args));
    }

    public static void v(Throwable e, String tag, String msg, Object ... args){
        if (!sIsDebug) {
            return;
        }
        Log.v(tag, formatString(msg, args), e);
    }

    /**
     * Java picks this non-varargs overload over v(String, String, Object...) when the third
     * argument is a Throwable. The exception therefore reaches Log as a stack trace instead of
     * becoming a format argument, and msg is printed unformatted.
     */
    public static void v(String tag, String msg, Throwable e) {
        v(e, tag, msg);
    }

    public static void d(String tag, String msg, Object ... args){
        if (!sIsDebug) {
            return;
        }
        Log.d(tag, formatString(msg, args));
    }

    public static void d(Throwable e, String tag, String msg, Object ... args){
        if (!sIsDebug) {
            return;
        }
        Log.d(tag, formatString(msg, args), e);
    }

    public static void d(String tag, String msg, Throwable e) {
        d(e, tag, msg);
    }

    public static void i(String tag, String msg, Object ... args){
        if (!sIsDebug) {
            return;
        }
        Log.i(tag, formatString(msg, args));
    }

    public static void i(Throwable e, String tag, String msg, Object ... args){
        if (!sIsDebug) {
            return;
        }
        Log.i(tag, formatString(msg, args), e);
    }

    public static void i(String tag, String msg, Throwable e) {
        i(e, tag, msg);
    }

    public static void w(String tag, String msg, Object ... args){
        if (!sIsDebug) {
            return;
        }
        Log.w(tag, formatString(msg, args));
    }

    public static void w(Throwable e, String tag, String msg, Object ... args){
        if (!sIsDebug) {
            return;
        }
        Log.w(tag, formatString(msg, args), e);
    }

    public static void w(String tag, String msg, Throwable e) {
        w(e, tag, msg);
    }

    public static void e(String tag, String msg, Object ... args){
        if (!sIsDebug) {
            return;
        }
        Log.e(tag, formatString(msg, args));
    }

    public static void e(Throwable e, String tag, String msg, Object ... args){
        if (!sIsDebug) {
            return;
        }
        Log.e(tag, formatString(msg, args), e);
    }

    public static void e(String tag, String msg, Throwable e) {
        e(e, tag, msg);
    }

    private static String formatString(String msg, Object ... args) {
        // With no arguments String.format is skipped, so a literal percent sign is safe: "50%
        // done" prints unchanged. With arguments, "%d items" and 3 gives "3 items", and a pattern
        // that doesn't fit its arguments throws from String.format.
        if (args.length == 0) {
            return msg;
        } else {
            return String.format(msg, args);
        }
    }
}
