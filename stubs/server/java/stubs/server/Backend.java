// Stand-in for the app's backend (AppConstants.BASEURL, AppApi via RetroFitService.getService()):
// accounts, profile, addresses, carts, delivery slots, orders, payments, ratings and invoices,
// answered from the stand-in server's state. Answers are HTTP 200 with the outcome in "status"
// ("200" ok, "400" error, "203" force update, "204" no default address); an unknown or expired
// session gets HTTP 201 with status "201".
package stubs.server;

import static stubs.server.StandInServer.integer;
import static stubs.server.StandInServer.map;
import static stubs.server.StandInServer.num;
import static stubs.server.StandInServer.str;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import stubs.server.StandInServer.Req;
import stubs.server.StandInServer.Res;
import stubs.server.State.Cart;
import stubs.server.State.Line;
import stubs.server.State.Mall;
import stubs.server.State.Order;
import stubs.server.State.Product;
import stubs.server.State.User;

final class Backend {
    private final State s;
    private final Req req;
    private final JsonObject body;
    private final String session;

    Backend(State s, Req req) {
        this.s = s;
        this.req = req;
        this.body = req.method.equals("POST") ? req.json() : new JsonObject();
        this.session = req.header("session");
    }

    Res handle() {
        int slash = req.path.lastIndexOf('/');
        String name = req.path.substring(slash + 1);
        if (req.method.equals("GET") && req.path.substring(0, Math.max(slash, 0)).endsWith("/invoice")) return invoice(name);
        if (!req.method.equals("POST")) return null;
        switch (name) {
            case "login": return login();
            case "googleLogin": return googleLogin();
            case "signup": return signup();
            case "resetPassword": return forgotPassword();
            case "verifyOTP": return verifyOtp();
            case "getProfile": return getProfile();
            case "updateProfile": return updateProfile();
            case "logout": return logout();
            case "getAddresses": return getAddresses();
            case "addAddress": return addAddress();
            case "updateAddress": return updateAddress();
            case "removeAddress": return removeAddress();
            case "markDefaultAddress": return markDefaultAddress();
            case "getAddressTypes": return ok("", "details", s.seed.get("addressTypes"));
            case "getCartCount": return getCartCount();
            case "addCartItem": return addCartItem();
            case "getCart": return getCart();
            case "removeItem": return removeItem();
            case "applyCoupon": return applyCoupon();
            case "deleteCart": return deleteCart();
            case "availableDates": return availableDates();
            case "getSlots": return getSlots();
            case "StoreDistance": return storeDistance();
            case "updateSubstituteOption": return updateSubstituteOption();
            case "createOrder": return createOrder();
            case "pay": return pay();
            case "notify": return notifyPayment();
            case "getCurrentOrders": return listOrders(true);
            case "getCompletedOrders": return listOrders(false);
            case "getCurrentOrder": return currentOrder();
            case "getOrderDetails": return orderDetails();
            case "getCompletedOrderDetail": return completedOrder();
            case "customerReorder": return reorder();
            case "cancelCustomerOrder": return cancelOrder();
            case "rateOrder": return rateOrder();
            default: return null;
        }
    }

    // ------------------------------------------------------------------ answers

    private static Res ok(String message, Object... kv) {
        Map<String, Object> m = map("status", "200", "message", message);
        m.putAll(map(kv));
        return Res.json(200, m);
    }

    private static Res fail(String message) {
        return Res.json(200, map("status", "400", "message", message));
    }

    private static Res expired() {
        return Res.json(201, map("status", "201", "message", "Your session has expired. Please sign in again."));
    }

    private User user() {
        return s.expired.contains(session) ? null : s.userOf(session);
    }

    private boolean outdated(String version) {
        return !version.isEmpty() && State.olderThan(version, s.minAppVersion);
    }

    private static Res forceUpdate() {
        return Res.json(200, map("status", "203", "message", "A new version of the app is available. Please update to continue."));
    }

    // ------------------------------------------------------------------ accounts

    private Map<String, Object> shipping(User u) {
        JsonObject a = s.defaultAddress(u);
        return map("current_location", a == null ? "" : str(a, "address1"));
    }

    private double moneySpent(User u) {
        double total = 0;
        for (Order o : s.ordersOf(u.customerID)) if (o.status.equals("completed")) total += o.netAmount() + o.tip;
        return State.round(total);
    }

    private int orderCount(User u) {
        int n = 0;
        for (Order o : s.ordersOf(u.customerID)) if (o.paid) n++;
        return n;
    }

    /** UserModel (login, getProfile). */
    private Map<String, Object> userModel(User u, String session) {
        JsonObject a = s.defaultAddress(u);
        return map("customerID", u.customerID, "distance_saved", 0.0, "latitude", a == null ? null : str(a, "latitude"),
                "longitude", a == null ? null : str(a, "longitude"), "money_spent", moneySpent(u), "user_agent", "",
                "fname", u.fname, "sname", u.sname, "email", u.email, "phone", u.phone, "altPhone", u.altPhone,
                "device_app_version", u.device_app_version, "time_saved", "", "image_url", u.image_url,
                "login_type", u.login_type, "lastLogin", u.lastLogin, "guide_status", "", "order_count", String.valueOf(orderCount(u)),
                "shipping_address_data", shipping(u), "session", session);
    }

    /** UserResponse (signup, googleLogin). */
    private Map<String, Object> userResponse(User u, String session) {
        JsonObject a = s.defaultAddress(u);
        return map("login_type", u.login_type, "shipping_address_data", shipping(u), "email", u.email, "fname", u.fname,
                "guide_status", "", "lastLogin", u.lastLogin, "latitude", a == null ? "" : str(a, "latitude"),
                "longitude", a == null ? "" : str(a, "longitude"), "money_spent", String.valueOf(moneySpent(u)),
                "order_count", String.valueOf(orderCount(u)), "ownRefCode", "", "phone", u.phone, "session", session,
                "sname", u.sname, "usedRefCode", "", "user_agent", "", "image_url", u.image_url, "mobile_image_url", u.image_url,
                "coupon_code", "", "textbefore", "", "fbshare", "", "ref_link", "", "time_saved", "", "distance_saved", "");
    }

    /** A first address taken from the address fields of a login or signup request. */
    private void addressFromRequest(User u) {
        if (!u.addresses.isEmpty() || str(body, "address1").isEmpty()) return;
        JsonObject a = new JsonObject();
        a.addProperty("addressTypeID", 1);
        for (String k : new String[] {"address1", "address2", "suburb", "city", "state", "country", "postcode"})
            a.addProperty(k, str(body, k));
        a.addProperty("latitude", str(body, "lat"));
        a.addProperty("longitude", str(body, "long"));
        State.setDefault(a, true);
        s.addAddress(u, a);
    }

    private Res login() {
        if (outdated(str(body, "device_app_version"))) return forceUpdate();
        User u = s.userByEmail(str(body, "email"));
        if (u == null || u.password == null || !u.password.equals(str(body, "password")))
            return fail("The email address or password you entered is incorrect.");
        String newSession = s.newSession(u);
        u.device_app_version = str(body, "device_app_version");
        addressFromRequest(u);
        s.adoptGuestCart(str(body, "session"), u);
        return ok("Login successful.", "details", userModel(u, newSession));
    }

    private Res googleLogin() {
        if (outdated(str(body, "device_app_version"))) return forceUpdate();
        String googleId = str(body, "google_id"), email = str(body, "email");
        if (googleId.isEmpty() || email.isEmpty()) return fail("Google sign-in failed. Please try again.");
        User u = null;
        for (User candidate : s.users.values()) if (candidate.google_id.equals(googleId)) u = candidate;
        if (u == null) u = s.userByEmail(email);
        if (u == null) {
            u = s.newUser(email);
            String name = str(body, "name").trim();
            int space = name.indexOf(' ');
            u.fname = space < 0 ? name : name.substring(0, space);
            u.sname = space < 0 ? "" : name.substring(space + 1);
            u.login_type = "google";
            u.image_url = str(body, "image_url");
        }
        u.google_id = googleId;
        u.device_app_version = str(body, "device_app_version");
        String newSession = s.newSession(u);
        addressFromRequest(u);
        s.adoptGuestCart(session, u);
        return ok("Login successful.", "details", userResponse(u, newSession));
    }

    private Res signup() {
        if (outdated(str(body, "device_app_version"))) return forceUpdate();
        String email = str(body, "email").trim(), password = str(body, "password");
        if (email.isEmpty() || !email.contains("@")) return fail("Please enter a valid email address.");
        if (password.length() < 6) return fail("Your password must be at least 6 characters long.");
        if (str(body, "firstName").isBlank()) return fail("Please enter your first name.");
        if (s.userByEmail(email) != null) return fail("An account with this email address already exists.");
        User u = s.newUser(email);
        u.password = password;
        u.fname = str(body, "firstName").trim();
        u.sname = str(body, "surname").trim();
        u.phone = str(body, "phone");
        u.altPhone = str(body, "altPhone");
        u.device_app_version = str(body, "device_app_version");
        String newSession = s.newSession(u);
        addressFromRequest(u);
        s.adoptGuestCart(req.header("headers"), u);
        return ok("Your account has been created.", "details", userResponse(u, newSession));
    }

    private Res forgotPassword() {
        User u = s.userByEmail(str(body, "email"));
        if (u == null) return fail("We couldn't find an account with that email address.");
        String code = String.format("%06d", s.random.nextInt(1_000_000));
        s.otps.put(u.email.toLowerCase(), code);
        return ok("We've emailed a reset code to " + u.email + ".");
    }

    private Res verifyOtp() {
        User u = s.userByEmail(str(body, "email"));
        String code = u == null ? null : s.otps.get(u.email.toLowerCase());
        if (code == null || !code.equals(str(body, "otp").trim())) return fail("The code you entered is incorrect.");
        if (str(body, "newPassword").length() < 6) return fail("Your password must be at least 6 characters long.");
        u.password = str(body, "newPassword");
        s.otps.remove(u.email.toLowerCase());
        return ok("Your password has been reset. Please sign in.");
    }

    private Res getProfile() {
        User u = user();
        if (u == null) return expired();
        if (outdated(str(body, "appVersion"))) return forceUpdate();
        JsonObject a = s.defaultAddress(u);
        Map<String, Object> contact = map("altEmail", "", "altPhone", u.altPhone, "device_app_version", u.device_app_version,
                "device_name", "", "device_os", str(body, "deviceOS"), "device_token", "", "email", u.email, "fname", u.fname,
                "guide_status", "", "ownRefCode", "", "phone", u.phone, "sname", u.sname, "usedRefCode", "",
                "completedorderID", lastCompletedOrder(u), "coupon_code", "", "textbefore", "", "fbshare", "", "ref_link", "",
                "distance_saved", "", "time_saved", "");
        return Res.json(200, map("details", map("address", a, "profile", List.of(userModel(u, session))),
                "CustomerAddresses", u.addresses, "contact_detail", contact, "loyaltyCardNumber", u.loyaltyCardNumber,
                "status", a == null ? "204" : "200", "message", a == null ? "Please add a delivery address." : "", "session", ""));
    }

    private int lastCompletedOrder(User u) {
        for (Order o : s.ordersOf(u.customerID)) if (o.status.equals("completed")) return o.ID;
        return 0;
    }

    private Res updateProfile() {
        User u = user();
        if (u == null) return expired();
        if (!str(body, "fname").isBlank()) u.fname = str(body, "fname").trim();
        if (!str(body, "sname").isBlank()) u.sname = str(body, "sname").trim();
        if (!str(body, "phone").isBlank()) u.phone = str(body, "phone").trim();
        String image = str(body, "image_url");
        if (image.startsWith("http")) u.image_url = image;
        else if (!image.isBlank()) {
            String name = "profile-" + u.customerID + "-" + s.token() + ".jpg";
            s.files.put(name, Base64.getMimeDecoder().decode(image.replaceFirst("^data:[^,]*,", "")));
            s.fileTypes.put(name, "image/jpeg");
            u.image_url = "https://" + StandInServer.BACKEND_HOST + "/files/" + name;
        }
        return ok("Your profile has been updated.");
    }

    private Res logout() {
        if (user() == null) return expired();
        s.sessions.remove(session);
        return ok("You have been logged out.");
    }

    // ------------------------------------------------------------------ addresses

    private Res getAddresses() {
        User u = user();
        return u == null ? expired() : ok("", "details", u.addresses);
    }

    private Res addAddress() {
        User u = user();
        if (u == null) return expired();
        if (str(body, "address1").isBlank()) return fail("Please enter your street address.");
        if (num(body, "latitude") == 0 && num(body, "longitude") == 0) return fail("Please choose the address on the map.");
        JsonObject a = body.deepCopy();
        Mall mall = s.nearestMall(num(a, "latitude"), num(a, "longitude"));
        if (mall != null) a.addProperty("mallID", String.valueOf(mall.ID));
        s.addAddress(u, a);
        return ok("Address added successfully.");
    }

    private Res updateAddress() {
        User u = user();
        if (u == null) return expired();
        JsonObject a = s.address(u, integer(body, "addressID"));
        if (a == null) return fail("This address no longer exists.");
        for (Map.Entry<String, JsonElement> e : body.entrySet())
            if (!e.getKey().equals("addressID") && !e.getKey().equalsIgnoreCase("IsDefault")) a.add(e.getKey(), e.getValue());
        if (str(body, "addressType").isEmpty()) a.addProperty("addressType", "");
        s.fillAddressType(a);
        if (State.isDefault(body)) s.makeDefault(u, a);
        return ok("Address updated successfully.");
    }

    private Res removeAddress() {
        User u = user();
        if (u == null) return expired();
        JsonObject a = s.address(u, integer(body, "addressID"));
        if (a == null) return fail("This address no longer exists.");
        u.addresses.remove(a);
        if (State.isDefault(a) && !u.addresses.isEmpty()) s.makeDefault(u, u.addresses.get(0));
        return ok("Address removed.");
    }

    private Res markDefaultAddress() {
        User u = user();
        if (u == null) return expired();
        JsonObject a = s.address(u, integer(body, "addressID"));
        if (a == null) return fail("This address no longer exists.");
        s.makeDefault(u, a);
        return ok("Default address updated.");
    }

    // ------------------------------------------------------------------ carts

    /** The owner key of the cart of this call: "U:id" for a signed-in user, "A:session" for a guest; null if expired. */
    private String owner(String type, String callerSession) {
        if (s.expired.contains(callerSession)) return null;
        if (type.equals("U")) {
            User u = s.userOf(callerSession);
            return u == null ? null : "U:" + u.customerID;
        }
        return callerSession.isEmpty() ? null : "A:" + callerSession;
    }

    /** The cart of calls that name no type: the user's if signed in, else the guest's. */
    private Cart sessionCart(boolean create) {
        User u = user();
        return u != null ? s.cartOf("U:" + u.customerID, create) : s.cartOf("A:" + session, create);
    }

    private Res getCartCount() {
        String owner = owner(str(body, "type"), session);
        if (owner == null) return expired();
        Cart cart = s.cartOf(owner, false);
        return Res.json(200, map("status", "200", "message", "", "count", cart == null ? 0 : cart.lines.size()));
    }

    private Res addCartItem() {
        String owner = owner(str(body, "type"), session);
        if (owner == null) return expired();
        Product p = s.products.get(integer(body, "productID"));
        if (p == null) return Res.json(200, map("status", "400", "message", "This product is no longer available.", "isAvailable", 0));
        int storeID = integer(body, "storeID");
        if (!p.price.containsKey(String.valueOf(storeID))) {
            Mall mall = s.malls.get(integer(body, "mallID"));
            storeID = 0;
            if (mall != null) for (int id : mall.storeIDs) if (p.price.containsKey(String.valueOf(id))) storeID = id;
            if (storeID == 0) return Res.json(200, map("status", "400", "message", p.name + " is not sold in this store.", "isAvailable", 0));
        }
        Cart cart = s.cartOf(owner, true);
        Line line = State.line(cart, p.ID);
        int quantity = integer(body, "quantity");
        if (quantity > 0) {
            int wanted = (line == null ? 0 : line.quantity) + quantity;
            if (wanted > State.stock(p, storeID)) {
                int left = State.stock(p, storeID);
                return Res.json(200, map("status", "400", "isAvailable", 0, "message",
                        left == 0 ? p.name + " is out of stock." : "Sorry, only " + left + " of " + p.name + " left in stock."));
            }
            if (line == null) {
                line = new Line();
                line.productID = p.ID;
                line.storeID = storeID;
                cart.lines.add(line);
            }
            line.quantity = wanted;
        } else if (line == null) {
            return Res.json(200, map("status", "400", "message", "Add " + p.name + " to your cart first.", "isAvailable", 0));
        }
        if (!str(body, "substitute_productID").isEmpty()) {
            Product sub = s.products.get(integer(body, "substitute_productID"));
            if (sub == null) return Res.json(200, map("status", "400", "message", "This substitute is not available.", "isAvailable", 0));
            line.substituteProductID = sub.ID;
            line.substituteQty = Math.max(1, integer(body, "substitute_productQty"));
        }
        if (!str(body, "product_note").isEmpty()) line.note = str(body, "product_note");
        if (!str(body, "substitute_option").isEmpty()) line.substituteOption = str(body, "substitute_option");
        return Res.json(200, map("status", "200", "message", "Added to cart.", "isAvailable", 1));
    }

    private Res getCart() {
        String owner = owner(str(body, "type"), session);
        if (owner == null) return expired();
        Cart cart = s.cartOf(owner, true);
        List<Line> inStock = new ArrayList<>();
        for (Line l : cart.lines) {
            l.quantity = Math.min(l.quantity, State.stock(s.products.get(l.productID), l.storeID));
            if (l.quantity > 0) inStock.add(l);
        }
        cart.lines = inStock;
        return ok("", "details", s.cartModel(cart));
    }

    private Res removeItem() {
        String owner = owner(str(body, "type"), str(body, "customerID"));
        if (owner == null) return expired();
        Cart cart = s.cartOf(owner, false);
        Line line = cart == null ? null : State.line(cart, integer(body, "productID"));
        if (line == null) return fail("This product is not in your cart.");
        line.quantity -= Math.max(1, integer(body, "quantity"));
        if (line.quantity <= 0) cart.lines.remove(line);
        return ok("Removed from cart.");
    }

    private Res applyCoupon() {
        if (s.expired.contains(session)) return expired();
        Cart cart = sessionCart(true);
        JsonObject coupon = s.coupon(str(body, "couponCode"));
        if (coupon == null) return fail("This coupon code is not valid.");
        Map<String, Object> before = s.cartModel(cart);
        String problem = State.couponProblem(coupon, (double) before.get("cart_total"));
        if (problem != null) return fail(problem);
        cart.coupon = str(coupon, "code");
        Map<String, Object> after = s.cartModel(cart);
        return ok("Coupon applied.", "newSubTotal", after.get("net_total"), "discount", after.get("coupon_discount"),
                "freeDelivery", str(coupon, "kind").equals("freeDelivery"));
    }

    private Res deleteCart() {
        String owner = owner(str(body, "type"), session);
        if (owner == null) return expired();
        Cart cart = s.carts.get(integer(body, "cartID"));
        if (cart == null || !cart.owner.equals(owner)) return fail("This cart no longer exists.");
        cart.lines.clear();
        cart.coupon = null;
        return ok("Your cart has been emptied.");
    }

    private Res storeDistance() {
        Cart cart = s.carts.get(integer(body, "cartID"));
        if (cart == null) return fail("This cart no longer exists.");
        cart.distance = num(body, "distance");
        cart.duration = integer(body, "duration");
        return ok("", "details", map("cartID", cart.cartID, "distance", cart.distance, "duration", cart.duration));
    }

    private Res updateSubstituteOption() {
        User u = user();
        if (u == null) return expired();
        u.substitute_option = str(body, "substitute_option");
        return ok("Substitution preference saved.");
    }

    // ------------------------------------------------------------------ delivery slots

    private Mall mallOf(String mallKey, String storeKey) {
        Mall mall = s.malls.get(integer(body, mallKey));
        if (mall == null && storeKey != null) mall = s.mallOfStore(integer(body, storeKey));
        if (mall == null) {
            Cart cart = s.carts.get(integer(body, "cartID"));
            if (cart != null) mall = s.mallOf(cart);
        }
        return mall;
    }

    private Res availableDates() {
        if (s.expired.contains(session)) return expired();
        Mall mall = mallOf("mallID", null);
        return mall == null ? fail("We don't deliver to this area yet.") : ok("", "details", s.availableDates(mall));
    }

    private Res getSlots() {
        if (s.expired.contains(session)) return expired();
        Mall mall = mallOf("mallID", "storeID");
        if (mall == null) return fail("We don't deliver to this area yet.");
        LocalDate date;
        try {
            date = LocalDate.parse(str(body, "date"));
        } catch (RuntimeException e) {
            date = LocalDate.now();
        }
        List<Map<String, Object>> slots = new ArrayList<>();
        for (LocalDateTime start : s.slots(mall, date)) {
            long timestamp = State.epoch(start);
            slots.add(map("timestamp", timestamp, "stream_number", List.of(1), "time_available",
                    (double) (mall.slotCapacity - s.booked(mall, timestamp)), "mall_time", List.of(60.0), "mall", List.of(mall.ID),
                    "delivery_from", State.TIME.format(start), "delivery_to", State.TIME.format(start.plusHours(1))));
        }
        return ok(slots.isEmpty() ? "Sorry, all our timeslots are full for this day." : "", "details", slots);
    }

    // ------------------------------------------------------------------ orders and payment

    private Res createOrder() {
        User u = user();
        if (u == null) return expired();
        Cart cart = s.cartOf("U:" + u.customerID, false);
        if (cart == null || cart.lines.isEmpty()) return fail("Your cart is empty.");
        if (s.defaultAddress(u) == null) return fail("Please add a delivery address.");
        Mall mall = s.mallOf(cart);
        long timeslot = body.has("timeslot") ? body.get("timeslot").getAsLong() : 0;
        LocalDateTime slot = null;
        LocalDate day = Instant.ofEpochSecond(timeslot).atZone(ZoneId.systemDefault()).toLocalDate();
        for (LocalDateTime start : s.slots(mall, day)) if (State.epoch(start) == timeslot) slot = start;
        if (slot == null) return fail("Please choose an available delivery time.");
        for (Line l : cart.lines) {
            Product p = s.products.get(l.productID);
            if (l.quantity > State.stock(p, l.storeID)) return fail("Sorry, " + p.name + " no longer has enough stock.");
        }
        Order order = s.newOrder(u, cart, mall, slot);
        order.tip = integer(body, "tip");
        order.hasChat = integer(body, "hasChat");
        order.allowExpensiveSubs = integer(body, "allowExpensiveSubs");
        order.deliveryInstruction = str(body, "delivery_instruction");
        return Res.json(200, map("orderAmount", State.round(order.netAmount() + order.tip), "orderID", order.ID,
                "status", "200", "message", "Your order has been created."));
    }

    private Order usersOrder(User u) {
        Order o = s.orders.get(integer(body, "orderID"));
        return o != null && o.customerID == u.customerID ? o : null;
    }

    private Res pay() {
        User u = user();
        if (u == null) return expired();
        Order o = usersOrder(u);
        if (o == null) return fail("This order doesn't exist.");
        if (o.paid) return fail("This order has already been paid.");
        o.checkoutID = s.token().toUpperCase() + ".stand-in";
        Map<String, Object> checkout = map("result", map("code", "000.200.100", "description", "successfully created checkout"),
                "buildNumber", "stand-in", "timestamp", Instant.now().toString(), "ndc", o.checkoutID, "id", o.checkoutID,
                "amount", String.format("%.2f", num(body, "orderAmount")));
        return Res.json(200, map("status", "200", "details", checkout));
    }

    private Res notifyPayment() {
        User u = user();
        if (u == null) return expired();
        Order o = usersOrder(u);
        if (o == null || o.checkoutID == null || !o.checkoutID.equals(str(body, "checkoutID")))
            return fail("This payment doesn't match the order.");
        if (!s.paymentsPaid) return fail("Your payment was not completed.");
        o.paid = true;
        Cart cart = s.cartOf("U:" + u.customerID, false);
        if (cart != null) s.carts.remove(cart.cartID);
        return ok("Payment received. Thank you for your order!", "details", map("orderID", o.ID));
    }

    private Res listOrders(boolean current) {
        User u = user();
        if (u == null) return expired();
        List<Map<String, Object>> list = new ArrayList<>();
        for (Order o : s.ordersOf(u.customerID))
            if (o.paid && State.CURRENT.contains(o.status) == current) list.add(s.orderSummary(o));
        int perPage = integer(body, "perPage"), page = Math.max(1, integer(body, "pageNumber"));
        if (perPage > 0) list = list.subList(Math.min(list.size(), (page - 1) * perPage), Math.min(list.size(), page * perPage));
        return ok("", "orders", list);
    }

    private Res currentOrder() {
        User u = user();
        if (u == null) return expired();
        Order o = usersOrder(u);
        return o == null ? fail("This order doesn't exist.") : ok("", "details", s.orderDetails(o));
    }

    private Res orderDetails() {
        User u = user();
        if (u == null) return expired();
        Order o = usersOrder(u);
        return o == null ? fail("This order doesn't exist.") : Res.json(200, s.orderDetails(o));
    }

    private Res completedOrder() {
        User u = user();
        if (u == null) return expired();
        Order o = usersOrder(u);
        return o == null ? fail("This order doesn't exist.") : ok("", "order", s.completedOrder(o));
    }

    private Res reorder() {
        User u = user();
        if (u == null) return expired();
        Order o = usersOrder(u);
        if (o == null) return fail("This order doesn't exist.");
        Mall mall = s.malls.containsKey(integer(body, "mallID")) ? s.malls.get(integer(body, "mallID")) : s.malls.get(o.mallID);
        Cart cart = s.cartOf("U:" + u.customerID, true);
        int added = 0;
        for (Line old : o.lines) {
            Product p = s.products.get(old.productID);
            for (int storeID : mall.storeIDs) {
                if (!p.price.containsKey(String.valueOf(storeID))) continue;
                Line line = State.line(cart, p.ID);
                int have = line == null ? 0 : line.quantity;
                int quantity = Math.min(have + old.quantity, State.stock(p, storeID));
                if (quantity > have) {
                    if (line == null) {
                        line = new Line();
                        line.productID = p.ID;
                        line.storeID = storeID;
                        cart.lines.add(line);
                    }
                    line.quantity = quantity;
                    line.note = old.note;
                    line.substituteProductID = old.substituteProductID;
                    line.substituteQty = old.substituteQty;
                    added++;
                }
                break;
            }
        }
        return added == 0 ? fail("None of the products of this order are in stock.") : ok("The products have been added to your cart.");
    }

    private Res cancelOrder() {
        User u = user();
        if (u == null) return expired();
        Order o = usersOrder(u);
        if (o == null) return fail("This order doesn't exist.");
        if (!o.status.equals("processing")) return fail("This order can no longer be cancelled.");
        o.cancelReason = str(body, "cancelReason");
        s.advanceOrder(o, "cancelled");
        return ok("Your order has been cancelled.");
    }

    private Res rateOrder() {
        User u = user();
        if (u == null) return expired();
        Order o = usersOrder(u);
        if (o == null) return fail("This order doesn't exist.");
        for (String k : new String[] {"shopperRating", "driverRating", "overallRating"})
            if (integer(body, k) < 1 || integer(body, k) > 5) return fail("Please rate from 1 to 5 stars.");
        o.rating = map("shopperRating", integer(body, "shopperRating"), "shopperComment", str(body, "shopperComment"),
                "driverRating", integer(body, "driverRating"), "driverComment", str(body, "driverComment"),
                "overallRating", integer(body, "overallRating"), "overallComment", str(body, "overallComment"),
                "tip", integer(body, "tip"));
        o.tip += integer(body, "tip");
        return ok("Thank you for your rating!");
    }

    // ------------------------------------------------------------------ tax invoice

    /** The invoice of a completed order as a link to its PDF, kept with the uploaded files. */
    private Res invoice(String orderID) {
        User u = s.expired.contains(req.header("Authorization")) ? null : s.userOf(req.header("Authorization"));
        if (u == null) return Res.json(201, map("details", ""));
        Order o = orderID.matches("\\d{1,9}") ? s.orders.get(Integer.parseInt(orderID)) : null;
        if (o == null || o.customerID != u.customerID || !o.status.equals("completed")) return Res.json(404, map("details", ""));
        String name = "invoice-" + o.ID + "-" + s.token() + ".pdf";
        s.files.put(name, invoicePdf(u, o));
        s.fileTypes.put(name, "application/pdf");
        return Res.json(200, map("details", "https://" + StandInServer.BACKEND_HOST + "/files/" + name));
    }

    /** A one-page PDF tax invoice of what was delivered (VAT of 15% included in the prices). */
    private byte[] invoicePdf(User u, Order o) {
        List<String> lines = new ArrayList<>();
        lines.add("TAX INVOICE");
        lines.add("Order #" + o.ID + "    Delivered " + o.deliveryTime);
        lines.add("Customer: " + u.fname + " " + u.sname + " <" + u.email + ">");
        lines.add("Deliver to: " + str(o.address, "address1") + ", " + str(o.address, "city") + " " + str(o.address, "postcode"));
        lines.add("");
        double goods = 0;
        for (Line l : o.lines) {
            Product p = s.products.get(l.productID);
            if (l.supplied > 0) {
                lines.add(String.format("%d x %s @ R%.2f = R%.2f", l.supplied, p.name, l.price, l.price * l.supplied));
                goods += l.price * l.supplied;
            }
            if (l.substituteSupplied > 0) {
                Product sub = s.products.get(l.substituteProductID);
                double price = State.price(sub, l.storeID);
                lines.add(String.format("%d x %s (substitute) @ R%.2f = R%.2f", l.substituteSupplied, sub.name, price, price * l.substituteSupplied));
                goods += price * l.substituteSupplied;
            }
        }
        double total = goods - Math.min(o.discount, goods) + o.deliveryFee + o.serviceFee + o.tip;
        lines.add("");
        lines.add(String.format("Goods: R%.2f", goods));
        lines.add(String.format("Discount: R%.2f", Math.min(o.discount, goods)));
        lines.add(String.format("Delivery fee: R%.2f", o.deliveryFee));
        lines.add(String.format("Service fee: R%.2f", o.serviceFee));
        lines.add(String.format("Tip: R%d", o.tip));
        lines.add(String.format("Total: R%.2f (VAT included: R%.2f)", total, total * 15 / 115));
        StringBuilder text = new StringBuilder("BT /F1 11 Tf 50 800 Td 16 TL\n");
        for (String line : lines)
            text.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '\n");
        text.append("ET\n");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.toString().getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + text + "endstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.toString().getBytes(StandardCharsets.ISO_8859_1).length);
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.toString().getBytes(StandardCharsets.ISO_8859_1).length;
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format("%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
