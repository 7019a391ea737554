// Stand-in server state: the in-memory data of the stand-in servers in stubs/server (users, sessions,
// carts, orders, tracking tasks...), seeded from seed.json, with the shop logic the endpoints share.
package stubs.server;

import static stubs.server.StandInServer.GSON;
import static stubs.server.StandInServer.integer;
import static stubs.server.StandInServer.map;
import static stubs.server.StandInServer.num;
import static stubs.server.StandInServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

final class State {
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final List<String> CURRENT = List.of("processing", "Shopper Started", "Shopping Started",
            "Shopping Completed", "Driver Started", "On the way");

    static final class Hours {
        int day;
        String open;
        String close;
    }

    static final class Mall {
        int ID;
        String name;
        String address;
        double latitude;
        double longitude;
        double radiusKm;
        List<Integer> storeIDs;
        int slotCapacity;
        List<Hours> hours;
    }

    static final class Category {
        int ID;
        String name;
        String imageURL;
        int vendorID;
        Integer parentID;
        Integer requiredVendorID;
    }

    static final class Product {
        int ID;
        String name;
        String slug;
        String description;
        String imageURL;
        String barcode;
        int categoryID;
        int vendorID;
        double regular_price;
        int isDeal;
        boolean alcohol;
        Map<String, Double> price;
        Map<String, Integer> stock;
    }

    static final class User {
        int customerID;
        String email;
        String password;
        String fname = "";
        String sname = "";
        String phone = "";
        String altPhone = "";
        String google_id = "";
        String image_url = "";
        String login_type = "email";
        String loyaltyCardNumber = "";
        String lastLogin = "";
        String device_app_version = "";
        String substitute_option = "";
        List<JsonObject> addresses = new ArrayList<>();
    }

    static final class Line {
        int productID;
        int storeID;
        int quantity;
        String note = "";
        String substituteOption = "";
        int substituteProductID;
        int substituteQty;
        double price;
        int supplied;
        int substituteSupplied;
    }

    static final class Cart {
        int cartID;
        String owner;
        List<Line> lines = new ArrayList<>();
        String coupon;
        double distance;
        int duration;
    }

    static final class Order {
        int ID;
        int customerID;
        int mallID;
        String status = "processing";
        long timeslot;
        LocalDateTime slotStart;
        LocalDateTime slotEnd;
        String deliveryTime = "";
        List<Line> lines = new ArrayList<>();
        double subTotal;
        double deliveryFee;
        double serviceFee;
        double discount;
        int tip;
        String couponCode;
        JsonObject address;
        String deliveryInstruction = "";
        int hasChat;
        int allowExpensiveSubs;
        String substituteOption = "";
        String cancelReason = "";
        Map<String, Object> rating;
        String checkoutID;
        boolean paid;
        String deliveryTaskID = "";
        String shopperName = "";
        String shopperPhone = "";

        double netAmount() {
            return round(subTotal - discount + deliveryFee + serviceFee);
        }
    }

    final JsonObject seed;
    String minAppVersion;
    final Map<Integer, Mall> malls = new LinkedHashMap<>();
    final Map<Integer, JsonObject> stores = new LinkedHashMap<>();
    final Map<Integer, Category> categories = new LinkedHashMap<>();
    final Map<Integer, Product> products = new LinkedHashMap<>();
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Integer> sessions = new HashMap<>();
    final Set<String> expired = new HashSet<>();
    final Map<String, String> otps = new HashMap<>();
    final Map<Integer, Cart> carts = new LinkedHashMap<>();
    final Map<Integer, Order> orders = new LinkedHashMap<>();
    boolean paymentsPaid;
    final Map<String, byte[]> files = new LinkedHashMap<>();
    final Map<String, String> fileTypes = new HashMap<>();
    final List<JsonObject> insightsEvents = new ArrayList<>();
    final List<JsonObject> searchRequests = new ArrayList<>();
    final List<JsonObject> sanity = new ArrayList<>();
    final Map<String, JsonObject> jobs = new LinkedHashMap<>();
    final Map<String, JsonObject> agents = new LinkedHashMap<>();
    final Map<String, String> trackingSessions = new HashMap<>();
    final Map<String, JsonObject> sharing = new LinkedHashMap<>();
    final Random random = new Random();
    private int nextId = 1;
    private int nextOrderId = 1001;
    private int nextJobId = 7101;

    State(JsonObject seed) {
        this.seed = seed;
        minAppVersion = str(seed, "minAppVersion");
        for (Mall m : GSON.<List<Mall>>fromJson(seed.get("malls"), new TypeToken<List<Mall>>() {}.getType())) malls.put(m.ID, m);
        for (JsonElement e : seed.getAsJsonArray("stores")) stores.put(integer(e.getAsJsonObject(), "ID"), e.getAsJsonObject());
        for (Category c : GSON.<List<Category>>fromJson(seed.get("categories"), new TypeToken<List<Category>>() {}.getType())) categories.put(c.ID, c);
        for (Product p : GSON.<List<Product>>fromJson(seed.get("products"), new TypeToken<List<Product>>() {}.getType())) products.put(p.ID, p);
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            User user = GSON.fromJson(u, User.class);
            user.addresses = new ArrayList<>();
            user.customerID = nextId++;
            users.put(user.customerID, user);
            for (JsonElement a : u.getAsJsonArray("addresses")) addAddress(user, a.getAsJsonObject().deepCopy());
        }
        for (JsonElement e : seed.getAsJsonArray("sanity")) sanity.add(e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("agents")) agents.put(str(e.getAsJsonObject(), "fleet_id"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("jobs")) jobs.put(str(e.getAsJsonObject(), "job_id"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("orders")) seedOrder(e.getAsJsonObject());
    }

    private void seedOrder(JsonObject o) {
        User user = userByEmail(str(o, "email"));
        Mall mall = malls.get(integer(o, "mallID"));
        Order order = new Order();
        order.ID = nextOrderId++;
        order.customerID = user.customerID;
        order.mallID = mall.ID;
        LocalDate day = LocalDate.now().plusDays(integer(o, "daysFromNow"));
        order.slotStart = day.atTime(integer(o, "hour"), 0);
        order.slotEnd = order.slotStart.plusHours(1);
        order.timeslot = epoch(order.slotStart);
        for (JsonElement e : o.getAsJsonArray("lines")) {
            JsonObject l = e.getAsJsonObject();
            Line line = new Line();
            line.productID = integer(l, "productID");
            line.storeID = integer(l, "storeID");
            line.quantity = integer(l, "quantity");
            line.substituteProductID = integer(l, "substituteProductID");
            line.substituteQty = integer(l, "substituteQty");
            line.price = price(products.get(line.productID), line.storeID);
            line.supplied = integer(l, "supplied");
            line.substituteSupplied = line.supplied == 0 ? line.substituteQty : 0;
            order.lines.add(line);
        }
        Cart pseudo = new Cart();
        pseudo.lines = order.lines;
        pseudo.owner = "U:" + user.customerID;
        Map<String, Object> totals = cartModel(pseudo);
        order.subTotal = (double) totals.get("cart_total");
        order.deliveryFee = (double) totals.get("delivery_fee");
        order.serviceFee = (double) totals.get("service_fee");
        order.address = defaultAddress(user);
        order.paid = true;
        order.status = str(o, "status");
        if (!order.status.equals("processing")) assignShopper(order);
        if (order.status.equals("completed")) order.deliveryTime = DATE_TIME.format(order.slotEnd.minusMinutes(20));
        orders.put(order.ID, order);
    }

    // ------------------------------------------------------------------ users and sessions

    User userByEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    User userOf(String session) {
        Integer id = sessions.get(session);
        return id == null ? null : users.get(id);
    }

    String newSession(User user) {
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, user.customerID);
        user.lastLogin = DATE_TIME.format(LocalDateTime.now());
        return session;
    }

    User newUser(String email) {
        User user = new User();
        user.customerID = nextId++;
        user.email = email.trim();
        users.put(user.customerID, user);
        return user;
    }

    /** Copies the guest's cart lines into the user's cart, then drops the guest cart. */
    void adoptGuestCart(String guestSession, User user) {
        Cart guest = cartOf("A:" + guestSession, false);
        if (guest == null) return;
        Cart cart = cartOf("U:" + user.customerID, true);
        for (Line l : guest.lines) {
            Line mine = line(cart, l.productID);
            if (mine == null) cart.lines.add(l);
            else mine.quantity = Math.min(mine.quantity + l.quantity, stock(products.get(l.productID), mine.storeID));
        }
        if (cart.coupon == null) cart.coupon = guest.coupon;
        carts.remove(guest.cartID);
    }

    static boolean olderThan(String version, String minimum) {
        String[] a = version.split("\\."), b = minimum.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? digits(a[i]) : 0, y = i < b.length ? digits(b[i]) : 0;
            if (x != y) return x < y;
        }
        return false;
    }

    private static int digits(String s) {
        String d = s.replaceAll("\\D.*", "");
        return d.isEmpty() ? 0 : Integer.parseInt(d);
    }

    // ------------------------------------------------------------------ addresses

    JsonObject defaultAddress(User user) {
        for (JsonObject a : user.addresses) if (isDefault(a)) return a;
        return null;
    }

    /** UserAddress.IsDefault; read under either spelling, since the app's callers write isDefault. */
    static boolean isDefault(JsonObject a) {
        return str(a, "IsDefault").equals("1") || str(a, "isDefault").equals("1");
    }

    static void setDefault(JsonObject a, boolean value) {
        a.addProperty("IsDefault", value ? "1" : "0");
        a.addProperty("isDefault", value ? "1" : "0");
    }

    JsonObject address(User user, int addressID) {
        for (JsonObject a : user.addresses) if (integer(a, "addressID") == addressID) return a;
        return null;
    }

    /** Stores an address as sent, with a new id and its type's name; the first one becomes the default. */
    JsonObject addAddress(User user, JsonObject a) {
        a.addProperty("addressID", nextId++);
        fillAddressType(a);
        user.addresses.add(a);
        if (isDefault(a) || defaultAddress(user) == null) makeDefault(user, a);
        else setDefault(a, false);
        return a;
    }

    void fillAddressType(JsonObject a) {
        if (!str(a, "addressType").isEmpty() && integer(a, "addressTypeID") != 0) return;
        for (JsonElement t : seed.getAsJsonArray("addressTypes")) {
            JsonObject type = t.getAsJsonObject();
            if (integer(type, "ID") == integer(a, "addressTypeID")) a.addProperty("addressType", str(type, "name"));
        }
    }

    void makeDefault(User user, JsonObject chosen) {
        for (JsonObject a : user.addresses) setDefault(a, a == chosen);
        Mall mall = nearestMall(num(chosen, "latitude"), num(chosen, "longitude"));
        if (mall != null) {
            chosen.addProperty("mallID", String.valueOf(mall.ID));
            Cart cart = cartOf("U:" + user.customerID, false);
            if (cart != null) moveCart(cart, mall);
        }
    }

    /** Moves cart lines to the stores of another mall (same vendor), trimmed to that store's stock. */
    void moveCart(Cart cart, Mall mall) {
        List<Line> kept = new ArrayList<>();
        for (Line l : cart.lines) {
            Product p = products.get(l.productID);
            for (int storeID : mall.storeIDs) {
                if (!p.price.containsKey(String.valueOf(storeID))) continue;
                l.storeID = storeID;
                l.quantity = Math.min(l.quantity, stock(p, storeID));
                if (l.quantity > 0) kept.add(l);
                break;
            }
        }
        cart.lines = kept;
    }

    // ------------------------------------------------------------------ malls, stores, catalogue

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371.0 * 2 * Math.asin(Math.sqrt(h));
    }

    /** Minutes by car for a straight-line distance: 1.3 times longer by road, 35 km/h in town. */
    static int drivingMinutes(double km) {
        return (int) Math.ceil(km * 1.3 / 35.0 * 60.0);
    }

    Mall nearestMall(double lat, double lng) {
        Mall best = null;
        double bestKm = Double.MAX_VALUE;
        for (Mall m : malls.values()) {
            double km = distanceKm(lat, lng, m.latitude, m.longitude);
            if (km <= m.radiusKm && km < bestKm) {
                best = m;
                bestKm = km;
            }
        }
        return best;
    }

    Mall mallOfStore(int storeID) {
        JsonObject store = stores.get(storeID);
        return store == null ? null : malls.get(integer(store, "mallID"));
    }

    /** The StoreDetail as the app reads it. */
    JsonObject storeDetail(int storeID) {
        JsonObject detail = stores.get(storeID).deepCopy();
        detail.remove("mallID");
        return detail;
    }

    List<Category> children(int vendorID, Integer parentID) {
        List<Category> list = new ArrayList<>();
        for (Category c : categories.values())
            if (c.vendorID == vendorID && java.util.Objects.equals(c.parentID, parentID)) list.add(c);
        return list;
    }

    /** A category and all below it. */
    Set<Integer> subtree(int categoryID) {
        Set<Integer> ids = new HashSet<>();
        ids.add(categoryID);
        boolean grown = true;
        while (grown) {
            grown = false;
            for (Category c : categories.values())
                if (c.parentID != null && ids.contains(c.parentID) && ids.add(c.ID)) grown = true;
        }
        return ids;
    }

    /** The store's products in a category (and below), in seed order. */
    List<Product> productsIn(int storeID, int categoryID) {
        Set<Integer> ids = subtree(categoryID);
        List<Product> list = new ArrayList<>();
        for (Product p : products.values())
            if (ids.contains(p.categoryID) && p.price.containsKey(String.valueOf(storeID))) list.add(p);
        return list;
    }

    int vendorOf(int storeID) {
        return integer(stores.get(storeID), "vendorID");
    }

    static double price(Product p, int storeID) {
        Double price = p.price.get(String.valueOf(storeID));
        return price == null ? 0 : price;
    }

    static int stock(Product p, int storeID) {
        Integer stock = p.stock.get(String.valueOf(storeID));
        return stock == null ? 0 : stock;
    }

    /** A Product as listed in a store: its price there and its stock as quantity. */
    Map<String, Object> productJson(Product p, int storeID) {
        JsonObject store = stores.get(storeID);
        return map("name", p.name, "slug", p.slug, "imageURL", p.imageURL, "categoryID", String.valueOf(p.categoryID),
                "description", p.description, "productID", String.valueOf(p.ID), "ID", p.ID, "quantity", stock(p, storeID),
                "storeID", storeID, "vendor", store == null ? "" : str(store, "name"), "vendorID", p.vendorID,
                "price", price(p, storeID), "barcode", p.barcode, "isDeal", p.isDeal,
                "regular_price", p.regular_price == 0 ? price(p, storeID) : p.regular_price, "shopID", String.valueOf(storeID));
    }

    // ------------------------------------------------------------------ carts

    Cart cartOf(String owner, boolean create) {
        for (Cart c : carts.values()) if (c.owner.equals(owner)) return c;
        if (!create) return null;
        Cart cart = new Cart();
        cart.cartID = nextId++;
        cart.owner = owner;
        carts.put(cart.cartID, cart);
        return cart;
    }

    static Line line(Cart cart, int productID) {
        for (Line l : cart.lines) if (l.productID == productID) return l;
        return null;
    }

    Mall mallOf(Cart cart) {
        return cart.lines.isEmpty() ? null : mallOfStore(cart.lines.get(0).storeID);
    }

    /** The distance used for per-km fees: set by the app (StoreDistance), else from the default address. */
    double deliveryKm(Cart cart, int storeID) {
        if (cart.distance > 0) return cart.distance;
        if (cart.owner.startsWith("U:")) {
            JsonObject a = defaultAddress(users.get(Integer.parseInt(cart.owner.substring(2))));
            JsonObject store = stores.get(storeID);
            if (a != null) return distanceKm(num(a, "latitude"), num(a, "longitude"), num(store, "latitude"), num(store, "longitude"));
        }
        return 0;
    }

    /** The CartModel: lines with store prices, totals, fees per store, coupon and alcohol notice. */
    Map<String, Object> cartModel(Cart cart) {
        List<Map<String, Object>> lines = new ArrayList<>();
        Map<Integer, Double> perStore = new LinkedHashMap<>();
        double total = 0;
        int dealSavings = 0;
        boolean alcohol = false;
        for (Line l : cart.lines) {
            Product p = products.get(l.productID);
            double price = l.price > 0 ? l.price : price(p, l.storeID);
            Map<String, Object> json = productJson(p, l.storeID);
            json.put("price", price);
            json.put("quantity", l.quantity);
            json.put("orderQuantity", l.quantity);
            json.put("total", round(price * l.quantity));
            json.put("note", l.note);
            if (l.substituteProductID != 0) {
                Product sub = products.get(l.substituteProductID);
                json.put("substituteID", sub.ID);
                json.put("substituteName", sub.name);
                json.put("localSubstituteProductID", String.valueOf(sub.ID));
            }
            lines.add(json);
            total += price * l.quantity;
            perStore.merge(l.storeID, price * l.quantity, Double::sum);
            if (p.isDeal == 1) dealSavings += (int) Math.round((p.regular_price - price) * l.quantity);
            alcohol |= p.alcohol;
        }
        double delivery = 0, service = 0;
        for (Map.Entry<Integer, Double> e : perStore.entrySet()) {
            JsonObject store = stores.get(e.getKey());
            if (str(store, "deliveryChargeType").equals("perKM"))
                delivery += Math.max(num(store, "minDeliveryCharge"), num(store, "perKM") * deliveryKm(cart, e.getKey()));
            else delivery += num(store, "deliveryFee");
            service += Math.min(num(store, "maxServiceCharge"), e.getValue() * num(store, "serviceCharge") / 100.0);
        }
        double discount = 0;
        JsonObject coupon = cart.coupon == null ? null : coupon(cart.coupon);
        if (coupon != null && couponProblem(coupon, total) == null) {
            if (str(coupon, "kind").equals("freeDelivery")) delivery = 0;
            discount = couponDiscount(coupon, total);
        }
        total = round(total);
        delivery = round(delivery);
        service = round(service);
        return map("cartID", cart.cartID, "coupon_discount", discount, "deal_savings", dealSavings,
                "coupon_code", coupon == null ? null : str(coupon, "code"), "hasAlcoholItem", alcohol,
                "alcoholMessage", alcohol ? seed.get("alcoholMessage") : null, "cart_total", total, "delivery_fee", delivery,
                "net_total", round(total - discount + delivery + service), "leave_at_my_door", str(seed, "leaveAtMyDoor"), "service_fee", service,
                "products", lines);
    }

    JsonObject coupon(String code) {
        for (JsonElement e : seed.getAsJsonArray("coupons"))
            if (str(e.getAsJsonObject(), "code").equalsIgnoreCase(code.trim())) return e.getAsJsonObject();
        return null;
    }

    /** Why a coupon can't apply to a basket total, or null. */
    static String couponProblem(JsonObject coupon, double total) {
        if (total <= 0) return "Your cart is empty.";
        if (total < num(coupon, "minSpend"))
            return "This coupon needs a minimum spend of R" + String.format("%.2f", num(coupon, "minSpend")) + ".";
        return null;
    }

    static double couponDiscount(JsonObject coupon, double total) {
        switch (str(coupon, "kind")) {
            case "percent": return round(total * num(coupon, "value") / 100.0);
            case "amount": return Math.min(total, num(coupon, "value"));
            default: return 0;
        }
    }

    static double round(double v) {
        return Math.round(v * 100.0) / 100.0;
    }

    // ------------------------------------------------------------------ delivery days and slots

    static long epoch(LocalDateTime t) {
        return t.atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    Hours hours(Mall mall, LocalDate date) {
        for (Hours h : mall.hours) if (h.day == date.getDayOfWeek().getValue()) return h;
        return null;
    }

    /** Hour-long slots of a day between opening and closing, starting an hour from now at the earliest, not full. */
    List<LocalDateTime> slots(Mall mall, LocalDate date) {
        List<LocalDateTime> list = new ArrayList<>();
        Hours h = hours(mall, date);
        if (h == null) return list;
        LocalDateTime earliest = LocalDateTime.now().plusHours(1);
        for (LocalTime t = LocalTime.parse(h.open); t.isBefore(LocalTime.parse(h.close)); t = t.plusHours(1)) {
            LocalDateTime start = date.atTime(t);
            if (start.isBefore(earliest) || booked(mall, epoch(start)) >= mall.slotCapacity) continue;
            list.add(start);
        }
        return list;
    }

    int booked(Mall mall, long timeslot) {
        int n = 0;
        for (Order o : orders.values())
            if (o.mallID == mall.ID && o.timeslot == timeslot && o.paid && !o.status.equals("cancelled")) n++;
        return n;
    }

    List<Map<String, Object>> availableDates(Mall mall) {
        List<Map<String, Object>> days = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            LocalDate date = LocalDate.now().plusDays(i);
            Hours h = hours(mall, date);
            days.add(map("date", DATE.format(date), "displayDate", "", "is_open", slots(mall, date).isEmpty() ? 0 : 1,
                    "day_of_week", date.getDayOfWeek().getValue(), "start_time", h == null ? "" : h.open + ":00",
                    "end_time", h == null ? "" : h.close + ":00"));
        }
        return days;
    }

    // ------------------------------------------------------------------ orders

    List<Order> ordersOf(int customerID) {
        List<Order> list = new ArrayList<>();
        for (Order o : orders.values()) if (o.customerID == customerID) list.add(o);
        list.sort(Comparator.comparingInt((Order o) -> o.ID).reversed());
        return list;
    }

    Order newOrder(User user, Cart cart, Mall mall, LocalDateTime slot) {
        Map<String, Object> model = cartModel(cart);
        Order order = new Order();
        order.ID = nextOrderId++;
        order.customerID = user.customerID;
        order.mallID = mall.ID;
        order.slotStart = slot;
        order.slotEnd = slot.plusHours(1);
        order.timeslot = epoch(slot);
        for (Line l : cart.lines) l.price = price(products.get(l.productID), l.storeID);
        order.lines = new ArrayList<>(cart.lines);
        order.subTotal = (double) model.get("cart_total");
        order.deliveryFee = (double) model.get("delivery_fee");
        order.serviceFee = (double) model.get("service_fee");
        order.discount = (double) model.get("coupon_discount");
        order.couponCode = cart.coupon;
        order.address = defaultAddress(user).deepCopy();
        order.substituteOption = user.substitute_option;
        orders.put(order.ID, order);
        return order;
    }

    /** An Order as the order lists show it. */
    Map<String, Object> orderSummary(Order o) {
        return map("total", round(o.netAmount() + o.tip), "ID", String.valueOf(o.ID), "status", o.status,
                "date", DATE_TIME.format(o.slotStart), "startTime", TIME.format(o.slotStart), "endTime", TIME.format(o.slotEnd),
                "deliveryTime", o.deliveryTime,
                "whatsAppLink", o.shopperPhone.isEmpty() ? "" : "https://wa.me/" + o.shopperPhone.replaceAll("\\D", ""),
                "enrouteLink", o.deliveryTaskID.isEmpty() ? "" : "https://" + StandInServer.TRACKING_HOST + "/track/" + o.deliveryTaskID,
                "deliveryTaskID", o.deliveryTaskID, "shopperName", o.shopperName, "shopperPhone", o.shopperPhone);
    }

    Map<String, Object> lineJson(Line l) {
        Product p = products.get(l.productID);
        Map<String, Object> json = productJson(p, l.storeID);
        json.put("price", l.price);
        json.put("quantity", l.quantity);
        json.put("orderQuantity", l.quantity);
        json.put("suppliedQuantity", l.supplied);
        json.put("total", round(l.price * l.quantity));
        json.put("note", l.note);
        if (l.substituteProductID != 0) {
            Product sub = products.get(l.substituteProductID);
            double subPrice = price(sub, l.storeID);
            json.put("substitutionID", String.valueOf(sub.ID));
            json.put("substitutionName", sub.name);
            json.put("substitutionImageURL", sub.imageURL);
            json.put("substitutionPrice", subPrice);
            json.put("substitutionQuantity", l.substituteSupplied);
            json.put("substituteID", sub.ID);
            json.put("substituteName", sub.name);
        }
        return json;
    }

    /** OrderDetailsResponse of an order. */
    Map<String, Object> orderDetails(Order o) {
        List<Map<String, Object>> lines = new ArrayList<>();
        for (Line l : o.lines) lines.add(lineJson(l));
        JsonObject a = o.address;
        return map("deliveryCharge", (int) Math.round(o.deliveryFee), "discountAmount", o.discount, "netAmount", o.netAmount(),
                "products", lines, "productsList", lines, "subTotal", o.subTotal, "ID", String.valueOf(o.ID),
                "date", DATE_TIME.format(o.slotStart), "startTime", TIME.format(o.slotStart), "endTime", TIME.format(o.slotEnd), "address1", str(a, "address1"),
                "address2", str(a, "address2"), "city", str(a, "city"), "postalCode", str(a, "postcode"));
    }

    /** CompletedOrder: per store, what was found, out of stock, substituted or partly found. */
    Map<String, Object> completedOrder(Order o) {
        Map<Integer, Map<String, Object>> perStore = new LinkedHashMap<>();
        for (Line l : o.lines) {
            Map<String, Object> d = perStore.computeIfAbsent(l.storeID, k -> map("foundItems", new ArrayList<>(), "foundTotal", 0.0,
                    "outOfStockItems", new ArrayList<>(), "outOfStockTotal", 0.0, "partialItems", new ArrayList<>(), "partialTotal", 0.0,
                    "subTotal", 0.0, "substitutedItems", new ArrayList<>(), "substitutedTotal", 0.0, "vendorCredit", 0.0));
            String section;
            double amount, credit = 0;
            if (l.supplied >= l.quantity) {
                section = "found";
                amount = l.price * l.quantity;
            } else if (l.supplied == 0 && l.substituteSupplied > 0) {
                section = "substituted";
                amount = price(products.get(l.substituteProductID), l.storeID) * l.substituteSupplied;
                credit = l.price * l.quantity - amount;
            } else if (l.supplied == 0) {
                section = "outOfStock";
                credit = l.price * l.quantity;
                amount = 0;
                d.merge("outOfStockTotal", round(credit), (x, y) -> round((double) x + (double) y));
            } else {
                section = "partial";
                amount = l.price * l.supplied;
                credit = l.price * (l.quantity - l.supplied);
            }
            @SuppressWarnings("unchecked")
            List<Object> items = (List<Object>) d.get(section.equals("outOfStock") ? "outOfStockItems" : section + "Items");
            items.add(lineJson(l));
            if (!section.equals("outOfStock")) d.merge(section + "Total", round(amount), (x, y) -> round((double) x + (double) y));
            d.merge("subTotal", round(amount), (x, y) -> round((double) x + (double) y));
            d.merge("vendorCredit", round(Math.max(credit, 0)), (x, y) -> round((double) x + (double) y));
        }
        JsonObject a = o.address;
        String location = String.join(", ", List.of(str(a, "address1"), str(a, "suburb"), str(a, "city"), str(a, "postcode")))
                .replaceAll("(, )+", ", ").replaceAll("^, |, $", "");
        return map("orderDetails", new ArrayList<>(perStore.values()), "orderID", String.valueOf(o.ID), "status", o.status,
                "driver", o.deliveryTaskID.isEmpty() ? "" : str(agentOfJob(o.deliveryTaskID), "fleet_name"), "shopper", o.shopperName,
                "deliveryFrom", TIME.format(o.slotStart), "deliveryTo", TIME.format(o.slotEnd), "date", DATE.format(o.slotStart),
                "deliveryDate", o.deliveryTime, "deliveryLocation", location);
    }

    /** Moves an order to a status, doing what the shop, shopper and driver do on the way. */
    void advanceOrder(Order o, String status) {
        if (o == null) throw new IllegalArgumentException("no such order");
        if (!status.equals("processing") && !status.equals("cancelled")) assignShopper(o);
        if ((status.equals("Driver Started") || status.equals("On the way")) && o.deliveryTaskID.isEmpty()) dispatch(o);
        if (status.equals("completed") && !o.status.equals("completed")) {
            for (Line l : o.lines) {
                Product p = products.get(l.productID);
                l.supplied = Math.min(l.quantity, stock(p, l.storeID));
                p.stock.put(String.valueOf(l.storeID), stock(p, l.storeID) - l.supplied);
                if (l.supplied == 0 && l.substituteProductID != 0) {
                    Product sub = products.get(l.substituteProductID);
                    l.substituteSupplied = Math.min(Math.max(l.substituteQty, 1), stock(sub, l.storeID));
                    sub.stock.put(String.valueOf(l.storeID), stock(sub, l.storeID) - l.substituteSupplied);
                }
            }
            o.deliveryTime = DATE_TIME.format(LocalDateTime.now());
            if (!o.deliveryTaskID.isEmpty()) jobs.get(o.deliveryTaskID).addProperty("job_status", 2);
        }
        o.status = status;
    }

    void assignShopper(Order o) {
        if (!o.shopperName.isEmpty()) return;
        JsonArray shoppers = seed.getAsJsonArray("shoppers");
        JsonObject shopper = shoppers.get(o.ID % shoppers.size()).getAsJsonObject();
        o.shopperName = str(shopper, "name");
        o.shopperPhone = str(shopper, "phone");
    }

    /** Creates the delivery task of an order: pickup at the store, drop-off at the address, the mall's driver. */
    void dispatch(Order o) {
        JsonObject agent = null;
        for (JsonObject a : agents.values()) if (integer(a, "mallID") == o.mallID) agent = a;
        JsonObject store = stores.get(o.lines.get(0).storeID);
        Mall mall = malls.get(o.mallID);
        JsonObject job = new JsonObject();
        String id = String.valueOf(nextJobId++);
        job.addProperty("job_id", Integer.parseInt(id));
        job.addProperty("job_status", 1);
        job.addProperty("job_type", 1);
        job.addProperty("fleet_id", integer(agent, "fleet_id"));
        job.addProperty("job_latitude", str(o.address, "latitude"));
        job.addProperty("job_longitude", str(o.address, "longitude"));
        job.addProperty("job_address", str(o.address, "address1") + ", " + str(o.address, "city"));
        job.addProperty("job_pickup_latitude", str(store, "latitude"));
        job.addProperty("job_pickup_longitude", str(store, "longitude"));
        job.addProperty("job_pickup_address", mall.name);
        jobs.put(id, job);
        o.deliveryTaskID = id;
    }

    JsonObject agentOfJob(String jobID) {
        JsonObject job = jobs.get(jobID);
        return job == null ? null : agents.get(str(job, "fleet_id"));
    }

    /** A tracking session id, or an upload name. */
    String token() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(Instant.now().toEpochMilli());
    }
}
