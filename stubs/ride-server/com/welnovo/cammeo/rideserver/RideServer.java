// Stand-in for the ride service's HTTP API (a server that commands drivers' devices, not rebuilt): a plain
// loopback server answering each call of com.welnovo.cammeo.API.API from its inputs and an in-memory store,
// and serving the FAQ and legal pages the app's web view loads, made from that store.
// Drivers and the SMS gateway are not there: their part is played through the public hooks below. With the
// payments-server stand-in as its card processor, it opens an account there for each processor password it
// issues, and stores the cards that the processor posts to CardAdded.
package com.welnovo.cammeo.rideserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.torbero.paymentsserver.PaymentsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public class RideServer {

    /** A ride a driver accepted more than this long ago can no longer be cancelled. */
    private static final long CANCEL_TIMEOUT_MILLIS = 2 * 60 * 1000;
    /** Speed used for every time estimate, in km per minute (30 km/h). */
    private static final double KM_PER_MINUTE = 0.5;
    /** The operator's merchant at the card processor, as the processor describes it. */
    private static final Map<String, Object> MERCHANT = map("id", "cammeo", "country", "BA",
            "currency", map("code", "BAM", "number", 977), "onlineRegisterId", "cammeo-online",
            "paymentTypes", Arrays.asList(map("id", "cammeo-card", "code", "card")));

    static class User {
        String id, first_name, last_name, email, phone_number, google_id, facebook_id;
        boolean active;
        String smsCode, pushId, processorPassword;
        Group lastGroup;
        List<Map<String, Object>> favorites = new ArrayList<>();
    }

    static class ServiceType {
        int id;
        String name;
        double startPrice, pricePerKm, pricePerMinute, priceMin;

        ServiceType(int id, String name, double startPrice, double pricePerKm, double pricePerMinute, double priceMin) {
            this.id = id;
            this.name = name;
            this.startPrice = startPrice;
            this.pricePerKm = pricePerKm;
            this.pricePerMinute = pricePerMinute;
            this.priceMin = priceMin;
        }
    }

    static class Group {
        int id;
        String name, currency, email, phone_number;
        double lat, lng, radiusKm;
        List<ServiceType> serviceTypes = new ArrayList<>();
        Map<Integer, String> cancelReasons = new LinkedHashMap<>();
        Map<String, Object> banner;
    }

    static class Car {
        int servicesTypesId, number;
        String driver, model;
        double lat, lng, bearing;
        boolean busy;
    }

    static class Address {
        int id;
        String street, house_no, city;
        double lat, lng;
    }

    static class Card {
        int id;
        User owner;
        String brand, maskedPan;
        List<User> users = new ArrayList<>();
    }

    static class Ride {
        int id, servicesTypesId;
        User user;
        Group group;
        String status, paymentMethod, voucher;
        Address from;
        List<Address> destinations;
        double price, distance;
        Car car;
        long acceptedAt;
        Date start, end;
        boolean approvalPending;
        String approvalDecision;
    }

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();
    private int lastId = 0;
    private final List<User> users = new ArrayList<>();
    private final List<Group> groups = new ArrayList<>();
    private final List<Car> cars = new ArrayList<>();
    private final List<Address> addresses = new ArrayList<>();
    private final List<Card> cards = new ArrayList<>();
    private final List<Ride> rides = new ArrayList<>();
    private final List<String> pendingShares = new ArrayList<>();
    private final Map<String, Double> vouchers = new HashMap<>();
    private final Map<Integer, Integer> bannerClicks = new HashMap<>();
    private final List<String> sentMessages = new ArrayList<>();
    private PaymentsServer cardProcessor;

    private RideServer(int port) throws IOException {
        seed();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on loopback; port 0 takes any free port. */
    public static RideServer start(int port) throws IOException {
        return new RideServer(port);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    // STORE: one service area with its cars, addresses, prices, cancel reasons and banner

    private void seed() {
        Group group = new Group();
        group.id = 1;
        group.name = "Sarajevo";
        group.currency = "BAM";
        group.email = "support@cammeo.example";
        group.phone_number = "+38733000000";
        group.lat = 43.8563;
        group.lng = 18.4131;
        group.radiusKm = 30;
        group.serviceTypes.add(new ServiceType(1, "Standard", 2.0, 1.0, 0.2, 4.0));
        group.serviceTypes.add(new ServiceType(2, "Comfort", 3.0, 1.4, 0.3, 6.0));
        group.serviceTypes.add(new ServiceType(3, "Baby seat", 3.0, 1.2, 0.25, 5.0));
        group.serviceTypes.add(new ServiceType(5, "Van", 4.0, 1.6, 0.3, 8.0));
        group.cancelReasons.put(1, "Waited too long");
        group.cancelReasons.put(2, "Changed my plans");
        group.cancelReasons.put(3, "Ordered by mistake");
        group.banner = new LinkedHashMap<>();
        group.banner.put("id", 1);
        group.banner.put("banner_url", "banner/1.png");
        group.banner.put("title1", "Cammeo");
        group.banner.put("title2", "Ride with us");
        group.banner.put("click_action_url", "https://example.com/");
        groups.add(group);

        String[][] streets = {
                {"Ferhadija", "12", "43.8590", "18.4244"}, {"Maršala Tita", "5", "43.8581", "18.4165"},
                {"Zmaja od Bosne", "40", "43.8535", "18.3972"}, {"Obala Kulina bana", "1", "43.8574", "18.4290"},
                {"Titova", "30", "43.8587", "18.4195"}, {"Aerodromska", "1", "43.8247", "18.3315"}};
        for (String[] street : streets) {
            Address address = new Address();
            address.id = ++lastId;
            address.street = street[0];
            address.house_no = street[1];
            address.city = group.name;
            address.lat = Double.parseDouble(street[2]);
            address.lng = Double.parseDouble(street[3]);
            addresses.add(address);
        }

        String[] drivers = {"Amir", "Lejla", "Haris", "Selma", "Tarik"};
        int[] types = {1, 2, 1, 3, 5};
        String[] models = {"Dacia Logan", "Renault Talisman", "Dacia Logan", "Dacia Logan", "Renault Trafic"};
        for (int i = 0; i < drivers.length; i++) {
            Car car = new Car();
            car.servicesTypesId = types[i];
            car.number = 100 + i;
            car.driver = drivers[i];
            car.model = models[i];
            car.lat = group.lat + 0.004 * (i - 2);
            car.lng = group.lng + 0.003 * ((i * 7) % 5 - 2);
            car.bearing = i * 72;
            cars.add(car);
        }

        vouchers.put("CAMMEO10", 0.10);
    }

    // HTTP

    private void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath().substring(1);
        byte[] answer;
        String contentType = "application/json; charset=utf-8";
        int status = 200;
        synchronized (this) {
            try {
                if (call.startsWith("banner/") && call.endsWith(".png")) {
                    answer = bannerImage();
                    contentType = "image/png";
                } else if (call.equals("FAQ") || call.equals("LegalInformation")) {
                    String query = exchange.getRequestURI().getRawQuery();
                    String page = page(call, form(query == null ? "" : query));
                    status = page == null ? 404 : 200;
                    answer = (page == null ? "<html><body>Not found</body></html>" : page).getBytes(StandardCharsets.UTF_8);
                    contentType = "text/html; charset=utf-8";
                } else {
                    String body = read(exchange.getRequestBody());
                    Map<String, Object> reply = call.equals("CardAdded")
                            ? cardAdded(JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("payment"))
                            : answer(call, form(body));
                    if (reply == null) {
                        status = 404;
                        reply = reply("unknown-call");
                    }
                    answer = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                status = 500;
                answer = gson.toJson(reply("server-error")).getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, read);
        }
        return body.toString("UTF-8");
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return params;
    }

    /** The FAQ (the service's contacts) or a group's legal information; null for an unknown group. */
    private String page(String call, Map<String, String> p) {
        StringBuilder html = new StringBuilder("<html><body>");
        if (call.equals("FAQ")) {
            html.append("<h1>FAQ</h1><p>Questions about a ride, a card or your account? Contact us:</p>");
            for (Group group : groups) html.append(contacts(group));
        } else {
            Group group = groupById(integer(p, "countries_groups_id"));
            if (group == null) return null;
            html.append("<h1>Legal information</h1>").append(contacts(group));
        }
        return html.append("</body></html>").toString();
    }

    private static String contacts(Group group) {
        return "<p>" + group.name + ": <a href=\"mailto:" + group.email + "\">" + group.email + "</a>, <a href=\"tel:"
                + group.phone_number + "\">" + group.phone_number + "</a></p>";
    }

    private Map<String, Object> answer(String call, Map<String, String> p) {
        User user = userById(p.get("user_id"));
        switch (call) {
            case "CheckIfPhoneNumberExists": {
                User owner = userByPhone(p.get("phone_number"));
                if (owner == null) return reply("invalid-phone_number");
                sendSmsCode(owner);
                Map<String, Object> reply = reply("ok");
                reply.put("user_id", owner.id);
                return reply;
            }
            case "VerifySMSCode":
                if (user == null) return reply("invalid-user_id");
                if (user.smsCode == null || !user.smsCode.equals(p.get("code"))) return reply("invalid-code");
                user.smsCode = null;
                user.active = true;
                return userReply(user);
            case "RegisterUser":
                return registerUser(p);
            case "LogInWithSocial":
                for (User candidate : users) {
                    if (candidate.active && ((!text(p, "google_id").isEmpty() && text(p, "google_id").equals(candidate.google_id))
                            || (!text(p, "facebook_id").isEmpty() && text(p, "facebook_id").equals(candidate.facebook_id)))) {
                        return userReply(candidate);
                    }
                }
                return reply("invalid-social-data");
            case "UpdatePushID":
                if (user == null) return reply("invalid-user_id");
                user.pushId = p.get("push_id");
                return reply("ok");
            case "GetAvailableCars":
                return availableCars(user, number(p, "lat"), number(p, "lng"));
            case "GetAutoComplete":
                return autoComplete(text(p, "query"), number(p, "lat"), number(p, "lng"));
            case "CalculatePrice":
                return calculatePrice(p);
            case "NewService":
                return newService(user, p);
            case "GetServiceStatus":
                return serviceStatus(user);
            case "CancelService":
                return cancelService(user, p);
            case "GetCancelReasons": {
                Group group = groupById(integer(p, "countries_groups_id"));
                List<Map<String, Object>> reasons = new ArrayList<>();
                if (group != null) {
                    for (Map.Entry<Integer, String> reason : group.cancelReasons.entrySet()) {
                        reasons.add(map("id", reason.getKey(), "reason", reason.getValue()));
                    }
                }
                Map<String, Object> reply = reply("ok");
                reply.put("reasons", reasons);
                return reply;
            }
            case "SendCancelReason": {
                Ride ride = rideById(integer(p, "services_id"));
                if (ride == null || ride.user != user || !ride.status.equals("canceled")) return reply("invalid-services_id");
                if (!ride.group.cancelReasons.containsKey(integer(p, "cancel_reasons_id"))) return reply("invalid-cancel_reasons_id");
                return reply("ok");
            }
            case "AcceptUpdateApproval":
            case "DeclineUpdateApproval": {
                Ride ride = rideById(integer(p, "services_id"));
                if (ride == null || ride.user != user || !ride.approvalPending) return reply("invalid-update-approval");
                ride.approvalPending = false;
                ride.approvalDecision = call.startsWith("Accept") ? "accepted" : "declined";
                return reply("ok");
            }
            case "GetServiceArchive":
                return serviceArchive(user);
            case "GetBanner": {
                Group group = groupById(integer(p, "countries_groups_id"));
                Map<String, Object> reply = reply("ok");
                if (group != null && group.banner != null) {
                    Map<String, Object> banner = new LinkedHashMap<>(group.banner);
                    banner.put("banner_url", url() + group.banner.get("banner_url"));
                    reply.put("banner", banner);
                }
                return reply;
            }
            case "LogBannerClick":
                for (Group group : groups) {
                    if (group.banner != null && group.banner.get("id").equals(integer(p, "banner_id"))) {
                        bannerClicks.merge(integer(p, "banner_id"), 1, Integer::sum);
                        return reply("ok");
                    }
                }
                return reply("invalid-banner_id");
            case "GetCityContacts": {
                if (user == null) return reply("invalid-user_id");
                Group group = user.lastGroup != null ? user.lastGroup : groups.get(0);
                Map<String, Object> reply = reply("ok");
                reply.put("email", group.email);
                reply.put("phone_number", group.phone_number);
                reply.put("countries_groups_id", group.id);
                return reply;
            }
            case "SendPraiseAndComplaints":
                if (user == null) return reply("invalid-user_id");
                if (text(p, "message").trim().isEmpty()) return reply("empty-message");
                sentMessages.add(p.get("type") + ": " + p.get("message"));
                return reply("ok");
            case "GetCardProcessorCredentials": {
                if (user == null) return reply("invalid-user_id");
                String username = user.email.isEmpty() ? user.phone_number : user.email;
                if (user.processorPassword == null) {
                    user.processorPassword = randomCode(16);
                    if (cardProcessor != null) cardProcessor.addAccount(username, user.processorPassword, gson.toJson(MERCHANT));
                }
                Map<String, Object> reply = reply("ok");
                reply.put("username", username);
                reply.put("password", user.processorPassword);
                reply.put("processor", "torbeRo");
                return reply;
            }
            case "GetCards":
                if (user == null) return reply("invalid-user_id");
                return cardsReply(user);
            case "CardShare": {
                Card card = cardById(integer(p, "cards_id"));
                if (user == null || card == null || card.owner != user) return reply("invalid-cards_id");
                User target = userByPhone(p.get("phone_number"));
                if (target == null) return reply("invalid-phone_number");
                if (target == user) return reply("users-same");
                pendingShares.add(user.id + "/" + target.id + "/" + card.id);
                return reply("ok");
            }
            case "CardShareAccept": {
                if (text(p, "from_user_id").equals(p.get("user_id"))) return reply("users-same");
                String share = p.get("from_user_id") + "/" + p.get("user_id") + "/" + p.get("cards_id");
                if (user == null || !pendingShares.remove(share)) return reply("invalid-phone_number");
                cardById(integer(p, "cards_id")).users.add(user);
                return cardsReply(user);
            }
            case "GetCardUsers": {
                Card card = cardById(integer(p, "cards_id"));
                if (card == null || (card.owner != user && !card.users.contains(user))) return reply("invalid-cards_id");
                List<Map<String, Object>> cardUsers = new ArrayList<>();
                for (User cardUser : card.users) {
                    cardUsers.add(cardUser(cardUser));
                }
                Map<String, Object> reply = reply("ok");
                reply.put("users", cardUsers);
                return reply;
            }
            default:
                return null;
        }
    }

    // CALLS

    /** The card processor's callback: the vault payment's card becomes a card of the user it names. */
    private Map<String, Object> cardAdded(JsonObject payment) {
        User user = userById(payment.get("externalId").getAsString());
        if (user == null) return reply("invalid-user_id");
        JsonObject card = payment.getAsJsonObject("cardInfo");
        addCard(user.id, card.get("typeName").getAsString(), "**** " + card.get("digits").getAsString());
        return reply("ok");
    }

    private Map<String, Object> registerUser(Map<String, String> p) {
        String phone = text(p, "phone_number");
        if (!phone.matches("\\+[0-9]{8,15}")) return reply("invalid-phone_number");
        if (text(p, "password").length() < 6) return reply("password-under_6_chars");
        for (User existing : users) {
            if (existing.phone_number.equals(phone)
                    || (!text(p, "email").isEmpty() && text(p, "email").equalsIgnoreCase(existing.email))
                    || (!text(p, "google_id").isEmpty() && text(p, "google_id").equals(existing.google_id))
                    || (!text(p, "facebook_id").isEmpty() && text(p, "facebook_id").equals(existing.facebook_id))) {
                return reply("user-exists");
            }
        }
        if (!text(p, "referral").isEmpty() && userByPhone(text(p, "referral")) == null) return reply("invalid-referral");
        User user = newUser(text(p, "first_name"), text(p, "last_name"), text(p, "email"), phone);
        user.google_id = text(p, "google_id");
        user.facebook_id = text(p, "facebook_id");
        sendSmsCode(user);
        return userReply(user);
    }

    private Map<String, Object> availableCars(User user, double lat, double lng) {
        Group group = groupAt(lat, lng);
        if (user != null && group != null) user.lastGroup = group;
        if (group == null) return reply("group-not-found");
        Address nearest = nearestAddress(lat, lng);
        Map<String, Object> reply = reply("ok");
        reply.put("street", nearest.street);
        reply.put("house_no", nearest.house_no);
        reply.put("city", nearest.city);
        List<Map<String, Object>> serviceTypes = new ArrayList<>();
        for (ServiceType type : group.serviceTypes) {
            serviceTypes.add(map("id", type.id, "service_name", type.name));
        }
        reply.put("service_types", serviceTypes);
        List<Map<String, Object>> freeCars = new ArrayList<>();
        for (Car car : cars) {
            if (!car.busy && distance(lat, lng, car.lat, car.lng) <= 5) {
                freeCars.add(map("lat", car.lat, "lng", car.lng, "bearing", car.bearing));
            }
        }
        reply.put("cars", freeCars);
        reply.put("countries_group", map("countries_groups_id", group.id));
        reply.put("currency", group.currency);
        reply.put("refresh_interval", 1000);
        return reply;
    }

    private Map<String, Object> autoComplete(String query, double lat, double lng) {
        List<Address> found = new ArrayList<>();
        for (Address address : addresses) {
            if ((address.street + " " + address.house_no + " " + address.city).toLowerCase(Locale.ROOT)
                    .contains(query.trim().toLowerCase(Locale.ROOT))) {
                found.add(address);
            }
        }
        found.sort(Comparator.comparingDouble(a -> distance(lat, lng, a.lat, a.lng)));
        List<Map<String, Object>> items = new ArrayList<>();
        for (Address address : found.subList(0, Math.min(10, found.size()))) {
            Map<String, Object> item = addressJSON(address);
            item.put("id", address.id);
            item.put("type", "address");
            item.put("display_name", address.street + " " + address.house_no + ", " + address.city);
            item.put("poi_type", 0);
            item.put("lat", address.lat);
            item.put("lng", address.lng);
            items.add(item);
        }
        Map<String, Object> reply = reply("ok");
        reply.put("items", items);
        return reply;
    }

    private Map<String, Object> calculatePrice(Map<String, String> p) {
        Address from = point(number(p, "from_lat"), number(p, "from_lng"));
        List<Address> destinations = destinations(p);
        String refusal = refusal(from, destinations, text(p, "voucher"));
        if (refusal != null) return reply(refusal);
        Group group = groupAt(from.lat, from.lng);
        double km = routeKm(from, destinations);
        List<Map<String, Object>> serviceTypes = new ArrayList<>();
        String eta = "NA";
        for (ServiceType type : group.serviceTypes) {
            double price = price(type, km, null);
            double discounted = price(type, km, text(p, "voucher"));
            String typeEta = eta(type.id, from);
            Map<String, Object> prices = map("price", price, "price_max", round(price * 1.2),
                    "price_is_fix", false, "discount_applied", discounted < price,
                    "price_w_discount", discounted, "price_w_discount_max", round(discounted * 1.2), "eta", typeEta);
            serviceTypes.add(map("id", type.id, "service_name", type.name, "price", prices, "currency", group.currency,
                    "price_min", type.priceMin, "price_per_minute", type.pricePerMinute, "start_price", type.startPrice,
                    "start_trip", type.startPrice, "price_per_km", type.pricePerKm, "pricing_details_available", 1));
            if (!typeEta.equals("NA") && (eta.equals("NA") || Integer.parseInt(typeEta) < Integer.parseInt(eta))) {
                eta = typeEta;
            }
        }
        List<Map<String, Object>> routeAddresses = new ArrayList<>();
        List<String> points = new ArrayList<>();
        Address previous = from;
        routeAddresses.add(routeAddress(from));
        for (Address destination : destinations) {
            routeAddresses.add(routeAddress(destination));
            points.add(encodePolyline(new double[][]{{previous.lat, previous.lng}, {destination.lat, destination.lng}}));
            previous = destination;
        }
        Map<String, Object> reply = reply("ok");
        reply.put("service_types", serviceTypes);
        reply.put("addresses", routeAddresses);
        reply.put("points", points);
        reply.put("eta", eta);
        return reply;
    }

    private Map<String, Object> newService(User user, Map<String, String> p) {
        if (user == null) return reply("invalid-user_id");
        if (activeRide(user) != null) return reply("service-active");
        Address from = point(number(p, "from_lat"), number(p, "from_lng"));
        from.street = text(p, "from_address");
        from.house_no = text(p, "from_house_no");
        from.city = text(p, "from_city");
        List<Address> destinations = destinations(p);
        String refusal = refusal(from, destinations, text(p, "voucher"));
        if (refusal != null) return reply(refusal);
        if ("K".equals(p.get("payment_method")) && !cardsOf(user).contains(cardById(integer(p, "cards_id")))) {
            return reply("invalid-card");
        }
        Group group = groupAt(from.lat, from.lng);
        ServiceType type = group.serviceTypes.get(0);
        for (ServiceType candidate : group.serviceTypes) {
            if (candidate.id == integer(p, "services_types_id")) type = candidate;
        }
        Ride ride = new Ride();
        ride.id = ++lastId;
        ride.user = user;
        ride.group = group;
        ride.servicesTypesId = type.id;
        ride.status = "searching";
        ride.paymentMethod = text(p, "payment_method");
        ride.voucher = text(p, "voucher");
        ride.from = from;
        ride.destinations = destinations;
        ride.distance = routeKm(from, destinations);
        ride.price = price(type, ride.distance, ride.voucher);
        ride.start = new Date();
        rides.add(ride);
        rememberDestination(user, destinations.get(destinations.size() - 1));
        Map<String, Object> reply = reply("ok");
        reply.put("services_id", ride.id);
        return reply;
    }

    private Map<String, Object> serviceStatus(User user) {
        Ride ride = user == null ? null : activeRide(user);
        if (ride == null) return reply("no-active-service");
        Address to = ride.destinations.get(ride.destinations.size() - 1);
        Map<String, Object> service = map("services_id", ride.id, "countries_groups_id", ride.group.id,
                "services_types_id", ride.servicesTypesId, "status", ride.status,
                "from_address", ride.from.street, "from_house_no", ride.from.house_no, "from_city", ride.from.city,
                "to_address", to.street, "to_house_no", to.house_no, "to_city", to.city,
                "payment_method", ride.paymentMethod, "price", ride.price, "currency", ride.group.currency,
                "worker", ride.car == null ? "" : ride.car.driver, "car_model", ride.car == null ? "" : ride.car.model,
                "car_number", ride.car == null ? 0 : ride.car.number);
        Map<String, Object> reply = reply("ok");
        reply.put("service", service);
        reply.put("eta", ride.car == null ? eta(ride.servicesTypesId, ride.from)
                : minutes(distance(ride.car.lat, ride.car.lng, ride.from.lat, ride.from.lng)));
        return reply;
    }

    private Map<String, Object> cancelService(User user, Map<String, String> p) {
        if (user == null) return reply("invalid-user_id");
        Ride ride = rideById(integer(p, "services_id"));
        if (ride == null || ride.user != user || ride != activeRide(user) || ride.group.id != integer(p, "countries_groups_id")) {
            return reply("invalid-services_id");
        }
        if (ride.car != null && System.currentTimeMillis() - ride.acceptedAt > CANCEL_TIMEOUT_MILLIS) {
            return reply("cannot_cancel_after_timeout");
        }
        ride.status = "canceled";
        ride.end = new Date();
        if (ride.car != null) ride.car.busy = false;
        return reply("ok");
    }

    private Map<String, Object> serviceArchive(User user) {
        List<Map<String, Object>> services = new ArrayList<>();
        SimpleDateFormat date = new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT);
        SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.ROOT);
        SimpleDateFormat dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        for (int i = rides.size() - 1; i >= 0; i--) {
            Ride ride = rides.get(i);
            if (ride.user != user || ride.end == null) continue;
            boolean finished = ride.status.equals("finished");
            Address to = ride.destinations.get(ride.destinations.size() - 1);
            Map<String, Object> service = map("services_id", ride.id, "countries_groups_id", ride.group.id,
                    "rated", 0, "finished", finished ? 1 : 0, "price", finished ? ride.price : 0.0,
                    "from_address", ride.from.street, "from_house_no", ride.from.house_no, "from_city", ride.from.city,
                    "to_address", to.street, "to_house_no", to.house_no, "to_city", to.city,
                    "currency", ride.group.currency,
                    "time_service_end", finished ? time.format(ride.end) : "",
                    "time_service_start", time.format(ride.start),
                    "date_service_end", finished ? date.format(ride.end) : "",
                    "datetime_service_end", finished ? dateTime.format(ride.end) : "",
                    "worker", ride.car == null ? "" : ride.car.driver, "corporate_account", 0,
                    "distance", finished ? round(ride.distance) : 0.0, "payment_method", ride.paymentMethod,
                    "static_map_url", "", "datetime_service_start", dateTime.format(ride.start),
                    "car_number", ride.car == null ? 0 : ride.car.number, "rating", 0);
            services.add(service);
        }
        Map<String, Object> reply = reply("ok");
        reply.put("services", services);
        return reply;
    }

    // HOOKS: what the SMS gateway, the drivers, the card vault and the operator's back office do

    /**
     * The back office opens an account at the card processor for each processor password the
     * server issues from now on.
     */
    public synchronized void useCardProcessor(PaymentsServer processor) {
        cardProcessor = processor;
    }

    /** Adds an active (verified) user and returns its id. */
    public synchronized String addUser(String first_name, String last_name, String email, String phone_number) {
        User user = newUser(first_name, last_name, email, phone_number);
        user.active = true;
        return user.id;
    }

    /** The last SMS code sent to this number, or null. */
    public synchronized String smsCode(String phone_number) {
        User user = userByPhone(phone_number);
        return user == null ? null : user.smsCode;
    }

    /** The nearest free car of the ride's service type takes the ride. */
    public synchronized void acceptService(int services_id) {
        acceptService(services_id, 0);
    }

    /** As acceptService, as if the driver had taken it the given minutes ago. */
    public synchronized void acceptService(int services_id, int minutesAgo) {
        Ride ride = rideById(services_id);
        Car car = nearestFreeCar(ride.servicesTypesId, ride.from);
        car.busy = true;
        ride.car = car;
        ride.status = "accepted";
        ride.acceptedAt = System.currentTimeMillis() - minutesAgo * 60_000L;
    }

    /** The driver ends the ride; it moves to the passenger's archive. */
    public synchronized void finishService(int services_id) {
        Ride ride = rideById(services_id);
        ride.status = "finished";
        ride.end = new Date();
        if (ride.car != null) ride.car.busy = false;
    }

    /** The driver asks the passenger to approve a change of the ride. */
    public synchronized void requestUpdateApproval(int services_id) {
        rideById(services_id).approvalPending = true;
    }

    /** The passenger's answer to the last approval request: "accepted", "declined" or null. */
    public synchronized String approvalDecision(int services_id) {
        return rideById(services_id).approvalDecision;
    }

    public synchronized int addCard(String user_id, String card_brand, String card_masked_pan) {
        Card card = new Card();
        card.id = ++lastId;
        card.owner = userById(user_id);
        card.brand = card_brand;
        card.maskedPan = card_masked_pan;
        cards.add(card);
        return card.id;
    }

    public synchronized int bannerClicks(int banner_id) {
        return bannerClicks.getOrDefault(banner_id, 0);
    }

    public synchronized String lastPushId(String user_id) {
        return userById(user_id).pushId;
    }

    public synchronized List<String> sentMessages() {
        return new ArrayList<>(sentMessages);
    }

    // STORE HELPERS

    private User newUser(String first_name, String last_name, String email, String phone_number) {
        User user = new User();
        user.id = String.valueOf(++lastId);
        user.first_name = first_name;
        user.last_name = last_name;
        user.email = email;
        user.phone_number = phone_number;
        users.add(user);
        return user;
    }

    private void sendSmsCode(User user) {
        user.smsCode = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
        System.out.println("ride-server: SMS to " + user.phone_number + ": " + user.smsCode);
    }

    private String randomCode(int length) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < length; i++) {
            code.append(Character.forDigit(random.nextInt(36), 36));
        }
        return code.toString();
    }

    private Map<String, Object> userReply(User user) {
        Map<String, Object> reply = reply("ok");
        reply.put("user", map("id", user.id, "first_name", user.first_name, "last_name", user.last_name,
                "email", user.email, "phone_number", user.phone_number, "active", user.active));
        reply.put("favorites", user.favorites);
        reply.put("cards", cardsJSON(user));
        return reply;
    }

    private Map<String, Object> cardsReply(User user) {
        Map<String, Object> reply = reply("ok");
        reply.put("cards", cardsJSON(user));
        return reply;
    }

    private List<Card> cardsOf(User user) {
        List<Card> result = new ArrayList<>();
        for (Card card : cards) {
            if (card.owner == user || card.users.contains(user)) result.add(card);
        }
        return result;
    }

    private List<Map<String, Object>> cardsJSON(User user) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Card card : cardsOf(user)) {
            List<Map<String, Object>> cardUsers = new ArrayList<>();
            for (User cardUser : card.users) {
                cardUsers.add(cardUser(cardUser));
            }
            result.add(map("id", card.id, "card_brand", card.brand, "card_masked_pan", card.maskedPan,
                    "owner", card.owner == user ? 1 : 0, "card_users", cardUsers));
        }
        return result;
    }

    private static Map<String, Object> cardUser(User user) {
        return map("first_name", user.first_name, "last_name", user.last_name, "phone_number", user.phone_number);
    }

    /** The ride's last destination becomes one of the user's last destinations (favorites). */
    private void rememberDestination(User user, Address destination) {
        for (Map<String, Object> favorite : user.favorites) {
            if (favorite.get("lat").equals(destination.lat) && favorite.get("lng").equals(destination.lng)) return;
        }
        Map<String, Object> favorite = addressJSON(destination);
        favorite.put("id", ++lastId);
        favorite.put("favorite_type", "OTHER");
        favorite.put("lat", destination.lat);
        favorite.put("lng", destination.lng);
        user.favorites.add(0, favorite);
        if (user.favorites.size() > 5) user.favorites.remove(5);
    }

    private User userById(String id) {
        for (User user : users) {
            if (user.id.equals(id)) return user;
        }
        return null;
    }

    private User userByPhone(String phone_number) {
        for (User user : users) {
            if (user.phone_number.equals(phone_number)) return user;
        }
        return null;
    }

    private Group groupById(int id) {
        for (Group group : groups) {
            if (group.id == id) return group;
        }
        return null;
    }

    private Group groupAt(double lat, double lng) {
        for (Group group : groups) {
            if (distance(lat, lng, group.lat, group.lng) <= group.radiusKm) return group;
        }
        return null;
    }

    private Ride rideById(int id) {
        for (Ride ride : rides) {
            if (ride.id == id) return ride;
        }
        return null;
    }

    private Ride activeRide(User user) {
        for (Ride ride : rides) {
            if (ride.user == user && (ride.status.equals("searching") || ride.status.equals("accepted"))) return ride;
        }
        return null;
    }

    private Card cardById(int id) {
        for (Card card : cards) {
            if (card.id == id) return card;
        }
        return null;
    }

    private Address nearestAddress(double lat, double lng) {
        Address nearest = addresses.get(0);
        for (Address address : addresses) {
            if (distance(lat, lng, address.lat, address.lng) < distance(lat, lng, nearest.lat, nearest.lng)) nearest = address;
        }
        return nearest;
    }

    /** A point named after the nearest known address. */
    private Address point(double lat, double lng) {
        Address nearest = nearestAddress(lat, lng);
        Address point = new Address();
        point.street = nearest.street;
        point.house_no = nearest.house_no;
        point.city = nearest.city;
        point.lat = lat;
        point.lng = lng;
        return point;
    }

    private List<Address> destinations(Map<String, String> p) {
        List<Address> result = new ArrayList<>();
        JsonElement parsed = JsonParser.parseString(p.getOrDefault("destinations", "[]").isEmpty() ? "[]" : p.get("destinations"));
        JsonArray array = parsed.isJsonArray() ? parsed.getAsJsonArray() : new JsonArray();
        for (JsonElement element : array) {
            JsonObject json = element.getAsJsonObject();
            Address destination = point(json.get("lat").getAsDouble(), json.get("lng").getAsDouble());
            if (json.has("address")) destination.street = json.get("address").getAsString();
            if (json.has("house_no")) destination.house_no = json.get("house_no").getAsString();
            if (json.has("city")) destination.city = json.get("city").getAsString();
            result.add(destination);
        }
        return result;
    }

    /** Why a ride from here to there cannot be priced or ordered, or null. */
    private String refusal(Address from, List<Address> destinations, String voucher) {
        if (destinations.isEmpty()) return "no-destination";
        if (groupAt(from.lat, from.lng) == null) return "group-not-found";
        if (!voucher.isEmpty() && !vouchers.containsKey(voucher.toUpperCase(Locale.ROOT))) return "invalid-voucher";
        return null;
    }

    private static double routeKm(Address from, List<Address> destinations) {
        double km = 0;
        Address previous = from;
        for (Address destination : destinations) {
            km += distance(previous.lat, previous.lng, destination.lat, destination.lng);
            previous = destination;
        }
        return km;
    }

    private double price(ServiceType type, double km, String voucher) {
        double price = Math.max(type.priceMin, type.startPrice + type.pricePerKm * km + type.pricePerMinute * km / KM_PER_MINUTE);
        if (voucher != null && !voucher.isEmpty()) {
            price = price * (1 - vouchers.getOrDefault(voucher.toUpperCase(Locale.ROOT), 0.0));
        }
        return round(price);
    }

    private Car nearestFreeCar(int servicesTypesId, Address to) {
        Car nearest = null;
        for (Car car : cars) {
            if (!car.busy && car.servicesTypesId == servicesTypesId && (nearest == null
                    || distance(car.lat, car.lng, to.lat, to.lng) < distance(nearest.lat, nearest.lng, to.lat, to.lng))) {
                nearest = car;
            }
        }
        return nearest;
    }

    /** Minutes until the nearest free car of the type reaches the point, "NA" when none is free. */
    private String eta(int servicesTypesId, Address to) {
        Car car = nearestFreeCar(servicesTypesId, to);
        return car == null ? "NA" : minutes(distance(car.lat, car.lng, to.lat, to.lng));
    }

    private static String minutes(double km) {
        return String.valueOf(Math.max(1, Math.round(km / KM_PER_MINUTE)));
    }

    private static Map<String, Object> routeAddress(Address address) {
        Map<String, Object> json = addressJSON(address);
        json.put("geo", map("lat", address.lat, "lng", address.lng));
        return json;
    }

    private static Map<String, Object> addressJSON(Address address) {
        return map("street", address.street, "house_no", address.house_no, "city", address.city);
    }

    /** Great-circle distance in km. */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    /** Google's encoded polyline format, the one the app decodes with PolyUtil.decode. */
    private static String encodePolyline(double[][] points) {
        StringBuilder result = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] point : points) {
            long lat = Math.round(point[0] * 1e5), lng = Math.round(point[1] * 1e5);
            for (long delta : new long[]{lat - lastLat, lng - lastLng}) {
                long value = delta < 0 ? ~(delta << 1) : delta << 1;
                while (value >= 0x20) {
                    result.append((char) ((0x20 | (value & 0x1f)) + 63));
                    value >>= 5;
                }
                result.append((char) (value + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return result.toString();
    }

    /** The banner's image: one solid placeholder. */
    private static byte[] bannerImage() throws IOException {
        BufferedImage image = new BufferedImage(320, 80, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, new Color(0x1E88E5).getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static String text(Map<String, String> p, String key) {
        return p.getOrDefault(key, "");
    }

    private static double number(Map<String, String> p, String key) {
        try {
            return Double.parseDouble(p.get(key));
        } catch (Exception e) {
            return 0;
        }
    }

    private static int integer(Map<String, String> p, String key) {
        return (int) number(p, key);
    }

    private static Map<String, Object> reply(String response) {
        return map("response", response);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
