/*
 * Serves three paths on one loopback HttpServer: two SOAP 1.2 endpoints, and a page that returns
 * direccionMiCine inside a DIR tag. A SOAP request is parsed namespace-aware. The first element in
 * its Body names the operation, and that element's children become a name-to-text parameter map.
 * The operation runs under a lock on this object and reads and changes the public in-memory maps,
 * which the constructor seeds from the data file and tests read and edit directly. The result, an
 * escaped MSG document, is wrapped in Response and Result elements named after the operation. An
 * unparsable request or unknown operation gets a Sender fault with status 500.
 */
package cine;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the outside servers that the app talks to, all on one port of this machine: the
 * cinema's SOAP 1.2 service (/servquerys.asmx), the loyalty ("MiCine") service (/ServMiCine.asmx)
 * and the directory page that names the loyalty server (/DameServidor.aspx). Requests for other
 * hosts reach it as their HTTP proxy (the JVM's http.proxyHost and http.proxyPort). Its state is
 * kept in memory, seeded from datos.txt, and every answer is computed from it.
 *
 * Run from the project folder: java stubs/cine/ServidorCine.java [port] [data file]
 */
public class ServidorCine {
	static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";

	/** A sale: its tickets and extras, where it was read, and whether it was redeemed for a loyalty user. */
	public static class Venta {
		public String idGrupo, localizador, horaVenta, pelicula, sala, dia, hora, leidaEn;
		public boolean canjeada;
		public final List<String[]> items = new ArrayList<>(); // row, seat, price, extra S/N, default S/N, description
	}

	/** A pass's type and the entries left on it. */
	public static class TipoBono {
		public String tipo, desc;
		public int entradas;
	}

	public String direccionMiCine = "";
	public final Map<String, Venta> ventas = new LinkedHashMap<>();
	public final Map<String, Map<String, TipoBono>> bonos = new LinkedHashMap<>();
	public final List<String[]> sesiones = new ArrayList<>(); // room, time, film
	public final Map<String, Integer> usos = new HashMap<>(); // pass|room|time -> entries used
	public final Map<String, BigDecimal> saldos = new LinkedHashMap<>(); // device -> euros
	public final Map<String, String> identificados = new HashMap<>(); // terminal -> device
	private HttpServer server;

	public ServidorCine(Path datos) throws IOException {
		for (String linea : Files.readAllLines(datos, StandardCharsets.UTF_8)) {
			if (linea.isBlank() || linea.startsWith("#")) continue;
			String[] f = linea.split("\\|");
			switch (f[0]) {
			case "MICINE":
				direccionMiCine = f[1];
				break;
			case "VENTA":
				Venta v = new Venta();
				v.idGrupo = f[1]; v.localizador = f[2]; v.horaVenta = f[3]; v.pelicula = f[4];
				v.sala = f[5]; v.dia = f[6]; v.hora = f[7]; v.canjeada = f[8].equals("S");
				for (String item : f[9].split(";")) v.items.add(item.split(","));
				ventas.put(v.localizador, v);
				break;
			case "BONO":
				TipoBono t = new TipoBono();
				t.tipo = f[2]; t.desc = f[3]; t.entradas = Integer.parseInt(f[4]);
				bonos.computeIfAbsent(f[1], k -> new LinkedHashMap<>()).put(t.tipo, t);
				break;
			case "SESION":
				sesiones.add(new String[] {f[1], f[2], f[3]});
				break;
			case "USOS":
				usos.put(f[1] + "|" + f[2] + "|" + f[3], Integer.parseInt(f[4]));
				break;
			case "USUARIO":
				saldos.put(f[1], new BigDecimal(f[2]));
				break;
			default:
				throw new IOException("Unknown record: " + linea);
			}
		}
	}

	/** Starts serving on the loopback address; port 0 takes a free one. Returns the port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/servquerys.asmx", ex -> soap(ex, false));
		server.createContext("/ServMiCine.asmx", ex -> soap(ex, true));
		server.createContext("/DameServidor.aspx", ex -> reply(ex, 200, "text/html",
				"<html><body><DIR>" + esc(direccionMiCine) + "</DIR></body></html>"));
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void soap(HttpExchange ex, boolean miCine) throws IOException {
		String nombre = "";
		Map<String, String> p = new HashMap<>();
		try {
			Element body = (Element) parse(ex.getRequestBody().readAllBytes()).getElementsByTagNameNS(SOAP12, "Body").item(0);
			Element op = hijos(body).get(0);
			nombre = op.getLocalName();
			for (Element e : hijos(op)) p.put(e.getLocalName(), e.getTextContent());
		} catch (Exception e) {
			fault(ex, "Not a SOAP 1.2 request");
			return;
		}
		String texto;
		synchronized (this) {
			texto = miCine ? miCine(nombre, p) : cine(nombre, p);
		}
		if (texto == null) {
			fault(ex, "Unknown operation " + nombre);
			return;
		}
		reply(ex, 200, "application/soap+xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\""
				+ SOAP12 + "\"><soap:Body><" + nombre + "Response xmlns=\"" + (miCine ? "http://tempuri.org/" : "http://localhost/")
				+ "\"><" + nombre + "Result>" + esc(texto) + "</" + nombre + "Result></" + nombre + "Response></soap:Body></soap:Envelope>");
	}

	/** The cinema's operations; null for one it does not have. */
	String cine(String nombre, Map<String, String> p) {
		switch (nombre) {
		case "cb_registro_entradas_x_localizador": {
			Venta v = ventas.get(p.get("localizador"));
			if (v == null) return "<MSG><RES>LOCALIZADOR NO ENCONTRADO</RES><NUM_ENTRADAS>0</NUM_ENTRADAS></MSG>";
			String res = v.leidaEn == null ? "OK" : "ENTRADAS YA LEIDAS EN TERMINAL " + v.leidaEn;
			if (v.leidaEn == null) v.leidaEn = p.get("terminal");
			StringBuilder msg = new StringBuilder("<MSG>").append(tag("RES", res)).append(tag("PELICULA", v.pelicula))
					.append(tag("NUM_ENTRADAS", String.valueOf(butacas(v)))).append(tag("SALA", v.sala))
					.append(tag("DIA", v.dia)).append(tag("HORA", v.hora));
			String[] tags = {"FILAS", "BUTACAS", "PRECIOS", "ADICS", "DEFECTOS", "DESCS"};
			for (int c = 0; c < tags.length; c++) {
				List<String> valores = new ArrayList<>();
				for (String[] item : v.items) valores.add(item[c]);
				msg.append(tag(tags[c], String.join(",", valores)));
			}
			return msg.append("</MSG>").toString();
		}
		case "cb_ultimasVentas": {
			List<Venta> lista = new ArrayList<>(ventas.values());
			lista.sort((a, b) -> Long.compare(Long.parseLong(b.idGrupo), Long.parseLong(a.idGrupo)));
			StringBuilder msg = new StringBuilder("<MSG><RES>OK</RES><VENTAS>");
			int n = 0;
			for (Venta v : lista) {
				if (n == 10 || Long.parseLong(v.idGrupo) >= Long.parseLong(p.get("id_grupo"))) continue;
				n++;
				msg.append("<VENTA>").append(tag("ID_GRUPO", v.idGrupo)).append(tag("HORA", v.horaVenta))
						.append(tag("NUM_ENTRADAS", String.valueOf(butacas(v))))
						.append(tag("EUROS", euros(v).toPlainString().replace('.', ',')))
						.append(tag("CANJEADO", v.canjeada ? "S" : "N")).append("</VENTA>");
			}
			return msg.append("</VENTAS></MSG>").toString();
		}
		case "cb_canjeaVenta": {
			Venta v = null;
			for (Venta u : ventas.values()) if (u.idGrupo.equals(p.get("id_grupo"))) v = u;
			if (v == null) return res("VENTA NO ENCONTRADA");
			if (v.canjeada) return res("VENTA YA CANJEADA");
			v.canjeada = true;
			return res("OK");
		}
		case "cb_dispositivoMiCineIdentificado":
			if (!saldos.containsKey(p.get("device_id"))) return res("DISPOSITIVO NO REGISTRADO");
			identificados.put(p.get("terminal"), p.get("device_id"));
			return res("OK");
		case "cb_dameTiposBono": {
			Map<String, TipoBono> tipos = bonos.get(p.get("bono"));
			if (tipos == null) return res("BONO NO EXISTE");
			StringBuilder msg = new StringBuilder("<MSG><RES>OK</RES><BONOS>");
			for (TipoBono t : tipos.values()) {
				msg.append("<BONO>").append(tag("TIPO", t.tipo)).append(tag("DESC", t.desc))
						.append(tag("ENT", String.valueOf(t.entradas))).append("</BONO>");
			}
			return msg.append("</BONOS></MSG>").toString();
		}
		case "cb_dameSesionesActuales": {
			if (!bonos.containsKey(p.get("bono"))) return res("BONO NO EXISTE");
			StringBuilder msg = new StringBuilder("<MSG><RES>OK</RES><SESIONES>");
			for (String[] s : sesiones) {
				msg.append("<SESION>").append(tag("SALA", s[0])).append(tag("HORA", s[1])).append(tag("PELI", s[2]))
						.append(tag("USOS", String.valueOf(usos.getOrDefault(p.get("bono") + "|" + s[0] + "|" + s[1], 0))))
						.append("</SESION>");
			}
			return msg.append("</SESIONES></MSG>").toString();
		}
		case "cb_canjeaEntradaBono": {
			TipoBono t = bonos.getOrDefault(p.get("id_bono"), Map.of()).get(p.get("tipo_bono"));
			String sesion = p.get("id_bono") + "|" + p.get("sala") + "|" + p.get("hora");
			int n;
			try {
				n = Integer.parseInt(p.get("num_entradas"));
			} catch (NumberFormatException e) {
				n = 0;
			}
			if (t == null) return err("TIPO DE BONO NO ENCONTRADO");
			if (sesiones.stream().noneMatch(s -> s[0].equals(p.get("sala")) && s[1].equals(p.get("hora"))))
				return err("SESION NO ENCONTRADA");
			if (n <= 0) return err("NUMERO DE ENTRADAS NO VALIDO");
			if (n > t.entradas) return err("QUEDAN " + t.entradas + " ENTRADAS EN EL BONO");
			t.entradas -= n;
			usos.merge(sesion, n, Integer::sum);
			return err("OK");
		}
		default:
			return null;
		}
	}

	/** The loyalty server's operations; null for one it does not have. */
	String miCine(String nombre, Map<String, String> p) {
		if (!nombre.equals("mk_canjeaVenta")) return null;
		BigDecimal saldo = saldos.get(p.get("device_id"));
		if (saldo == null) return res("USUARIO NO ENCONTRADO");
		try {
			saldo = saldo.add(new BigDecimal(p.get("euros")));
		} catch (NumberFormatException e) {
			return res("IMPORTE NO VALIDO");
		}
		saldos.put(p.get("device_id"), saldo);
		return "<MSG><RES>OK</RES>" + tag("SALDO", saldo.toPlainString()) + "</MSG>";
	}

	static int butacas(Venta v) {
		int n = 0;
		for (String[] item : v.items) if (item[3].equals("N")) n++;
		return n;
	}

	static BigDecimal euros(Venta v) {
		BigDecimal total = BigDecimal.ZERO;
		for (String[] item : v.items) total = total.add(new BigDecimal(item[2]));
		return total;
	}

	static String res(String texto) {
		return "<MSG>" + tag("RES", texto) + "</MSG>";
	}

	static String err(String texto) {
		return "<MSG>" + tag("ERR", texto) + "</MSG>";
	}

	static String tag(String nombre, String texto) {
		return "<" + nombre + ">" + esc(texto) + "</" + nombre + ">";
	}

	static String esc(String texto) {
		return texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static org.w3c.dom.Document parse(byte[] xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	static List<Element> hijos(Element padre) {
		List<Element> lista = new ArrayList<>();
		for (Node n = padre.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) lista.add((Element) n);
		return lista;
	}

	private static void fault(HttpExchange ex, String motivo) throws IOException {
		reply(ex, 500, "application/soap+xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\""
				+ SOAP12 + "\"><soap:Body><soap:Fault><soap:Code><soap:Value>soap:Sender</soap:Value></soap:Code><soap:Reason>"
				+ "<soap:Text xml:lang=\"en\">" + esc(motivo) + "</soap:Text></soap:Reason></soap:Fault></soap:Body></soap:Envelope>");
	}

	private static void reply(HttpExchange ex, int status, String tipo, String texto) throws IOException {
		byte[] bytes = texto.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", tipo);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		ServidorCine s = new ServidorCine(Path.of(args.length > 1 ? args[1] : "stubs/cine/datos.txt"));
		int port = s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Cinema, loyalty and directory stand-in on 127.0.0.1:" + port
				+ " (configure the app's IP as 127.0.0.1:" + port + "; proxy for other hosts: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + port + ")");
	}
}
