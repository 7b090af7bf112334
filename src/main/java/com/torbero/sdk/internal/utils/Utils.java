/*
 * Collects stateless static helpers for the SDK's thread checks, log text and conversion of server
 * data. Dates go to and from one ISO 8601 pattern in UTC, and each call builds its formatter
 * through apiDateFormat. The Gson adapters registered here reuse those same two methods, so JSON
 * dates and hand-formatted dates agree. Amounts move between BigDecimal and exact decimal text.
 */
package com.torbero.sdk.internal.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers shared by the SDK.
 */
public class Utils {

    /**
     * The payments server's date form, ISO 8601 in UTC, for example 2020-05-01T12:30:00.000Z.
     */
    private static final String API_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

    private Utils() {
    }

    public static void verifyMainThread() {
        // Compares loopers, so a background thread with a looper of its own still fails the check.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Must be called on the main thread, not on " + Thread.currentThread().getName());
        }
    }

    public static String dumpCurrentNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active, which the message shows as none.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return "Network: " + (networkInfo != null ? networkInfo.toString() : "none");
    }

    public static boolean isValidString(String value) {
        return !TextUtils.isEmpty(value);
    }

    private static SimpleDateFormat apiDateFormat() {
        // A new formatter on each call, because SimpleDateFormat is not thread safe; Locale.US
        // keeps the digits ASCII whatever the device locale.
        SimpleDateFormat format = new SimpleDateFormat(API_DATE_FORMAT, Locale.US);
        // In UTC the XXX zone field prints as Z, as in the example above.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String serializeDateToAPIFormat(Date date) {
        return apiDateFormat().format(date);
    }

    /**
     * Null when the text is not in the API form.
     */
    public static Date parseAPIDateString(String date) {
        try {
            // parse reads from the start and ignores trailing text, so extra characters after a
            // valid date still parse, and an offset such as +02:00 is converted to the same
            // instant.
            return apiDateFormat().parse(date);
        } catch (ParseException e) {
            Logger.w("Not an API date: " + date);
            return null;
        }
    }

    public static void registerGsonDateTypeAdapters(GsonBuilder builder) {
        builder.registerTypeAdapter(Date.class, new JsonSerializer<Date>() {
            @Override
            public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
                return new JsonPrimitive(serializeDateToAPIFormat(src));
            }
        });
        builder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
            @Override
            public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                // A malformed date gives null rather than an exception, so the field is left null.
                return parseAPIDateString(json.getAsString());
            }
        });
    }

    /**
     * Amounts travel as JSON strings, so no precision is lost to a floating point number.
     */
    public static void registerGsonBigDecimalAsStringAdapters(GsonBuilder builder) {
        builder.registerTypeAdapter(BigDecimal.class, new JsonSerializer<BigDecimal>() {
            @Override
            public JsonElement serialize(BigDecimal src, Type typeOfSrc, JsonSerializationContext context) {
                // toPlainString avoids exponent form: 1E+3 is sent as "1000".
                return new JsonPrimitive(src.toPlainString());
            }
        });
        builder.registerTypeAdapter(BigDecimal.class, new JsonDeserializer<BigDecimal>() {
            @Override
            public BigDecimal deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                // getAsString also accepts a JSON number, so both 12.50 and "12.50" give a
                // BigDecimal of scale 2; text that is not a number throws NumberFormatException
                // from here.
                return new BigDecimal(json.getAsString());
            }
        });
    }
}
