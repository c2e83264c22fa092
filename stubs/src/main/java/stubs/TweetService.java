// Stand-in for the tweet web service at http://service.example/api/: a small working replacement, kept in memory.
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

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
	
	/** Serves /api/ on the loopback port (0: any free one) and announces version as the latest. */
	public static HttpServer start(int port, String version) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api/", new TweetService(version));
		server.start();
		return server;
	}
	
	public static void main(String[] args) throws IOException
	{
		HttpServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "1.1.1");
		System.out.println("Tweet service on 127.0.0.1:" + server.getAddress().getPort());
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
		byte[] body = answer(path.substring(path.lastIndexOf('/') + 1), q).getBytes("UTF-8");
		exchange.sendResponseHeaders(200, body.length);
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
