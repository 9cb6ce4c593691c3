/*
 * A stand-in for the network label printer's web print service, for running BixLP on a machine
 * without the printer. It is not a printer: it prints nothing on paper, only lists each job it
 * takes. Run it with org.json on the class path, as the README shows:
 *   java -cp 'target/dependency/*' stubs/PrinterStub.java 18080
 * It listens on 127.0.0.1 at the given port and takes a POST at any path.
 */
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PrinterStub {
	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", PrinterStub::takeJob);
		server.start();
		System.out.println("printer stand-in listening at http://127.0.0.1:" + port + "/");
	}

	private static void takeJob(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		JSONObject reply = new JSONObject();
		int status = 200;
		try {
			JSONObject job = new JSONObject(body);
			JSONObject functions = job.optJSONObject("functions");
			if (functions == null) {
				status = 400;
				reply.put("error", "the job has no functions object");
			} else {
				List<String> keys = new ArrayList<>(functions.keySet());
				keys.sort(Comparator.comparingInt(key -> Integer.parseInt(key.replaceAll("\\D", ""))));
				System.out.println("job " + job.opt("id"));
				for (String key : keys) {
					System.out.println(key + " " + functions.get(key));
				}
				reply.put("id", job.opt("id"));
				reply.put("functions", keys.size());
			}
		} catch (RuntimeException e) {
			// not JSON, or a function key without its number
			status = 400;
			reply.put("error", "the body is not a job: " + e.getMessage());
		}
		byte[] answer = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}
}
