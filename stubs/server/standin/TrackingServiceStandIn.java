/*
 * Plain stand-in for the tracking service, a server that commands vehicles and is not rebuilt
 * here: a SOAP 1.1 server on 127.0.0.1 that answers Logar, ListaVeiculos and EnviarComando from a
 * data file of users and vehicles (stubs/frota.txt), read anew on each request.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TrackingServiceStandIn {
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private final Path data;
	private final HttpServer server;
	/** The command waiting for each vehicle id. */
	private final Map<String, String> waiting = new HashMap<String, String>();

	public TrackingServiceStandIn(Path data) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/ws";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String reply;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element body = (Element) factory.newDocumentBuilder().parse(exchange.getRequestBody())
					.getElementsByTagNameNS(ENV, "Body").item(0);
			Element method = firstElement(body.getFirstChild());
			Map<String, String> args = new HashMap<String, String>();
			for (Element arg = firstElement(method.getFirstChild()); arg != null; arg = firstElement(arg.getNextSibling()))
				args.put(arg.getLocalName(), arg.getTextContent());
			String value = answer(method.getLocalName(), args).replace("&", "&amp;").replace("<", "&lt;");
			reply = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body>"
					+ "<ns:" + method.getLocalName() + "Response xmlns:ns=\"" + method.getNamespaceURI() + "\">"
					+ "<return>" + value + "</return></ns:" + method.getLocalName() + "Response></soap:Body></soap:Envelope>";
		} catch (Exception e) {
			status = 500;
			reply = e.toString();
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Element firstElement(Node node) {
		while (node != null && !(node instanceof Element))
			node = node.getNextSibling();
		return (Element) node;
	}

	private synchronized String answer(String method, Map<String, String> args) throws IOException {
		String[] user = null;
		List<String> vehicles = new ArrayList<String>();
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			if (line.startsWith("user ")) {
				if (user != null)
					break;
				String[] fields = line.split(" ");
				if (method.equals("Logar") ? fields[1].equals(args.get("login")) : fields[3].equals(args.get("chave")))
					user = fields;
			} else if (user != null && !line.trim().isEmpty() && !line.startsWith("#"))
				vehicles.add(line);
		}
		if (method.equals("Logar")) {
			if (user == null || !user[2].equals(args.get("senha")))
				return "false";
			return user[4].equals(args.get("imei")) ? user[3] + ";" + user[1] : "imei";
		}
		if (method.equals("ListaVeiculos"))
			return vehicles.isEmpty() ? "false" : String.join(";", vehicles);
		if (!method.equals("EnviarComando"))
			throw new IllegalArgumentException("Unknown method " + method);
		if (user == null)
			return "falses";
		String id = args.get("id_veiculo");
		if (!vehicles.stream().anyMatch(v -> v.startsWith(args.get("placa") + ";") && v.endsWith(";" + id)))
			return "false";
		return args.get("comando").equals(waiting.put(id, args.get("comando"))) ? "FALSE" : "TRUE";
	}
}
