// Stand-in for the tweet web service at http(s)://service.example/api/: a small working replacement, kept in memory.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TweetService implements HttpHandler
{
	private static final String[] FAILS = {"", "Usage: /tweetregister <password> <email> <key>", "Usage: /tweetlogin <password>",
		"You are not logged in: /tweetlogin <password>", "This server runs in offline mode: #TweetPlug is disabled",
		"Usage: /tweetchangepw <current> <new> <confirm>", "Usage: /tweetforgetpw <email>", "The number must be from 1 to 15"};
	private final String version;
	private final Map<String, String[]> accounts = new HashMap<String, String[]>(); // pseudo: password, email
	private final List<String[]> tweets = new ArrayList<String[]>(); // pseudo, text; oldest first
	
	public TweetService(String version)
	{
		this.version = version;
	}
	
	/** The key and certificate of service.example, made once; clients take it as their trust store. */
	public static final File KEYSTORE = new File("target/service.p12");
	
	/**
	 * Serves /api/ over HTTP and HTTPS, both behind a proxy on the loopback port (0: any free one) that takes the
	 * plain requests and the CONNECT tunnels; announces version as the latest. Closing the proxy stops the service.
	 */
	public static ServerSocket start(int port, String version) throws Exception
	{
		if (!KEYSTORE.exists() && new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "service.example",
			"-dname", "CN=service.example", "-ext", "SAN=dns:service.example", "-keyalg", "RSA", "-validity", "3650", "-storepass", "changeit",
			"-keystore", KEYSTORE.getPath()).inheritIO().start().waitFor() != 0)
		{
			throw new IOException("keytool could not make " + KEYSTORE);
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(KEYSTORE))
		{
			store.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, "changeit".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		final HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		TweetService service = new TweetService(version);
		for (HttpServer server : new HttpServer[] {http, https})
		{
			server.createContext("/api/", service);
			server.start();
		}
		final ServerSocket proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try
			{
				while (true)
				{
					Socket client = proxy.accept();
					new Thread(() -> forward(client, http.getAddress().getPort(), https.getAddress().getPort())).start();
				}
			}
			catch (IOException closed)
			{
				http.stop(0);
				https.stop(0);
			}
		}).start();
		return proxy;
	}
	
	/** Hands a proxy client to the HTTP server, or, after a CONNECT, its tunnel to the HTTPS server. */
	private static void forward(Socket client, int httpPort, int httpsPort)
	{
		try
		{
			InputStream in = client.getInputStream();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n"))
			{
				int b = in.read();
				if (b < 0)
				{
					client.close();
					return;
				}
				head.write(b);
			}
			boolean connect = head.toString("ISO-8859-1").startsWith("CONNECT ");
			Socket server = new Socket(InetAddress.getLoopbackAddress(), connect ? httpsPort : httpPort);
			if (connect)
			{
				client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
			}
			else
			{
				server.getOutputStream().write(head.toByteArray());
			}
			new Thread(() -> pipe(server, client)).start();
			pipe(client, server);
		}
		catch (IOException ex)
		{
			// e.g. the service stopped after this client came in: close it, so that it is not left waiting for an answer
			System.out.println(ex);
			try
			{
				client.close();
			}
			catch (IOException ignored)
			{
			}
		}
	}
	
	/** Copies what one socket reads to the other until either ends, then closes both. */
	private static void pipe(Socket from, Socket to)
	{
		try
		{
			byte[] buffer = new byte[8192];
			for (int n; (n = from.getInputStream().read(buffer)) >= 0;)
			{
				to.getOutputStream().write(buffer, 0, n);
			}
		}
		catch (IOException ended)
		{
		}
		try
		{
			from.close();
			to.close();
		}
		catch (IOException ignored)
		{
		}
	}
	
	public static void main(String[] args) throws Exception
	{
		ServerSocket proxy = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "1.1.1");
		System.out.println("Tweet service on 127.0.0.1:" + proxy.getLocalPort() + ", trust store " + KEYSTORE);
	}
	
	public synchronized void handle(HttpExchange exchange) throws IOException
	{
		Map<String, String> q = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&"))
		{
			String[] kv = pair.split("=", 2);
			q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		String path = exchange.getRequestURI().getPath();
		// a password is taken over HTTPS only
		boolean refused = !(exchange instanceof HttpsExchange) && (q.containsKey("pass") || q.containsKey("currentpw"));
		byte[] body = (refused ? "Send the password over HTTPS" : answer(path.substring(path.lastIndexOf('/') + 1), q)).getBytes("UTF-8");
		exchange.sendResponseHeaders(refused ? 403 : 200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
	
	private String answer(String page, Map<String, String> q)
	{
		if (page.equals("tweet.php"))
		{
			for (String key : new String[] {"pseudo", "pass", "tweet"})
			{
				q.put(key, q.get(key).replace("[at]", "@").replace("[and]", "&").replace("[more]", "+").replace("[diez]", "#"));
			}
		}
		String pseudo = q.get("pseudo");
		String[] account = accounts.get(pseudo);
		if (page.equals("version.php"))
		{
			return version + "\nThe version " + version + " of #TweetPlug can be downloaded";
		}
		if (page.equals("fail.php"))
		{
			return FAILS[Integer.parseInt(q.get("fail"))];
		}
		if (page.equals("register.php") && q.get("req").equals("0"))
		{
			if (account != null)
			{
				return "The pseudo " + pseudo + " is already taken";
			}
			accounts.put(pseudo, new String[] {q.get("pass"), q.get("mail")});
			return "Welcome " + pseudo + ": your account is created and you are logged in";
		}
		if (account == null)
		{
			return "Unknown account " + pseudo;
		}
		if (page.equals("register.php") && q.get("req").equals("3"))
		{
			if (!account[1].equals(q.get("email")))
			{
				return "This email does not match the account of " + pseudo;
			}
			account[0] = UUID.randomUUID().toString().substring(0, 8);
			System.out.println("Mail to " + account[1] + ": " + pseudo + ", your new password is " + account[0]);
			return "A new password has been sent to " + account[1];
		}
		String pass = q.containsKey("currentpw") ? q.get("currentpw") : q.get("pass");
		if (!account[0].equals(pass))
		{
			return "Wrong password for " + pseudo;
		}
		if (page.equals("register.php") && q.get("req").equals("1"))
		{
			return "You are logged in as " + pseudo;
		}
		if (page.equals("register.php"))
		{
			if (!q.get("newpw").equals(q.get("confirm")))
			{
				return "The new password and its confirmation differ";
			}
			account[0] = q.get("newpw");
			return "Your password is changed";
		}
		if (page.equals("tweet.php"))
		{
			tweets.add(new String[] {pseudo, q.get("tweet").trim()});
			return "Tweet sent: " + q.get("tweet").trim();
		}
		StringBuilder lines = new StringBuilder();
		int nb = Integer.parseInt(q.get("nb"));
		for (int i = tweets.size() - 1; i >= 0 && nb > 0; i--)
		{
			if (page.equals("timeline.php") || tweets.get(i)[1].contains("@" + pseudo))
			{
				lines.append(tweets.get(i)[0]).append(": ").append(tweets.get(i)[1]).append('\n');
				nb--;
			}
		}
		return lines.length() > 0 ? lines.toString() : "No tweet yet";
	}
}
