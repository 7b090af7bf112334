/*
 * Routes log messages, by numeric tag and severity, to two sinks: Android logcat under an "AC-"
 * prefixed tag, and an SLF4J logger whose name starts with the prefix set by setLoggerData. Each
 * tagged level method compares its severity with the per-tag minimums in outputLevels, column 1
 * for logcat and column 3 for SLF4J, and writes to each sink whose minimum it reaches. The
 * untagged deprecated methods forward to the tagged ones with TAG_GENERAL. With the table as
 * shown, logcat's minimum is NONE for every tag, so nothing reaches logcat and only e and ex reach
 * SLF4J.
 */
package com.torbero.sdk.internal.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;

import org.slf4j.LoggerFactory;

public class Logger {

    /********** NOTE do not change the numbers below **********/
    private static final int VERBOSE = 1;
    /**
     * Levels are compared with >= against outputLevels, so their ascending order lets a higher
     * minimum filter out lower severities. NONE sits above every real level, which turns a sink
     * off.
     */
    private static final int DEBUG = 2;
    private static final int INFO = 3;
    private static final int WARNING = 4;
    private static final int ERROR = 5;
    private static final int NONE = 6;

    /********** Tag definition **********/
    public static final int TAG_GENERAL = 0;
    /**
     * Tags index the rows of outputLevels, so a value outside 0 to 5 throws
     * ArrayIndexOutOfBoundsException in every tagged logging method.
     */
    public static final int TAG_PRINT = 1;
    public static final int TAG_SYNC = 2;
    public static final int TAG_DB = 3;
    public static final int TAG_PAYMENT = 4;
    public static final int TAG_UI = 5;

    /********** Internal configuration **********/
    private static final String SCREEN_TAG = "AC-"; //Prefix for logcat tags
    /**
     * Until setLoggerData runs, SLF4J logger names start with this prefix, for example "-:General"
     * for TAG_GENERAL.
     */
    private static String mLoggerData = "-:"; //Refers to the server
    /**
     * Columns 0 and 2 of each outputLevels row are not read by any logging method here.
     */
    private static final int mScreenIndex = 1;
    private static final int mServerIndex = 3;

    //Print log temporal storage
    private static String LAST_PRINT_BITMAP_NAME = "last_print.png";

    /********** Log file (for debug) **********/
    public static void logFile(File file) {
        return;
    }

    /********** Store Print Bitmap (for debug) **********/
    public static void dumpBitmap(Context ctx, Bitmap bitmap) {
        return;
    }

    public static Bitmap loadBitmap(Context ctx) {
        return null;
    }

    /********** Pop up Alert (for debug) **********/
    public static void alert(Context ctx, CharSequence text) {
        return;
    }

    /********** Configuration **********/
    /**
     * Minimum output level per tag.
     * Index mScreenIndex is the minimum level written to logcat,
     * index mServerIndex the minimum level sent to the server logger.
     * NONE disables the output.
     */
    private static final int[][] outputLevels =
                new int[][]{{VERBOSE, NONE, NONE, ERROR},       //TAG_GENERAL
                                        {VERBOSE, NONE, NONE, ERROR},       //TAG_PRINT
                                        {VERBOSE, NONE, NONE, ERROR},       //TAG_SYNC
                                        {VERBOSE, NONE, NONE, ERROR},       //TAG_DB
                                        {VERBOSE, NONE, NONE, ERROR},       //TAG_PAYMENT
                                        {VERBOSE, NONE, NONE, ERROR}};      //TAG_UI

    /********** Logging methods - local with no tag **********/
    @Deprecated
    public static void ex(String tag, Throwable e) {
        ex(TAG_GENERAL, tag, e);
    }

    @Deprecated
    public static void e(String msg) {
        e(TAG_GENERAL, msg);
    }

    @Deprecated
    public static void w(String msg) {
        w(TAG_GENERAL, msg);
    }

    @Deprecated
    public static void i(String msg) {
        i(TAG_GENERAL, msg);
    }

    @Deprecated
    public static void d(String msg) {
        d(TAG_GENERAL, msg);
    }

    @Deprecated
    public static void v(String msg) {
        v(TAG_GENERAL, msg);
    }

    /********** Logging methods - local with tag **********/
    public static void e(int tag, String msg) {
        if (msg == null) return;
        // Example: ERROR is 5 and the logcat minimum is NONE (6), so 5 >= 6 fails and logcat is
        // skipped. The server minimum is ERROR, so 5 >= 5 passes and the message goes to SLF4J.
        if (ERROR >= outputLevels[tag][mScreenIndex])
            Log.e(getTag(SCREEN_TAG, tag), msg);
        if (ERROR >= outputLevels[tag][mServerIndex])
            LoggerFactory.getLogger(getTag(mLoggerData, tag)).error(msg);

    }

    public static void ex(int tag, String msg, Throwable e) {
        // A null message or a null throwable drops the whole call, so a throwable cannot be logged
        // without a message.
        if (msg == null || e == null) return;
        if (ERROR >= outputLevels[tag][mScreenIndex]) {
            Log.e(getTag(SCREEN_TAG, tag), msg);
            // The stack trace goes to standard error, not through Log under the tag.
            e.printStackTrace();
        }
        if (ERROR >= outputLevels[tag][mServerIndex])
            LoggerFactory.getLogger(getTag(mLoggerData, tag)).error(msg, e);
    }

    public static void w(int tag, String msg) {
        if (msg == null) return;
        if (WARNING >= outputLevels[tag][mScreenIndex])
            Log.w(getTag(SCREEN_TAG, tag), msg);
        if (WARNING >= outputLevels[tag][mServerIndex])
            LoggerFactory.getLogger(getTag(mLoggerData, tag)).warn(msg);
    }

    public static void i(int tag, String msg) {
        if (msg == null) return;
        if (INFO >= outputLevels[tag][mScreenIndex])
            Log.i(getTag(SCREEN_TAG, tag), msg);
        if (INFO >= outputLevels[tag][mServerIndex])
            LoggerFactory.getLogger(getTag(mLoggerData, tag)).info(msg);
    }

    public static void d(int tag, String msg) {
        if (msg == null) return;
        if (DEBUG >= outputLevels[tag][mScreenIndex])
            Log.d(getTag(SCREEN_TAG, tag), msg);
        if (DEBUG >= outputLevels[tag][mServerIndex])
            LoggerFactory.getLogger(getTag(mLoggerData, tag)).debug(msg);
    }

    public static void v(int tag, String msg) {
        if (msg == null)  return;
        if (VERBOSE >= outputLevels[tag][mScreenIndex])
            Log.v(getTag(SCREEN_TAG, tag), msg);
        // VERBOSE maps to SLF4J trace, because SLF4J has no verbose level.
        if (VERBOSE >= outputLevels[tag][mServerIndex])
            LoggerFactory.getLogger(getTag(mLoggerData, tag)).trace(msg);
    }

    /**
     * Builds a sink-specific name by appending the tag's label to the given prefix; for example,
     * SCREEN_TAG with TAG_SYNC gives "AC-Sync". Any tag not listed gets "?".
     */
    private static String getTag(String append, int tag) {
        switch(tag) {
            case TAG_GENERAL:
                append += "General";
                break;
            case TAG_PRINT:
                append += "Print";
                break;
            case TAG_SYNC:
                append += "Sync";
                break;
            case TAG_DB:
                append += "Db";
                break;
            case TAG_PAYMENT:
                append += "Pay";
                break;
            case TAG_UI:
                append += "UI";
                break;
            default:
                append += "?";
        }
        return append;
    }

    /**
     * A null fullName throws NullPointerException at the length check. The prefix is static, so it
     * applies to every later SLF4J call from any caller.
     */
    public static void setLoggerData(String fullName, String macAddress) {
        //Server logger prefix: mac address, "/", first 15 characters of the name, ":"
        mLoggerData = macAddress + "/";

        // Example: macAddress "m1" and a 20-character name give "m1/", then the first 15
        // characters, then ":". Logger names then become that prefix followed by the tag label.
        if (fullName.length() > 15)
            mLoggerData += fullName.substring(0, 15);
        else
            mLoggerData += fullName;

        mLoggerData += ":";
    }
}
