// Stand-in for the app's back-end web service (SOAP 1.1 AppService.asmx and the Handler.ashx images),
// which cannot be had. JDK-only HTTP server on 127.0.0.1; the app reaches it as its HTTP proxy
// (http.proxyHost / http.proxyPort), so any host's /AppService.asmx and /Handler.ashx land here.
// Replies are computed from data.txt and from what the app sent before.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BackendServer {

	static final String NS = "http://tempuri.org/";

	private final Data data;
	private final OfferSearch search;
	private final Random random = new SecureRandom();
	private HttpServer server;

	private final Map<String, String> codes = new HashMap<String, String>();		// phone -> code to verify
	private final Map<String, String> sms = new HashMap<String, String>();			// phone -> last code sent
	private final Map<String, String> refCodes = new HashMap<String, String>();		// phone -> own invite code
	private final Map<String, String> customers = new HashMap<String, String>();	// phone -> customer id
	private final Map<String, int[]> points = new HashMap<String, int[]>();		// customer -> {total, redeemable}
	private final Set<String> redeemed = new HashSet<String>();					// "customer|offer"
	private final Map<String, Integer> ratings = new HashMap<String, Integer>();	// "customer|offer" -> rating

	public BackendServer(Path dataFile) throws IOException {
		data = new Data(dataFile);
		search = new OfferSearch(data);
	}

	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/AppService.asmx", this::soap);
		server.createContext("/Handler.ashx", this::image);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	public synchronized String lastSms(String phone) {
		return sms.get(phone);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		Path file = Paths.get(args.length > 1 ? args[1] : "stubs/server/data.txt");
		System.out.println(new BackendServer(file).start(port));
	}

	// ---- HTTP plumbing ----

	private void soap(HttpExchange ex) throws IOException {
		String method = "";
		int status = 200;
		String body;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Document doc = f.newDocumentBuilder().parse(ex.getRequestBody());
			Element soapBody = firstChild(doc.getDocumentElement(), "Body");
			Element call = firstChild(soapBody, null);
			method = call.getLocalName();
			Map<String, String> p = new HashMap<String, String>();
			for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element)
					p.put(n.getLocalName(), n.getTextContent());
			String result = call(method, p);
			body = "<" + method + "Response xmlns=\"" + NS + "\"><" + method + "Result>" + xml(result)
					+ "</" + method + "Result></" + method + "Response>";
		} catch (Exception e) {
			status = 500;
			body = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + xml(method + ": " + e)
					+ "</faultstring></soap:Fault>";
		}
		send(ex, status, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + body
				+ "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8));
	}

	private void image(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null)
			for (String kv : raw.split("&")) {
				int eq = kv.indexOf('=');
				if (eq > 0)
					q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
			}
		Data.Vendor v = data.vendors.get(q.get("vendorid"));
		String what = q.get("requestfor");
		if (v == null || !("0".equals(what) || "1".equals(what))) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		// logo square, store picture wider; a colour of its own per vendor
		BufferedImage img = "0".equals(what) ? new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB)
				: new BufferedImage(320, 160, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((Integer.parseInt(v.id) * 0.27f) % 1f, 0.6f, "0".equals(what) ? 0.9f : 0.7f));
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		send(ex, 200, "image/png", out.toByteArray());
	}

	private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	private static Element firstChild(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && (localName == null || localName.equals(n.getLocalName())))
				return (Element) n;
		throw new IllegalArgumentException("no element " + localName);
	}

	static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---- web methods ----

	private synchronized String call(String method, Map<String, String> p) {
		switch (method) {
		case "checkUserContactNew": return checkUser(need(p, "phone"));
		case "verifyUserContactNew": return verifyUser(need(p, "phone"), arg(p, "vCode"));
		case "getCategory": return rows("oz_category", data.categories, "cat_id", "cat_name", "type_group_id");
		case "getSubCategory": return rows("oz_subcat", data.subcats, "cat_id", "scat_id", "scat_name");
		case "getCatType": return rows("oz_type", data.types, "type_id", "type_desc", "group_id");
		case "getReportCodes": return rows("report", data.reports, "report_id", "report_desc");
		case "getStartupMessage": return rows("Message", java.util.Collections.singletonList(data.message), "Title", "HeadMsg", "BodyMsg");
		case "getVendorsJSON1": return search.first(need(p, "customerId"), Double.parseDouble(need(p, "latitude")),
				Double.parseDouble(need(p, "longitude")), Integer.parseInt(need(p, "type")), arg(p, "CommonParam1"));
		case "getVendorsJSONNext1": return search.next(need(p, "customerId"), Integer.parseInt(need(p, "type")));
		case "redeemOffer": return redeem(need(p, "customerId"), arg(p, "offerId"), arg(p, "code"));
		case "setRating": return rate(need(p, "customerId"), arg(p, "offerId"), arg(p, "rating"));
		case "setReportVendors": return report(arg(p, "vendorId"), arg(p, "reportId"));
		case "getUserPoints": return String.valueOf(points(need(p, "customerId"))[0]);
		case "getUserPointsRed": return String.valueOf(points(need(p, "customerId"))[1]);
		case "getRewards": return rewards();
		case "setRewardRequest": return rewardRequest(need(p, "customerId"), arg(p, "offerId"));
		case "setRead": return setRead(need(p, "offerId"));
		default: throw new IllegalArgumentException("unknown method");
		}
	}

	private String checkUser(String phone) {
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(phone, code);
		sms.put(phone, code);
		System.out.println("SMS to " + phone + " from OFZONE: " + code);
		String own = refCodes.get(phone);
		if (own == null) {
			// "OZ" and the last 4 digits of the phone, with a number added if another phone has it
			String base = "OZ" + phone.substring(Math.max(0, phone.length() - 4));
			own = base;
			for (int i = 2; refCodes.containsValue(own); i++)
				own = base + i;
			refCodes.put(phone, own);
		}
		return own;
	}

	private String verifyUser(String phone, String vCode) {
		String code = codes.get(phone);
		if (code == null || !code.equals(vCode.trim()))
			return "1";
		codes.remove(phone);
		String id = customers.get(phone);
		if (id == null)
			customers.put(phone, id = String.valueOf(1001 + customers.size()));
		search.forget(id);	// a verified install starts with an empty database
		return id;
	}

	private String redeem(String customerId, String offerId, String code) {
		Data.Offer o = data.offers.get(offerId);
		if (o == null || !o.code.equals(code) || !redeemed.add(customerId + "|" + offerId))
			return "0";
		int[] pts = points(customerId);
		pts[0] += o.points;
		pts[1] += o.points;
		return String.valueOf(o.points);
	}

	private String rate(String customerId, String offerId, String rating) {
		Data.Offer o = data.offers.get(offerId);
		int r;
		try {
			r = Integer.parseInt(rating.trim());
		} catch (NumberFormatException e) {
			return "0";
		}
		if (o == null || r < 1 || r > 5)
			return "0";
		Data.Vendor v = data.vendors.get(o.vendorId);
		Integer old = ratings.put(customerId + "|" + offerId, r);
		if (old != null) {
			v.ratingSum -= old;
			v.ratingCount--;
		}
		v.ratingSum += r;
		v.ratingCount++;
		return "1";
	}

	private String report(String vendorId, String reportId) {
		boolean known = false;
		for (String[] rep : data.reports)
			known |= rep[1].equals(reportId);
		if (!known || !data.vendors.containsKey(vendorId))
			return "0";
		return "1";
	}

	private int[] points(String customerId) {
		int[] pts = points.get(customerId);
		if (pts == null)
			points.put(customerId, pts = new int[2]);
		return pts;
	}

	private String rewards() {
		if (data.rewards.isEmpty())
			return "NO_REWARD";
		StringBuilder b = new StringBuilder();
		for (String[] r : data.rewards.values())
			b.append(b.length() > 0 ? "," : "").append("{\"OFFER_ID\":").append(r[1]).append(",\"REWARD_DESC\":")
					.append(OfferSearch.json(r[3])).append(",\"REQ_POINT\":").append(r[2]).append('}');
		return "{\"REWARD\":[" + b + "]}";
	}

	private String rewardRequest(String customerId, String offerId) {
		String[] r = data.rewards.get(offerId);
		int[] pts = points(customerId);
		if (r == null || pts[1] < Integer.parseInt(r[2]))
			return "0";
		pts[1] -= Integer.parseInt(r[2]);
		return "1";
	}

	private String setRead(String offerIds) {
		for (String id : offerIds.split(","))
			if (!data.offers.containsKey(id.trim()))
				return "0";
		return "1";
	}

	/** XML text the app reads with getElementsByTagName(row): fields 1.. of each record as child elements. */
	private static String rows(String row, List<String[]> records, String... names) {
		StringBuilder b = new StringBuilder("<NewDataSet>");
		for (String[] rec : records) {
			b.append('<').append(row).append('>');
			for (int i = 0; i < names.length; i++)
				b.append('<').append(names[i]).append('>').append(xml(rec[i + 1])).append("</").append(names[i]).append('>');
			b.append("</").append(row).append('>');
		}
		return b.append("</NewDataSet>").toString();
	}

	private static String arg(Map<String, String> p, String name) {
		String v = p.get(name);
		return v == null ? "" : v;
	}

	private static String need(Map<String, String> p, String name) {
		String v = arg(p, name).trim();
		if (v.isEmpty())
			throw new IllegalArgumentException("missing " + name);
		return v;
	}
}
