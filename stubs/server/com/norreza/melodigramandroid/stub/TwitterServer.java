/*
 * A stand-in for the part of Twitter's API that TwitterUtil and TwitterWebActivity reach through
 * twitter4j 4.0.7, as Twitter can't be reached here. In memory, on a free loopback port:
 * - POST /oauth/request_token: a request token bound to the oauth_callback sent;
 * - GET /oauth/authenticate?oauth_token=T (or /oauth/authorize): a sign-in page (a screen name,
 *   no password: a stand-in user); POST /oauth/authenticate (oauth_token, screen_name) signs that
 *   user in and redirects (302) to the callback URL with oauth_token and oauth_verifier;
 * - POST /oauth/access_token: the verifier for an access token "USERID-..." and its secret;
 * - GET /1.1/account/verify_credentials.json: the user of the access token;
 * - GET /1.1/friendships/show.json?source_screen_name=A&target_screen_name=B: from the follows
 *   it was told of (follow).
 * OAuth signatures are NOT verified: a token is known here or not. Point twitter4j at it with
 * the system properties of twitter4jProperties(). Run main() to keep one running.
 */
package com.norreza.melodigramandroid.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves an in-memory OAuth 1.0a sign-in flow and two REST reads over plain HTTP on loopback, with
 * one synchronized handler, so the token, user and follow maps are touched by one request at a
 * time. A request token must be issued first. It is then signed in through the form, which sets
 * its verifier and screen name, and exchanged once for an access token. The /1.1/ paths look that
 * access token up from any oauth_token parameter. Unlike Twitter, a request token never expires
 * unless it is exchanged, and nothing survives stop().
 */
public class TwitterServer implements HttpHandler {

	private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	private final HttpServer server;
	private final SecureRandom random = new SecureRandom();
	/** Request token -> {secret, callback, verifier, screen name}; the last two once signed in. */
	private final Map<String, String[]> requestTokens = new HashMap<String, String[]>();
	/** Access token -> {secret, screen name}. */
	private final Map<String, String[]> accessTokens = new HashMap<String, String[]>();
	/** Lower-case screen name -> {user id, screen name as given}. */
	private final Map<String, String[]> users = new HashMap<String, String[]>();
	/** "source target" in lower case. */
	private final Set<String> follows = new HashSet<String>();

	private TwitterServer(HttpServer server) {
		this.server = server;
	}

	public static TwitterServer start() throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		TwitterServer twitter = new TwitterServer(http);
		http.createContext("/", twitter);
		http.start();
		return twitter;
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The system properties that send twitter4j's global configuration here. */
	public Properties twitter4jProperties() {
		Properties p = new Properties();
		p.setProperty("twitter4j.oauth.requestTokenURL", baseUrl() + "/oauth/request_token");
		p.setProperty("twitter4j.oauth.authorizationURL", baseUrl() + "/oauth/authorize");
		p.setProperty("twitter4j.oauth.authenticationURL", baseUrl() + "/oauth/authenticate");
		p.setProperty("twitter4j.oauth.accessTokenURL", baseUrl() + "/oauth/access_token");
		p.setProperty("twitter4j.restBaseURL", baseUrl() + "/1.1/");
		return p;
	}

	/** From now on source follows target (screen names; unknown ones become users). */
	public synchronized void follow(String source, String target) {
		user(source);
		user(target);
		follows.add(source.toLowerCase(Locale.ROOT) + " " + target.toLowerCase(Locale.ROOT));
	}

	private String[] user(String screenName) {
		String key = screenName.toLowerCase(Locale.ROOT);
		String[] user = users.get(key);
		if (user == null) {
			// Ids count up from 1000 in the order names are first seen, so the third new name gets
			// 1002, unlike Twitter's large ids.
			user = new String[] {String.valueOf(1000 + users.size()), screenName};
			users.put(key, user);
		}
		return user;
	}

	private String newToken() {
		return Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			boolean post = "POST".equals(ex.getRequestMethod());
			Map<String, String> params = params(ex);
			if (post && path.equals("/oauth/request_token")) {
				String token = newToken();
				String secret = newToken();
				String callback = params.containsKey("oauth_callback") ? params.get("oauth_callback") : "oob";
				requestTokens.put(token, new String[] {secret, callback, null, null});
				send(ex, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + secret
						+ "&oauth_callback_confirmed=true");
			} else if (path.equals("/oauth/authenticate") || path.equals("/oauth/authorize")) {
				String token = params.get("oauth_token");
				String[] request = token == null ? null : requestTokens.get(token);
				String name = params.get("screen_name");
				if (request == null) {
					send(ex, 404, "text/html", "<html><body>Unknown or expired request token.</body></html>");
				} else if (!post || name == null || !name.trim().matches("\\w{1,15}")) {
					send(ex, 200, "text/html", "<html><body><form method=\"post\" action=\"/oauth/authenticate\">"
							+ "<input type=\"hidden\" name=\"oauth_token\" value=\"" + token + "\">"
							+ "Screen name: <input name=\"screen_name\"> <input type=\"submit\" value=\"Sign in\">"
							+ "</form></body></html>");
				} else {
					request[2] = newToken();
					request[3] = user(name.trim())[1];
					String callback = request[1] + (request[1].contains("?") ? "&" : "?") + "oauth_token="
							+ token + "&oauth_verifier=" + request[2];
					ex.getResponseHeaders().set("Location", callback);
					send(ex, 302, "text/plain", "Signed in.");
				}
			} else if (post && path.equals("/oauth/access_token")) {
				String[] request = params.containsKey("oauth_token") ? requestTokens.get(params.get("oauth_token")) : null;
				if (request == null || request[2] == null || !request[2].equals(params.get("oauth_verifier"))) {
					send(ex, 401, "text/plain", "Invalid request token or verifier.");
					return;
				}
				requestTokens.remove(params.get("oauth_token"));
				String[] user = user(request[3]);
				String token = user[0] + "-" + newToken();
				String secret = newToken();
				accessTokens.put(token, new String[] {secret, user[1]});
				send(ex, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + secret
						+ "&user_id=" + user[0] + "&screen_name=" + URLEncoder.encode(user[1], "UTF-8"));
			} else if (path.startsWith("/1.1/")) {
				String[] access = params.containsKey("oauth_token") ? accessTokens.get(params.get("oauth_token")) : null;
				if (access == null) {
					error(ex, 401, 89, "Invalid or expired token.");
				} else if (path.equals("/1.1/account/verify_credentials.json")) {
					// Twitter's verify_credentials returns a full user object with profile,
					// counts, latest status and more, while this gives only id, id_str,
					// screen_name and name.
					send(ex, 200, "application/json", userJson(user(access[1]), ""));
				} else if (path.equals("/1.1/friendships/show.json")) {
					String source = params.get("source_screen_name");
					String target = params.get("target_screen_name");
					if (source == null || target == null
							|| !users.containsKey(source.toLowerCase(Locale.ROOT))
							|| !users.containsKey(target.toLowerCase(Locale.ROOT))) {
						error(ex, 404, 50, "User not found.");
						return;
					}
					String s = source.toLowerCase(Locale.ROOT);
					String t = target.toLowerCase(Locale.ROOT);
					boolean following = follows.contains(s + " " + t);
					boolean followedBy = follows.contains(t + " " + s);
					send(ex, 200, "application/json", "{\"relationship\":{\"source\":"
							+ userJson(user(s), ",\"following\":" + following + ",\"followed_by\":" + followedBy)
							+ ",\"target\":"
							+ userJson(user(t), ",\"following\":" + followedBy + ",\"followed_by\":" + following)
							+ "}}");
				} else {
					error(ex, 404, 34, "Sorry, that page does not exist.");
				}
			} else {
				send(ex, 404, "text/plain", "Not found.");
			}
		} finally {
			ex.close();
		}
	}

	private static String userJson(String[] user, String more) {
		return "{\"id\":" + user[0] + ",\"id_str\":\"" + user[0] + "\",\"screen_name\":\"" + user[1]
				+ "\",\"name\":\"" + user[1] + "\"" + more + "}";
	}

	private static void error(HttpExchange ex, int status, int code, String message) throws IOException {
		send(ex, status, "application/json", "{\"errors\":[{\"code\":" + code + ",\"message\":\"" + message + "\"}]}");
	}

	/** Query, form body and the OAuth Authorization header's parameters, in one map. */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		params.putAll(AppServer.form(ex.getRequestURI().getRawQuery()));
		InputStream in = ex.getRequestBody();
		String body = new String(in.readAllBytes(), "UTF-8");
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			params.putAll(AppServer.form(body));
		}
		String authorization = ex.getRequestHeaders().getFirst("Authorization");
		if (authorization != null && authorization.startsWith("OAuth ")) {
			Matcher m = OAUTH_PARAM.matcher(authorization);
			while (m.find()) {
				params.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
			}
		}
		return params;
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** Starts one and keeps it running; prints the JVM options that send twitter4j to it. */
	public static void main(String[] args) throws IOException {
		TwitterServer twitter = start();
		System.out.println("Twitter stand-in at " + twitter.baseUrl());
		for (String name : twitter.twitter4jProperties().stringPropertyNames()) {
			System.out.println("  -D" + name + "=" + twitter.twitter4jProperties().getProperty(name));
		}
	}
}
