// Stand-in for a device that is not available here: a Maxwell satellite router's SOAP SDK at
// http://127.0.0.1:PORT/sdk/sdk.php (status_get, configuration_set, getVersion), as
// MaxwellSoapClient calls it. A connect turned on reports "connecting" (1) once, then connected (4).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each request to /sdk/sdk.php is parsed as a SOAP envelope, and the first element inside Body
 * names the method. Except for getVersion, the call's username and password must match the
 * constructor's. answer is synchronized, so its status_get step from 1 to 4 and the settings map
 * change one request at a time. Any exception in answer becomes a soap:Fault, and every reply,
 * faults included, is sent with HTTP status 200.
 */
public class MaxwellRouter {
	/** Settings as last set: internetConnection, dialNumber, dns, firewall, firewallExceptions. */
	public final Map<String, String> settings = new HashMap<String, String>();
	public volatile int signal = 4;
	public volatile int internetStatus = 0;
	private final String username, password;
	private HttpServer server;

	public MaxwellRouter(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public int start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 5);
		server.createContext("/sdk/sdk.php", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String reply;
				try {
					reply = answer(ex);
				} catch (Exception e) {
					reply = "<soap:Fault><faultstring>" + e + "</faultstring></soap:Fault>";
				}
				byte[] out = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
						+ "<soap:Body>" + reply + "</soap:Body></soap:Envelope>").getBytes("UTF-8");
				ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
				ex.sendResponseHeaders(200, out.length);
				OutputStream os = ex.getResponseBody();
				os.write(out);
				os.close();
			}
		});
		server.start();
		return getPort();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized String answer(HttpExchange ex) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Element body = (Element) f.newDocumentBuilder().parse(ex.getRequestBody()).getDocumentElement()
				.getElementsByTagNameNS("*", "Body").item(0);
		Element call = null;
		for (Node n = body.getFirstChild(); call == null && n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				call = (Element) n;
			}
		}
		String method = call.getLocalName();
		if (method.equals("getVersion")) {
			return "<ns:getVersionResponse xmlns:ns=\"urn:sdk\"><version>1.0</version></ns:getVersionResponse>";
		}
		StringBuilder r = new StringBuilder("<ns:" + method + "Response xmlns:ns=\"urn:sdk\">");
		if (!username.equals(text(call, "username")) || !password.equals(text(call, "password"))) {
			return r + "<error>1</error><errorMessage>wrong user name or password</errorMessage></ns:" + method + "Response>";
		}
		r.append("<error>0</error><errorMessage></errorMessage>");
		if (method.equals("status_get")) {
			int shown = internetStatus;
			if (internetStatus == 1) {
				internetStatus = 4;
			}
			r.append(status("signalStrength", "" + signal)).append(status("registration", "registered"))
					.append(status("callStatus", shown == 4 ? "active" : "idle")).append(status("callType", shown == 4 ? "data" : "None"))
					.append(status("internetConnectionStatus", "" + shown));
		} else if (method.equals("configuration_set")) {
			NodeList list = call.getElementsByTagName("setting");
			for (int i = 0; i < list.getLength(); i++) {
				String tag = text((Element) list.item(i), "tag"), value = text((Element) list.item(i), "value");
				settings.put(tag, value);
				if (tag.equals("internetConnection")) {
					internetStatus = value.equals("1") ? 1 : 0;
				}
				r.append("<result><tag>").append(tag).append("</tag><error>0</error><message>ok</message></result>");
			}
		}
		return r.append("</ns:").append(method).append("Response>").toString();
	}

	private static String status(String tag, String value) {
		return "<status><tag>" + tag + "</tag><value>" + value + "</value></status>";
	}

	private static String text(Element e, String name) {
		NodeList l = e.getElementsByTagName(name);
		return l.getLength() == 0 ? null : l.item(0).getTextContent();
	}
}
