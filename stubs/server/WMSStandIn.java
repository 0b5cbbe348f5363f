/*
 * Stand-in for a Web Map Service (WMS 1.1.1) server, which can't be had on this machine. It
 * answers on loopback (127.0.0.1) so the WMS client (WMSClientDialog) can be tried:
 * java -cp <classes> server.WMSStandIn [port], default port 8094, path /wms.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Answers GetMap with an image drawn for the request: layer "grid" draws lines at round
 * coordinates of the BBOX, layer "labels" writes those coordinates, in the order LAYERS names
 * them, on BGCOLOR or, for image/png with TRANSPARENT=TRUE, on a clear background. Every other
 * request gets the capabilities document.
 */
public class WMSStandIn {

	public static void main(String[] args) throws IOException {
		System.setProperty("java.awt.headless", "true");
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8094;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/wms", WMSStandIn::handle);
		server.start();
		System.out.println("WMS stand-in at http://127.0.0.1:" + port + "/wms");
	}

	private static void handle(HttpExchange exchange) throws IOException {
		Map<String, String> p = W3DSStandIn.parameters(exchange);
		String type;
		byte[] bytes;
		if ("GetMap".equalsIgnoreCase(p.get("REQUEST"))) {
			type = p.get("FORMAT");
			bytes = map(p);
		} else {
			type = "application/vnd.ogc.wms_xml";
			bytes = capabilities("http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** A WMS 1.1.1 capabilities document, without namespace, naming url as the service address. */
	private static String capabilities(String url) {
		String online = "<OnlineResource xmlns:xlink=\"http://www.w3.org/1999/xlink\" xlink:type=\"simple\" xlink:href=\"" + url + "\"/>";
		String dcp = "<DCPType><HTTP><Get>" + online + "</Get></HTTP></DCPType>";
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE WMT_MS_Capabilities SYSTEM \"http://schemas.opengis.net/wms/1.1.1/WMS_MS_Capabilities.dtd\">\n"
				+ "<WMT_MS_Capabilities version=\"1.1.1\">\n"
				+ "<Service><Name>OGC:WMS</Name><Title>WMS stand-in on loopback</Title>" + online + "</Service>\n"
				+ "<Capability>\n<Request>\n"
				+ "<GetCapabilities><Format>application/vnd.ogc.wms_xml</Format>" + dcp + "</GetCapabilities>\n"
				+ "<GetMap><Format>image/png</Format><Format>image/jpeg</Format>" + dcp + "</GetMap>\n"
				+ "</Request>\n<Exception><Format>application/vnd.ogc.se_xml</Format></Exception>\n"
				+ "<Layer><Title>Coordinate grid</Title>\n"
				+ "<SRS>EPSG:31467</SRS><SRS>EPSG:25832</SRS><SRS>EPSG:4326</SRS>\n"
				+ "<LatLonBoundingBox minx=\"-180\" miny=\"-90\" maxx=\"180\" maxy=\"90\"/>\n"
				+ "<Layer><Name>grid</Name><Title>Lines at round coordinates</Title></Layer>\n"
				+ "<Layer><Name>labels</Name><Title>Coordinates of the lines</Title></Layer>\n"
				+ "</Layer>\n</Capability>\n</WMT_MS_Capabilities>\n";
	}

	/** Draws the map of WIDTH x HEIGHT pixels for BBOX and LAYERS, encoded in FORMAT. */
	private static byte[] map(Map<String, String> p) throws IOException {
		int w = Integer.parseInt(p.get("WIDTH")), h = Integer.parseInt(p.get("HEIGHT"));
		String[] b = p.get("BBOX").split(",");
		double minx = Double.parseDouble(b[0]), miny = Double.parseDouble(b[1]);
		double maxx = Double.parseDouble(b[2]), maxy = Double.parseDouble(b[3]);
		String format = p.get("FORMAT");
		// JPEG has no alpha channel, so TRANSPARENT only counts for PNG.
		boolean transparent = "TRUE".equalsIgnoreCase(p.get("TRANSPARENT")) && format.endsWith("png");
		BufferedImage image = new BufferedImage(w, h, transparent ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		if (!transparent) {
			g.setColor(new Color(Integer.decode(p.getOrDefault("BGCOLOR", "0xFFFFFF"))));
			g.fillRect(0, 0, w, h);
		}
		// one step for both axes, so the grid cells are square in map units
		double step = step(Math.max(maxx - minx, maxy - miny));
		for (String layer : p.get("LAYERS").split(",")) {
			boolean grid = layer.equals("grid");
			if (!grid && !layer.equals("labels"))
				continue;
			g.setColor(grid ? Color.GRAY : Color.BLACK);
			for (long k = (long) Math.ceil(minx / step); k * step <= maxx; k++) {
				int x = (int) Math.round((k * step - minx) / (maxx - minx) * (w - 1));
				if (grid)
					g.drawLine(x, 0, x, h - 1);
				else
					g.drawString(round(k, step), x + 2, h - 4);
			}
			for (long k = (long) Math.ceil(miny / step); k * step <= maxy; k++) {
				int y = (int) Math.round((maxy - k * step) / (maxy - miny) * (h - 1));
				if (grid)
					g.drawLine(0, y, w - 1, y);
				else
					g.drawString(round(k, step), 2, y - 2);
			}
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format.substring(format.indexOf('/') + 1), out);
		return out.toByteArray();
	}

	/** A round step (1, 2 or 5 times a power of ten) giving about five lines over span. */
	private static double step(double span) {
		double magnitude = Math.pow(10, Math.floor(Math.log10(span / 5)));
		double r = span / 5 / magnitude;
		return (r < 1.5 ? 1 : r < 3.5 ? 2 : r < 7.5 ? 5 : 10) * magnitude;
	}

	/** k times step, written without rounding noise. */
	private static String round(long k, double step) {
		return BigDecimal.valueOf(step).multiply(BigDecimal.valueOf(k)).stripTrailingZeros().toPlainString();
	}
}
