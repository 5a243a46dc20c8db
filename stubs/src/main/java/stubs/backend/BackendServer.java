package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.UUID;

import javax.imageio.ImageIO;

import cn.solreren.services.CryptoTools;

/**
 * Stand-in for the app's backend server (the HTTP API that CallApiService, ApiConfig.getContentUrl and
 * ApiConfig.getServerPicUrl name), on 127.0.0.1 only. Users, image codes (by r), SMS codes (printed on this
 * console, as no SMS gateway exists here), orders and call records live in memory; a demo account, banners,
 * articles, recharge plans, the latest version and app tabs come from data.json. Run: BackendServer [port], default 8086.
 * Answers: usereg.jsp and getmoney.jsp text ("0" registered or a negative code; "balance,validity"); the rest
 * {"status","msg","datas"} with status 1 = done (geticode2022.jsp: 0 = code sent), -1 = refused with msg.
 * datas: userlogin2020.jsp {userid,key}; getad.do the item {id,title,content | svinfotext}; update.jsp
 * {versioncode,versionname,url}; listcdr.jsp [{caller,called,starttime,endtime}]; paylist.jsp
 * [{createdate,money}]; userrechargeplan.do the plans; createrechargeorder.do a=common the order number.
 * Billing stays unpaid: only a test's own markOrderPaid pays an order.
 */
public class BackendServer implements HttpHandler {
    private static final String SIGN_SALT = "YOUR_SIGN_SALT";
    private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
    private final Gson gson = new Gson();
    private final Random random = new Random();
    private final JsonObject data;
    private final Map<String, JsonObject> users = new HashMap<String, JsonObject>();
    private final Map<String, JsonObject> orders = new HashMap<String, JsonObject>();
    private final Map<String, String> imageCodes = new HashMap<String, String>();
    private final Map<String, String> smsCodes = new HashMap<String, String>();
    private HttpServer server;
    private int orderSeq;

    private BackendServer() {
        data = JsonParser.parseReader(new InputStreamReader(
                BackendServer.class.getResourceAsStream("data.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("users").entrySet()) {
            users.put(e.getKey(), e.getValue().getAsJsonObject().deepCopy());
        }
    }

    public static BackendServer start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        BackendServer b = new BackendServer();
        b.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        b.server.createContext("/", b);
        b.server.start();
        return b;
    }

    public static void main(String[] args) throws IOException {
        BackendServer b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8086);
        System.out.println("Backend stand-in at " + b.getUrl());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized String lastSmsCode(String phone) {
        return smsCodes.get(phone);
    }

    public synchronized String imageCode(String r) {
        return imageCodes.get(r);
    }

    /** Test only: the payment notice the pay provider would send; credits the plan's face value. */
    public synchronized void markOrderPaid(String orderNo) {
        JsonObject o = orders.get(orderNo);
        JsonObject u = users.get(o.get("userid").getAsString());
        o.addProperty("paid", true);
        u.addProperty("balance", u.get("balance").getAsDouble() + o.get("credit").getAsDouble());
        JsonObject log = new JsonObject();
        log.addProperty("createdate", now("yyyy-MM-dd HH:mm:ss"));
        log.addProperty("money", o.get("money").getAsDouble());
        u.getAsJsonArray("payments").add(log);
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex.getRequestURI().getRawQuery());
        Scanner body = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A");
        p.putAll(params(body.hasNext() ? body.next() : null));
        String path = ex.getRequestURI().getPath();
        Object answer;
        try {
            answer = answer(path, p);
        } catch (RuntimeException e) {
            answer = result(-1, "参数不对", null);
        }
        byte[] out = answer instanceof byte[] ? (byte[]) answer
                : String.valueOf(answer == null ? "not found" : answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", answer instanceof byte[] ? "image/png"
                : answer instanceof JsonObject ? "application/json;charset=utf-8" : "text/plain;charset=utf-8");
        ex.sendResponseHeaders(answer == null ? 404 : 200, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private Object answer(String path, Map<String, String> p) {
        String m = p.get("m"), a = p.get("a"), userid = p.get("userid");
        JsonObject user = userid == null ? null : users.get(userid);
        boolean keyOk = user != null && user.has("key") && user.get("key").getAsString().equals(p.get("key"));
        if (path.startsWith("/upload/")) {
            return png(720, 240, 1 + (path.hashCode() & 0x7fffffff) % 5, null);
        } else if (path.equals("/commonaction.do") && "getsmsimcode".equals(m)) {
            String code = String.format("%04d", random.nextInt(10000));
            imageCodes.put(p.get("r"), code);
            return png(120, 44, 0, code);
        } else if (path.equals("/commonaction.do") && "getappmodel".equals(m)) {
            return result(1, "", data.get("tabs"));
        } else if (path.equals("/commonaction.do") && String.valueOf(m).matches("useroneclicklogin|userwx.*")) {
            return result(-1, "本服务不支持一键登录和微信登录，请使用手机号和密码登录", null);
        } else if (path.equals("/webapi/userlogin2020.jsp")) {
            if (user == null || !user.get("passwd").getAsString().equals(p.get("passwd"))) {
                return result(-1, "用户名或密码错误", null);
            }
            user.addProperty("key", newKey());
            JsonObject d = new JsonObject();
            d.addProperty("userid", userid);
            d.add("key", user.get("key"));
            return result(1, "登录成功", d);
        } else if (path.equals("/webapi/usereg.jsp")) {
            if (!CryptoTools.md5(SIGN_SALT + userid).equals(p.get("key")) || isBlank(p.get("passwd"))) {
                return "-3";
            } else if (!data.getAsJsonObject("plans").has(p.get("id"))) {
                return "-1";
            } else if (!userid.matches("1\\d{10}")) {
                return "-5";
            } else if (user != null) {
                return "-2";
            } else if (isBlank(p.get("icode")) || !p.get("icode").equals(smsCodes.get(userid))) {
                return "-4";
            }
            smsCodes.remove(userid);
            user = new JsonObject();
            user.addProperty("passwd", p.get("passwd"));
            user.add("balance", data.get("newUserBalance"));
            user.addProperty("validity", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(
                    new Date(System.currentTimeMillis() + data.get("validDays").getAsLong() * 86400000L)));
            user.add("calls", new JsonArray());
            user.add("payments", new JsonArray());
            users.put(userid, user);
            return "0";
        } else if (path.equals("/webapi/geticode2022.jsp")) {
            String code = imageCodes.remove(p.get("csessionid"));
            if (code == null || !code.equals(p.get("nc_token"))) {
                return result(-1, "图形验证码错误", null);
            } else if (userid == null || !userid.matches("1\\d{10}")) {
                return result(-1, "手机号码格式不对", null);
            }
            sms(userid, "您的验证码是" + newSmsCode(userid) + "，5分钟内有效。");
            return result(0, "验证码已发送", null);
        } else if (path.equals("/user/index.do") && "geticode".equals(m)) {
            if (!keyOk) {
                return result(-1, "请先登录", null);
            }
            sms(userid, "您正在注销账号，验证码是" + newSmsCode(userid) + "。");
            return result(1, "验证码已发送", null);
        } else if (path.equals("/user/index.do") && "deleteuser".equals(m)) {
            if (!keyOk) {
                return result(-1, "请先登录", null);
            } else if (isBlank(p.get("icode")) || !p.get("icode").equals(smsCodes.remove(userid))) {
                return result(-1, "验证码错误", null);
            }
            users.remove(userid);
            return result(1, "账号已注销", null);
        } else if (path.equals("/webapi/usermanager.jsp") && "1".equals(p.get("operatype"))) {
            if (user == null) {
                return result(-1, "用户不存在", null);
            } else if (isBlank(p.get("code")) || !p.get("code").equals(smsCodes.remove(userid))) {
                return result(-1, "验证码错误", null);
            }
            sms(userid, "您的密码是" + user.get("passwd").getAsString() + "，请妥善保管。");
            return result(1, "密码已通过短信发送到您的手机", null);
        } else if (path.equals("/webapi/usermanager.jsp") && "2".equals(p.get("operatype"))) {
            if (!keyOk) {
                return result(-1, "请先登录", null);
            } else if (!user.get("passwd").getAsString().equals(p.get("oldpasswd"))) {
                return result(-1, "原密码错误", null);
            } else if (isBlank(p.get("passwd"))) {
                return result(-1, "新密码不能为空", null);
            }
            user.addProperty("passwd", p.get("passwd"));
            return result(1, "密码修改成功", null);
        } else if (path.equals("/webapi/getmoney.jsp")) {
            return keyOk ? String.format(Locale.US, "%.2f,%s", user.get("balance").getAsDouble(),
                    user.get("validity").getAsString()) : "请先登录";
        } else if (path.equals("/webapi/webcall2020.jsp") || path.equals("/webapi/httpmycallcdr2021.jsp")) {
            boolean cdr = path.endsWith("cdr2021.jsp");
            if (cdr) {
                user = users.get(p.get("caller"));
                keyOk = user != null && user.has("key") && user.get("key").getAsString().equals(p.get("key"));
            }
            if (!keyOk) {
                return result(-1, "请先登录", null);
            } else if (isBlank(p.get("called")) || !p.get("called").matches("\\+?\\d+")) {
                return result(-1, "被叫号码不对", null);
            } else if (!cdr && user.get("balance").getAsDouble() <= 0) {
                return result(-1, "余额不足，请先充值", null);
            }
            JsonObject call = new JsonObject();
            call.addProperty("caller", cdr ? p.get("caller") : userid);
            call.addProperty("called", p.get("called"));
            call.addProperty("starttime", cdr ? p.get("starttime") : now("yyyy-MM-dd HH:mm:ss"));
            call.addProperty("endtime", cdr ? p.get("endtime") : "");
            user.getAsJsonArray("calls").add(call);
            return result(1, cdr ? "通话已记录" : "正在回拨" + p.get("called") + "，请注意接听来电", null);
        } else if (path.equals("/webapi/listcdr.jsp") || path.equals("/webapi/paylist.jsp")) {
            return keyOk ? result(1, "", user.get(path.endsWith("listcdr.jsp") ? "calls" : "payments"))
                    : result(-1, "请先登录", null);
        } else if (path.equals("/webapi/update.jsp")) {
            return result(1, "", data.get("update"));
        } else if (path.equals("/agentpoint/webapi/getad.do")) {
            JsonElement ad = data.getAsJsonObject("ads").get(p.get("adid"));
            return ad == null ? result(-1, "内容不存在", null) : result(1, "", ad);
        } else if (path.equals("/agentpoint/webapi/userrechargeplan.do")) {
            JsonElement plans = data.getAsJsonObject("plans").get(p.get("agentid"));
            return plans == null ? result(-1, "该代理没有充值套餐", null) : result(1, "", plans);
        } else if (path.equals("/agentpoint/webapi/createrechargeorder.do") && "common".equals(a)) {
            return newOrder(userid, p.get("planid"));
        } else if (path.equals("/agentpoint/webapi/createrechargeorder.do") || path.equals("/user/shopapipayorder.do")) {
            return payParams(orders.get(p.get("order_no")), a, path.startsWith("/user/"));
        }
        return null;
    }

    private Object newOrder(String userid, String planId) {
        if (userid == null || !users.containsKey(userid)) {
            return result(-1, "用户不存在", null);
        }
        for (Map.Entry<String, JsonElement> agent : data.getAsJsonObject("plans").entrySet()) {
            for (JsonElement e : agent.getValue().getAsJsonArray()) {
                JsonObject plan = e.getAsJsonObject();
                if (plan.get("id").getAsString().equals(planId)) {
                    JsonObject o = new JsonObject();
                    o.addProperty("order_no", now("yyyyMMddHHmmss") + String.format("%04d", ++orderSeq));
                    o.addProperty("userid", userid);
                    o.add("money", plan.get("realMoney"));
                    o.add("credit", plan.get("money"));
                    o.add("name", plan.get("name"));
                    o.addProperty("token", newKey());
                    o.addProperty("paid", false);
                    orders.put(o.get("order_no").getAsString(), o);
                    return result(1, "下单成功", o.get("order_no"));
                }
            }
        }
        return result(-1, "充值套餐不存在", null);
    }

    /** The pay parameters of an unpaid order; the shop's alipay answer is the bare order string. */
    private Object payParams(JsonObject o, String way, boolean shop) {
        if (o == null) {
            return result(-1, "订单不存在", null);
        } else if (o.get("paid").getAsBoolean()) {
            return result(-1, "订单已支付", null);
        }
        String no = o.get("order_no").getAsString();
        JsonObject d = new JsonObject();
        if ("fuiou".equals(way)) {
            JsonObject f = data.getAsJsonObject("fuiou");
            d.addProperty("order_no", no);
            d.add("mchnt_cd", f.get("mchnt_cd"));
            d.add("notify_url", f.get("notify_url"));
            d.add("order_token", o.get("token"));
            return result(1, "", d);
        } else if ("weixin".equals(way)) {
            JsonObject w = data.getAsJsonObject("weixin");
            String[][] f = {{"appid", w.get("appid").getAsString()}, {"noncestr", newKey().substring(0, 16)},
                    {"package", "Sign=WXPay"}, {"partnerid", w.get("partnerid").getAsString()},
                    {"prepayid", "wx" + CryptoTools.md5(no + o.get("token").getAsString()).substring(0, 30)},
                    {"timestamp", "" + System.currentTimeMillis() / 1000}};
            StringBuilder sign = new StringBuilder();
            for (String[] kv : f) {
                d.addProperty(kv[0], kv[1]);
                sign.append(kv[0]).append('=').append(kv[1]).append('&');
            }
            d.addProperty("sign", CryptoTools.md5(sign + "key=" + w.get("key").getAsString()).toUpperCase(Locale.US));
            return result(1, "", d);
        } else if ("alipay".equals(way)) {
            JsonObject biz = new JsonObject();
            biz.addProperty("out_trade_no", no);
            biz.addProperty("total_amount", String.format(Locale.US, "%.2f", o.get("money").getAsDouble()));
            biz.addProperty("subject", o.get("name").getAsString());
            String s = "app_id=" + data.getAsJsonObject("alipay").get("app_id").getAsString() + "&biz_content="
                    + enc(biz.toString()) + "&charset=utf-8&method=alipay.trade.app.pay&sign_type=MD5&timestamp="
                    + enc(now("yyyy-MM-dd HH:mm:ss")) + "&version=1.0";
            s = s + "&sign=" + CryptoTools.md5(s + o.get("token").getAsString());
            return shop ? s : result(1, "", s);
        }
        return result(-1, "不支持的支付方式", null);
    }

    private JsonObject result(int status, String msg, Object datas) {
        JsonObject r = new JsonObject();
        r.addProperty("status", status);
        r.addProperty("msg", msg);
        r.add("datas", datas instanceof JsonElement ? (JsonElement) datas : gson.toJsonTree(datas));
        return r;
    }

    private String newSmsCode(String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(phone, code);
        return code;
    }

    private static void sms(String phone, String text) {
        System.out.println("[SMS to " + phone + "] " + text);
    }

    private static String newKey() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> p = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                try {
                    p.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"),
                            i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return p;
    }

    /** A plain picture: a banner (a disc on a colour) or the image code's digits drawn as seven segments. */
    private static byte[] png(int w, int h, int color, String digits) {
        int[] colors = {0xF0F0F0, 0x3F7FBF, 0xBF5F3F, 0x3FA05F, 0x8F5FBF, 0xC0A030};
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(colors[color]));
        g.fillRect(0, 0, w, h);
        if (digits == null) {
            g.setColor(Color.WHITE);
            g.fillOval(w / 2 - h / 3, h / 6, h * 2 / 3, h * 2 / 3);
        } else {
            g.setColor(Color.DARK_GRAY);
            int[][] seg = {{0, 0, 18, 4}, {14, 0, 4, 14}, {14, 14, 4, 14}, {0, 24, 18, 4}, {0, 14, 4, 14}, {0, 0, 4, 14}, {0, 12, 18, 4}};
            for (int i = 0; i < digits.length(); i++) {
                for (int s = 0; s < 7; s++) {
                    if ((SEGMENTS[digits.charAt(i) - '0'] >> s & 1) != 0) {
                        g.fillRect(12 + i * 26 + seg[s][0], 8 + seg[s][1], seg[s][2], seg[s][3]);
                    }
                }
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
