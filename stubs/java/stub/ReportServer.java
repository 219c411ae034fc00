/*
 * Stand-in for the report server that the app talks to (see PageDataRequest). The real server
 * can't be had here, so this small one answers the same POST requests under /report on a port of
 * this machine. Every figure is computed, per request, from the raw data in report-data.json
 * beside it: accounts, and per account suite its stores and SKUs.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportServer {

    private static final String REPORT_PATH = "/api/v1/mobile/report/";
    private static final int OLD_STOCK_DAYS = 180;
    private static final String[] PERIODS = {"month", "week", "today", "yesterday"};
    private static final String[] PERIOD_LABELS = {"本月", "本周", "今日", "昨日"};

    private final HttpServer mServer;
    private final JSONObject mData;

    /** Starts serving on 127.0.0.1 at port, or at any free port when port is 0. */
    public ReportServer(int port) throws IOException, JSONException {
        try (InputStream in = ReportServer.class.getResourceAsStream("/report-data.json")) {
            mData = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/report", this::handle);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply;
        try {
            String path = exchange.getRequestURI().getPath().substring("/report".length());
            Map<String, String> form = parseForm(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            reply = answer(path, form, exchange.getRequestHeaders().getFirst("Authorization")).toString();
        } catch (Exception e) {
            reply = "{\"result\":\"false\",\"error\":" + JSONObject.quote("服务器错误: " + e) + "}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private JSONObject answer(String path, Map<String, String> form, String auth) throws JSONException {
        String suite = form.get("accountsuite");
        if (path.equals("/apilogin")) {
            return isAccount(suite, form.get("name"), form.get("password"))
                    ? ok() : error("账套、用户名或密码错误");
        }
        String[] user = {"", ""};
        if (auth != null && auth.startsWith("Basic ")) {
            user = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8)
                    .split(":", 2);
        }
        if (user.length < 2 || !isAccount(suite, user[0], user[1])) {
            return error("未登录或账号无权访问该账套");
        }
        JSONObject data = mData.getJSONObject("suites").getJSONObject(suite);
        switch (path) {
            case "/api/v1/mobile/todayData":
                return todayData(data);
            case "/api/v1/mobile/cellphone":
                return scrollData(data);
            case "/api/v1/mobile/reportList":
                return reportList();
            case REPORT_PATH + "storeSales":
                return storeSales(data, form.get("filter"));
            case REPORT_PATH + "skuPurchase":
                return skuPurchase(data);
            case REPORT_PATH + "skuStock":
                return skuStock(data);
            case REPORT_PATH + "monthTarget":
                return monthTarget(data);
            default:
                return error("没有这个请求: " + path);
        }
    }

    private boolean isAccount(String suite, String name, String password) throws JSONException {
        JSONArray accounts = mData.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject a = accounts.getJSONObject(i);
            if (a.getString("suite").equals(suite) && a.getString("user").equals(name)
                    && a.getString("password").equals(password)) {
                return true;
            }
        }
        return false;
    }

    // ---- dashboard ----

    private JSONObject todayData(JSONObject data) throws JSONException {
        JSONArray skus = data.getJSONArray("skus");
        double stock = total(skus, "stock"), purchased = total(skus, "purchased"), sold = total(skus, "sold");
        double oldStock = 0, selling = 0;
        for (int i = 0; i < skus.length(); i++) {
            JSONObject sku = skus.getJSONObject(i);
            if (sku.getDouble("sold") > 0) {
                selling++;
            }
            if (sku.getInt("age") >= OLD_STOCK_DAYS) {
                oldStock += sku.getDouble("stock");
            }
        }
        JSONObject reply = ok();
        reply.put("purchaseSalesRate", percent(purchased, sold));
        reply.put("soldOutRate", percent(sold, purchased));
        reply.put("inventory2alesRatio", round(sold == 0 ? 0 : stock / sold));
        reply.put("salesSKURate", percent(selling, skus.length()));
        reply.put("oldStorageRate", percent(oldStock, stock));

        JSONArray stores = data.getJSONArray("stores");
        JSONArray byStore = new JSONArray();
        for (int i = 0; i < stores.length(); i++) {
            JSONObject store = stores.getJSONObject(i);
            byStore.put(new JSONObject().put("storeTargetRate", percent(
                    periodSum(store, "Sales", "month"), periodSum(store, "Targets", "month"))));
        }
        reply.put("targetRateByStore", byStore);
        JSONArray byMonth = new JSONArray();
        for (int m = 4; m >= 0; m--) {
            byMonth.put(new JSONObject().put("storeTargetRate",
                    percent(monthTotal(stores, "monthSales", m), monthTotal(stores, "monthTargets", m))));
        }
        reply.put("targetRateByMonth", byMonth);
        return reply;
    }

    private JSONObject scrollData(JSONObject data) throws JSONException {
        JSONArray stores = data.getJSONArray("stores");
        JSONArray skus = data.getJSONArray("skus");
        double today = 0, stock = total(skus, "stock"), sold = total(skus, "sold");
        for (int i = 0; i < stores.length(); i++) {
            today += periodSum(stores.getJSONObject(i), "Sales", "today");
        }
        double month = monthTotal(stores, "monthSales", 0);
        JSONArray list = new JSONArray()
                .put(entry("今日销售额", String.format("¥%,.0f", today), "storeSales"))
                .put(entry("本月销售额", String.format("¥%,.0f", month), "storeSales"))
                .put(entry("本月目标完成率",
                        percent(month, monthTotal(stores, "monthTargets", 0)) + "%", "monthTarget"))
                .put(entry("库存总量", String.format("%,.0f 件", stock), "skuStock"))
                .put(entry("售罄率", percent(sold, total(skus, "purchased")) + "%", "skuPurchase"));
        return ok().put("scrollDataList", list);
    }

    private static JSONObject entry(String title, String value, String report) throws JSONException {
        return reportItem(title, report).put("value", value);
    }

    private JSONObject reportList() throws JSONException {
        return ok()
                .put("sales", new JSONArray().put(reportItem("门店销售", "storeSales")))
                .put("purchase", new JSONArray().put(reportItem("采购明细", "skuPurchase")))
                .put("inventory", new JSONArray().put(reportItem("库存明细", "skuStock")))
                .put("finance", new JSONArray().put(reportItem("月度目标", "monthTarget")));
    }

    private static JSONObject reportItem(String title, String report) throws JSONException {
        return new JSONObject().put("title", title)
                .put("detailUrl", "/v1/mobile/report/" + report).put("level", 1);
    }

    // ---- reports ----

    /**
     * Sales against target per store. The unfiltered reply carries the menus; each menu entry
     * sends one filter: period=, scope=all|below|reached, area= or sort=sales|rate.
     */
    private JSONObject storeSales(JSONObject data, String filter) throws JSONException {
        String period = "month", scope = "all", area = null, sort = null;
        if (filter != null) {
            String[] kv = filter.split("=", 2);
            String value = kv.length > 1 ? kv[1] : "";
            switch (kv[0]) {
                case "period": period = value; break;
                case "scope": scope = value; break;
                case "area": area = value; break;
                case "sort": sort = value; break;
                default: return error("不支持的筛选: " + filter);
            }
        }
        int p = List.of(PERIODS).indexOf(period);
        if (p < 0 || !List.of("all", "below", "reached").contains(scope)
                || (sort != null && !List.of("sales", "rate").contains(sort))) {
            return error("不支持的筛选: " + filter);
        }
        JSONArray stores = data.getJSONArray("stores");
        List<JSONObject> rows = new ArrayList<>();
        double sales = 0, target = 0;
        for (int i = 0; i < stores.length(); i++) {
            JSONObject store = stores.getJSONObject(i);
            double s = periodSum(store, "Sales", period), t = periodSum(store, "Targets", period);
            boolean reached = s >= t;
            if ((area != null && !area.equals(store.getString("area")))
                    || (scope.equals("below") && reached) || (scope.equals("reached") && !reached)) {
                continue;
            }
            JSONObject row = new JSONObject().put("name", store.getString("name"))
                    .put("area", store.getString("area")).put("sales", s).put("target", t)
                    .put("rate", percent(s, t));
            if (reached) {
                row.put("highLightedColor", "#00FF00");
            }
            rows.add(row);
            sales += s;
            target += t;
        }
        if (sort != null) {
            String key = sort;
            rows.sort(Comparator.comparingDouble((JSONObject r) -> r.optDouble(key)).reversed());
        }
        JSONObject reply = table("门店销售（" + PERIOD_LABELS[p] + "）", rows, new JSONObject()
                .put("name", "合计").put("sales", sales).put("target", target)
                .put("rate", percent(sales, target)));
        JSONArray columns = new JSONArray()
                .put(column("门店", "name", 26, 1, "text", "left")
                        .put("items", new JSONArray().put("按销售额").put("按完成率"))
                        .put("filters", new JSONArray().put("sort=sales").put("sort=rate")))
                .put(column("区域", "area", 14, 1, "text", "center"))
                .put(column("销售额", "sales", 22, 0, "currency", "right"))
                .put(column("目标", "target", 22, 0, "currency", "right"))
                .put(column("完成率", "rate", 16, 0, "float", "right").put("format", "%.1f%%"));
        reply.put("columns", columns);
        if (filter == null) {
            JSONArray topMenu = new JSONArray()
                    .put(new JSONObject().put("label", "全部").put("filter", "scope=all"))
                    .put(new JSONObject().put("label", "未达标").put("filter", "scope=below"))
                    .put(new JSONObject().put("label", "已达标").put("filter", "scope=reached"));
            Set<String> areas = new LinkedHashSet<>();
            for (int i = 0; i < stores.length(); i++) {
                areas.add(stores.getJSONObject(i).getString("area"));
            }
            JSONObject topRightMenu = new JSONObject().put("type", "list")
                    .put("items", new JSONArray().put("区域")).put("filters", new JSONArray().put("area"))
                    .put("datasources", new JSONArray().put(new JSONArray(areas)));
            JSONArray menu = new JSONArray();
            for (int i = 0; i < PERIODS.length; i++) {
                menu.put(new JSONObject().put("label", PERIOD_LABELS[i]).put("image", PERIODS[i])
                        .put("filter", "period=" + PERIODS[i]));
            }
            reply.put("topMenu", topMenu).put("topRightMenu", topRightMenu).put("menu", menu);
        }
        return reply;
    }

    /** Purchases against sales per SKU. */
    private JSONObject skuPurchase(JSONObject data) throws JSONException {
        JSONArray skus = data.getJSONArray("skus");
        List<JSONObject> rows = new ArrayList<>();
        double purchased = 0, sold = 0;
        for (int i = 0; i < skus.length(); i++) {
            JSONObject sku = skus.getJSONObject(i);
            double p = sku.getDouble("purchased"), s = sku.getDouble("sold");
            rows.add(new JSONObject().put("code", sku.getString("code")).put("name", sku.getString("name"))
                    .put("purchased", p).put("sold", s).put("soldOutRate", percent(s, p))
                    .put("purchaseSalesRate", round(s == 0 ? 0 : p / s)));
            purchased += p;
            sold += s;
        }
        JSONObject reply = table("采购明细", rows, new JSONObject().put("code", "合计")
                .put("purchased", purchased).put("sold", sold).put("soldOutRate", percent(sold, purchased))
                .put("purchaseSalesRate", round(sold == 0 ? 0 : purchased / sold)));
        return reply.put("columns", new JSONArray()
                .put(column("编码", "code", 16, 1, "text", "left"))
                .put(column("名称", "name", 20, 1, "text", "left"))
                .put(column("进货", "purchased", 14, 0, "other", "right"))
                .put(column("销量", "sold", 14, 0, "other", "right"))
                .put(column("售罄率", "soldOutRate", 18, 0, "float", "right").put("format", "%.1f%%"))
                .put(column("购销比", "purchaseSalesRate", 18, 0, "float", "right").put("format", "%.2f")));
    }

    /** Stock and its age per SKU; stock older than OLD_STOCK_DAYS is highlighted. */
    private JSONObject skuStock(JSONObject data) throws JSONException {
        JSONArray skus = data.getJSONArray("skus");
        List<JSONObject> rows = new ArrayList<>();
        double stock = 0;
        for (int i = 0; i < skus.length(); i++) {
            JSONObject sku = skus.getJSONObject(i);
            JSONObject row = new JSONObject().put("code", sku.getString("code"))
                    .put("name", sku.getString("name")).put("stock", sku.getInt("stock"))
                    .put("age", sku.getInt("age"));
            if (sku.getInt("age") >= OLD_STOCK_DAYS) {
                row.put("highLightedColor", "#00FF00");
            }
            rows.add(row);
            stock += sku.getInt("stock");
        }
        JSONObject reply = table("库存明细", rows, new JSONObject().put("code", "合计").put("stock", stock));
        return reply.put("columns", new JSONArray()
                .put(column("编码", "code", 20, 1, "text", "left"))
                .put(column("名称", "name", 30, 1, "text", "left"))
                .put(column("库存", "stock", 25, 0, "other", "right"))
                .put(column("库龄(天)", "age", 25, 0, "other", "right")));
    }

    /** Sales against target of all stores for this month and the four before it. */
    private JSONObject monthTarget(JSONObject data) throws JSONException {
        JSONArray stores = data.getJSONArray("stores");
        List<JSONObject> rows = new ArrayList<>();
        double sales = 0, target = 0;
        for (int m = 0; m < 5; m++) {
            double s = monthTotal(stores, "monthSales", m), t = monthTotal(stores, "monthTargets", m);
            rows.add(new JSONObject().put("month", m == 0 ? "本月" : m + "个月前")
                    .put("sales", s).put("target", t).put("rate", percent(s, t)));
            sales += s;
            target += t;
        }
        JSONObject reply = table("月度目标", rows, new JSONObject().put("month", "合计")
                .put("sales", sales).put("target", target).put("rate", percent(sales, target)));
        return reply.put("columns", new JSONArray()
                .put(column("月份", "month", 20, 1, "text", "left"))
                .put(column("销售额", "sales", 30, 0, "currency", "right"))
                .put(column("目标", "target", 30, 0, "currency", "right"))
                .put(column("完成率", "rate", 20, 0, "float", "right").put("format", "%.1f%%")));
    }

    // ---- helpers ----

    private static JSONObject table(String title, List<JSONObject> rows, JSONObject sum) throws JSONException {
        return ok().put("title", title).put("data", new JSONArray(rows)).put("sum", sum);
    }

    private static JSONObject column(String title, String property, int width, int lock, String type,
            String align) throws JSONException {
        return new JSONObject().put("title", title).put("property", property).put("width", width)
                .put("lock", lock).put("type", type).put("align", align);
    }

    /** Sum of a store's "day<kind>" or "month<kind>" figures over a period. */
    private static double periodSum(JSONObject store, String kind, String period) throws JSONException {
        if (period.equals("month")) {
            return store.getJSONArray("month" + kind).getDouble(0);
        }
        JSONArray days = store.getJSONArray("day" + kind);
        int from = period.equals("yesterday") ? 1 : 0;
        int to = period.equals("week") ? 7 : from + 1;
        double sum = 0;
        for (int d = from; d < to; d++) {
            sum += days.getDouble(d);
        }
        return sum;
    }

    private static double total(JSONArray items, String key) throws JSONException {
        double sum = 0;
        for (int i = 0; i < items.length(); i++) {
            sum += items.getJSONObject(i).getDouble(key);
        }
        return sum;
    }

    private static double monthTotal(JSONArray stores, String key, int month) throws JSONException {
        double sum = 0;
        for (int i = 0; i < stores.length(); i++) {
            sum += stores.getJSONObject(i).getJSONArray(key).getDouble(month);
        }
        return sum;
    }

    private static double percent(double part, double whole) {
        return whole == 0 ? 0 : round(part * 100 / whole);
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("result", "true");
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("result", "false").put("error", message);
    }
}
