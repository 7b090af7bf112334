/*
 * Holds one ride as public fields and fills them from a server JSON object in ParseJSON. The
 * parser writes the fields in declaration order and returns the same instance, so a caller can
 * chain it straight after the constructor.
 */
package com.welnovo.cammeo.API.Classes;

import org.json.JSONObject;

/**
 * The passenger's active ride, as ServiceStatusResponse.service carries it. The driver and car
 * fields stay empty while the status is "searching".
 */
public class Service {

    public int services_id, countries_groups_id, services_types_id;
    public String status;
    public String from_address, from_house_no, from_city;
    public String to_address, to_house_no, to_city;
    public String payment_method;
    public double price;
    public String currency;
    public String worker, car_model;
    public int car_number;

    /**
     * Each getter throws on a missing key, and the empty catch ends parsing there. Every field
     * before the failing key is set, and every field after it keeps its default of 0, 0.0 or null.
     * Because worker, car_model and car_number come last, a reply without the driver keys still
     * fills every route, payment and price field.
     */
    public Service ParseJSON(JSONObject data) {
        try {
            this.services_id = data.getInt("services_id");
            this.countries_groups_id = data.getInt("countries_groups_id");
            this.services_types_id = data.getInt("services_types_id");
            this.status = data.getString("status");
            this.from_address = data.getString("from_address");
            this.from_house_no = data.getString("from_house_no");
            this.from_city = data.getString("from_city");
            this.to_address = data.getString("to_address");
            this.to_house_no = data.getString("to_house_no");
            this.to_city = data.getString("to_city");
            this.payment_method = data.getString("payment_method");
            this.price = data.getDouble("price");
            this.currency = data.getString("currency");
            this.worker = data.getString("worker");
            this.car_model = data.getString("car_model");
            this.car_number = data.getInt("car_number");
        } catch (Exception e) {
        }
        return this;
    }
}
