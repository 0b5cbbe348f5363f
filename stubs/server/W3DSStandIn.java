/*
 * Stand-in for a Web 3D Service (W3DS) server, which can't be had on this machine. It answers on
 * loopback (127.0.0.1) so the W3DS client (W3DSClient, W3DSDialog, ServiceStreamReader) can be
 * tried: java -cp <classes> server.W3DSStandIn [port], default port 8093, path /w3ds.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Answers GetScene with a scene built from the request: one box per name in LAYERS, side by side
 * over the BOUNDINGBOX (minx,miny,maxx,maxy; 0,0,100,100 if none is sent), each twice as high as
 * the one before. FORMAT picks VRML97 (model/vrml), X3D (model/x3d+xml) or a GML
 * FeatureCollection (text/xml, in the CRS sent, EPSG:31467 if none); any other format gets a
 * text/plain note. Every other request gets an HTML page about this server.
 */
public class W3DSStandIn {

	/** Formats served, with a short description each. */
	private static final String[][] FORMATS = {{"model/vrml", "VRML97 scene"}, {"model/x3d+xml", "X3D scene"}, {"text/xml", "GML FeatureCollection"}};

	/** Corners of each box face (bottom, top, south, east, north, west), counter-clockwise seen from outside. */
	private static final int[][] FACES = {{0, 3, 2, 1}, {4, 5, 6, 7}, {0, 1, 5, 4}, {1, 2, 6, 5}, {2, 3, 7, 6}, {3, 0, 4, 7}};

	/** Diffuse colours given to the layers in turn. */
	private static final String[] COLOURS = {"0.8 0.3 0.2", "0.2 0.5 0.8", "0.3 0.7 0.3", "0.8 0.7 0.2"};

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8093;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/w3ds", W3DSStandIn::handle);
		server.start();
		System.out.println("W3DS stand-in at http://127.0.0.1:" + port + "/w3ds");
	}

	/**
	 * @return the request's query parameters; names in upper case, values as sent ('+' included)
	 */
	static Map<String, String> parameters(HttpExchange exchange) {
		Map<String, String> p = new HashMap<>();
		String query = exchange.getRequestURI().getQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				p.put(kv[0].toUpperCase(Locale.ROOT), kv.length > 1 ? kv[1] : "");
			}
		}
		return p;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		Map<String, String> p = parameters(exchange);
		String type = "text/html";
		String body;
		if (!"GetScene".equalsIgnoreCase(p.get("REQUEST"))) {
			body = page("http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath());
		} else {
			String format = p.get("FORMAT");
			String[] layers = p.getOrDefault("LAYERS", "scene").split(",");
			String[] b = p.getOrDefault("BOUNDINGBOX", "0,0,100,100").split(",");
			double minx = Double.parseDouble(b[0]), miny = Double.parseDouble(b[1]);
			double maxx = Double.parseDouble(b[2]), maxy = Double.parseDouble(b[3]);
			double width = (maxx - minx) / layers.length;
			double[][][] boxes = new double[layers.length][][];
			for (int i = 0; i < layers.length; i++)
				boxes[i] = box(minx + i * width, miny, minx + (i + 1) * width, maxy, (i + 1) * Math.min(width, maxy - miny) / 2);
			if ("model/vrml".equalsIgnoreCase(format)) {
				type = "model/vrml";
				body = vrml(layers, boxes, exchange.getRequestURI().getQuery());
			} else if ("model/x3d+xml".equalsIgnoreCase(format)) {
				type = "model/x3d+xml";
				body = x3d(boxes);
			} else if ("text/xml".equalsIgnoreCase(format)) {
				type = "text/xml";
				body = gml(layers, boxes, p.getOrDefault("CRS", "EPSG:31467"), new double[] {minx, miny, maxx, maxy, boxes[layers.length - 1][4][2]});
			} else {
				type = "text/plain";
				body = "FORMAT " + format + " is not served here; use model/vrml, model/x3d+xml or text/xml.\n";
			}
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * The eight corners (x, y, z) of a box standing on z = 0: corners 0-3 at the bottom
	 * counter-clockwise from (x0, y0), corners 4-7 above them at height h.
	 */
	private static double[][] box(double x0, double y0, double x1, double y1, double h) {
		double[][] corners = new double[8][];
		for (int k = 0; k < 8; k++)
			corners[k] = new double[] {k % 4 == 1 || k % 4 == 2 ? x1 : x0, k % 4 >= 2 ? y1 : y0, k >= 4 ? h : 0};
		return corners;
	}

	/** A number without exponent and without trailing zeros. */
	private static String n(double value) {
		return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
	}

	/** The corners as VRML/X3D points: x east, y up, z south (so map y becomes -z). */
	private static String points(double[][] corners) {
		StringBuilder s = new StringBuilder();
		for (double[] c : corners)
			s.append(s.length() > 0 ? ", " : "").append(n(c[0])).append(' ').append(n(c[2])).append(' ').append(n(-c[1]));
		return s.toString();
	}

	/** The faces as a VRML/X3D coordIndex, each face ended by -1. */
	private static String coordIndex() {
		StringBuilder s = new StringBuilder();
		for (int[] face : FACES) {
			for (int corner : face)
				s.append(corner).append(' ');
			s.append("-1 ");
		}
		return s.toString().trim();
	}

	private static String vrml(String[] layers, double[][][] boxes, String query) {
		StringBuilder s = new StringBuilder("#VRML V2.0 utf8\n# GetScene " + query + "\n");
		for (int i = 0; i < boxes.length; i++) {
			s.append("# layer ").append(layers[i]).append('\n');
			s.append("Shape {\n\tappearance Appearance { material Material { diffuseColor ").append(COLOURS[i % COLOURS.length]).append(" } }\n");
			s.append("\tgeometry IndexedFaceSet {\n\t\tcoord Coordinate { point [ ").append(points(boxes[i])).append(" ] }\n");
			s.append("\t\tcoordIndex [ ").append(coordIndex()).append(" ]\n\t}\n}\n");
		}
		return s.toString();
	}

	private static String x3d(double[][][] boxes) {
		StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<X3D profile=\"Interchange\" version=\"3.0\">\n<Scene>\n");
		for (int i = 0; i < boxes.length; i++) {
			s.append("<Shape><Appearance><Material diffuseColor=\"").append(COLOURS[i % COLOURS.length]).append("\"/></Appearance>\n");
			s.append("<IndexedFaceSet coordIndex=\"").append(coordIndex()).append("\"><Coordinate point=\"").append(points(boxes[i])).append("\"/></IndexedFaceSet></Shape>\n");
		}
		return s.append("</Scene>\n</X3D>\n").toString();
	}

	/**
	 * A wfs:FeatureCollection with one feature per layer, its box as a gml:MultiSurface of six
	 * polygons. envelope holds minx, miny, maxx, maxy and the highest box top.
	 */
	private static String gml(String[] layers, double[][][] boxes, String crs, double[] envelope) {
		StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		s.append("<wfs:FeatureCollection xmlns:wfs=\"http://www.opengis.net/wfs\" xmlns:gml=\"http://www.opengis.net/gml\" xmlns:app=\"urn:stand-in:w3ds\">\n");
		s.append("<gml:boundedBy><gml:Envelope srsName=\"").append(crs).append("\"><gml:lowerCorner>").append(n(envelope[0])).append(' ').append(n(envelope[1]))
				.append(" 0</gml:lowerCorner><gml:upperCorner>").append(n(envelope[2])).append(' ').append(n(envelope[3])).append(' ').append(n(envelope[4]))
				.append("</gml:upperCorner></gml:Envelope></gml:boundedBy>\n");
		for (int i = 0; i < boxes.length; i++) {
			s.append("<gml:featureMember><app:Box gml:id=\"box").append(i).append("\"><gml:name>").append(layers[i]).append("</gml:name>\n");
			s.append("<app:geometry><gml:MultiSurface srsName=\"").append(crs).append("\">\n");
			for (int[] face : FACES) {
				s.append("<gml:surfaceMember><gml:Polygon><gml:exterior><gml:LinearRing><gml:posList srsDimension=\"3\">");
				// the ring is closed by repeating its first corner
				for (int k = 0; k <= face.length; k++) {
					double[] c = boxes[i][face[k % face.length]];
					s.append(k > 0 ? " " : "").append(n(c[0])).append(' ').append(n(c[1])).append(' ').append(n(c[2]));
				}
				s.append("</gml:posList></gml:LinearRing></gml:exterior></gml:Polygon></gml:surfaceMember>\n");
			}
			s.append("</gml:MultiSurface></app:geometry></app:Box></gml:featureMember>\n");
		}
		return s.append("</wfs:FeatureCollection>\n").toString();
	}

	/** The page for any request other than GetScene: what is served, with a sample link per format. */
	private static String page(String url) {
		StringBuilder s = new StringBuilder("<html><head><title>W3DS stand-in</title></head><body>\n<h1>W3DS stand-in on loopback</h1>\n");
		s.append("<p>REQUEST=GetScene with BOUNDINGBOX=minx,miny,maxx,maxy, CRS and LAYERS=a,b,... answers one box per layer, side by side over the bounding box, in the FORMAT asked for:</p>\n<ul>\n");
		for (String[] format : FORMATS)
			s.append("<li><a href=\"").append(url).append("?SERVICE=W3DS&amp;VERSION=0.4.0&amp;REQUEST=GetScene&amp;CRS=EPSG:31467&amp;BOUNDINGBOX=0,0,100,100&amp;LAYERS=a,b&amp;FORMAT=")
					.append(format[0]).append("\">").append(format[0]).append("</a>: ").append(format[1]).append("</li>\n");
		return s.append("</ul>\n<p>Any other request gets this page.</p>\n</body></html>\n").toString();
	}
}
