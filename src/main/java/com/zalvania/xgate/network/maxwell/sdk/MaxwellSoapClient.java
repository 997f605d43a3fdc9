/*
 * Builds SOAP 1.1 envelopes by hand from ksoap2 SoapObject trees, posts them with
 * HttpURLConnection and parses the reply with a namespace-aware DOM parser. Each public method
 * starts from request(), which adds the username and password properties, and sends it through
 * call(), which returns the first element inside the SOAP Body. fill() then copies child element
 * texts into a bean's properties by matching names. Status queries fold the returned tag/value
 * entries into a MaxwellStatus, and configuration writes send tag/value setting pairs and read
 * back one error code per pair.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * SOAP over HTTP to the Maxwell router's SDK (http://<router>/sdk/sdk.php). Each call sends the
 * user's credentials; a reply with a non-zero error becomes a MaxwellException.
 */
public class MaxwellSoapClient {
	static final String NAMESPACE = "urn:sdk";
	private final String url;

	public MaxwellSoapClient(String url) {
		this.url = url;
	}

	public MaxwellStatus getAllStatus(String username, String password) throws MaxwellException {
		Sdk_status_get_response_t reply = new Sdk_status_get_response_t();
		// call() fills the reply bean from the body before this method checks it, so getError and
		// getErrorMessage read values taken from the reply.
		Element body = call(request("status_get", username, password), reply);
		if (reply.getError(0) != 0) {
			throw new MaxwellException(reply.getErrorMessage(null));
		}
		ArrayList<Sdk_status_t> list = new ArrayList<Sdk_status_t>();
		MaxwellStatus status = new MaxwellStatus();
		// Only reached after a successful call, since every failure has thrown above. A returned
		// status therefore always has wifiStatus true, and a fresh MaxwellStatus keeps false.
		status.wifiStatus = true;
		for (Element e : children(body, "status")) {
			Sdk_status_t item = new Sdk_status_t();
			fill(item, e);
			list.add(item);
			// Each status element yields its tag and value through Sdk_status_t properties 0 and
			// 1. Tags other than the five below are kept in the list but do not change the status.
			String tag = (String) item.getProperty(0), value = (String) item.getProperty(1);
			if ("signalStrength".equals(tag)) {
				// parseInt runs outside call(), so a non-numeric value escapes as an unchecked
				// NumberFormatException rather than a MaxwellException.
				status.signalStrength = Integer.parseInt(value);
			} else if ("registration".equals(tag)) {
				status.registration = value;
			} else if ("callStatus".equals(tag)) {
				status.callStatus = value;
			} else if ("callType".equals(tag)) {
				status.callType = value;
			} else if ("internetConnectionStatus".equals(tag)) {
				status.internetConnectionStatus = Integer.parseInt(value);
			}
		}
		reply.setStatus(list.toArray(new Sdk_status_t[list.size()]));
		return status;
	}

	/**
	 * The internet connection state: 0 down, 1 to 3 and 5 connecting, 4 connected.
	 */
	public int getStatus(String username, String password) throws MaxwellException {
		return getAllStatus(username, password).getInternetConnectionStatus();
	}

	public int toggleInternetConnection(String username, String password, boolean up) throws MaxwellException {
		// Sends the internetConnection setting as "1" when up is true and "0" otherwise, and
		// returns that single setting's code.
		return set(username, password, "internetConnection", up ? "1" : "0")[0];
	}

	public int setPhone(String username, String password, String number) throws MaxwellException {
		return set(username, password, "dialNumber", number)[0];
	}

	/**
	 * Returns the error code of each setting: DNS, firewall, firewall exceptions.
	 */
	public int[] setFirewall(String username, String password, boolean dnsOn, boolean firewallOn, String exceptions) throws MaxwellException {
		// A null exceptions string is sent as empty text, so the request always carries all three
		// pairs.
		return set(username, password, "dns", dnsOn ? "1" : "0", "firewall", firewallOn ? "1" : "0", "firewallExceptions",
				exceptions == null ? "" : exceptions);
	}

	/**
	 * tagValues alternates tag and value and must have even length; an odd count makes tagValues[i
	 * + 1] run past the end. For example, ("dns","1","firewall","0") adds two setting children and
	 * yields a two-element array.
	 */
	private int[] set(String username, String password, String... tagValues) throws MaxwellException {
		SoapObject request = request("configuration_set", username, password);
		for (int i = 0; i < tagValues.length; i += 2) {
			Sdk_configuration_setRequst_t setting = new Sdk_configuration_setRequst_t();
			setting.setTag(tagValues[i]);
			setting.setValue(tagValues[i + 1]);
			request.addProperty("setting", setting);
		}
		Element body = call(request, null);
		int[] errors = new int[tagValues.length / 2];
		ArrayList<Element> results = children(body, "result");
		for (int i = 0; i < errors.length; i++) {
			Sdk_configuration_set_Result_t result = new Sdk_configuration_set_Result_t();
			// A missing result element leaves a fresh bean, and its code is whatever getError(0)
			// gives when unfilled. Fewer results than settings therefore still produce a
			// full-length array.
			if (i < results.size()) {
				fill(result, results.get(i));
			}
			errors[i] = result.getError(0);
		}
		return errors;
	}

	private SoapObject request(String method, String username, String password) {
		return new SoapObject(NAMESPACE, method).addProperty("username", username).addProperty("password", password);
	}

	/**
	 * Posts the request in a SOAP envelope, fills reply (when given) from the reply element and
	 * returns that element.
	 */
	Element call(SoapObject request, SoapObject reply) throws MaxwellException {
		try {
			// The method element carries the ns prefix bound to NAMESPACE, and its properties
			// become unprefixed children written by writeProperties.
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
					+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>");
			xml.append("<ns:").append(request.getName()).append(" xmlns:ns=\"").append(NAMESPACE).append("\">");
			writeProperties(xml, request);
			xml.append("</ns:").append(request.getName()).append("></soap:Body></soap:Envelope>");

			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// 10 s to connect and 30 s to read, both given in milliseconds. A timeout reaches the
			// caller as a MaxwellException wrapping the I/O exception.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			// Gives NAMESPACE#method, e.g. "urn:sdk#status_get".
			connection.setRequestProperty("SOAPAction", NAMESPACE + "#" + request.getName());
			OutputStream out = connection.getOutputStream();
			out.write(xml.toString().getBytes("UTF-8"));
			out.close();
			// Any status other than 200 stops here with just the code, so a fault sent with HTTP
			// 500 never reaches the Fault check below.
			if (connection.getResponseCode() != 200) {
				throw new MaxwellException("HTTP " + connection.getResponseCode());
			}
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element envelope = factory.newDocumentBuilder().parse(connection.getInputStream()).getDocumentElement();
			connection.disconnect();
			// Takes the first element child of the first Body element, which skips whitespace text
			// nodes. An envelope with no Body, or an empty one, throws IndexOutOfBoundsException,
			// which the general catch wraps.
			Element body = children(children(envelope, "Body").get(0), null).get(0);
			if ("Fault".equals(body.getLocalName())) {
				throw new MaxwellException(body.getTextContent());
			}
			if (reply != null) {
				fill(reply, body);
			}
			return body;
		} catch (MaxwellException e) {
			throw e;
		} catch (Exception e) {
			throw new MaxwellException(e);
		}
	}

	/**
	 * Each property becomes an element named after its PropertyInfo name. A nested SoapObject is
	 * written recursively as child elements, and a null value gives an empty element.
	 */
	private static void writeProperties(StringBuilder xml, SoapObject object) {
		for (int i = 0; i < object.getPropertyCount(); i++) {
			PropertyInfo info = new PropertyInfo();
			object.getPropertyInfo(i, null, info);
			Object value = object.getProperty(i);
			xml.append('<').append(info.name).append('>');
			if (value instanceof SoapObject) {
				writeProperties(xml, (SoapObject) value);
			} else if (value != null) {
				// "&" is replaced first, so the "&lt;" and "&gt;" entities added after it are not
				// escaped again.
				xml.append(value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
			}
			xml.append("</").append(info.name).append('>');
		}
	}

	/**
	 * Sets each property of the bean whose element is present in the reply.
	 */
	private static void fill(SoapObject bean, Element element) {
		// Only direct children are searched, by local name, and only the first match's text is
		// used. Properties with no matching element keep their previous value.
		for (int i = 0; i < bean.getPropertyCount(); i++) {
			PropertyInfo info = new PropertyInfo();
			bean.getPropertyInfo(i, null, info);
			ArrayList<Element> found = children(element, info.name);
			if (!found.isEmpty()) {
				bean.setProperty(i, found.get(0).getTextContent());
			}
		}
	}

	private static ArrayList<Element> children(Element parent, String name) {
		ArrayList<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			// A null name selects every element child. getLocalName returns a name here only
			// because the parser is namespace-aware; otherwise it would be null for every element.
			if (n instanceof Element && (name == null || name.equals(n.getLocalName()))) {
				list.add((Element) n);
			}
		}
		return list;
	}
}
