/*
 * Checks that JSON decoded with the payments server's Gson setup gives model objects whose
 * exported form, Parcel round trip and derived locale and amount-view settings match the JSON. One
 * Gson, built once with the date and BigDecimal-as-string adapters, both decodes the test JSON and
 * serialises models for comparison. parcelled writes a model into a new Parcel and reads it back
 * through its CREATOR. A round trip is judged by comparing the Gson JSON of the original and the
 * copy, so a field the Parcel drops or changes shows up as a JSON difference.
 */
package com.torbero.sdk.internal.model;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.torbero.sdk.internal.utils.AmountViewConfig;
import com.torbero.sdk.internal.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.math.BigDecimal;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ModelRulesTest {

    /**
     * Decoding and re-encoding both go through this instance, so the same adapters shape both
     * sides of every JSON comparison.
     */
    private static final Gson GSON = gson();

    /** The payments server's Gson, as ACPrivateAPI.create builds it. */
    private static Gson gson() {
        GsonBuilder builder = new GsonBuilder();
        Utils.registerGsonDateTypeAdapters(builder);
        Utils.registerGsonBigDecimalAsStringAdapters(builder);
        return builder.create();
    }

    /**
     * Writing leaves the data position at the end of the Parcel, so it must be rewound to 0 before
     * createFromParcel. Without that the creator would read from past the written data.
     */
    private static <T extends Parcelable> T parcelled(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    @Test
    public void aPaymentFromTheServerExportsAndSurvivesAParcel() {
        Payment payment = GSON.fromJson("{\"id\":\"p1\",\"amount\":\"12.50\",\"mid\":\"m1\",\"tid\":\"t1\","
                + "\"rrn\":\"r1\",\"status\":\"approved\",\"transactionType\":\"purchase\",\"cvm\":\"on_device\","
                + "\"externalId\":\"x1\",\"refundableAmount\":\"12.50\",\"capturableAmount\":\"0\","
                + "\"createdAt\":\"2020-09-13T12:26:40.000Z\",\"updatedAt\":\"2020-09-13T12:30:00.000Z\","
                + "\"originalPaymentId\":\"p0\",\"transactions\":[{\"processingCode\":\"000000\","
                + "\"approvalCode\":\"A1\"}],\"cardInfo\":{\"cardholderName\":\"ANN LEE\",\"digits\":\"1234\","
                + "\"type\":\"visa\",\"typeName\":\"Visa\"},\"geo\":{\"latitude\":43.5,\"longitude\":16.4},"
                + "\"customer\":{\"fullName\":\"Ann Lee\",\"physicalAddress\":{\"city\":\"Split\"}}}", Payment.class);

        // The JSON carries no currency, so it is passed in here and shows up unchanged in
        // getCurrency.
        com.torbero.sdk.Payment exported = payment.exportPayment("EUR");
        // Several fields are joined into one string so that a single assertion shows every
        // mismatched value together.
        assertEquals("p1 12.50 EUR r1 m1 t1 x1", exported.getId() + " " + exported.getAmount() + " "
                + exported.getCurrency() + " " + exported.getRrn() + " " + exported.getMid() + " " + exported.getTid()
                + " " + exported.getExternalId());
        assertEquals(com.torbero.sdk.Payment.Type.PURCHASE, exported.getType());
        assertEquals(com.torbero.sdk.Payment.Status.APPROVED, exported.getStatus());
        // The server value "on_device" maps to AuthorizationType.DEVICE, and "approved" and
        // "purchase" map to their upper-case enum constants.
        assertEquals(com.torbero.sdk.Payment.AuthorizationType.DEVICE, exported.getAuthorizationType());
        // The processing and authorization codes come from the single entry of the transactions
        // array.
        assertEquals("000000 A1", exported.getProcessingCode() + " " + exported.getAuthorizationCode());
        assertEquals("ANN LEE 1234 visa Visa", exported.getCardholderName() + " " + exported.getCardDigits() + " "
                + exported.getCardType() + " " + exported.getCardTypeName());
        assertEquals(43.5, exported.getGeo().getLatitude(), 0);
        assertEquals(16.4, exported.getGeo().getLongitude(), 0);
        // The createdAt string must parse to exactly 1,600,000,000,000 ms, which checks that the
        // date adapter honours the zone suffix and keeps the milliseconds.
        assertEquals(1_600_000_000_000L, exported.getCreatedAt().getTime());
        assertEquals(new BigDecimal("12.50"), exported.getRefundableAmount());
        // BigDecimal.equals compares scale as well as value. "0" decodes with scale 0 and so
        // equals ZERO, while a value like "0.00" would not.
        assertEquals(BigDecimal.ZERO, exported.getCapturableAmount());

        Payment copy = parcelled(payment, Payment.CREATOR);
        // The two renderings cover nested transactions, card info, geo and customer, so one
        // comparison checks the whole object graph after the Parcel.
        assertEquals(GSON.toJson(payment), GSON.toJson(copy));
        // Exporting the copy shows that createdAt survived the Parcel at millisecond precision.
        assertEquals(1_600_000_000_000L, copy.exportPayment("EUR").getCreatedAt().getTime());
    }

    @Test
    public void aRegisterSurvivesAParcel() {
        Register register = GSON.fromJson("{\"id\":\"r1\",\"index\":3,\"name\":\"Front\",\"outletId\":\"o1\","
                + "\"lastInvoiceIndex\":42,\"cashDrawerSessionsEnabled\":true,"
                + "\"cashDrawerSessionsDefaultAmount\":\"100.50\"}", Register.class);
        Register copy = parcelled(register, Register.CREATOR);
        assertEquals("r1", copy.getId());
        // This covers the int, long-like index, boolean and BigDecimal amount fields of Register
        // after the round trip.
        assertEquals(GSON.toJson(register), GSON.toJson(copy));
    }

    @Test
    public void theMerchantsLocaleAndAmountViewConfigFollowItsCountryAndCurrency() {
        Merchant britain = GSON.fromJson("{\"country\":\"GB\",\"currency\":{\"code\":\"GBP\",\"number\":826,"
                + "\"symbol\":\"£\",\"decimalMark\":\".\",\"thousandsSeparator\":\",\",\"exponent\":2,"
                + "\"format\":\"%s%v\"}}", Merchant.class);
        // The locale is built from the merchant's country "GB", giving "en_GB".
        assertEquals("en_GB", britain.getCurrentLocale().toString());
        AmountViewConfig config = britain.getDefaultAmountViewConfig();
        // The values are expected as follows: exponent 2 gives 2 fraction digits, the separators,
        // symbol and format are copied, and the integer digit count of 5 is absent from the JSON,
        // so it comes from the config itself.
        assertEquals("2 5 , . £ %s%v", config.decimalFractionDigitCount + " " + config.integerDigitCount + " "
                + config.thousandsSeparator + " " + config.decimalSeparator + " " + config.currencySymbol + " "
                + config.format);

        // Without a decimal mark or symbol the comma and no symbol are used.
        Merchant germany = GSON.fromJson("{\"country\":\"DE\",\"currency\":{\"exponent\":0,"
                + "\"thousandsSeparator\":\".\"}}", Merchant.class);
        // Only the country is asserted, because this JSON gives no language to check.
        assertEquals("DE", germany.getCurrentLocale().getCountry());
        // The expected string ends in a space with nothing after it, so the missing symbol becomes
        // an empty string and not null, which would print "null". Exponent 0 gives 0 fraction
        // digits.
        config = germany.getNewDefaultAmountViewConfig();
        assertEquals("0 . , ", config.decimalFractionDigitCount + " " + config.thousandsSeparator + " "
                + config.decimalSeparator + " " + config.currencySymbol);
    }
}
