/*
 * These tests stand in for the printer with an in-process HttpServer on a free loopback port and
 * point BixLP's static urlString at it before each test, so every print or printSets call posts
 * its JSON job there. The handler appends each request's path and body to shared lists and answers
 * with the current status, which a test may change before printing. Helpers split a recorded body
 * into its numbered functions and pull out the first label's lines for the assertions.
 */
package com.solvetec.bixlp;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the program's jobs against a small HTTP server on 127.0.0.1 in the printer's place.
 */
class BixLPTest {
	private HttpServer server;
	private final List<String> bodies = new ArrayList<>();
	private final List<String> paths = new ArrayList<>();
	private int status = 200;
	private String url;

	@BeforeEach
	void startPrinter() throws IOException {
		// Port 0 lets the system choose a free port, so tests never clash over a fixed port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			paths.add(exchange.getRequestURI().getPath());
			bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// Only a 200 gets a JSON body; any other status sends the text that the failure test
			// expects to see on standard output.
			byte[] reply = (status == 200 ? "{\"ok\":true}" : "paper jam").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		// urlString is static and shared by all tests, so each test overwrites it to reach its own
		// fresh server.
		BixLP.urlString = url + "/print";
	}

	@AfterEach
	void stopPrinter() {
		server.stop(0);
	}

	/** The job's functions in key order, func0 to funcN; a gap in the keys fails here. */
	private static List<JSONObject> functions(String job) {
		JSONObject functions = new JSONObject(job).getJSONObject("functions");
		List<JSONObject> list = new ArrayList<>();
		// length() counts the keys, so keys must run func0 to func(n-1); any gap makes
		// getJSONObject throw.
		for (int i = 0; i < functions.length(); i++) {
			list.add(functions.getJSONObject("func" + i));
		}
		return list;
	}

	/** "y text" for each line of a one-product job's first label, down to its barcode. */
	private static List<String> firstLabel(String job) {
		List<JSONObject> functions = functions(job);
		List<String> label = new ArrayList<>();
		// Index 0 is Connect and index 1 is ClearBuffer, so the label lines start at index 2.
		for (JSONObject function : functions.subList(2, functions.size())) {
			// Each function object holds one key, its name; argument 1 is the y position and
			// argument 8 the text.
			JSONArray args = function.getJSONArray(function.keys().next());
			label.add(args.getInt(1) + " " + args.getString(8));
			if (function.has("Print1DBarcode")) {
				return label;
			}
		}
		return label;
	}

	@Test
	void printSetsPostsOneJobPerCopyWithThreeLabelsAndPrintsPerProduct() {
		BixLP.printSets(List.of(new LabelData("SOAP", 10, "111", 3), new LabelData("RICE", 20, "222", 6)), 2);

		assertEquals(2, bodies.size());
		for (int id = 0; id < 2; id++) {
			JSONObject job = new JSONObject(bodies.get(id));
			assertEquals(id, job.getInt("id"));
			assertEquals(0, job.getInt("mode"));
			List<JSONObject> functions = functions(bodies.get(id));
			assertTrue(functions.get(0).has("Connect"));
			assertTrue(functions.get(1).has("ClearBuffer"));
			assertTrue(functions.get(functions.size() - 1).has("Disconnect"));
			// 2 products of 3 labels, each a name line, a price and a barcode, and a Prints each
			assertEquals(3 + 2 * (3 * 3 + 1), functions.size());
			StringBuilder layout = new StringBuilder();
			for (JSONObject function : functions) {
				if (function.has("Print1DBarcode")) {
					JSONArray barcode = function.getJSONArray("Print1DBarcode");
					layout.append(barcode.getInt(0)).append(':').append(barcode.getString(8)).append(' ');
				} else if (function.has("Prints")) {
					layout.append(function.getJSONArray("Prints").toString()).append(' ');
				}
			}
			// The three barcodes per product sit at x 5, 290 and 575. The first Prints argument is
			// expected to be the fourth LabelData value divided by three: 3 gives 1 and 6 gives 2.
			assertEquals("5:111 290:111 575:111 [1,1] 5:222 290:222 575:222 [2,1] ", layout.toString());
		}
		// Every copy is expected to carry the same functions; only the id differs.
		assertEquals(functions(bodies.get(0)).toString(), functions(bodies.get(1)).toString());
	}

	@Test
	void printReadsTheUrlFromPrinterConfigWhenNoneIsSet() throws IOException {
		Path config = Path.of("printerConfig.json");
		Files.writeString(config, new JSONObject().put("url", url + "/from-config").toString());
		// A blank urlString makes print read the url from printerConfig.json in the working
		// directory.
		BixLP.urlString = "";
		try {
			BixLP.print(0, List.of(new LabelData("SOAP", 10, "111", 3)));
		} finally {
			// The file is deleted in finally so a failed print cannot leave it behind for the
			// other tests.
			Files.delete(config);
		}

		assertEquals(List.of("/from-config"), paths);
		assertEquals(url + "/from-config", BixLP.urlString);
	}

	@Test
	void labelLayoutWrapsTheNameAndPlacesPriceAndBarcodeBelowIt() {
		// Only 20-character chunks for the first three lines are expected, so the trailing text
		// never appears.
		String name = "A".repeat(20) + "B".repeat(20) + "C".repeat(20) + "DROPPED";
		BixLP.print(0, List.of(new LabelData(name, 255.00, "1", 3)));
		BixLP.print(1, List.of(new LabelData("D".repeat(40), 9.5, "2", 4)));
		BixLP.print(2, List.of(new LabelData("", 9.5, "3", 1)));

		// Lines step down by 25 from y 5, and the price is printed with two decimals, so 255.00
		// shows as "RS: 255.00".
		assertEquals(List.of("5 " + "A".repeat(20), "30 " + "B".repeat(20), "55 " + "C".repeat(20), "80 RS: 255.00", "105 1"),
				firstLabel(bodies.get(0)));
		assertEquals(List.of("5 " + "D".repeat(20), "30 " + "D".repeat(20), "55 RS: 9.50", "80 2"), firstLabel(bodies.get(1)));
		// An empty name adds no name line, so the price moves up to y 25.
		assertEquals(List.of("25 RS: 9.50", "50 3"), firstLabel(bodies.get(2)));

		List<JSONObject> functions = functions(bodies.get(1));
		// The Prints call comes just before Disconnect, and 4 labels give a first argument of 2,
		// so three is rounded up.
		assertEquals("[2,1]", functions.get(functions.size() - 2).getJSONArray("Prints").toString());
	}

	@Test
	void printReturnsWhenThePrinterFailsOrIsNotThere() throws IOException {
		status = 500;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			BixLP.print(0, List.of(new LabelData("SOAP", 10, "111", 3)));
		} finally {
			System.setOut(out);
		}
		assertEquals(1, bodies.size());
		// The status code and the response body are each expected on a line of their own.
		assertTrue(printed.toString().contains("500\npaper jam\n"), printed.toString());

		int port;
		// The port is closed again before printing, so nothing listens on it and the connection
		// fails; print must still return without throwing.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		BixLP.urlString = "http://127.0.0.1:" + port + "/print";
		assertDoesNotThrow(() -> BixLP.print(1, List.of(new LabelData("SOAP", 10, "111", 3))));
	}
}
