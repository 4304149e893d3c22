/*
 * Serves the app's HTTP API from one synchronized handler. handle sends /apprequest to api, which
 * reads query, form or multipart parameters and checks chknum against the app key from
 * catalog.json. api then finds the user by token and switches on _n to read the catalogue or
 * change in-memory users, orders and trades. Other paths draw placeholder images or share pages.
 * start must run first, since it loads the catalogue and scans it for the image paths and face
 * holes that image and draw use. The test methods read and change the same state under the same
 * lock.
 */
package com.talvitia.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Stand-in for the app's own server (http://HOST/apprequest?_n=...) and its image host, which can't be had.
 * Users, codes, coins, VIP, addresses, messages, contents, orders, trades and likes live in memory; the
 * catalogue comes from stubs/data/catalog.json; images are placeholders drawn here. There is no SMS gateway
 * (codes go to the log and to code()) and no payment service: cash trades stay unpaid until a test calls markPaid().
 */
public class StubServer implements HttpHandler {
	static {
		System.setProperty("java.awt.headless", "true");
	}
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final Pattern SIZE = Pattern.compile("_(\\d+)x(\\d+)\\.");
	private static final String NEED_TOKEN = ",getuserinfo,userupdate,uploadavatar,usersignin,getmycontents,deletecontents,"
			+ "savecustomemotion,getmymessages,deletemessages,getmyaddresses,saveaddress,deleteaddress,submitorder,getpaysign,paycomplete,gettradestate,";
	private HttpServer server;
	private Map<String, Object> data;
	private Map<String, float[]> holes = new HashMap<String, float[]>();
	private Set<String> images = new HashSet<String>();
	private Map<String, byte[]> files = new HashMap<String, byte[]>();
	private Map<String, int[]> clients = new HashMap<String, int[]>();
	private Map<String, User> users = new LinkedHashMap<String, User>();
	private Map<String, String> codes = new HashMap<String, String>();
	private Map<Integer, int[]> likes = new HashMap<Integer, int[]>();
	private Map<String, Integer> votes = new HashMap<String, Integer>();
	private List<Map<String, Object>> contents = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> messages = new ArrayList<Map<String, Object>>();
	private Map<String, Order> orders = new HashMap<String, Order>();
	private Map<String, Trade> trades = new HashMap<String, Trade>();
	private List<String> reports = new ArrayList<String>();
	private String lastTrade, host;
	private int seq;
	private Random random = new Random();

	private static class User {
		int id, money;
		String mobile, passwd, nickname, email = "", token = "", vipEnd = "", signDay = "";
		byte[] avatar;
		List<Map<String, Object>> addresses = new ArrayList<Map<String, Object>>();
	}

	private static class Order {
		User u;
		String no, body, photo;
		int type, buyMode, state, qty;
		double amount;
		Map<String, Object> item;
		Map<String, String> address;
	}

	private static class Trade {
		Order o;
		int state;
		String third = "";
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
	}

	public static StubServer start(int port) throws IOException {
		StubServer s = new StubServer();
		s.data = map(Json.parse(new String(Files.readAllBytes(Paths.get("stubs/data/catalog.json")), StandardCharsets.UTF_8)));
		s.scan(s.data);
		// Binds to the loopback address only, so only clients on this machine reach it; port 0
		// lets the system pick a free port, which port() reports.
		s.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		s.server.createContext("/", s);
		s.server.start();
		System.out.println("[StubServer] listening on http://127.0.0.1:" + s.port() + "/");
		return s;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The last verification code sent to this mobile (null if none is pending). */
	public synchronized String code(String mobile) {
		String c = codes.get(mobile);
		return c == null ? null : c.substring(c.indexOf(':') + 1);
	}

	/** What the app reported (feedback, reporterror, reportinfo, snsshared), each as "_n {fields}". */
	public synchronized List<String> reports() {
		return new ArrayList<String>(reports);
	}

	/** The trade number that getpaysign gave last. */
	public synchronized String lastTradeNo() {
		return lastTrade;
	}

	/** Sets the release file of the new version on offer (null: none), as the server's admin would. Only tests call it. */
	public synchronized void offer(String releaseUrl) {
		map(data.get("Update")).put("ReleaseUrl", releaseUrl);
	}

	/** Marks a trade paid, as the payment service's notice would, and pays its order. Only tests call it. */
	public synchronized void markPaid(String tradeNo) {
		Trade t = trades.get(tradeNo);
		t.state = 1;
		if (t.o.state == 0) paid(t.o);
	}

	public synchronized void handle(HttpExchange x) throws IOException {
		String p = x.getRequestURI().getPath(), type = "image/" + p.substring(p.lastIndexOf('.') + 1).replace("jpg", "jpeg");
		byte[] out = null;
		try {
			if (p.equals("/apprequest")) {
				out = Json.write(api(x)).getBytes(StandardCharsets.UTF_8);
				type = "application/json; charset=utf-8";
			} else if (p.startsWith("/img/")) {
				out = image(p.substring(5), false);
			} else if (p.startsWith("/thumb/") && p.endsWith(".png")) {
				out = image(p.substring(7, p.length() - 4), true);
			} else if (p.startsWith("/banner/")) {
				Matcher m = Pattern.compile("/banner/(\\d+)_(\\d+)x(\\d+)\\.jpg").matcher(p);
				Map<String, Object> b = m.matches() ? banner(Integer.parseInt(m.group(1))) : null;
				if (b != null) out = encode(draw((String) b.get("ImageUrl"), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), 0), "jpg");
			} else if (p.startsWith("/avatar/")) {
				Matcher m = Pattern.compile("/avatar/(\\d+)_([sb])\\.jpg").matcher(p);
				User u = m.matches() ? userById(Integer.parseInt(m.group(1))) : null;
				if (u != null && u.avatar != null) out = encode(fit(ImageIO.read(new ByteArrayInputStream(u.avatar)), m.group(2).equals("s") ? 160 : 640), "jpg");
			} else if (p.startsWith("/share/")) {
				out = share(p.split("/"));
				type = "text/html; charset=utf-8";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (out == null) {
			x.sendResponseHeaders(404, -1);
		} else {
			x.getResponseHeaders().set("Content-Type", type);
			x.sendResponseHeaders(200, out.length);
			x.getResponseBody().write(out);
		}
		x.close();
	}

	private Map<String, Object> api(HttpExchange x) throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		List<byte[]> up = new ArrayList<byte[]>();
		String q = x.getRequestURI().getRawQuery(), ct = x.getRequestHeaders().getFirst("Content-Type");
		form(q, p, "UTF-8");
		byte[] body = x.getRequestBody().readAllBytes();
		if (ct != null && ct.startsWith("multipart/")) multipart(body, ct, p, up);
		else form(new String(body, StandardCharsets.ISO_8859_1), p, charset(ct));
		// Release URLs and url banners are built from this Host header, so those links lead back
		// to whatever address the client used for this stub.
		host = "http://" + x.getRequestHeaders().getFirst("Host") + "/";
		String n = p.get("_n"), dev = p.get("devid"), key = (String) map(data.get("App")).get(p.get("appid"));
		// chknum = MD5(query up to devid + "&" + appKey), over the text as the client wrote it (unencoded).
		String base = q.substring(0, q.lastIndexOf("&chknum=")), sum = p.get("chknum");
		if (key == null || !(md5(base + "&" + key).equalsIgnoreCase(sum)
				|| md5(URLDecoder.decode(base.replace("+", "%2B"), "UTF-8") + "&" + key).equalsIgnoreCase(sum))) {
			System.out.println("[StubServer] bad chknum: " + q);
			return err(1, "校验失败");
		}
		User u = null;
		for (User v : users.values()) if (v.token.length() > 0 && v.token.equals(p.get("token"))) u = v;
		if (NEED_TOKEN.contains("," + n + ",") && u == null) return err(2, "请先登录");
		String today = LocalDate.now().toString();
		switch (n) {
		case "registerclient": {
			int[] c = clients.get(dev);
			if (c == null) clients.put(dev, c = new int[] { clients.size() + 1, 0 });
			c[1] = Integer.parseInt(p.get("appv"));
			return ok("ClientId", c[0], "Config", data.get("Config"));
		}
		case "checkversion": {
			Map<String, Object> v = map(data.get("Update"));
			int[] c = clients.get(dev);
			if (v == null || v.get("ReleaseUrl") == null || c == null || c[1] >= num(v.get("VersionCode"))) return err(1, "已是最新版本");
			return ok("Version", v.get("Version"), "Description", v.get("Description"), "ReleaseUrl", host + v.get("ReleaseUrl"));
		}
		case "reporterror":
		case "reportinfo":
		case "snsshared":
		case "feedback":
			reports.add(n + " " + p);
			System.out.println("[StubServer] " + n + " " + p);
			return ok();
		case "getverificationcode": {
			String mobile = p.get("mobile"), kind = p.get("kind");
			if (kind.equals("reg") && users.containsKey(mobile)) return err(1, "该手机号已注册");
			if (!kind.equals("reg") && !users.containsKey(mobile)) return err(1, "该手机号未注册");
			String c = String.format("%04d", random.nextInt(10000));
			codes.put(mobile, kind + ":" + c);
			System.out.println("[StubServer] verification code for " + mobile + " (" + kind + "): " + c);
			return ok();
		}
		case "userlogin": {
			User v = users.get(p.get("mobile"));
			if (v == null) return err(1, "该手机号未注册");
			if ("1".equals(p.get("mode")) ? !checkCode(v.mobile, "login", p.get("code")) : !v.passwd.equalsIgnoreCase(p.get("passwd")))
				return err(1, "1".equals(p.get("mode")) ? "验证码不正确" : "密码不正确");
			return login(v);
		}
		case "userregister": {
			String mobile = p.get("mobile");
			if (users.containsKey(mobile)) return err(1, "该手机号已注册");
			if (!checkCode(mobile, "reg", p.get("code"))) return err(1, "验证码不正确");
			User v = new User();
			v.id = ++seq;
			v.mobile = mobile;
			v.passwd = p.get("passwd");
			v.nickname = mobile.substring(0, 3) + "****" + mobile.substring(mobile.length() - 4);
			v.money = num(data.get("NewUserMoney"));
			users.put(mobile, v);
			Map<String, Object> w = map(data.get("Welcome"));
			message(v, (String) w.get("Title"), (String) w.get("Content"));
			return login(v);
		}
		case "resetpasswd": {
			User v = users.get(p.get("mobile"));
			if (v == null || !checkCode(v.mobile, "forgetpwd", p.get("code"))) return err(1, "验证码不正确");
			v.passwd = p.get("passwd");
			return ok();
		}
		case "getuserinfo":
			return ok("Email", u.email, "Mobile", u.mobile, "Nickname", u.nickname, "IsVip", vip(u), "VipEndTime", u.vipEnd,
					"Money", u.money, "SignIn", today.equals(u.signDay) ? 2 : 1);
		case "userupdate":
			if (p.containsKey("nickname")) u.nickname = p.get("nickname");
			if (p.containsKey("email")) u.email = p.get("email");
			return ok();
		case "uploadavatar":
			if (up.isEmpty()) return err(1, "请选择头像");
			u.avatar = up.get(0);
			return ok();
		case "usersignin":
			if (vip(u) == 0) return err(1, "升级为VIP会员后才能签到领金币");
			if (today.equals(u.signDay)) return err(1, "今天已领金币，明天再来吧。");
			u.signDay = today;
			u.money++;
			return ok("Money", u.money);
		case "gethomedata2": {
			List<Object> cols = new ArrayList<Object>();
			for (Map<String, Object> c : list(data.get("Columns"))) {
				String kind = (String) c.get("Kind");
				List<Object> biz = new ArrayList<Object>();
				for (Object id : (List<?>) c.get("ids")) {
					Map<String, Object> d = find(kind.startsWith("emotion") ? "Packs" : kind.equals("handdrawn") ? "Handdrawns" : "Customizations", num(id));
					biz.add(kind.startsWith("emotion") ? pack(d) : out(d));
				}
				Map<String, Object> col = out(c);
				col.put("BizData", biz);
				cols.add(col);
			}
			return ok("Banners", banners("home"), "Columns", cols);
		}
		case "getemotions": {
			List<Map<String, Object>> hot = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> d : list(data.get("Packs"))) hot.add(pack(d));
			hot.sort((a, b) -> num(b.get("ZanCount")) - num(a.get("ZanCount")));
			return ok("Banners", banners("emotions"), "Emotions", hot, "Cates", cates("Packs", "Emotions"));
		}
		case "getemotionlist": {
			List<Map<String, Object>> all = list(data.get("Packs")), page = new ArrayList<Map<String, Object>>();
			for (int i = (Integer.parseInt(p.get("page")) - 1) * 20; i >= 0 && i < all.size() && page.size() < 20; i++) page.add(pack(all.get(i)));
			return ok("Emotions", page);
		}
		case "getemotiondetail": {
			Map<String, Object> d = find("Packs", Integer.parseInt(p.get("id")));
			if (d == null) return err(1, "表情包不存在");
			List<Object> ems = new ArrayList<Object>();
			for (Object e : (List<?>) d.get("emotions")) {
				ems.add(e instanceof String ? m("Id", num(d.get("Id")) * 100 + ems.size() + 1, "ImageUrl", e, "ImageUrl2", "", "TransRect", "",
						"FrameRate", 0, "Frames", "") : out(map(e)));
			}
			return ok("Pack", pack(d), "Emotions", ems);
		}
		case "getcustomizations":
			return ok("Banners", banners("customizations"), "Customizations", outs(list(data.get("Customizations"))), "Cates",
					cates("Customizations", "Customizations"));
		case "gethanddrawns":
			return ok("Banners", banners("handdrawns"), "Handdrawns", outs(list(data.get("Handdrawns"))), "Cates", cates("Handdrawns", "Handdrawns"));
		case "getcustomization":
		case "gethanddrawn": {
			Map<String, Object> d = find(n.equals("gethanddrawn") ? "Handdrawns" : "Customizations", Integer.parseInt(p.get("id")));
			return d == null ? err(1, "商品不存在") : ok("Data", out(d));
		}
		case "getbanners": {
			List<Object> b = banners(p.get("location"));
			return b == null ? err(1, "没有广告") : ok("Banners", b);
		}
		case "getsearchwords":
			return ok("Words", data.get("SearchWords"));
		case "searchemotion": {
			String w = p.get("word").toLowerCase();
			List<Object> e = new ArrayList<Object>();
			for (Map<String, Object> d : list(data.get("Packs"))) if (hit(d, w)) e.add(pack(d));
			List<Object> c = new ArrayList<Object>(), h = new ArrayList<Object>();
			for (Map<String, Object> d : list(data.get("Customizations"))) if (hit(d, w)) c.add(out(d));
			for (Map<String, Object> d : list(data.get("Handdrawns"))) if (hit(d, w)) h.add(out(d));
			return ok("Emotions", e, "Customizations", c, "Handdrawns", h);
		}
		case "getcities": {
			List<Object> rows = new ArrayList<Object>();
			for (Map.Entry<String, Object> e : map(data.get("Cities")).entrySet()) {
				rows.add(m("Flag", 1, "Province", e.getKey(), "City", ""));
				for (Object c : (List<?>) e.getValue()) rows.add(m("Flag", 0, "Province", e.getKey(), "City", c));
			}
			return ok("data", rows);
		}
		case "getwelcomeimages":
			return ok("Images", data.get("WelcomeImages"));
		case "getgameimages": {
			List<Map<String, Object>> g = list(map(data.get("Games")).get(p.get("gameno")));
			return ok("Images", g == null ? new ArrayList<Object>() : outs(g));
		}
		case "likeemotion": {
			Map<String, Object> d = find("Packs", Integer.parseInt(p.get("packid")));
			if (d == null) return err(1, "表情包不存在");
			int like = Integer.parseInt(p.get("like")) > 0 ? 0 : 1;
			Integer old = votes.put(dev + ":" + d.get("Id"), like);
			int[] c = likes(d);
			if (old == null || old != like) {
				c[like]++;
				if (old != null) c[old]--;
			}
			return ok("ZanCount", c[0], "CaiCount", c[1]);
		}
		case "getmycontents": {
			List<Object> r = new ArrayList<Object>();
			for (Map<String, Object> c : contents) if (num(c.get("UserId")) == u.id && c.get("Type").toString().equals(p.get("type"))) r.add(c);
			return ok("Contents", r);
		}
		case "deletecontents":
			remove(contents, u, p.get("data"), p.get("type"));
			return ok();
		case "savecustomemotion": {
			Map<String, Object> d = find("Packs", Integer.parseInt(p.get("packid")));
			if (d == null) return err(1, "表情包不存在");
			if (up.isEmpty()) return err(1, "请至少选择一个表情");
			List<Object> paths = new ArrayList<Object>();
			for (byte[] b : up) paths.add(save(u, b));
			content(u, 1, (String) d.get("Name"), num(d.get("Id")), (String) paths.get(0), "", Json.write(paths));
			return ok();
		}
		case "getmymessages": {
			List<Object> r = new ArrayList<Object>();
			for (Map<String, Object> c : messages) if (num(c.get("ToUser")) == u.id) r.add(c);
			return ok("Messages", r);
		}
		case "deletemessages":
			remove(messages, u, p.get("data"), null);
			return ok();
		case "getmyaddresses":
			return ok("Addresses", u.addresses);
		case "saveaddress": {
			int id = Integer.parseInt(p.get("id"));
			Map<String, Object> a = id == 0 ? m("Id", ++seq) : byId(u.addresses, id);
			if (a == null) return err(1, "地址不存在");
			if (id == 0) u.addresses.add(a);
			a.putAll(m("Consignee", p.get("consignee"), "Cellphone", p.get("cellphone"), "Province", p.get("province"), "City", p.get("city"),
					"Address", p.get("address"), "IsDefault", Integer.parseInt(p.get("default"))));
			if ("1".equals(p.get("default"))) for (Map<String, Object> o : u.addresses) if (o != a) o.put("IsDefault", 0);
			return ok("Address", a);
		}
		case "deleteaddress":
			return u.addresses.remove(byId(u.addresses, Integer.parseInt(p.get("id")))) ? ok() : err(1, "地址不存在");
		case "submitorder": {
			Order o = new Order();
			o.type = Integer.parseInt(p.get("type"));
			o.buyMode = Integer.parseInt(p.get("buymode"));
			if (o.type == 0) {
				o.qty = (int) Double.parseDouble(p.get("amount"));
				o.amount = num(data.get("VipPrice")) * o.qty;
			} else {
				o.item = find(o.type == 1 ? "Handdrawns" : "Customizations", Integer.parseInt(p.get("linkid")));
				if (o.item == null || (num(o.item.get("BuyMode")) & o.buyMode) == 0) return err(1, "商品不存在");
				o.amount = ((Number) o.item.get(o.buyMode == 1 ? "Price" : "Money")).doubleValue();
			}
			if (o.buyMode == 2 && u.money < o.amount) return err(1, "金币余额不足。");
			o.u = u;
			o.no = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + String.format("%04d", ++seq);
			o.body = p.get("body");
			o.photo = up.isEmpty() ? "" : save(u, up.get(0));
			if (o.type == 2) o.address = m("consignee", p.get("consignee"), "cellphone", p.get("cellphone"), "province", p.get("province"),
					"city", p.get("city"), "address", p.get("address"));
			orders.put(o.no, o);
			if (o.buyMode == 2) {
				u.money -= (int) o.amount;
				paid(o);
			}
			return ok("Order", m("OrderNo", o.no, "Type", o.type, "Body", o.body, "BuyMode", o.buyMode, "Amount", o.amount, "State", o.state));
		}
		case "getpaysign": {
			Order o = orders.get(p.get("orderno"));
			if (o == null || o.u != u) return err(1, "订单不存在");
			if (o.state == 1) return err(1, "订单已支付");
			Trade t = new Trade();
			t.o = o;
			lastTrade = "T" + o.no + trades.size();
			trades.put(lastTrade, t);
			String info = "out_trade_no=\"" + lastTrade + "\"&subject=\"" + o.body + "\"&total_fee=\"" + o.amount + "\"";
			// The signature is only an MD5 of the order string, and the WeChat fields are fixed
			// ("stub", "Sign=WXPay") or taken from the trade number; the PayTask stub answers
			// without checking any signature.
			if ("101".equals(p.get("paytype"))) return ok("TradeNo", lastTrade, "OrderInfo", info, "Sign", md5(info));
			return ok("TradeNo", lastTrade, "PartnerId", "stub", "PrepayId", "wx" + lastTrade, "PackageValue", "Sign=WXPay", "NonceStr",
					md5(lastTrade).substring(0, 16), "TimeStamp", "" + Instant.now().getEpochSecond(), "Sign", md5(info));
		}
		case "paycomplete": {
			Trade t = trades.get(p.get("tradeno"));
			if (t == null) return err(1, "交易不存在");
			// Keeps the client's report of the third-party result but leaves the trade's state as
			// it is, so gettradestate answers 0 until markPaid sets it.
			t.third = p.get("thirdno") + "," + p.get("thirdstate");
			return ok();
		}
		case "gettradestate": {
			Trade t = trades.get(p.get("tradeno"));
			return t == null ? err(1, "交易不存在") : ok("TradeState", t.state);
		}
		}
		return err(1, "不支持的请求");
	}

	private void paid(Order o) {
		o.state = 1;
		if (o.type == 0) {
			o.u.vipEnd = LocalDateTime.parse(vip(o.u) == 1 ? o.u.vipEnd : LocalDateTime.now().format(TIME), TIME).plusYears(o.qty).format(TIME);
			message(o.u, "VIP升级成功", "您的VIP有效期至" + o.u.vipEnd);
		} else {
			content(o.u, o.type + 1, (String) o.item.get("Name"), num(o.item.get("Id")), o.photo.isEmpty() ? (String) o.item.get("ImageUrl") : o.photo, o.no, "");
			message(o.u, "订单已支付", o.body + "，订单号" + o.no + (o.type == 1 ? "，作品已放入我的手绘。" : "，商品制作中，制作周期约一周。"));
		}
	}

	private Map<String, Object> login(User u) {
		u.token = UUID.randomUUID().toString().replace("-", "");
		return ok("Token", u.token, "UserId", u.id, "Nickname", u.nickname, "IsVip", vip(u), "VipEndTime", u.vipEnd);
	}

	private boolean checkCode(String mobile, String kind, String code) {
		if (!(kind + ":" + code).equals(codes.get(mobile))) return false;
		codes.remove(mobile);
		return true;
	}

	private static int vip(User u) {
		return u.vipEnd.compareTo(LocalDateTime.now().format(TIME)) > 0 ? 1 : 0;
	}

	private User userById(int id) {
		for (User u : users.values()) if (u.id == id) return u;
		return null;
	}

	private void message(User u, String title, String text) {
		messages.add(0, m("Id", ++seq, "UserId", 0, "ToUser", u.id, "Title", title, "Content", text, "AddTime", LocalDateTime.now().format(TIME),
				"Readed", 0, "Username", ""));
	}

	private void content(User u, int type, String name, int link, String img, String orderNo, String cdata) {
		contents.add(0, m("Id", ++seq, "UserId", u.id, "Type", type, "Name", name, "LinkId", link, "ImageUrl", img, "OrderNo", orderNo,
				"ContentData", cdata, "AddTime", LocalDateTime.now().format(TIME)));
	}

	private static void remove(List<Map<String, Object>> l, User u, String ids, String type) {
		Set<String> s = new HashSet<String>();
		for (String id : ids.split(",")) s.add(id.trim());
		for (Iterator<Map<String, Object>> it = l.iterator(); it.hasNext();) {
			Map<String, Object> c = it.next();
			if (num(c.containsKey("ToUser") ? c.get("ToUser") : c.get("UserId")) == u.id && s.contains(c.get("Id").toString())
					&& (type == null || type.equals(c.get("Type").toString()))) it.remove();
		}
	}

	/**
	 * Uploads live only in the files map under this path and are served back from /img/, so they
	 * are gone once the stub stops.
	 */
	private String save(User u, byte[] b) {
		String path = "u/" + u.id + "/" + (++seq) + ext(b);
		files.put(path, b);
		return path;
	}

	private static String ext(byte[] b) {
		if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return ".gif";
		if (b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return ".jpg";
		return b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' ? ".png" : null;
	}

	// --- catalogue

	private Map<String, Object> find(String kind, int id) {
		return byId(list(data.get(kind)), id);
	}

	private static Map<String, Object> byId(List<Map<String, Object>> l, int id) {
		for (Map<String, Object> d : l) if (num(d.get("Id")) == id) return d;
		return null;
	}

	private List<Object> banners(String loc) {
		List<Map<String, Object>> l = list(map(data.get("Banners")).get(loc));
		if (l == null) return null;
		List<Object> r = outs(l);
		// a web page banner's Data is a page of this server
		for (Object b : r) if ("url".equals(map(b).get("Target"))) map(b).put("Data", host + map(b).get("Data"));
		return r;
	}

	private Map<String, Object> banner(int id) {
		for (Object l : map(data.get("Banners")).values()) {
			Map<String, Object> b = byId(list(l), id);
			if (b != null) return b;
		}
		return null;
	}

	private List<Object> cates(String kind, String key) {
		Map<String, List<Object>> c = new LinkedHashMap<String, List<Object>>();
		for (Map<String, Object> d : list(data.get(kind))) {
			if (!c.containsKey(d.get("cate"))) c.put((String) d.get("cate"), new ArrayList<Object>());
			c.get(d.get("cate")).add(kind.equals("Packs") ? pack(d) : out(d));
		}
		List<Object> r = new ArrayList<Object>();
		for (Map.Entry<String, List<Object>> e : c.entrySet()) r.add(m("Name", e.getKey(), key, e.getValue()));
		return r;
	}

	private static boolean hit(Map<String, Object> d, String w) {
		return (d.get("Name") + " " + d.get("Name2") + " " + d.get("Intro") + " " + d.get("cate")).toLowerCase().contains(w);
	}

	private int[] likes(Map<String, Object> d) {
		int id = num(d.get("Id"));
		if (!likes.containsKey(id)) likes.put(id, new int[] { num(d.get("ZanCount")), num(d.get("CaiCount")) });
		return likes.get(id);
	}

	private Map<String, Object> pack(Map<String, Object> d) {
		Map<String, Object> r = out(d);
		r.put("ZanCount", likes(d)[0]);
		r.put("CaiCount", likes(d)[1]);
		return r;
	}

	/** The client's fields of a catalogue item (capitalised keys); nested objects go out as JSON text, as the client reads them. */
	private static Map<String, Object> out(Map<String, Object> d) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> e : d.entrySet()) {
			Object v = e.getValue();
			if (Character.isUpperCase(e.getKey().charAt(0))) r.put(e.getKey(), v instanceof Map ? Json.write(v) : v instanceof List ? Json.write(outs(list(v))) : v);
		}
		return r;
	}

	private static List<Object> outs(List<Map<String, Object>> l) {
		List<Object> r = new ArrayList<Object>();
		for (Object d : l) r.add(d instanceof Map ? out(map(d)) : d);
		return r;
	}

	/** Collects the image paths of the catalogue and the face holes of the making templates (TransRect of emotions, frames, game images). */
	private void scan(Object o) {
		if (o instanceof Map) {
			Map<String, Object> d = map(o);
			float[] h = hole(d.get("TransRect"));
			if (h != null && d.containsKey("ImageUrl2")) holes.put((String) d.get("ImageUrl2"), h);
			if (d.get("Frames") instanceof List) {
				for (Map<String, Object> f : list(d.get("Frames"))) {
					float[] fh = hole(f.get("TransRect"));
					holes.put((String) f.get("ImageUrl"), h = fh != null ? fh : h);
				}
			}
			for (Object v : d.values()) scan(v);
		} else if (o instanceof List) {
			for (Object v : (List<?>) o) scan(v);
		} else if (o instanceof String && ((String) o).matches("[^:]+\\.(png|jpg|gif)")) {
			images.add((String) o);
		}
	}

	private static float[] hole(Object t) {
		if (!(t instanceof Map)) return null;
		Map<String, Object> m = map(t);
		if (m.get("left") instanceof Number) return new float[] { num(m.get("left")), num(m.get("top")), num(m.get("right")), num(m.get("bottom")) };
		float[] r = { 1e9f, 1e9f, -1e9f, -1e9f };
		for (Object v : m.values()) {
			String[] xy = v.toString().split(",");
			float px = Float.parseFloat(xy[0].trim()), py = Float.parseFloat(xy[1].trim());
			r = new float[] { Math.min(r[0], px), Math.min(r[1], py), Math.max(r[2], px), Math.max(r[3], py) };
		}
		return r;
	}

	// --- images

	private byte[] image(String path, boolean still) throws IOException {
		String ext = path.substring(path.lastIndexOf('.') + 1);
		byte[] b = files.get(path);
		if (b != null) return still ? encode(ImageIO.read(new ByteArrayInputStream(b)), "png") : b;
		if (!images.contains(path)) return null;
		Matcher m = SIZE.matcher(path);
		boolean sized = m.find();
		int w = sized ? Integer.parseInt(m.group(1)) : 240, h = sized ? Integer.parseInt(m.group(2)) : 240;
		if (still || !ext.equals("gif")) return encode(draw(path, w, h, 0), still ? "png" : ext);
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ImageWriter wr = ImageIO.getImageWritersByFormatName("gif").next();
		ImageOutputStream os = ImageIO.createImageOutputStream(bo);
		wr.setOutput(os);
		wr.prepareWriteSequence(null);
		for (int f = 0; f < 4; f++) {
			BufferedImage im = draw(path, w, h, f);
			IIOMetadata md = wr.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(im), null);
			String fmt = md.getNativeMetadataFormatName();
			IIOMetadataNode root = (IIOMetadataNode) md.getAsTree(fmt), gce = new IIOMetadataNode("GraphicControlExtension");
			gce.setAttribute("disposalMethod", "none");
			gce.setAttribute("userInputFlag", "FALSE");
			gce.setAttribute("transparentColorFlag", "FALSE");
			gce.setAttribute("delayTime", "20");
			gce.setAttribute("transparentColorIndex", "0");
			root.appendChild(gce);
			IIOMetadataNode apps = new IIOMetadataNode("ApplicationExtensions"), app = new IIOMetadataNode("ApplicationExtension");
			app.setAttribute("applicationID", "NETSCAPE");
			app.setAttribute("authenticationCode", "2.0");
			app.setUserObject(new byte[] { 1, 0, 0 });
			apps.appendChild(app);
			root.appendChild(apps);
			md.setFromTree(fmt, root);
			wr.writeToSequence(new IIOImage(im, null, md), null);
		}
		wr.endWriteSequence();
		os.close();
		return bo.toByteArray();
	}

	/** A placeholder: a colour and a moving disc from the path; templates get a transparent face hole at their TransRect. */
	private BufferedImage draw(String path, int w, int h, int frame) {
		float[] r = holes.get(path);
		BufferedImage im = new BufferedImage(w, h, r != null ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		int c = path.hashCode(), d = Math.min(w, h) / 3;
		g.setColor(Color.getHSBColor((c & 255) / 255f, .3f, .95f));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.getHSBColor(((c >> 8) & 255) / 255f, .7f, .75f));
		g.fillOval(w / 2 - d + (frame % 2 == 0 ? 0 : frame - 2) * d / 4, h / 2 - d - (frame == 2 ? d / 4 : 0), 2 * d, 2 * d);
		if (r != null) {
			g.setComposite(AlphaComposite.Clear);
			g.fill(new Ellipse2D.Float(r[0], r[1], r[2] - r[0], r[3] - r[1]));
		}
		g.dispose();
		return im;
	}

	private static BufferedImage fit(BufferedImage im, int n) {
		double s = Math.min(1, (double) n / Math.max(im.getWidth(), im.getHeight()));
		BufferedImage o = new BufferedImage((int) Math.ceil(im.getWidth() * s), (int) Math.ceil(im.getHeight() * s), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = o.createGraphics();
		g.drawImage(im, 0, 0, o.getWidth(), o.getHeight(), null);
		g.dispose();
		return o;
	}

	private static byte[] encode(BufferedImage im, String fmt) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ImageIO.write(im, fmt, bo);
		return bo.toByteArray();
	}

	private byte[] share(String[] s) {
		int id = Integer.parseInt(s[s.length - 1].replace(".html", ""));
		Map<String, Object> d = null;
		if (s[2].equals("c")) d = byId(contents, id);
		if (s[2].equals("g")) for (Object l : map(data.get("Games")).values()) if (d == null) d = byId(list(l), id);
		if (s[2].equals("v") && num(map(data.get("Update")).get("VersionCode")) == id) d = map(data.get("Update"));
		if (d == null) return null;
		String t = (String) (d.containsKey("Name") ? d.get("Name") : d.get("Version"));
		return ("<html><head><meta charset=\"utf-8\"><title>" + t + "</title></head><body><h3>" + t + "</h3>"
				+ (d.containsKey("ImageUrl") ? "<img src=\"/img/" + d.get("ImageUrl") + "\">" : "<p>" + d.get("Description") + "</p>") + "</body></html>")
				.getBytes(StandardCharsets.UTF_8);
	}

	// --- requests

	private static void form(String s, Map<String, String> p, String cs) throws IOException {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			int e = kv.indexOf('=');
			if (e > 0) p.put(URLDecoder.decode(kv.substring(0, e), cs), URLDecoder.decode(kv.substring(e + 1), cs));
		}
	}

	/** multipart/form-data as httpmime writes it: text parts go to p, file parts (any name, a filename or image bytes) to up, in order. */
	private static void multipart(byte[] body, String ct, Map<String, String> p, List<byte[]> up) throws IOException {
		String s = new String(body, StandardCharsets.ISO_8859_1), b = ct.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
		for (String part : s.split(Pattern.quote("--" + b))) {
			int h = part.indexOf("\r\n\r\n");
			if (h < 0) continue;
			String head = part.substring(0, h);
			byte[] v = part.substring(h + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(head);
			if (head.contains("filename=") || ext(v) != null) up.add(v);
			else if (name.find()) p.put(name.group(1), new String(v, charset(head)));
		}
	}

	private static String charset(String ct) {
		Matcher m = Pattern.compile("charset=\"?([\\w-]+)").matcher(ct == null ? "" : ct);
		return m.find() ? m.group(1) : "UTF-8";
	}

	private static String md5(String s) throws Exception {
		StringBuilder b = new StringBuilder();
		for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
		return b.toString();
	}

	// --- small helpers

	private static Map<String, Object> ok(Object... kv) {
		Map<String, Object> r = m("ErrCode", 0, "ErrMsg", "");
		r.putAll(m(kv));
		return r;
	}

	private static Map<String, Object> err(int code, String msg) {
		return m("ErrCode", code, "ErrMsg", msg);
	}

	@SuppressWarnings("unchecked")
	private static <V> Map<String, V> m(Object... kv) {
		Map<String, V> r = new LinkedHashMap<String, V>();
		for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], (V) kv[i + 1]);
		return r;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Object o) {
		return (Map<String, Object>) o;
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> list(Object o) {
		return (List<Map<String, Object>>) o;
	}

	private static int num(Object o) {
		return o == null ? 0 : ((Number) o).intValue();
	}
}
