// Stands in for the office's web server, which cannot be had here: a small working replacement on the JDK's HttpServer.
// It answers the app's /api/... form POSTs with JSON computed from data held in memory (loaded at start from seed.json
// beside it) and serves /UserFiles/<name> from the UserFiles folder beside the seed. Loopback only; logs to stdout.
package officeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.UTF_8;

public class OfficeServer {
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy/MM/dd");
    static final String DATE = "تاریخ ثبت فایل", ADDRESS = "آدرس دقیق", PRIVATE = "فایل شخصی و غیرقابل مشاهده برای دیگران";
    static final int PAGE = 10;
    static final List<String> PROFILE = List.of("namefamily", "modiryamoshaver", "mobile2", "mobile3", "mobile4", "phone1", "phone2", "email", "site", "shahr", "address");
    static final List<String> CUSTOMER = List.of("namefamily_moshtari", "mobile_moshtari", "shahr_moshtari", "mantaghe_moshtari", "azmetraj", "tametraj",
            "aztedadotagh", "tatedadotagh", "azttabaghe", "tattabaghe", "azomrebana", "taomrebana", "azgheymatkol", "tagheymatkol", "azrahn", "tarahn",
            "azejare", "taejare", "asansor", "parking", "anbari", "shakhsi", "sanaddar", "faghatrahn", "noedarkhast", "address", "jahat", "mogheyat");
    /** The file-list filter names and the customer fields that hold the same wish. */
    static final Map<String, String> WISHES = Map.ofEntries(Map.entry("ostan", "shahr_moshtari"), Map.entry("shahr", "mantaghe_moshtari"),
            Map.entry("metrajaz", "azmetraj"), Map.entry("metrajta", "tametraj"), Map.entry("otaghaz", "aztedadotagh"), Map.entry("otaghta", "tatedadotagh"),
            Map.entry("tabagheaz", "azttabaghe"), Map.entry("tabagheta", "tattabaghe"), Map.entry("omrebanaaz", "azomrebana"), Map.entry("omrebanata", "taomrebana"),
            Map.entry("rahnaz", "azrahn"), Map.entry("rahnta", "tarahn"), Map.entry("ejareaz", "azejare"), Map.entry("ejareta", "taejare"),
            Map.entry("gheymatkolaz", "azgheymatkol"), Map.entry("gheymatkolta", "tagheymatkol"));
    static final Set<String> OPEN = Set.of("recivecode", "loginwithcode", "loginwithuserpass", "getsetting", "post", "caffebazar_callback");

    interface Api { JSONObject call(Who w, Req r) throws Exception; }

    /** The form of a request (every value of each field, in order) and the Host it was sent to. */
    record Req(Map<String, List<String>> form, String host) {
        String p(String k) { return form.getOrDefault(k, List.of("")).get(0); }
        String last(String k) { List<String> v = form.getOrDefault(k, List.of("")); return v.get(v.size() - 1); }
    }

    /** A checked caller: an office's admin (adviser null) or one of its advisers. */
    record Who(JSONObject office, JSONObject adviser) {
        int id() { return office.optInt("id"); }
        int moshaver() { return adviser == null ? 0 : adviser.optInt("id"); }
        String key() { return adviser == null ? "a" + id() : "m" + moshaver(); }
        JSONObject person() { return adviser == null ? office : adviser; }
        boolean credit() { return OfficeServer.credit(person().optString("etebar")); }
        boolean may(String right) { return adviser == null || adviser.optString("dasresiha").contains(right); }
    }

    private final HttpServer http;
    private final Path dir;
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Random random = new Random();
    private final List<JSONObject> offices, advisers, zoonkanshahr, zoonkans, files, customers, bookmarks, reports, posts, basteha;
    private final List<JSONObject> payments = new ArrayList<>();
    private final JSONArray settings, locations;
    private final Map<String, Api> calls = new HashMap<>();
    private final Set<String> adviserToo = Set.of("loadzoonkanshahr", "loadzoonkanha", "addzoonkan", "editzoonkan", "removezoonkan", "loadfiles_2022",
            "search", "bookmark", "removefile", "gozareshfile", "addfile", "editfile", "loadmoshtari", "removemoshtari", "addmoshtari", "findmoshtari",
            "loadmoshtariinfile", "loadfilesMoshtari_2022", "profile");

    public static OfficeServer start(int port) {
        try {
            return new OfficeServer(Paths.get(System.getProperty("melkyabikaraj.seed", "stubs/server/seed.json")), port);
        } catch (Exception e) {
            throw new IllegalStateException("office server did not start", e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public String url() { return "http://127.0.0.1:" + port(); }

    /** The last login code sent to this mobile, or null. */
    public String lastCode(String mobile) { return codes.get(mobile); }

    public void stop() { http.stop(0); }

    private OfficeServer(Path seedFile, int port) throws Exception {
        dir = seedFile.toAbsolutePath().getParent();
        JSONObject seed = new JSONObject(Files.readString(seedFile));
        offices = list(seed, "offices"); advisers = list(seed, "advisers"); zoonkanshahr = list(seed, "zoonkanshahr"); zoonkans = list(seed, "zoonkans");
        files = list(seed, "files"); customers = list(seed, "customers"); bookmarks = list(seed, "bookmarks"); reports = list(seed, "reports");
        posts = list(seed, "posts"); basteha = list(seed, "basteha");
        settings = seed.getJSONArray("settings"); locations = seed.getJSONArray("locations");

        calls.put("recivecode", this::recivecode);
        calls.put("loginwithcode", this::loginwithcode);
        calls.put("loginwithuserpass", this::loginwithuserpass);
        calls.put("getsetting", (w, r) -> ok(null).put("data", settings).put("locations", locations));
        calls.put("post", (w, r) -> { JSONObject p = byId(posts, num(r.p("idpost"))); return p == null ? fail("مطلب یافت نشد") : ok(null).put("data", p); });
        calls.put("loadzoonkanshahr", this::loadzoonkanshahr);
        calls.put("addzoonkanshahr", (w, r) -> addFolder(zoonkanshahr, w, r));
        calls.put("editzoonkanshahr", (w, r) -> editFolder(zoonkanshahr, w, r, false));
        calls.put("removezoonkanshahr", (w, r) -> editFolder(zoonkanshahr, w, r, true));
        calls.put("loadzoonkanha", this::loadzoonkanha);
        calls.put("addzoonkan", (w, r) -> addFolder(zoonkans, w, r));
        calls.put("editzoonkan", (w, r) -> editFolder(zoonkans, w, r, false));
        calls.put("removezoonkan", (w, r) -> editFolder(zoonkans, w, r, true));
        calls.put("loadfiles_2022", this::loadfiles);
        calls.put("search", this::search);
        calls.put("bookmark", this::bookmark);
        calls.put("removefile", this::removefile);
        calls.put("gozareshfile", this::gozareshfile);
        calls.put("listgozareshfile", this::listgozareshfile);
        calls.put("fixgozareshfile", this::fixgozareshfile);
        calls.put("addfile", (w, r) -> savefile(w, r, true));
        calls.put("editfile", (w, r) -> savefile(w, r, false));
        calls.put("loadmoshtari", (w, r) -> ok(null).put("data", new JSONArray(customersOf(w))));
        calls.put("removemoshtari", this::removemoshtari);
        calls.put("addmoshtari", this::addmoshtari);
        calls.put("findmoshtari", this::findmoshtari);
        calls.put("loadmoshtariinfile", this::loadmoshtariinfile);
        calls.put("loadfilesMoshtari_2022", this::loadfilesMoshtari);
        calls.put("profile", (w, r) -> ok(null).put("data", w.adviser() == null ? new JSONObject(w.office().toString())
                : pick(w.adviser(), "id", "username", "namefamily", "mobile", "tell", "dasresiha", "etebar")));
        calls.put("sabteprofile", this::sabteprofile);
        calls.put("loaduserha", this::loaduserha);
        calls.put("adduser", (w, r) -> saveuser(w, r, true));
        calls.put("edituser", (w, r) -> saveuser(w, r, false));
        calls.put("removeuser", this::removeuser);
        calls.put("basteha", (w, r) -> ok(null).put("data", new JSONArray(basteha)));
        calls.put("caffebazar_pay", this::pay);
        calls.put("caffebazar_callback", this::callback);

        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
        http.start();
        System.out.println("[office] listening on " + url() + ", seed " + seedFile);
    }

    // ---- HTTP

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), type = "application/json; charset=utf-8", note;
        int code = 200;
        byte[] body;
        try {
            if (path.startsWith("/UserFiles/")) {
                Path file = dir.resolve("UserFiles").resolve(Paths.get(path.substring(11)).getFileName().toString());
                if (Files.isRegularFile(file)) {
                    body = Files.readAllBytes(file);
                    type = path.endsWith(".mp4") ? "video/mp4" : path.endsWith(".png") ? "image/png" : "image/jpeg";
                    note = body.length + " bytes";
                } else {
                    code = 404; body = "not found".getBytes(UTF_8); type = "text/plain"; note = "missing";
                }
            } else {
                String host = ex.getRequestHeaders().getFirst("Host");
                JSONObject answer = path.startsWith("/api/") ? api(path.substring(5), new Req(form(ex), host != null ? host : "127.0.0.1:" + port())) : null;
                if (answer == null) { code = 404; answer = fail("آدرس ناشناخته است"); }
                body = answer.toString().getBytes(UTF_8);
                note = answer.optString("status");
            }
        } catch (Exception e) {
            code = 500; body = "{\"status\":\"error\",\"msg\":\"server error\"}".getBytes(UTF_8); note = e.toString();
            e.printStackTrace();
        }
        System.out.println("[office] " + ex.getRequestMethod() + " " + path + " -> " + code + " " + note);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private static Map<String, List<String>> form(HttpExchange ex) throws IOException {
        Map<String, List<String>> m = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            m.computeIfAbsent(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), UTF_8), k -> new ArrayList<>())
                    .add(i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), UTF_8));
        }
        return m;
    }

    /** Finds the call (an adviser's variant ends in M or moshaver), checks the credentials it is sent and runs it. */
    private JSONObject api(String name, Req r) throws Exception {
        String base = name.replaceFirst("(M|moshaver|modir)(_2022)?$", "$2");
        boolean m = !base.equals(name) && !name.endsWith("modir");
        Api call = calls.get(base);
        if (call == null || m && !adviserToo.contains(base)) return null;
        if (OPEN.contains(base)) return call.call(null, r);
        Who w = base.endsWith("user") ? admin(r.p("mobile0"), r.p("code0"))
                : m ? adviser(r.p("username"), r.p("password"), r.p("token")) : admin(r.p("mobile"), r.p("code"));
        return w == null ? fail("ورود شما معتبر نیست؛ دوباره وارد شوید") : call.call(w, r);
    }

    // ---- accounts

    private Who admin(String mobile, String code) {
        JSONObject o = find(offices, "mobile", mobile);
        return o != null && !code.isEmpty() && code.equals(codes.get(mobile)) ? new Who(o, null) : null;
    }

    private Who adviser(String username, String password, String token) {
        JSONObject a = find(advisers, "username", username);
        if (a == null || !a.optString("password").equals(password) || token.isEmpty() || !token.equals(a.optString("token"))
                || !a.optString("dasresiha").contains("فعال")) return null;
        return new Who(byId(offices, a.optInt("idamlak")), a);
    }

    private JSONObject recivecode(Who w, Req r) throws JSONException {
        String mobile = r.p("mobile").trim();
        if (!mobile.matches("09\\d{9}")) return fail("شماره همراه را درست وارد کنید");
        if (find(offices, "mobile", mobile) == null) {
            JSONObject o = new JSONObject().put("id", nextId(offices)).put("mobile", mobile).put("bongahname", "").put("etebar", "");
            for (String k : PROFILE) o.put(k, "");
            offices.add(o);
        }
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(mobile, code);
        System.out.println("[office] SMS to " + mobile + ": login code " + code);
        return ok("کد ورود به شماره " + mobile + " فرستاده شد");
    }

    private JSONObject loginwithcode(Who w, Req r) throws JSONException {
        Who a = admin(r.p("mobile"), r.p("code"));
        if (a == null) return fail("کد وارد شده درست نیست");
        return ok(null).put("idamlaki", String.valueOf(a.id())).put("tamasinfo", pick(a.office(), "id", "namefamily", "mobile", "mobile2"));
    }

    private JSONObject loginwithuserpass(Who w, Req r) throws JSONException {
        JSONObject a = find(advisers, "username", r.p("username"));
        if (a == null || !a.optString("password").equals(r.p("password"))) return fail("نام کاربری یا رمز عبور درست نیست");
        if (!a.optString("dasresiha").contains("فعال")) return fail("حساب کاربری شما غیرفعال است");
        if (a.optString("token").isEmpty()) a.put("token", Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong()));
        return ok(null).put("token", a.getString("token")).put("idamlaki", String.valueOf(a.optInt("idamlak")))
                .put("tamasinfo", pick(a, "id", "namefamily", "mobile").put("phone", a.optString("tell"))).put("dasresiha", a.optString("dasresiha"));
    }

    private JSONObject sabteprofile(Who w, Req r) throws JSONException {
        String mobile = r.last("mobile").trim();
        if (!mobile.matches("09\\d{9}")) return fail("شماره همراه را درست وارد کنید");
        JSONObject o = w.office(), other = find(offices, "mobile", mobile);
        if (other != null && other != o) return fail("این شماره همراه برای دفتر دیگری ثبت شده است");
        for (String k : PROFILE) o.put(k, r.p(k));
        o.put("bongahname", r.p("profiletxtbongahname"));
        if (!mobile.equals(o.getString("mobile"))) {
            codes.put(mobile, codes.remove(o.getString("mobile")));
            o.put("mobile", mobile);
        }
        return ok("اطلاعات شما ثبت شد");
    }

    private JSONObject loaduserha(Who w, Req r) throws JSONException {
        JSONArray data = new JSONArray();
        for (JSONObject a : advisers)
            if (a.optInt("idamlak") == w.id()) data.put(pick(a, "id", "username", "password", "namefamily", "mobile", "tell", "dasresiha", "etebar"));
        return ok(null).put("data", data);
    }

    private JSONObject saveuser(Who w, Req r, boolean add) throws JSONException {
        JSONObject a = add ? new JSONObject() : ownAdviser(w, r.p("id"));
        if (a == null) return fail("مشاور یافت نشد");
        String username = r.p("username").trim();
        if (username.isEmpty() || r.p("password").isEmpty()) return fail("نام کاربری و رمز را وارد کنید");
        JSONObject same = find(advisers, "username", username);
        if (same != null && same != a) return fail("این نام کاربری قبلا گرفته شده است");
        if (add) advisers.add(a.put("id", nextId(advisers)).put("idamlak", w.id()).put("etebar", ""));
        for (String k : List.of("password", "namefamily", "mobile", "tell", "dasresiha")) a.put(k, r.p(k));
        a.put("username", username);
        return ok("ذخیره شد");
    }

    private JSONObject removeuser(Who w, Req r) throws JSONException {
        JSONObject a = ownAdviser(w, r.p("moshaver_id"));
        if (a == null) return fail("مشاور یافت نشد");
        advisers.remove(a);
        return ok("حذف شد");
    }

    private JSONObject ownAdviser(Who w, String id) {
        JSONObject a = byId(advisers, num(id));
        return a != null && a.optInt("idamlak") == w.id() ? a : null;
    }

    // ---- subscription

    private JSONObject pay(Who w, Req r) throws JSONException {
        JSONObject b = byId(basteha, num(r.p("idbaste"))), to = null;
        if (b == null) return fail("بسته یافت نشد");
        if (b.optInt("id") > 3) {
            to = find(advisers, "username", r.p("username"));
            if (to == null || to.optInt("idamlak") != w.id()) return fail("مشاور را انتخاب کنید");
        }
        String token = r.p("token");
        if (token.isEmpty() || find(payments, "token", token) != null) return fail("شناسه پرداخت درست نیست");
        payments.add(new JSONObject().put("token", token).put("idamlak", w.id()).put("idbaste", b.optInt("id"))
                .put("username", to == null ? "" : to.optString("username")).put("status", "pending"));
        return ok("در انتظار پرداخت");
    }

    private JSONObject callback(Who w, Req r) throws JSONException {
        JSONObject p = find(payments, "token", r.p("token"));
        if (p == null || !p.optString("status").equals("pending")) return fail("پرداخت یافت نشد");
        if (!r.p("Status").equals("OK")) {
            p.put("status", "failed");
            return fail("پرداخت انجام نشد");
        }
        JSONObject buyer = p.optString("username").isEmpty() ? byId(offices, p.optInt("idamlak")) : find(advisers, "username", p.optString("username"));
        if (buyer == null) return fail("حساب خریدار یافت نشد");
        LocalDate now = LocalDate.now(), from = credit(buyer.optString("etebar")) ? LocalDate.parse(buyer.optString("etebar"), DAY) : now;
        buyer.put("etebar", from.plusDays(byId(basteha, p.optInt("idbaste")).optInt("days")).format(DAY));
        p.put("status", "paid");
        return ok("اشتراک تا " + buyer.getString("etebar") + " فعال شد");
    }

    static boolean credit(String etebar) {
        try {
            return !LocalDate.parse(etebar, DAY).isBefore(LocalDate.now());
        } catch (Exception e) {
            return false;
        }
    }

    // ---- folders: zoonkanshahr (city/region) and zoonkan (deal - property type)

    private JSONObject loadzoonkanshahr(Who w, Req r) throws JSONException {
        JSONArray data = new JSONArray();
        for (JSONObject z : folders(zoonkanshahr, w))
            data.put(folder(z, r, count(w, f -> fits(f, at(z.optString("name"), z.optString("name2")), w))));
        return ok(null).put("data", data);
    }

    private JSONObject loadzoonkanha(Who w, Req r) throws JSONException {
        JSONArray data = new JSONArray(), mine = new JSONArray();
        for (JSONObject z : folders(zoonkans, w))
            (z.optInt("owner") == 0 ? data : mine).put(folder(z, r,
                    count(w, f -> f.optInt("idzoonkan") == z.optInt("id") && fits(f, at(r.p("ostan"), r.p("shahr")), w))));
        return ok(null).put("data", data).put("myzonkanha", mine);
    }

    private List<JSONObject> folders(List<JSONObject> list, Who w) {
        return list.stream().filter(z -> z.optInt("owner") == 0 || z.optInt("owner") == w.id())
                .sorted(Comparator.comparingLong((JSONObject z) -> amount(z.optString("sort")) == null ? 0 : amount(z.optString("sort")))
                        .thenComparingInt(z -> z.optInt("id"))).collect(Collectors.toList());
    }

    private static JSONObject folder(JSONObject z, Req r, long count) throws JSONException {
        String bg = urls(z.optString("bgurl"), r.host());
        return pick(z, "id", "name", "name2", "sort", "color").put("bgurl", bg.isEmpty() ? JSONObject.NULL : bg).put("tedadfileha", count);
    }

    private long count(Who w, java.util.function.Predicate<JSONObject> p) {
        return files.stream().filter(f -> visible(f, w) && p.test(f)).count();
    }

    private static Function<String, String> at(String ostan, String shahr) {
        return k -> k.equals("ostan") ? ostan : k.equals("shahr") ? shahr : "";
    }

    private JSONObject addFolder(List<JSONObject> list, Who w, Req r) throws JSONException {
        if (r.p("name1").isBlank()) return fail("نام زونکن را وارد کنید");
        list.add(new JSONObject().put("id", nextId(list)).put("owner", w.id()).put("name", r.p("name1")).put("name2", r.p("name2"))
                .put("sort", r.p("sort")).put("color", r.p("color")).put("bgurl", ""));
        return ok("زونکن ثبت شد");
    }

    private JSONObject editFolder(List<JSONObject> list, Who w, Req r, boolean remove) throws JSONException {
        JSONObject z = byId(list, num(r.p("id")));
        if (z == null || z.optInt("owner") != w.id()) return fail("فقط زونکن های دفتر خودتان را می توانید تغییر دهید");
        if (remove) {
            list.remove(z);
            if (list == zoonkans) for (JSONObject f : files) if (f.optInt("idzoonkan") == z.optInt("id")) f.put("idzoonkan", 0);
            return ok("زونکن حذف شد");
        }
        if (r.p("name1").isBlank()) return fail("نام زونکن را وارد کنید");
        z.put("name", r.p("name1")).put("name2", r.p("name2")).put("sort", r.p("sort")).put("color", r.p("color"));
        return ok("زونکن ویرایش شد");
    }

    // ---- files

    private JSONObject loadfiles(Who w, Req r) throws JSONException {
        boolean marks = r.p("bookmark").equals("1");
        int z = num(r.p("idzoonkan"));
        List<JSONObject> l = files.stream().filter(f -> visible(f, w) && (z <= 0 || f.optInt("idzoonkan") == z) && fits(f, r::p, w)
                && (!marks || bookmarks.stream().anyMatch(b -> b.optString("user").equals(w.key()) && b.optInt("idfile") == f.optInt("id"))))
                .sorted(order(r.p("sortby"), r.p("orderby"))).collect(Collectors.toList());
        return ok(null).put("data", rows(marks ? l : page(l, r.p("page")), w, r));
    }

    private JSONObject search(Who w, Req r) throws JSONException {
        String code = r.p("codefile").trim(), address = r.p("address").trim(), tell = r.p("tell").trim(), owner = r.p("malekname").trim();
        if (code.isEmpty() && address.isEmpty() && tell.isEmpty() && owner.isEmpty()) return fail("هیچ اطلاعاتی وارد نشده");
        int z = num(r.p("idzoonkan"));
        List<JSONObject> l = files.stream().filter(f -> {
            JSONObject j = shown(f, w);
            return visible(f, w) && (z <= 0 || f.optInt("idzoonkan") == z) && fits(f, at(r.p("mantaghe"), r.p("shahr")), w)
                    && (code.isEmpty() || code.equals(String.valueOf(f.optInt("id"))))
                    && (address.isEmpty() || (j.optString("نام محله یا خیابان اصلی") + " " + j.optString(ADDRESS)).contains(address))
                    && (tell.isEmpty() || Stream.of("شماره همراه", "شماره همراه 2", "تلفن ثابت", "تلفن ثابت 2").anyMatch(k -> j.optString(k).contains(tell)))
                    && (owner.isEmpty() || j.optString("نام مالک").contains(owner));
        }).sorted(order("", "نزولی")).collect(Collectors.toList());
        return ok(null).put("data", rows(l, w, r));
    }

    private JSONObject bookmark(Who w, Req r) throws JSONException {
        JSONObject f = visibleFile(w, r.p("idfile"));
        if (f == null) return fail("فایل یافت نشد");
        if (bookmarks.stream().noneMatch(b -> b.optString("user").equals(w.key()) && b.optInt("idfile") == f.optInt("id")))
            bookmarks.add(new JSONObject().put("user", w.key()).put("idfile", f.optInt("id")));
        return ok("ذخیره شد");
    }

    private JSONObject removefile(Who w, Req r) throws JSONException {
        if (!w.may("حذف")) return fail("دسترسی حذف فایل ندارید");
        JSONObject f = visibleFile(w, r.p("idfile"));
        if (f == null || f.optInt("owneridamlak") != w.id()) return fail("فقط فایل های دفتر خودتان را می توانید حذف کنید");
        files.remove(f);
        bookmarks.removeIf(b -> b.optInt("idfile") == f.optInt("id"));
        reports.removeIf(g -> g.optInt("idfile") == f.optInt("id"));
        return ok("حذف شد");
    }

    private JSONObject gozareshfile(Who w, Req r) throws JSONException {
        JSONObject f = visibleFile(w, r.p("idfile"));
        if (f == null) return fail("فایل یافت نشد");
        reports.add(new JSONObject().put("id", nextId(reports)).put("idfile", f.optInt("id")).put("reporter", w.key())
                .put("gozareshtype", r.p("gozareshtype")).put("gozareshttext", r.p("gozareshttext")).put("fixed", false));
        return ok("گزارش ثبت شد");
    }

    private JSONObject listgozareshfile(Who w, Req r) throws JSONException {
        JSONArray data = new JSONArray();
        for (JSONObject f : files) {
            String text = reports.stream().filter(g -> g.optInt("idfile") == f.optInt("id") && !g.optBoolean("fixed"))
                    .map(g -> g.optString("gozareshtype") + g.optString("gozareshttext")).collect(Collectors.joining(" / "));
            if (f.optInt("owneridamlak") == w.id() && !text.isEmpty()) data.put(row(f, w, r).put("gozareshttext", text));
        }
        return ok(null).put("data", data);
    }

    private JSONObject fixgozareshfile(Who w, Req r) throws JSONException {
        JSONObject f = byId(files, num(r.p("idfile")));
        if (f == null || f.optInt("owneridamlak") != w.id()) return fail("فایل یافت نشد");
        for (JSONObject g : reports) if (g.optInt("idfile") == f.optInt("id")) g.put("fixed", true);
        return ok("ذخیره شد");
    }

    /** addfile[M] (add) and editfile[M]: jsondata replaced, registration date kept, owner stamped on add. */
    private JSONObject savefile(Who w, Req r, boolean add) throws JSONException {
        if (add && !w.may("ثبت")) return fail("دسترسی ثبت فایل ندارید");
        JSONObject f = add ? new JSONObject() : byId(files, num(r.p("idfile")));
        if (f == null || !add && f.optInt("owneridamlak") != w.id()) return fail("فقط فایل های دفتر خودتان را می توانید ویرایش کنید");
        JSONObject j;
        try {
            j = new JSONObject(r.p("jsondata"));
        } catch (JSONException e) {
            return fail("اطلاعات فایل درست نیست");
        }
        int z = Math.max(num(r.p("idzoonkan")), 0);
        if (z > 0 && folders(zoonkans, w).stream().noneMatch(x -> x.optInt("id") == z)) return fail("زونکن یافت نشد");
        if (!j.has("استان")) j.put("استان", r.p("ostan"));
        if (!j.has("شهر")) j.put("شهر", r.p("shahr"));
        if (!j.has(PRIVATE)) j.put(PRIVATE, "false");
        if (!add && jd(f).has(DATE)) j.put(DATE, jd(f).optString(DATE));
        if (!j.has(DATE)) j.put(DATE, LocalDate.now().format(DAY));
        f.put("idzoonkan", z).put("jsondata", j);
        if (!add) return ok("تغییرات ثبت شد");
        files.add(f.put("id", nextId(files)).put("owneridamlak", w.id()).put("owneridmoshaver", w.moshaver())
                .put("sazande", w.person().optString("namefamily")).put("images", "").put("videos", "").put("defaultaks", ""));
        return ok("فایل ثبت شد").put("id", f.optInt("id"));
    }

    private JSONObject visibleFile(Who w, String id) {
        JSONObject f = byId(files, num(id));
        return f != null && visible(f, w) ? f : null;
    }

    /** Everyone sees every file but private ones, which only their creator (the office's admin or that adviser) sees. */
    private static boolean visible(JSONObject f, Who w) {
        return !jd(f).optString(PRIVATE).equals("true") || f.optInt("owneridamlak") == w.id() && f.optInt("owneridmoshaver") == w.moshaver();
    }

    /** The jsondata as this viewer may see it: without credit, another office's VIP file shows its exact address as "-". */
    private static JSONObject shown(JSONObject f, Who w) {
        try {
            JSONObject j = new JSONObject(jd(f).toString());
            if (j.optString("فایل VIP").equals("true") && !w.credit() && f.optInt("owneridamlak") != w.id()) j.put(ADDRESS, "-");
            return j;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONArray rows(List<JSONObject> l, Who w, Req r) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject f : l) a.put(row(f, w, r));
        return a;
    }

    /** A file as the lists read it; its images start with a comma, as the detail screen counts them. */
    private JSONObject row(JSONObject f, Who w, Req r) throws JSONException {
        JSONObject z = byId(zoonkans, f.optInt("idzoonkan"));
        return new JSONObject().put("id", f.optInt("id")).put("idzoonkan", f.optInt("idzoonkan")).put("jsondata", shown(f, w).toString())
                .put("images", f.optString("images").isEmpty() ? "" : "," + urls(f.optString("images"), r.host())).put("videos", urls(f.optString("videos"), r.host()))
                .put("defaultaks", urls(f.optString("defaultaks"), r.host())).put("sazande", f.optString("sazande"))
                .put("owneridamlak", f.optInt("owneridamlak")).put("owneridmoshaver", f.optInt("owneridmoshaver"))
                .put("moshtaridarad", customersOf(w).stream().anyMatch(c -> wants(c, f)))
                .put("name", z == null ? "" : z.optString("name")).put("name2", z == null ? "" : z.optString("name2"));
    }

    /** Whether a file passes the list filters (c gives each filter's value, "" when unset); customers' wishes use the same. */
    private boolean fits(JSONObject f, Function<String, String> c, Who w) {
        JSONObject j = jd(f);
        String city = c.apply("ostan");
        if (!city.isEmpty() && !city.equals(j.optString("استان"))) return false;
        List<String> regions = Arrays.stream(c.apply("shahr").split("\\|")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
        if (!regions.isEmpty() && !regions.contains(j.optString("شهر"))) return false;
        Long area = amount(j.optString("متراژ بنا")), rahn = amount(j.optString("مبلغ رهن")), rent = amount(j.optString("مبلغ اجاره"));
        return in(area != null ? area : amount(j.optString("متراژ زمین")), c, "metraj") && in(amount(j.optString("تعداد اتاق")), c, "otagh")
                && in(amount(j.optString("طبقه")), c, "tabaghe") && in(amount(j.optString("عمر بنا")), c, "omrebana") && in(rahn, c, "rahn")
                && in(rent, c, "ejare") && in(amount(j.optString("قیمت کل")), c, "gheymatkol")
                && (!on(c, "asansor") || yes(j, "آسانسور")) && (!on(c, "parking") || yes(j, "پارکینگ اختصاصی") || yes(j, "پارکینگ مشاع"))
                && (!on(c, "anbari") || yes(j, "انباری")) && (!on(c, "sanaddar") || yes(j, "سند دارد"))
                && (!on(c, "faghatrahn") || rahn != null && rahn > 0 && (rent == null || rent == 0))
                && (!on(c, "faghataks") || f.optString("images").contains("UserFiles")) && (!on(c, "faghatfilm") || f.optString("videos").contains("UserFiles"))
                && (!on(c, "faghatmoshtaridar") || customersOf(w).stream().anyMatch(m -> wants(m, f)))
                && same(c.apply("jahat"), j.optString("جهت واحد")) && same(c.apply("mogheyat"), j.optString("موقعیت ملک"));
    }

    private static boolean in(Long v, Function<String, String> c, String k) {
        Long az = bound(c.apply(k + "az")), ta = bound(c.apply(k + "ta"));
        return az == null && ta == null || v != null && (az == null || v >= az) && (ta == null || v <= ta);
    }

    private static Long bound(String s) {
        Long v = amount(s);
        return v != null && v > 0 ? v : null;
    }

    private static boolean on(Function<String, String> c, String k) { return c.apply(k).equals("true"); }

    private static boolean yes(JSONObject j, String k) { return j.optString(k).equals("true"); }

    private static boolean same(String wish, String v) { return wish.isEmpty() || wish.equals("همه") || wish.equals(v); }

    /** Sort vocabulary of the sort dialog; anything else sorts by registration date. Ties go by file code. */
    private static Comparator<JSONObject> order(String by, String dir) {
        String key = by.equals("مبلغ کل") ? "قیمت کل" : by.equals("متراژ بنا") || by.equals("متراژ زمین") ? by : null;
        Comparator<JSONObject> c = by.equals("کد فایل") ? Comparator.comparingInt(f -> f.optInt("id"))
                : key != null ? Comparator.comparingLong(f -> amount(jd(f).optString(key)) == null ? -1 : amount(jd(f).optString(key)))
                : Comparator.comparing(f -> jd(f).optString(DATE));
        c = c.thenComparingInt(f -> f.optInt("id"));
        return dir.equals("نزولی") ? c.reversed() : c;
    }

    private static List<JSONObject> page(List<JSONObject> l, String page) {
        int from = (Math.max(num(page), 1) - 1) * PAGE;
        return from >= l.size() ? List.of() : l.subList(from, Math.min(from + PAGE, l.size()));
    }

    // ---- customers

    private List<JSONObject> customersOf(Who w) {
        return customers.stream().filter(c -> w != null && c.optInt("idamlak_moshtari") == w.id()).collect(Collectors.toList());
    }

    /** A customer of the office that this caller may change: any for the admin, an adviser's own for an adviser. */
    private JSONObject ownCustomer(Who w, String id) {
        JSONObject c = byId(customersOf(w), num(id));
        return c != null && (w.adviser() == null || c.optInt("idmoshaver_moshtari") == w.moshaver()) ? c : null;
    }

    /** A customer wants a file when the file passes the customer's wishes as list filters and its folder is the wished deal and type. */
    private boolean wants(JSONObject c, JSONObject f) {
        if (!fits(f, k -> c.optString(WISHES.getOrDefault(k, k)), null)) return false;
        String[] d = c.optString("noedarkhast").split("-", 2);
        String deal = d[0].trim(), kinds = d.length > 1 ? d[1].trim() : "";
        JSONObject z = byId(zoonkans, f.optInt("idzoonkan"));
        return (deal.isEmpty() || z != null && z.optString("name").equals(deal))
                && (kinds.isEmpty() || z != null && !z.optString("name2").isEmpty() && kinds.contains(z.optString("name2")));
    }

    private JSONObject addmoshtari(Who w, Req r) throws JSONException {
        if (r.p("namefamily_moshtari").isBlank() || r.p("mobile_moshtari").isBlank()) return fail("نام و شماره همراه مشتری را وارد کنید");
        JSONObject c = num(r.p("id")) > 0 ? ownCustomer(w, r.p("id")) : new JSONObject().put("id", nextId(customers))
                .put("idamlak_moshtari", w.id()).put("idmoshaver_moshtari", w.moshaver());
        if (c == null) return fail("مشتری یافت نشد");
        for (String k : CUSTOMER) c.put(k, r.p(k));
        if (!customers.contains(c)) customers.add(c);
        return ok("مشتری ثبت شد").put("id", c.optInt("id"));
    }

    private JSONObject removemoshtari(Who w, Req r) throws JSONException {
        JSONObject c = ownCustomer(w, w.adviser() == null ? r.p("idmoshtari") : r.p("idfile"));
        if (c == null) return fail("مشتری یافت نشد");
        customers.remove(c);
        return ok("حذف شد");
    }

    private JSONObject findmoshtari(Who w, Req r) throws JSONException {
        String mobile = r.p("mobilep").trim();
        List<JSONObject> same = customersOf(w).stream().filter(c -> !mobile.isEmpty() && c.optString("mobile_moshtari").equals(mobile)).collect(Collectors.toList());
        return same.isEmpty() ? ok(null) : new JSONObject().put("status", "failtekrari").put("msg", "این شماره قبلا ثبت شده است").put("data", new JSONArray(same));
    }

    private JSONObject loadmoshtariinfile(Who w, Req r) throws JSONException {
        JSONObject f = visibleFile(w, r.p("idfile"));
        if (f == null) return fail("فایل یافت نشد");
        return ok(null).put("data", new JSONArray(customersOf(w).stream().filter(c -> wants(c, f)).collect(Collectors.toList())));
    }

    private JSONObject loadfilesMoshtari(Who w, Req r) throws JSONException {
        JSONObject c = byId(customersOf(w), num(r.p("idmoshtari")));
        if (c == null) return fail("مشتری یافت نشد");
        List<JSONObject> l = files.stream().filter(f -> visible(f, w) && wants(c, f)).sorted(order("", "نزولی")).collect(Collectors.toList());
        return ok(null).put("data", rows(page(l, r.p("page")), w, r));
    }

    // ---- helpers

    private static JSONObject jd(JSONObject f) { return f.optJSONObject("jsondata"); }

    /** A comma list of media paths as absolute URLs on the host the request was sent to. */
    private static String urls(String list, String host) {
        return Arrays.stream(list.split(",")).filter(s -> !s.isEmpty()).map(s -> s.startsWith("/") ? "http://" + host + s : s).collect(Collectors.joining(","));
    }

    private static Long amount(String s) {
        try {
            return Long.parseLong(s.replace(",", "").trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int num(String s) {
        Long v = amount(s);
        return v == null ? -1 : v.intValue();
    }

    private static List<JSONObject> list(JSONObject seed, String key) {
        List<JSONObject> l = new ArrayList<>();
        JSONArray a = seed.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) l.add(a.optJSONObject(i));
        return l;
    }

    private static JSONObject byId(List<JSONObject> l, int id) {
        return l.stream().filter(o -> o.optInt("id") == id).findFirst().orElse(null);
    }

    private static JSONObject find(List<JSONObject> l, String key, String value) {
        return l.stream().filter(o -> o.optString(key).equals(value)).findFirst().orElse(null);
    }

    private static int nextId(List<JSONObject> l) {
        return l.stream().mapToInt(o -> o.optInt("id")).max().orElse(0) + 1;
    }

    private static JSONObject pick(JSONObject o, String... keys) throws JSONException {
        JSONObject p = new JSONObject();
        for (String k : keys) p.put(k, o.opt(k));
        return p;
    }

    private static JSONObject ok(String msg) throws JSONException {
        JSONObject o = new JSONObject().put("status", "ok");
        return msg == null ? o : o.put("msg", msg);
    }

    private static JSONObject fail(String msg) throws JSONException {
        return new JSONObject().put("status", "fail").put("msg", msg);
    }
}
