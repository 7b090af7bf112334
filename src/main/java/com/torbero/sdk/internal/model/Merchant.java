/*
 * Holds a merchant's account settings as read from and written to JSON by Gson, and derives
 * display and business values from them. A loaded instance is refreshed in place by
 * updateDataFromServer. That method copies fields from a freshly parsed copy with the same ID,
 * then clears two transient caches, the locale and the amount view config. Both caches are rebuilt
 * lazily from the new currency and country on next use. Status is kept as a raw string and tested
 * against Status enum names ignoring case. Applying registerGsonMerchantTypeAdapters to a
 * GsonBuilder makes the two enum fields map to lowercase JSON strings.
 */
package com.torbero.sdk.internal.model;

import com.torbero.sdk.internal.utils.AmountViewConfig;
import com.torbero.sdk.internal.utils.Logger;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Merchant {
/*------------------------------------------------------------------------------
**  Enums
**------------------------------------------------------------------------------
*/

    public enum RegisterMode {
        /**
         * RegisterMode values travel as lowercase JSON strings such as "simple" and "full" through
         * the adapters in registerGsonMerchantTypeAdapters; isInFullMode tests for FULL.
         */
        SIMPLE,
        FULL
    }

    /**
     * The status field holds a string, not one of these constants; isActive, isUnsupportedCountry
     * and hasStatus compare it to these names ignoring case, so "active" matches ACTIVE.
     */
    public enum Status {
        UNSUPPORTED_COUNTRY,
        INCOMPLETE_SIGN_UP,
        PENDING_REVIEW,
        ACTIVE,
        INACTIVE
    }

    /**
     * getUserUnlockPolicy turns a missing value into ALLOW_ALL; in JSON the names appear
     * lowercased, such as "admin_password".
     */
    public enum UserUnlockPolicy {
        ALLOW_ALL,
        ALWAYS_PASSWORD,
        ADMIN_PASSWORD,
    }

/*------------------------------------------------------------------------------
**  Members
**------------------------------------------------------------------------------
*/

    protected String id;
    protected String name;
    /**
     * Source of the decimal mark, symbol, thousands separator, exponent and format used for amount
     * display; getNewDefaultAmountViewConfig needs it non-null.
     */
    protected Currency currency;
    /**
     * Matched against Locale country codes in getCurrentLocale, so "GB" leads to the en_GB locale.
     */
    protected String country;
    private List<PaymentType> paymentTypes;
    private Date updatedAt;
    private Date createdAt;
    /**
     * Raw status text; see Status for how it is matched.
     */
    private String status;
    private String address;
    private String city;
    private String taxNumber;
    private RegisterMode registerMode;
    private boolean vatRegistered;
    private String phone;
    private List<Acquirer> acquirers;
    /**
     * Seconds after midnight at which the workday begins, so 21600 means 06:00:00;
     * getCurrentWorkdayStart splits it into hours, minutes and seconds.
     */
    private int workdayStart;
    private boolean testMode;
    private UserUnlockPolicy userUnlockPolicy;
    private String countryCode;
    private boolean installmentsEnabled;
    private boolean preauthorizationEnabled;
    private boolean keyedInEnabled;
    private boolean motoEnabled;
    private String onlineRegisterId;

    /**
     * Transient, so Gson and Java serialization skip both; they are lazily built caches that
     * updateDataFromServer resets to null.
     */
    private transient AmountViewConfig cachedAmountViewConfig;
    private transient Locale currentLocale;

/*------------------------------------------------------------------------------
**  Data management
**------------------------------------------------------------------------------
*/

    public void updateDataFromServer(Merchant merchantServerInfo) {
        // accept only same merchant
        if (!getID().equals(merchantServerInfo.getID())) {
            // Rejects a copy belonging to another merchant; this object's ID must be non-null
            // because equals is called on it.
            Logger.e(Logger.TAG_GENERAL, "Trying to update wrong merchant.");
            return;
        }

        // update
        setName(merchantServerInfo.getName());
        // Every field except id and createdAt is overwritten, nulls from the server copy included;
        // lists are assigned by reference, so both objects share them afterwards.
        setTaxNumber(merchantServerInfo.getTaxNumber());
        setCurrency(merchantServerInfo.getCurrency());
        setAddress(merchantServerInfo.getAddress());
        setCity(merchantServerInfo.getCity());
        setCountry(merchantServerInfo.getCountry());
        setCountryCode(merchantServerInfo.getCountryCode());
        setPhone(merchantServerInfo.getPhone());
        setPaymentTypes(merchantServerInfo.getPaymentTypes());
        setAcquirers(merchantServerInfo.getAcquirers());
        setUpdatedAt(merchantServerInfo.getUpdatedAt());
        setStatus(merchantServerInfo.getStatus());
        setVatRegistered(merchantServerInfo.isVatRegistered());
        setWorkdayStart(merchantServerInfo.getWorkdayStart());
        setTestMode(merchantServerInfo.isTestMode());
        setInstallmentsEnabled(merchantServerInfo.isInstallmentsEnabled());
        setPreauthorizationEnabled(merchantServerInfo.isPreauthorizationEnabled());
        // Calling getUserUnlockPolicy on the server copy turns a missing policy into ALLOW_ALL
        // before it is stored here.
        setUserUnlockPolicy(merchantServerInfo.getUserUnlockPolicy());
        setOnlineRegisterId(merchantServerInfo.getOnlineRegisterId());
        setKeyedInEnabled(merchantServerInfo.isKeyedInEnabled());
        setMotoEnabled(merchantServerInfo.isMotoEnabled());
        setRegisterMode(merchantServerInfo.getRegisterMode());

        // cleanup
        currentLocale = null;
        // Both caches depend on the country and currency just replaced; without clearing them,
        // getCurrentLocale and getDefaultAmountViewConfig would keep returning values built from
        // the old data.
        cachedAmountViewConfig = null;

        // updated
        Logger.d(Logger.TAG_GENERAL, "Merchant has been updated.");
    }

/*------------------------------------------------------------------------------
**  Getters
**------------------------------------------------------------------------------
*/

    public String getID() {
        return id;
    }

    public void setID(String value) {
        id = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        name = value;
    }

    public String getTaxNumber() {
        return taxNumber;
    }

    public void setTaxNumber(String value) {
        taxNumber = value;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency value) {
        currency = value;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String value) {
        country = value;
    }

    public List<PaymentType> getPaymentTypes() {
        return paymentTypes;
    }

    public void setPaymentTypes(List<PaymentType> value) {
        paymentTypes = value;
    }

    public PaymentType getPaymentTypeForId(String id) {
        // Linear search returning the first entry whose ID equals the argument, or null if none
        // does; paymentTypes must already be set.
        for (PaymentType pt : paymentTypes) {
            if (pt.getId().equals(id)) {
                return pt;
            }
        }

        return null;
    }

    public PaymentType getPaymentTypeForCode(String code) {
        // Same search as getPaymentTypeForId, but keyed on the payment type code.
        for (PaymentType pt : paymentTypes) {
            if (pt.getCode().equals(code)) {
                return pt;
            }
        }

        return null;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date value) {
        updatedAt = value;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date value) {
        createdAt = value;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String value) {
        countryCode = value;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String value) {
        status = value;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String value) {
        address = value;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String value) {
        city = value;
    }

    public boolean isInFullMode() {
        // Written as FULL.equals(...) so a null register mode yields false.
        return RegisterMode.FULL.equals(registerMode);
    }

    public RegisterMode getRegisterMode() {
        return registerMode;
    }

    public void setRegisterMode(RegisterMode value) {
        registerMode = value;
    }

    public boolean isVatRegistered() {
        return vatRegistered;
    }

    public void setVatRegistered(boolean value) {
        vatRegistered = value;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String value) {
        phone = value;
    }

    public List<Acquirer> getAcquirers() {
        return acquirers;
    }

    public void setAcquirers(List<Acquirer> value) {
        acquirers = value;
    }

    /**
     * Is merchant active.
     */
    public boolean isActive() {
        // Case-insensitive, so "ACTIVE", "active" and "Active" all count; Locale.US keeps
        // lowercasing independent of the device language, and a null status gives false.
        return status != null && status.toLowerCase(Locale.US).equals(Status.ACTIVE.name().toLowerCase(Locale.US));
    }

    /**
     * Returns start of merchant workday.
     */
    public Calendar getCurrentWorkdayStart() {
        // Prepare values
        Calendar now = Calendar.getInstance();
        // The clone keeps today's date and the current time; only hour, minute and second are
        // overwritten below.
        Calendar workdayStartToday = (Calendar)now.clone();

        // construct Calendar for today workday start
        int hh = workdayStart/3600;
        // Example: 3725 seconds gives hh = 1, mm = 125 / 60 = 2 and ss = 5, so today at 01:02:05.
        int mm = (workdayStart%3600)/60;
        int ss = workdayStart%60;

        workdayStartToday.set(Calendar.HOUR_OF_DAY, hh);
        workdayStartToday.set(Calendar.MINUTE, mm);
        workdayStartToday.set(Calendar.SECOND, ss);

        // if current time is before today workday start, set result to be yesterdays workday start
        if (now.before(workdayStartToday)) {
            // Example with workdayStart 21600: at 03:00 the result is yesterday at 06:00:00, and
            // at 09:00 it is today at 06:00:00, so the returned moment is the most recent workday
            // start up to now.
            workdayStartToday.add(Calendar.DAY_OF_MONTH, -1);
        }

        return workdayStartToday;
    }

    public int getWorkdayStart() {
        return workdayStart;
    }

    public void setWorkdayStart(int value) {
        workdayStart = value;
    }

    public boolean isTestMode() {
        return testMode;
    }

    public void setTestMode(boolean value) {
        testMode = value;
    }

    public UserUnlockPolicy getUserUnlockPolicy() {
        // Lazily defaults a missing policy to ALLOW_ALL and stores it, so later calls and
        // updateDataFromServer see the default too.
        if (userUnlockPolicy == null) {
            userUnlockPolicy = UserUnlockPolicy.ALLOW_ALL;
        }

        return userUnlockPolicy;
    }

    public void setUserUnlockPolicy(UserUnlockPolicy value) {
        userUnlockPolicy = value;
    }

    public final boolean isInstallmentsEnabled() {
        return installmentsEnabled;
    }

    public final void setInstallmentsEnabled(boolean value) {
        installmentsEnabled = value;
    }

    public final boolean isPreauthorizationEnabled() {
        return preauthorizationEnabled;
    }

    public final void setPreauthorizationEnabled(boolean value) {
        preauthorizationEnabled = value;
    }

    public final boolean isKeyedInEnabled() {
        return keyedInEnabled;
    }

    public final void setKeyedInEnabled(boolean value) {
        keyedInEnabled = value;
    }

    public final boolean isMotoEnabled() {
        return motoEnabled;
    }

    public final void setMotoEnabled(boolean value) {
        motoEnabled = value;
    }

    public final String getOnlineRegisterId() {
        return onlineRegisterId;
    }

    public final void setOnlineRegisterId(String onlineRegisterId) {
        this.onlineRegisterId = onlineRegisterId;
    }

    public boolean isUnsupportedCountry() {
        return status != null && status.toLowerCase(Locale.US).equals(Status.UNSUPPORTED_COUNTRY.name().toLowerCase(Locale.US));
    }

    public boolean hasStatus(Status status) {
        // Null on either side gives false; otherwise the enum name is compared with the stored
        // text ignoring case.
        return status != null && this.status != null && status.name().toLowerCase(Locale.US).equals(this.status.toLowerCase(Locale.US));
    }

    public boolean acquirerSupportedByMerchant(Acquirer.Type type) {
        // True when at least one acquirer reports the given type.
        return acquirerForType(type) != null;
    }

    public Acquirer acquirerForType(Acquirer.Type type) {
        // A null acquirer list yields null; otherwise the first acquirer in list order that
        // matches the type wins.
        if (getAcquirers() != null) {
            for (Acquirer acq : getAcquirers()) {
                if (acq.isAcquirerType(type)) {
                    return acq;
                }
            }
        }
        return null;
    }

    public char getDecimalSeparator() {
        // Uses only the first character of the currency's decimal mark, so a mark of "." gives
        // '.'; with no currency or no mark it falls back to ','.
        return (currency != null && currency.getDecimalMark() != null) ? currency.getDecimalMark().charAt(0) : ',';
    }

    public String getCurrencySymbol() {
        // Returns an empty string when there is no currency or symbol, so callers can concatenate
        // the result without null checks.
        return (currency != null && currency.getSymbol() != null) ? currency.getSymbol() : "";
    }

    public Locale getCurrentLocale() {
        // The result is cached only when found; if no locale matches, currentLocale stays null and
        // both the search and the warning repeat on every call.
        if (currentLocale == null) {
            // Countries mapped to a specific locale instead of the first one matching the country
            Map<String, String> countryLocales = new HashMap<>();
            // GB is pinned to en_GB so the choice does not depend on which locale with country GB
            // comes first in the available list.
            countryLocales.put("GB", "en_GB");

            // Try to find locale for merchant location
            Locale possibleLocales[] = Locale.getAvailableLocales();

            if (possibleLocales != null && possibleLocales.length > 0) {

                if (countryLocales.containsKey(country)) {
                    String loc = countryLocales.get(country);

                    for (Locale possibleLocale : possibleLocales) {
                        if (loc.equals(possibleLocale.toString())) {
                            currentLocale = possibleLocale;
                            break;
                        }
                    }

                } else {
                    // Picks the first available locale whose country code equals the merchant
                    // country; the JVM's list order decides when several languages share that
                    // country.
                    for (Locale possibleLocale : possibleLocales) {
                        if (country.equals(possibleLocale.getCountry())) {
                            currentLocale = possibleLocale;
                            break;
                        }
                    }
                }

                // Log used locale
                if (currentLocale != null) {
                    Logger.d("Current merchant locale set to " + currentLocale.toString());
                }
            }

            if (currentLocale == null) {
                Logger.w("Locale not found for merchant country " + country);
            }
        }

        return currentLocale;
    }

    public AmountViewConfig getNewDefaultAmountViewConfig() {
        AmountViewConfig config = new AmountViewConfig();
        // Requires a non-null currency; its exponent sets the fraction digits, so an exponent of 2
        // gives two decimals, while the integer digit count is fixed at 5.
        config.decimalFractionDigitCount = currency.getExponent();
        config.integerDigitCount = 5;
        config.thousandsSeparator = '.';
        // The thousands separator ends up as the first character of the currency's own separator.
        config.thousandsSeparator = getCurrency().getThousandsSeparator().charAt(0);
        config.decimalSeparator = getDecimalSeparator();
        config.currencySymbol = getCurrencySymbol();
        config.format = getCurrency().getFormat();
        return config;
    }

    public AmountViewConfig getDefaultAmountViewConfig() {
        // Builds the config once and returns the same instance afterwards, so changes one caller
        // makes to it are seen by later callers until updateDataFromServer clears it.
        if (cachedAmountViewConfig == null) {
            cachedAmountViewConfig = getNewDefaultAmountViewConfig();
        }

        return cachedAmountViewConfig;
    }

    public String getReceiptTemplateFileName() {
        // Example: ID "m42" gives "m42_receipt_template.html".
        return id + "_receipt_template.html";
    }

    @Override
    public String toString() {

        // Needs an ID of at least six characters; ID "abcdef123" with name "Cafe" gives
        // "abcdef_Cafe".
        return id.substring(0, 6) + "_" + name;
    }

    public List<String> getSupportedTerminalNames() {
        // Flattens every acquirer's terminal name components in acquirer order and keeps
        // duplicates; unlike acquirerForType, this expects the acquirer list to be non-null.
        List<String> result = new ArrayList<>();
        for (Acquirer acquirer : getAcquirers()) {
            result.addAll(Arrays.asList(acquirer.getTerminalNameComponents()));
        }
        return result;
    }

/*------------------------------------------------------------------------------
**  Static utils
**------------------------------------------------------------------------------
*/

    public static void registerGsonMerchantTypeAdapters(GsonBuilder builder) {
        // register type adapter for register mode
        builder.registerTypeAdapter(RegisterMode.class, new JsonDeserializer<RegisterMode>() {
            @Override
            public RegisterMode deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                // Uppercases the JSON string before valueOf, so "full" and "FULL" both parse; an
                // unknown name makes valueOf throw IllegalArgumentException.
                return RegisterMode.valueOf(json.getAsString().toUpperCase(Locale.US));
            }
        });
        builder.registerTypeAdapter(RegisterMode.class, new JsonSerializer<RegisterMode>() {
            @Override
            public JsonElement serialize(RegisterMode src, Type typeOfSrc, JsonSerializationContext context) {
                // Writes the lowercase name, so SIMPLE becomes "simple", which the deserializer
                // above reads back.
                return src == null ? null : new JsonPrimitive(src.name().toLowerCase(Locale.US));
            }
        });

        // register type adapter for userUnlockPolicy
        builder.registerTypeAdapter(UserUnlockPolicy.class, new JsonDeserializer<UserUnlockPolicy>() {
            @Override
            public UserUnlockPolicy deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                // Same rule as for RegisterMode: "always_password" parses to ALWAYS_PASSWORD, and
                // unknown text throws.
                return UserUnlockPolicy.valueOf(json.getAsString().toUpperCase(Locale.US));
            }
        });
        builder.registerTypeAdapter(UserUnlockPolicy.class, new JsonSerializer<UserUnlockPolicy>() {
            @Override
            public JsonElement serialize(UserUnlockPolicy src, Type typeOfSrc, JsonSerializationContext context) {
                // Lowercases the name on output, so ADMIN_PASSWORD is written as "admin_password".
                return src == null ? null : new JsonPrimitive(src.name().toLowerCase(Locale.US));
            }
        });
    }

}
