/*
 * A stand-in for the account server, a sign-in service that can't be had here. Run it from the project's
 * folder with the JDK's single-file launch:
 *
 *   java stubs/AccountServer.java [port]
 *
 * It listens on 127.0.0.1 over HTTPS with the self-signed certificate in stubs/server.p12 (clients trust it
 * through stubs/truststore.p12), prints its base URL on localhost, the host name the certificate names, and
 * stops when its standard input closes. It answers from its own state: the app registry in stubs/apps.txt,
 * the users in stubs/users.txt and those registered since, and the tokens, mobile registrations and trial
 * accounts it issued.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AccountServer
{
	// app key -> public key
	static final Map<String, String> apps = new HashMap<>();
	// account -> { password, qid }
	static final Map<String, String[]> users = new HashMap<>();
	// "Q;T" -> account
	static final Map<String, String> tokens = new HashMap<>();
	// try_id -> { name, id }
	static final Map<String, String[]> trials = new HashMap<>();
	// mobile numbers whose registration is under way
	static final Set<String> pendingMobiles = new HashSet<>();
	static final SecureRandom random = new SecureRandom();
	static long nextQid = 2000;
	static String base;

	public static void main(String[] args) throws Exception
	{
		for (String[] app : read("stubs/apps.txt"))
			apps.put(app[0], app[1]);
		for (String[] user : read("stubs/users.txt"))
			users.put(user[0], new String[] { user[1], user[2] });

		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream("stubs/server.p12"), password);
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);

		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", AccountServer::handle);
		server.start();
		base = "https://localhost:" + server.getAddress().getPort();
		System.out.println(base);

		while (System.in.read() >= 0)
		{
		}
		System.exit(0);
	}

	static synchronized void handle(HttpExchange exchange) throws IOException
	{
		Map<String, String> query = fields(exchange.getRequestURI().getRawQuery(), "&");
		Map<String, String> form = fields(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "&");
		Map<String, String> cookies = fields(exchange.getRequestHeaders().getFirst("Cookie"), ";");
		String signedIn = tokens.get(cookies.get("Q") + ";" + cookies.get("T"));
		String account = query.get("account");
		String mobile = query.get("mobile");

		switch (exchange.getRequestURI().getPath())
		{
			case "/internal/verify_mobile_app.json":
			{
				String publicKey = apps.get(form.get("app_name"));
				boolean known = (publicKey != null) && publicKey.equals(form.get("public_key"));
				reply(exchange, 200, "{\"ret\":\"" + (known ? "verified" : "unknown app") + "\"}");
				break;
			}
			case "/internal/verify_q_t.json":
				reply(exchange, 200, "{\"ret\":\"" + (signedIn != null ? "verified" : "invalid token") + "\"}");
				break;
			case "/login":
			{
				String[] user = users.get(account);
				if ((user == null) || !user[0].equals(query.get("password")))
					reply(exchange, 200, "{\"errno\":1001,\"errmsg\":\"wrong account or password\"}");
				else
				{
					signIn(exchange, account);
					reply(exchange, 200, "{\"errno\":0,\"user\":{\"qid\":" + user[1] + ",\"account\":" + quote(account) + "}}");
				}
				break;
			}
			case "/authorize":
				if ((signedIn != null) && "sdk_by_cookie".equals(form.get("authorize")))
				{
					String code = token();
					exchange.getResponseHeaders().add("Location", base + "/callback?code=" + code + "&state=" + query.get("state"));
					exchange.sendResponseHeaders(302, -1);
					exchange.close();
				}
				else
					reply(exchange, 401, "{\"errno\":4010207,\"errmsg\":\"not signed in\"}");
				break;
			case "/register":
				if ((account == null) || users.containsKey(account))
					reply(exchange, 200, "{\"errno\":1002,\"errmsg\":\"account taken\"}");
				else
				{
					String qid = String.valueOf(nextQid++);
					users.put(account, new String[] { query.get("password"), qid });
					signIn(exchange, account);
					reply(exchange, 200, "{\"errno\":0,\"data\":{\"qid\":" + qid + "}}");
				}
				break;
			case "/register/mobile":
			case "/register/mobile_ret":
			{
				// The user's SMS: pending at the first poll, done at the next
				boolean retForm = exchange.getRequestURI().getPath().endsWith("_ret");
				if ((mobile == null) || users.containsKey(mobile))
					reply(exchange, 200, retForm ? "{\"ret\":{\"regist_errno\":1}}"
					      : "{\"errno\":0,\"data\":{\"errno\":1020303,\"errmsg\":\"mobile number taken\"}}");
				else if (pendingMobiles.add(mobile))
					reply(exchange, 200, retForm ? "{\"ret\":{\"regist_errno\":9999}}" : "{\"errno\":0,\"data\":{\"errno\":1020302}}");
				else
				{
					pendingMobiles.remove(mobile);
					String qid = String.valueOf(nextQid++);
					users.put(mobile, new String[] { token(), qid });
					String[] qt = issue(mobile);
					String user = "\"qid\":" + qid + ",\"q\":\"" + qt[0] + "\",\"t\":\"" + qt[1] + "\"";
					reply(exchange, 200, retForm ? "{\"ret\":{\"regist_errno\":0,\"mobile_phone_number\":" + quote(mobile) + "," + user + "}}"
					      : "{\"errno\":0,\"data\":{\"errno\":0,\"mobile\":" + quote(mobile) + "," + user + "}}");
				}
				break;
			}
			case "/try":
			{
				String tryId = cookies.get("try_id");
				String[] trial = trials.get(tryId);
				if ((tryId != null) && (trial == null))
				{
					reply(exchange, 403, "{\"errno\":1003,\"errmsg\":\"unknown trial\"}");
					break;
				}
				if (trial == null)
				{
					tryId = token();
					long id = nextQid++;
					trial = new String[] { "guest" + id, String.valueOf(id) };
					trials.put(tryId, trial);
				}
				exchange.getResponseHeaders().add("Set-Cookie", "try_id=" + tryId + "; path=/");
				reply(exchange, 200, "{\"name\":" + quote(trial[0]) + ",\"id\":" + trial[1] + ",\"is_register\":\"no\",\"avatar\":"
				      + quote(base + "/avatar/" + trial[1] + ".png") + "}");
				break;
			}
			default:
				reply(exchange, 404, "{\"errno\":404,\"errmsg\":\"not found\"}");
		}
	}

	/** Issues a Q/T pair for the account and sets it as cookies. */
	static void signIn(HttpExchange exchange, String account)
	{
		String[] qt = issue(account);
		exchange.getResponseHeaders().add("Set-Cookie", "Q=" + qt[0] + "; path=/");
		exchange.getResponseHeaders().add("Set-Cookie", "T=" + qt[1] + "; path=/");
	}

	static String[] issue(String account)
	{
		String[] qt = { token(), token() };
		tokens.put(qt[0] + ";" + qt[1], account);
		return qt;
	}

	static String token()
	{
		// As long as real tokens can be: an answer that carries Q and T runs past 1 KB
		byte[] bytes = new byte[256];
		random.nextBytes(bytes);
		return HexFormat.of().formatHex(bytes);
	}

	static Map<String, String> fields(String text, String separator)
	{
		Map<String, String> fields = new HashMap<>();
		if (text != null)
		{
			for (String field : text.split(separator))
			{
				int equals = field.indexOf('=');
				if (equals > 0)
					fields.put(URLDecoder.decode(field.substring(0, equals).trim(), StandardCharsets.UTF_8),
					      URLDecoder.decode(field.substring(equals + 1).trim(), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	static String quote(String text)
	{
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	static void reply(HttpExchange exchange, int status, String json) throws IOException
	{
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	static Iterable<String[]> read(String file) throws IOException
	{
		return Files.readAllLines(Paths.get(file)).stream().filter(line -> !line.isBlank() && !line.startsWith("#"))
		      .map(line -> line.trim().split("\\s+")).toList();
	}
}
