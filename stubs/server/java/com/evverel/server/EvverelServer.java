/*
 * Replacement of the Evverel backend for tests and the start command: a small in-memory HTTP
 * server (JDK com.sun.net.httpserver only) answering the calls of com.util.NetworkUtil with the
 * JSON that com.util.JSONUtil reads (shared/inventory/server-api.md), on 127.0.0.1.
 * URLs (/tmp/evv/URLS.md): BASE_URL + "api/<token1>/<token2>/?s=<section>&...", routed on the
 * query parameter s, the path segments after "api/" being the section's tokens in order;
 * "ajax/mobile2/<page url>/" page data; "image/<size>/<id>"; "mobile/forgot_password/";
 * "s/p/<id>" share links; and a plain stand-in for Twitter's OAuth token endpoints
 * ("oauth/request_token", "oauth/authorize", "oauth/access_token"), for Yahoo's fantasy link
 * ("fantasy/yahoo/auth", "fantasy/yahoo/callback") and for Facebook's Graph list of friends
 * ("graph/me/friends").
 * Leagues, teams, players, games and a few seed users, posts and comments come from the data file
 * stubs/server/data/sports.txt; accounts, sessions, posts, comments, cheers, votes, follows,
 * notifications, preferences and images are then kept in memory from request to request.
 */
package com.evverel.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.BufferedReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class EvverelServer implements HttpHandler {

	// version_check reply; the app (6.21) passes when both are <= 6.21. Tests may make it outdated.
	private static volatile String androidCurrent = "6.21";
	private static volatile String androidAcceptable = "6.0";

	public static void setVersion(String current, String acceptable) {
		androidCurrent = current;
		androidAcceptable = acceptable;
	}

	// the modal of the version reply ({text, version, type}) that asks to connect Facebook; none unless a test sets one
	private static volatile String[] modal = null;

	public static void setModal(String text, String version) {
		modal = text == null ? null : new String[] { text, version };
	}

	private static final String BLANK_PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";
	private static final String[][] DUAL_PREFS = {
		{"Someone follows me", "follow"}, {"Someone mentions me", "mention"},
		{"Activity on posts I care about", "care"}, {"Activity on my posts", "mine"},
		{"Thumbs on my comment", "thumbs"}, {"A post catches fire", "fire"},
		{"A game starts", "gamestart"}, {"A game ends", "gameend"}};
	private static final String[][] OTHER_PREFS = {
		{"Share to Facebook by default", "fb_default"}, {"Facebook Open Graph", "fb_og"},
		{"Share to Twitter by default", "tw_default"}};
	private static final String[] TAG_TYPES = {"team", "player", "user", "league", "region"};

	private HttpServer server;
	private ExecutorService executor;
	private final int startTime = now();
	private final SecureRandom random = new SecureRandom();
	private int counter = 100;

	private final Map<String, League> leagues = new LinkedHashMap<String, League>();
	private final Map<String, Team> teams = new LinkedHashMap<String, Team>();
	private final Map<String, Player> players = new LinkedHashMap<String, Player>();
	private final Map<String, Region> regions = new LinkedHashMap<String, Region>();
	private final Map<String, Game> games = new LinkedHashMap<String, Game>();
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, Post> posts = new LinkedHashMap<String, Post>();
	private final Map<String, Post> chats = new HashMap<String, Post>();
	private final Map<String, Comment> comments = new HashMap<String, Comment>();
	private final Map<String, Post> answerPolls = new HashMap<String, Post>();
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final Map<String, byte[]> images = new HashMap<String, byte[]>();
	private final Map<String, String> requestTokens = new HashMap<String, String>();
	private final Map<String, String> verifiedTokens = new HashMap<String, String>();
	private final Map<String, String> twitterTokens = new HashMap<String, String>();

	static class League { String id, name, sport; }
	static class Team { String id, league, city, name, abbr; String display() { return city + " " + name; } }
	static class Player { String id, team, first, last; String display() { return first + " " + last; } }
	static class Region { String id, city; }
	static class Game { String id, league, team1, team2, status, time; int ts, discussion; Integer score1, score2; }

	static class User {
		String id, email, password, name, img, fbId, fbToken, twToken, apid;
		int points;
		boolean facebook, twitter, yahoo;
		Set<String> follows = new LinkedHashSet<String>();
		Map<String, Boolean> prefs = new HashMap<String, Boolean>();
		List<String> leagueOrder = new ArrayList<String>();
		List<String> invites = new ArrayList<String>();
		List<Note> notes = new ArrayList<Note>();
	}

	static class Post {
		String id, type, title, desc, img;
		User author;
		Game game;
		int ts;
		List<String> tags = new ArrayList<String>();
		List<String[]> answers = new ArrayList<String[]>();
		Map<String, String> pollVotes = new HashMap<String, String>();
		Set<String> likes = new LinkedHashSet<String>();
		List<Comment> comments = new ArrayList<Comment>();
		Set<String> flags = new LinkedHashSet<String>();
	}

	static class Comment {
		String id, text;
		Post post;
		User user;
		int ts;
		Map<String, String> votes = new HashMap<String, String>();
	}

	static class Note {
		String type, meta, postId, commentId;
		User actor;
		int ts;
		boolean fresh = true;
	}

	static class Fail extends RuntimeException {
		final int code;
		Fail(int code, String msg) { super(msg); this.code = code; }
	}

	static class Req {
		String method, path, section;
		Map<String, String> q = new HashMap<String, String>();
		Map<String, String> form = new HashMap<String, String>();
		List<String> tok = new ArrayList<String>();
		Map<String, String> headers = new HashMap<String, String>();
		User me;

		String q(String k) { return q.get(k); }
		String f(String k) { String v = form.get(k); return v == null ? q.get(k) : v; }
		String tok(int i) {
			if (i >= tok.size()) throw new Fail(404, "missing path token");
			return tok.get(i);
		}
	}

	static class Reply {
		int code = 200;
		String type = "application/json; charset=utf-8";
		byte[] body = new byte[0];
		String location;
	}

	//-------------------------------------------------------------
	// Start, stop
	//-------------------------------------------------------------

	public static EvverelServer start(int port) {
		try {
			EvverelServer s = new EvverelServer();
			s.load();
			s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			s.server.createContext("/", s);
			s.executor = Executors.newFixedThreadPool(4);
			s.server.setExecutor(s.executor);
			s.server.start();
			return s;
		}
		catch (Exception e) {
			throw new RuntimeException("Evverel server did not start", e);
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	// the invites ("kind:value") the user of a session has sent, for tests
	public synchronized List<String> invites(String session) {
		return new ArrayList<String>(users.get(sessions.get(session)).invites);
	}

	// the Facebook token the user of a session connected with, for tests
	public synchronized String facebookToken(String session) {
		return users.get(sessions.get(session)).fbToken;
	}

	// the ids of the users who flagged a shareable, for tests
	public synchronized List<String> flags(String id) {
		return new ArrayList<String>(shareable(id).flags);
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		EvverelServer s = start(port);
		System.out.println("http://127.0.0.1:" + s.getPort() + "/");
	}

	//-------------------------------------------------------------
	// Data file
	//-------------------------------------------------------------

	private InputStream openData() throws Exception {
		String prop = System.getProperty("evverel.server.data");
		if (prop != null) return new FileInputStream(prop);
		InputStream in = EvverelServer.class.getResourceAsStream("/sports.txt");
		if (in != null) return in;
		List<File> roots = new ArrayList<File>();
		roots.add(new File(System.getProperty("user.dir")).getAbsoluteFile());
		try {
			roots.add(new File(EvverelServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
		}
		catch (Exception e) {
		}
		for (File root : roots) {
			for (File f = root; f != null; f = f.getParentFile()) {
				File data = new File(f, "stubs/server/data/sports.txt");
				if (data.isFile()) return new FileInputStream(data);
			}
		}
		throw new Exception("stubs/server/data/sports.txt not found");
	}

	private void load() throws Exception {
		BufferedReader r = new BufferedReader(new InputStreamReader(openData(), "UTF-8"));
		String line;
		while ((line = r.readLine()) != null) {
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#")) continue;
			String[] f = line.split("\\|", -1);
			String kind = f[0];
			if (kind.equals("league")) {
				League l = new League();
				l.id = f[1]; l.name = f[2]; l.sport = f[3];
				leagues.put(l.id, l);
			}
			else if (kind.equals("team")) {
				Team t = new Team();
				t.id = f[1]; t.league = f[2]; t.city = f[3]; t.name = f[4]; t.abbr = f[5];
				teams.put(t.id, t);
			}
			else if (kind.equals("player")) {
				Player p = new Player();
				p.id = f[1]; p.team = f[2]; p.first = f[3]; p.last = f[4];
				players.put(p.id, p);
			}
			else if (kind.equals("region")) {
				Region g = new Region();
				g.id = f[1]; g.city = f[2];
				regions.put(g.id, g);
			}
			else if (kind.equals("game")) {
				Game g = new Game();
				g.id = f[1]; g.league = f[2]; g.team1 = f[3]; g.team2 = f[4];
				g.ts = startTime + Integer.parseInt(f[5]) * 3600;
				g.discussion = startTime + Integer.parseInt(f[6]) * 3600;
				g.status = f[7]; g.time = f[8];
				g.score1 = f[9].length() == 0 ? null : Integer.valueOf(f[9]);
				g.score2 = f[10].length() == 0 ? null : Integer.valueOf(f[10]);
				games.put(g.id, g);
			}
			else if (kind.equals("user")) {
				User u = newUser(f[1], f[2], f[4]);
				u.password = f[3];
				u.points = Integer.parseInt(f[5]);
			}
			else if (kind.equals("follow")) {
				users.get(f[1]).follows.add(f[2] + ":" + f[3]);
			}
			else if (kind.equals("post")) {
				Post p = newPost(f[1], users.get(f[2]), f[4], f[5], f[6], f[7]);
				p.ts = startTime + Integer.parseInt(f[3]) * 3600;
				addTags(p, f[8]);
				if (f[9].length() > 0) {
					for (String a : f[9].split(";")) addAnswer(p, "a" + (counter++), a);
				}
			}
			else if (kind.equals("comment")) {
				Comment c = addComment(posts.get(f[1]), users.get(f[2]), f[4]);
				c.ts = startTime + Integer.parseInt(f[3]) * 3600;
			}
			else if (kind.equals("like")) {
				posts.get(f[1]).likes.add(f[2]);
			}
			else if (kind.equals("vote")) {
				Post p = posts.get(f[1]);
				p.pollVotes.put(f[2], p.answers.get(Integer.parseInt(f[3]) - 1)[0]);
			}
		}
		r.close();
	}

	//-------------------------------------------------------------
	// HTTP
	//-------------------------------------------------------------

	public void handle(HttpExchange ex) {
		Reply reply;
		try {
			Req rq = read(ex);
			synchronized (this) {
				reply = route(rq);
			}
		}
		catch (Fail f) {
			reply = json(Json.obj("error", f.getMessage()));
			reply.code = f.code;
		}
		catch (Exception e) {
			e.printStackTrace();
			reply = json(Json.obj("error", String.valueOf(e)));
			reply.code = 500;
		}
		try {
			ex.getResponseHeaders().set("Content-Type", reply.type);
			if (reply.location != null) ex.getResponseHeaders().set("Location", reply.location);
			ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
			if (reply.body.length > 0) {
				OutputStream out = ex.getResponseBody();
				out.write(reply.body);
				out.close();
			}
		}
		catch (Exception e) {
		}
		finally {
			ex.close();
		}
	}

	private Req read(HttpExchange ex) throws Exception {
		Req rq = new Req();
		rq.method = ex.getRequestMethod();
		rq.path = ex.getRequestURI().getRawPath();
		parseForm(ex.getRequestURI().getRawQuery(), rq.q, null);
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth != null) rq.headers.put("authorization", auth);
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) body.write(buf, 0, n);
		if (body.size() > 0) {
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			String charset = null;
			if (type != null && type.toLowerCase().contains("charset=")) {
				charset = type.substring(type.toLowerCase().indexOf("charset=") + 8).trim();
			}
			parseForm(new String(body.toByteArray(), "ISO-8859-1"), rq.form, charset);
		}
		return rq;
	}

	/*
	 * form/query decoding: the given charset, else UTF-8 when the bytes are valid UTF-8, else
	 * ISO-8859-1 (the app's UrlEncodedFormEntity default)
	 */
	private static void parseForm(String raw, Map<String, String> into, String charset) throws Exception {
		if (raw == null) return;
		for (String pair : raw.split("&")) {
			if (pair.length() == 0) continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(decode(k, charset), decode(v, charset));
		}
	}

	private static String decode(String s, String charset) throws Exception {
		if (charset != null) return URLDecoder.decode(s, charset);
		String latin = URLDecoder.decode(s, "ISO-8859-1");
		try {
			return Charset.forName("UTF-8").newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(latin.getBytes("ISO-8859-1"))).toString();
		}
		catch (Exception e) {
			return latin;
		}
	}

	/*
	 * second decoding of the fields the app percent-encodes itself before form-encoding
	 */
	private static String pct(String s) {
		if (s == null) return "";
		try {
			return URLDecoder.decode(s, "UTF-8");
		}
		catch (Exception e) {
			return s;
		}
	}

	private static Reply json(Object o) {
		Reply r = new Reply();
		try {
			r.body = Json.write(o).getBytes("UTF-8");
		}
		catch (Exception e) {
		}
		return r;
	}

	private static Reply text(String type, String s) {
		Reply r = new Reply();
		r.type = type;
		try {
			r.body = s.getBytes("UTF-8");
		}
		catch (Exception e) {
		}
		return r;
	}

	private static Reply ok() {
		return json(Json.obj("status", "ok"));
	}

	private static List<String> segments(String rawPath) {
		List<String> l = new ArrayList<String>();
		for (String s : rawPath.split("/")) {
			if (s.length() > 0) {
				try {
					l.add(URLDecoder.decode(s.replace("+", "%2B"), "UTF-8"));
				}
				catch (Exception e) {
					l.add(s);
				}
			}
		}
		return l;
	}

	private Reply route(Req rq) throws Exception {
		List<String> seg = segments(rq.path);
		if (seg.isEmpty()) return text("text/html; charset=utf-8", "<html><body><h1>Evverel</h1></body></html>");
		String first = seg.get(0);
		if (first.equals("image")) return image(seg);
		if (first.equals("oauth")) return oauth(rq, seg);
		if (first.equals("fantasy")) return fantasy(rq, seg);
		if (first.equals("graph")) return graphFriends(rq);
		if (first.equals("mobile") && seg.size() > 1 && seg.get(1).equals("forgot_password")) {
			return text("text/html; charset=utf-8", "<html><head><title>Evverel</title></head><body>"
					+ "<h1>Forgot your password?</h1><form method='post'><p>E-mail: <input name='email'/></p>"
					+ "<p><input type='submit' value='Send reset link'/></p></form></body></html>");
		}
		if (first.equals("s") && seg.size() > 2) {
			Post p = shareable(seg.get(2));
			return text("text/html; charset=utf-8", "<html><head><title>Evverel</title></head><body><h1>"
					+ html(p.title) + "</h1><p>" + html(p.desc) + "</p></body></html>");
		}
		if (first.equals("api") || first.startsWith("ajax")) {
			String section = first.equals("api") ? rq.q("s") : "ajax";
			if (section == null) throw new Fail(404, "no section");
			rq.section = section;
			rq.tok = seg.subList(1, seg.size());
			String sid = rq.q("session_id");
			if (sid != null && sid.length() > 0) {
				String uid = sessions.get(sid);
				if (uid != null) {
					rq.me = users.get(uid);
				}
				else if (!(section.startsWith("login") || section.equals("create_email")
						|| section.equals("check_email") || section.equals("version_check"))) {
					throw new Fail(401, "Unauthorized");
				}
			}
			if (first.startsWith("ajax")) return pageData(rq, seg.subList(Math.min(2, seg.size()), seg.size()));
			return api(rq, section);
		}
		throw new Fail(404, "Not found");
	}

	private Reply api(Req rq, String s) throws Exception {
		// app start, auth and account
		if (s.equals("version_check")) {
			Map<String, Object> v = Json.obj("android_current", androidCurrent, "android", androidAcceptable,
					"android_upgrade_string", "A new version of Evverel is available. Please update.");
			String[] m = modal;
			if (m != null) v.put("modal", Json.obj("text", m[0], "version", m[1], "type", "facebook"));
			return json(v);
		}
		if (s.equals("create_email")) return createEmail(rq);
		if (s.equals("login_email")) return loginEmail(rq);
		if (s.equals("check_email")) return checkEmail(rq);
		if (s.equals("login_url")) return loginFacebook(rq);
		if (s.equals("login_url_google")) return loginGoogle(rq);
		if (s.equals("login_twitter")) return loginTwitter(rq);
		if (s.equals("profile")) return json(Json.obj("user", profileJson(need(rq))));
		if (s.equals("url_logout")) { sessions.remove(rq.q("session_id")); return ok(); }
		if (s.equals("facebook_auth")) { User u = need(rq); u.facebook = true; u.fbToken = rq.f("oauth_token"); return ok(); }
		if (s.equals("twitter_auth")) { User u = need(rq); u.twitter = true; u.twToken = rq.f("token"); return ok(); }
		// channels, feeds, shareables
		if (s.equals("channel_pages")) return channelPages(rq);
		if (s.endsWith("_photo_feed_url")) return photoFeed(rq, s.substring(0, s.length() - "_photo_feed_url".length()), rq.tok(0));
		if (s.equals("social_photo_feed_url") || s.equals("social_photo_feed_url_withid")) return socialFeed(rq);
		if (s.equals("social_pages") || s.equals("games_pages")) return json(Json.obj("pages", Json.arr(
				Json.obj("type", "feed", "display_name", "Latest", "default", true), Json.obj("type", "games", "display_name", "Scores"))));
		if (s.equals("global_recent") || s.equals("global_trending")) return globalFeed(rq, s.equals("global_trending"));
		if (s.equals("league_feed_url") || s.equals("league_feed_url_withid")) return leagueFeed(rq);
		if (s.equals("ticker_item")) return tickerItem(rq);
		if (s.equals("shareable_detail_url")) return json(detailJson(shareable(rq.tok(0)), rq.me));
		if (s.equals("gamechat_url")) return json(detailJson(chat(game(rq.tok(0))), rq.me));
		if (s.equals("game_update_url")) return json(Json.obj("game", gameJson(game(rq.tok(0)))));
		if (s.equals("short_url")) {
			Post p = shareable(rq.tok(0));
			String img = rq.f("image_id");
			return json(Json.obj("short_url", "/s/p/" + p.id + (img != null && img.length() > 0 ? "/" + img : ""),
					"default_text", "Check out this post on Evverel"));
		}
		if (s.equals("post_report")) return postReport(rq);
		if (s.equals("post_share")) return postShare(rq);
		if (s.equals("flag_shareable")) { shareable(rq.tok(0)).flags.add(need(rq).id); return ok(); }
		// comments, likes, polls
		if (s.equals("shareable_comment_post")) return commentPost(rq);
		if (s.equals("shareable_like_url") || s.equals("shareable_unlike_url")) return like(rq, s.equals("shareable_like_url"));
		if (s.equals("comment_vote_url")) return commentVote(rq);
		if (s.equals("poll_vote_url")) return pollVote(rq);
		if (s.equals("poll_share_url")) { User me = need(rq); answerPoll(rq.tok(0)); me.points += shareCount(rq); return ok(); }
		// teams, leagues, games, home settings
		if (s.equals("get_favorite_teams_url")) return favoriteTeams(rq);
		if (s.equals("home_data_url")) return "1".equals(rq.q("skeleton")) ? homeSkeleton(rq) : homeList(rq);
		if (s.equals("guide_url")) return homeList(rq);
		if (s.equals("league_list_url")) return leagueList(rq, "team", rq.tok(0));
		if (s.equals("league_list_url_withtype")) return leagueList(rq, rq.tok(0), rq.tok(1));
		if (s.equals("new_order")) return newOrder(rq);
		// follow, fans, friends, invites
		if (s.equals("follow_url") || s.equals("unfollow_url")) return follow(rq, s.equals("follow_url"));
		if (s.equals("get_fans")) return fans(rq);
		if (s.equals("following_list_url")) return followingList(rq);
		if (s.equals("find_friends_facebook") || s.equals("find_friends_twitter")) return findFriends(rq, s.equals("find_friends_facebook"));
		if (s.equals("invite_friends")) return invite(rq);
		if (s.equals("app_share_url")) { need(rq); return ok(); }
		// images
		if (s.equals("post_image_upload")) return imageUpload(rq);
		if (s.equals("profile_confirm")) return profileConfirm(rq);
		if (s.equals("get_default_image")) return defaultImage(rq);
		if (s.equals("get_team_image")) return json(Json.arr(Json.obj("id", entityImage(rq.tok(1), rq.tok(0)))));
		if (s.equals("get_image_details")) return imageDetails(rq.tok(0));
		if (s.equals("get_images")) return entityImages(rq.tok(0), rq.tok(1));
		if (s.equals("get_images_default")) return defaultImages(rq);
		// notifications and push
		if (s.equals("notification_url")) return notification(rq);
		if (s.equals("notifications_url")) return notifications(rq);
		if (s.equals("notification_count_url")) return json(Json.obj("notifications", freshCount(need(rq))));
		if (s.equals("notifications_clear")) { for (Note n : need(rq).notes) n.fresh = false; return ok(); }
		if (s.equals("set_apid")) { need(rq).apid = rq.f("apid"); return ok(); }
		// navigation, search, misc
		if (s.equals("get_left_menu_url")) return leftMenu(rq);
		if (s.equals("get_preferences_data")) return preferences(rq);
		if (s.equals("set_preference")) return setPreference(rq);
		if (s.equals("global_autocomplete")) return autocomplete(rq);
		if (s.equals("places_token")) return json(Json.obj("places_token", "evverel-places-token"));
		throw new Fail(404, "unknown section " + s);
	}

	//-------------------------------------------------------------
	// Accounts and sessions
	//-------------------------------------------------------------

	private User need(Req rq) {
		if (rq.me == null) throw new Fail(401, "Unauthorized");
		return rq.me;
	}

	private User newUser(String id, String email, String name) {
		User u = new User();
		u.id = id != null ? id : "u" + (counter++);
		u.email = email;
		u.name = name;
		users.put(u.id, u);
		return u;
	}

	private Reply session(User u) {
		StringBuilder sid = new StringBuilder();
		String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
		for (int i = 0; i < 24; i++) sid.append(chars.charAt(random.nextInt(chars.length())));
		sessions.put(sid.toString(), u.id);
		return json(Json.obj("session_id", sid.toString()));
	}

	private User byEmail(String email) {
		for (User u : users.values()) {
			if (u.email != null && email != null && u.email.equalsIgnoreCase(email.trim())) return u;
		}
		return null;
	}

	private Reply createEmail(Req rq) {
		String email = rq.f("email"), password = rq.f("password"), name = rq.f("name");
		if (email == null || password == null || name == null || email.trim().length() == 0 || name.trim().length() == 0) {
			throw new Fail(400, "email, password and name are required");
		}
		if (byEmail(email) != null) throw new Fail(409, "email already registered");
		User u = newUser(null, email.trim(), name.trim());
		u.password = password;
		return session(u);
	}

	private Reply loginEmail(Req rq) {
		User u = byEmail(rq.f("email"));
		if (u == null || u.password == null || !u.password.equals(rq.f("password"))) throw new Fail(403, "bad credentials");
		return session(u);
	}

	private Reply checkEmail(Req rq) {
		Map<String, Object> out = Json.obj();
		if (rq.f("email") != null) out.put("email_ok", byEmail(rq.f("email")) == null);
		if (rq.f("name") != null) {
			boolean free = true;
			for (User u : users.values()) if (u.name.equalsIgnoreCase(rq.f("name").trim())) free = false;
			out.put("name_ok", free);
		}
		return json(out);
	}

	private Reply loginFacebook(Req rq) {
		String fbId = rq.tok(0);
		for (User u : users.values()) {
			if (fbId.equals(u.fbId)) return session(u);
		}
		User u = newUser(null, null, "Facebook Fan");
		u.fbId = fbId;
		u.facebook = true;
		return session(u);
	}

	private Reply loginGoogle(Req rq) {
		String email = rq.tok(0);
		User u = byEmail(email);
		if (u == null) u = newUser(null, email, email.contains("@") ? email.substring(0, email.indexOf('@')) : email);
		return session(u);
	}

	private Reply loginTwitter(Req rq) {
		String token = rq.f("token");
		if (token == null || token.length() == 0) throw new Fail(400, "token required");
		for (User u : users.values()) {
			if (token.equals(u.twToken)) return session(u);
		}
		String screen = twitterTokens.get(token);
		User u = newUser(null, null, screen != null ? screen : "Twitter Fan");
		u.twToken = token;
		u.twitter = true;
		return session(u);
	}

	//-------------------------------------------------------------
	// Twitter OAuth stand-in (signpost): request token, authorise page, access token
	//-------------------------------------------------------------

	private Map<String, String> oauthParams(Req rq) throws Exception {
		Map<String, String> p = new HashMap<String, String>(rq.q);
		p.putAll(rq.form);
		String auth = rq.headers.get("authorization");
		if (auth != null && auth.startsWith("OAuth ")) {
			for (String part : auth.substring(6).split(",")) {
				int eq = part.indexOf('=');
				if (eq < 0) continue;
				String v = part.substring(eq + 1).trim();
				if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) v = v.substring(1, v.length() - 1);
				p.put(URLDecoder.decode(part.substring(0, eq).trim(), "UTF-8"), URLDecoder.decode(v, "UTF-8"));
			}
		}
		return p;
	}

	/**
	 * Twitter's OAuth endpoints check the consumer key and the request signature. None of the
	 * three steps here checks either. Only the token, callback and screen_name values are read
	 * from the query, the form and the Authorization header.
	 */
	private Reply oauth(Req rq, List<String> seg) throws Exception {
		String step = seg.size() > 1 ? seg.get(1) : "";
		Map<String, String> p = oauthParams(rq);
		String formType = "application/x-www-form-urlencoded";
		if (step.equals("request_token")) {
			String token = "rt" + (counter++);
			String callback = p.get("oauth_callback");
			requestTokens.put(token, callback == null ? "oob" : callback);
			return text(formType, "oauth_token=" + token + "&oauth_token_secret=rts" + token + "&oauth_callback_confirmed=true");
		}
		// Twitter's authorize step shows the user a sign-in and approval page. Here any known
		// request token is approved at once. The screen name comes from a screen_name parameter,
		// or "evverelfan" when there is none.
		if (step.equals("authorize")) {
			String token = p.get("oauth_token");
			if (token == null || !requestTokens.containsKey(token)) throw new Fail(400, "unknown oauth_token");
			String screen = p.get("screen_name") != null ? p.get("screen_name") : "evverelfan";
			String verifier = "v" + (counter++);
			verifiedTokens.put(token, verifier + ":" + screen);
			String callback = p.get("oauth_callback") != null ? p.get("oauth_callback") : requestTokens.get(token);
			if (callback.equals("oob")) return text("text/html; charset=utf-8", "<html><body>PIN: " + verifier + "</body></html>");
			Reply r = new Reply();
			r.code = 302;
			r.location = callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + token + "&oauth_verifier=" + verifier;
			return r;
		}
		if (step.equals("access_token")) {
			String token = p.get("oauth_token");
			// Twitter's access_token step needs the oauth_verifier issued at authorize. Here only
			// the token is looked up, so any verifier, or none at all, is accepted.
			String v = token == null ? null : verifiedTokens.get(token);
			if (v == null) throw new Fail(401, "Unauthorized");
			String screen = v.substring(v.indexOf(':') + 1);
			String access = "tw" + screen.toLowerCase().replaceAll("[^0-9a-z]", "");
			twitterTokens.put(access, screen);
			// Twitter's reply also carries user_id, and this one does not. The access token is
			// built from the screen name alone, so the same screen name always gets the same
			// token.
			return text(formType, "oauth_token=" + access + "&oauth_token_secret=tws" + access.substring(2) + "&screen_name=" + screen);
		}
		throw new Fail(404, "Not found");
	}

	//-------------------------------------------------------------
	// JSON pieces (server-api.md section 0.4)
	//-------------------------------------------------------------

	private static Map<String, Object> userJson(User u) {
		int sp = u.name.indexOf(' ');
		return Json.obj("id", u.id, "uid", u.fbId != null ? u.fbId : "0", "display_name", u.name,
				"first_name", sp < 0 ? u.name : u.name.substring(0, sp), "last_name", sp < 0 ? "" : u.name.substring(sp + 1),
				"profile_img_id", u.img != null ? u.img : "avatar" + u.id);
	}

	private Map<String, Object> profileJson(User u) {
		Map<String, Object> m = userJson(u);
		m.put("twitter", u.twitter);
		m.put("facebook", u.facebook);
		m.put("points", u.points);
		return m;
	}

	private Map<String, Object> teamObject(Team t) {
		return Json.obj("single_name", t.name, "abbreviation", t.abbr, "city", t.city, "league_name", t.league,
				"display_name", t.display());
	}

	private Map<String, Object> gameJson(Game g) {
		Post c = chats.get(g.id);
		return Json.obj("id", g.id, "ts", g.ts, "discussion_start", g.discussion, "gamestatus", g.status, "gametime", g.time,
				"league_name", g.league,
				"team1", Json.obj("object", teamObject(teams.get(g.team1)), "score", g.score1),
				"team2", Json.obj("object", teamObject(teams.get(g.team2)), "score", g.score2),
				"answer_count", c == null ? 0 : c.pollVotes.size(), "comment_count", c == null ? 0 : c.comments.size(),
				"news", Json.arr(Json.obj("img_id", "img" + g.team1)));
	}

	private List<Object> tagsJson(Post p) {
		List<Object> l = new ArrayList<Object>();
		for (String tag : p.tags) {
			String type = tag.substring(0, tag.indexOf(':')), id = tag.substring(tag.indexOf(':') + 1);
			String name = entityName(type, id);
			if (name != null) l.add(Json.obj("type", type, "id", id, "display_name", name));
		}
		return l;
	}

	private String entityName(String type, String id) {
		if (type.equals("team") && teams.containsKey(id)) return teams.get(id).display();
		if (type.equals("league") && leagues.containsKey(id)) return leagues.get(id).name;
		if (type.equals("player") && players.containsKey(id)) return players.get(id).display();
		if (type.equals("region") && regions.containsKey(id)) return regions.get(id).city;
		if (type.equals("user") && users.containsKey(id)) return users.get(id).name;
		if (type.equals("game") && games.containsKey(id)) {
			Game g = games.get(id);
			return teams.get(g.team1).name + " @ " + teams.get(g.team2).name;
		}
		return null;
	}

	private static boolean onFire(Post p) {
		return p.likes.size() + p.comments.size() >= 5;
	}

	private static Map<String, Object> votesJson(Post p, User me) {
		return Json.obj("up", p.likes.size(), "user", me != null && p.likes.contains(me.id) ? "up" : null);
	}

	private Map<String, Object> feedItem(Post p, User me) {
		return Json.obj("type", "shareable", "id", p.id, "on_fire", onFire(p), "post_type", p.type,
				"comment_count", p.comments.size(), "answer_count", p.pollVotes.size(),
				"source", p.author == null ? null : userJson(p.author),
				"game", p.game == null ? null : gameJson(p.game),
				"tags", tagsJson(p),
				"photo", Json.obj("type", "poster", "id", p.id, "ts", p.ts, "title", p.title, "img_id", p.img,
						"votes", votesJson(p, me)));
	}

	private Map<String, Object> detailJson(Post p, User me) {
		Map<String, Object> d = Json.obj("comment_count", p.comments.size(), "on_fire", onFire(p), "post_type", p.type,
				"photo", Json.obj("type", "poster", "id", p.id, "ts", p.ts, "title", p.title, "description", p.desc,
						"credit", "", "img_id", p.img, "votes", votesJson(p, me)));
		if (p.author != null) d.put("friend", userJson(p.author));
		d.put("game", p.game == null ? null : gameJson(p.game));
		if (p.type.equals("poll") || p.type.equals("gamechat")) {
			d.put("poll_open", p.game == null || !p.game.status.equals("Final"));
			List<Object> data = new ArrayList<Object>();
			for (String[] a : p.answers) {
				int votes = 0;
				for (String v : p.pollVotes.values()) if (v.equals(a[0])) votes++;
				data.add(Json.obj("id", a[0], "text", a[1], "votes", votes));
			}
			d.put("answers", Json.obj("vote_id", me == null ? null : p.pollVotes.get(me.id), "data", data));
		}
		d.put("tags", tagsJson(p));
		List<Object> likes = new ArrayList<Object>();
		for (String uid : p.likes) likes.add(userJson(users.get(uid)));
		d.put("likes", likes);
		List<Object> cs = new ArrayList<Object>();
		for (int i = p.comments.size() - 1; i >= 0; i--) {
			Comment c = p.comments.get(i);
			int ups = 0, downs = 0;
			for (String v : c.votes.values()) {
				if (v.equals("up")) ups++;
				else downs++;
			}
			cs.add(Json.obj("id", c.id, "profile", userJson(c.user), "ts", c.ts, "text", c.text, "badge", 0,
					"ups", ups, "downs", downs, "vote", me == null ? null : c.votes.get(me.id)));
		}
		d.put("comments", cs);
		return Json.obj("details", Json.arr(d), "images", p.game == null ? null : chatImages(p),
				"user", me == null ? null : userJson(me));
	}

	//-------------------------------------------------------------
	// Lookups
	//-------------------------------------------------------------

	private Post shareable(String id) {
		Post p = posts.get(id);
		if (p == null && games.containsKey(id)) p = chat(games.get(id));
		if (p == null) p = chats.get(id);
		if (p == null) throw new Fail(404, "no shareable " + id);
		return p;
	}

	private Game game(String id) {
		Game g = games.get(id);
		if (g == null) throw new Fail(404, "no game " + id);
		return g;
	}

	/*
	 * the game chat of a game: a poll shareable whose id is the game id
	 */
	private Post chat(Game g) {
		Post c = chats.get(g.id);
		if (c == null) {
			c = new Post();
			c.id = g.id;
			c.type = "gamechat";
			c.title = "";
			c.desc = "";
			c.img = "img" + g.team1;
			c.ts = g.ts;
			c.game = g;
			c.tags.add("game:" + g.id);
			addAnswer(c, g.id + "x1", teams.get(g.team1).name + " win");
			addAnswer(c, g.id + "x2", teams.get(g.team2).name + " win");
			chats.put(g.id, c);
		}
		return c;
	}

	/*
	 * the gallery of a game chat after its main photo (the first team's picture): the second
	 * team's picture, then the photos of the posts about the game
	 */
	private List<Object> chatImages(Post chat) {
		List<Object> l = new ArrayList<Object>();
		l.add(Json.obj("img_id", "img" + chat.game.team2, "credit", ""));
		for (Post p : posts.values()) {
			if (p.img != null && p.tags.contains("game:" + chat.game.id)) l.add(Json.obj("img_id", p.img, "credit", p.author == null ? "" : p.author.name));
		}
		return l;
	}

	private Post answerPoll(String answerId) {
		Post p = answerPolls.get(answerId);
		if (p == null) throw new Fail(404, "no answer " + answerId);
		return p;
	}

	private void addAnswer(Post p, String id, String text) {
		p.answers.add(new String[] {id, text});
		answerPolls.put(id, p);
	}

	private Post newPost(String id, User author, String type, String title, String desc, String img) {
		Post p = new Post();
		p.id = id != null ? id : "s" + (counter++);
		p.author = author;
		p.type = type;
		p.title = title;
		p.desc = desc;
		p.img = img == null || img.length() == 0 ? null : img;
		p.ts = now();
		posts.put(p.id, p);
		return p;
	}

	private void addTags(Post p, String tagged) {
		if (tagged == null) return;
		for (String t : tagged.split(",")) {
			t = t.trim();
			if (t.indexOf(':') > 0 && !p.tags.contains(t)) p.tags.add(t);
		}
	}

	private Comment addComment(Post p, User u, String text) {
		Comment c = new Comment();
		c.id = "c" + (counter++);
		c.post = p;
		c.user = u;
		c.text = text;
		c.ts = now();
		p.comments.add(c);
		comments.put(c.id, c);
		return c;
	}

	private void notify(User owner, User actor, String type, String meta, Post p, String commentId) {
		if (owner == null || owner == actor) return;
		Note n = new Note();
		n.type = type;
		n.meta = meta;
		n.actor = actor;
		n.postId = p.id;
		n.commentId = commentId;
		n.ts = now();
		owner.notes.add(n);
	}

	/*
	 * whether a post belongs to the channel of an entity (type team, league, player, region, game, user ...)
	 */
	private boolean matches(Post p, String type, String id) {
		if (type.equals("user")) return p.author != null && p.author.id.equals(id);
		if (p.tags.contains(type + ":" + id)) return true;
		if (type.equals("league")) {
			for (String tag : p.tags) {
				String tid = tag.substring(tag.indexOf(':') + 1);
				if (tag.startsWith("team:") && teams.containsKey(tid) && teams.get(tid).league.equals(id)) return true;
				if (tag.startsWith("game:") && games.containsKey(tid) && games.get(tid).league.equals(id)) return true;
				if (tag.startsWith("player:") && players.containsKey(tid) && teams.get(players.get(tid).team).league.equals(id)) return true;
			}
		}
		return false;
	}

	private boolean inFavorites(Post p, User me) {
		if (me == null) return false;
		for (String f : me.follows) {
			if (matches(p, f.substring(0, f.indexOf(':')), f.substring(f.indexOf(':') + 1))) return true;
		}
		return false;
	}

	/*
	 * posts of a channel, newest first: "all", "favorites" or an entity "type/id"
	 */
	private List<Post> channelPosts(String channel, User me) {
		List<Post> l = new ArrayList<Post>();
		for (Post p : posts.values()) {
			if (channel.equals("all")) l.add(p);
			else if (channel.equals("favorites")) { if (inFavorites(p, me)) l.add(p); }
			else if (channel.indexOf('/') > 0) {
				if (matches(p, channel.substring(0, channel.indexOf('/')), channel.substring(channel.indexOf('/') + 1))) l.add(p);
			}
		}
		Collections.sort(l, new Comparator<Post>() {
			public int compare(Post a, Post b) {
				// newest first; ids "s<number>" of the same second by their number
				return a.ts != b.ts ? (b.ts < a.ts ? -1 : 1)
						: b.id.length() != a.id.length() ? b.id.length() - a.id.length() : b.id.compareTo(a.id);
			}
		});
		return l;
	}

	private List<Game> channelGames(String channel, User me) {
		List<Game> l = new ArrayList<Game>();
		for (Game g : games.values()) {
			boolean in;
			if (channel.equals("all")) in = true;
			else if (channel.equals("favorites")) in = me != null && (me.follows.contains("team:" + g.team1)
					|| me.follows.contains("team:" + g.team2) || me.follows.contains("league:" + g.league));
			else if (channel.startsWith("team/")) in = channel.equals("team/" + g.team1) || channel.equals("team/" + g.team2);
			else if (channel.startsWith("league/")) in = channel.equals("league/" + g.league);
			else in = false;
			if (in) l.add(g);
		}
		Collections.sort(l, new Comparator<Game>() {
			public int compare(Game a, Game b) {
				return a.ts < b.ts ? -1 : a.ts == b.ts ? 0 : 1;
			}
		});
		return l;
	}

	private boolean follows(User me, String type, String id) {
		return me != null && me.follows.contains(type + ":" + id);
	}

	private boolean entityExists(String type, String id) {
		if (type.equals("fantasyteam")) return true;
		return entityName(type, id) != null;
	}

	//-------------------------------------------------------------
	// Channels and feeds (section 2)
	//-------------------------------------------------------------

	private Reply channelPages(Req rq) {
		String channel = join(rq.tok);
		List<Object> options = new ArrayList<Object>();
		options.add(Json.obj("display_name", "Latest", "url", channel + "/feed/latest", "default", true));
		if (channel.equals("all") || channel.equals("favorites") || channel.startsWith("team/") || channel.startsWith("league/")) {
			options.add(Json.obj("display_name", "Scores", "url", channel + "/games/all"));
		}
		return json(Json.obj("options", options));
	}

	/*
	 * ajax/mobile2/<channel>/feed/latest or ajax/mobile2/<channel>/games/all
	 */
	private Reply pageData(Req rq, List<String> seg) {
		if (seg.isEmpty()) throw new Fail(404, "no page");
		int i = seg.get(0).equals("all") || seg.get(0).equals("favorites") ? 1 : 2;
		if (seg.size() <= i) throw new Fail(404, "no page");
		String channel = join(seg.subList(0, i));
		boolean favorited = i == 2 && follows(rq.me, seg.get(0), seg.get(1));
		if (seg.get(i).contains("games")) {
			List<Object> l = new ArrayList<Object>();
			for (Game g : channelGames(channel, rq.me)) l.add(gameJson(g));
			return json(Json.obj("favorited", favorited, "games", l));
		}
		return json(paged(channelPosts(channel, rq.me), rq, Json.obj("favorited", favorited)));
	}

	private Map<String, Object> paged(List<Post> items, Req rq, Map<String, Object> out) {
		int limit = 20, offset = 0;
		try {
			limit = Integer.parseInt(rq.q("limit"));
		}
		catch (Exception e) {
		}
		String cursor = rq.q("cursor");
		if (cursor != null && cursor.startsWith("o")) {
			try {
				offset = Integer.parseInt(cursor.substring(1));
			}
			catch (Exception e) {
			}
		}
		List<Object> photos = new ArrayList<Object>();
		for (int i = offset; i < items.size() && i < offset + limit; i++) photos.add(feedItem(items.get(i), rq.me));
		out.put("cursor", offset + limit < items.size() ? "o" + (offset + limit) : null);
		out.put("photos", photos);
		return out;
	}

	private Reply photoFeed(Req rq, String type, String id) {
		Map<String, Object> out = Json.obj();
		if (type.equals("my") || type.equals("user")) {
			User u = users.get(id);
			if (type.equals("my") && (u == null || u != rq.me)) u = need(rq);
			if (u == null) throw new Fail(404, "no user " + id);
			boolean mine = u == rq.me;
			out.put("favorited", follows(rq.me, "user", u.id));
			Map<String, Object> user = profileJson(u);
			if (type.equals("my") || mine) {
				boolean pic = u.img != null, friends = !u.invites.isEmpty(), teamsAdded = false;
				for (String f : u.follows) {
					if (f.startsWith("user:")) friends = true;
					if (f.startsWith("team:")) teamsAdded = true;
				}
				Map<String, Object> complete = Json.obj("profile_pic", pic, "friends", friends, "twitter", u.twitter,
						"facebook", u.facebook, "teams", teamsAdded);
				int done = 0;
				for (Object v : complete.values()) if (Boolean.TRUE.equals(v)) done++;
				user.put("complete_profile", complete);
				user.put("completed", done * 100 / complete.size());
				out.put("user", user);
				List<Object> leaders = new ArrayList<Object>();
				List<User> ranked = ranked();
				for (int i = 0; i < ranked.size() && i < 5; i++) {
					leaders.add(Json.obj("ranking", i + 1, "id", ranked.get(i).id, "display_name", ranked.get(i).name, "points", ranked.get(i).points));
				}
				out.put("leaderboard", leaders);
			}
			else {
				out.put("user", user);
			}
			List<Object> favs = new ArrayList<Object>();
			for (Team t : followedTeams(u)) {
				int reports = 0, points = 0;
				for (Post p : posts.values()) {
					if (p.author == u && p.tags.contains("team:" + t.id)) {
						reports++;
						points += p.likes.size();
					}
				}
				favs.add(Json.obj("id", t.id, "single_name", t.name, "display_name", t.display(), "points", points, "reports", reports));
			}
			out.put("favorites", Json.obj("count", favs.size(), "objects", favs));
			List<Object> following = new ArrayList<Object>(), followers = new ArrayList<Object>();
			for (String f : u.follows) if (f.startsWith("user:") && users.containsKey(f.substring(5))) following.add(userJson(users.get(f.substring(5))));
			for (User o : users.values()) if (o.follows.contains("user:" + u.id)) followers.add(userJson(o));
			out.put("following", Json.obj("count", following.size(), "objects", following));
			out.put("followers", Json.obj("count", followers.size(), "objects", followers));
			return json(paged(channelPosts("user/" + u.id, rq.me), rq, out));
		}
		if (!entityExists(type, id)) throw new Fail(404, "no " + type + " " + id);
		out.put("favorited", follows(rq.me, type, id));
		if (type.equals("game")) out.put("game", gameJson(games.get(id)));
		return json(paged(channelPosts(type + "/" + id, rq.me), rq, out));
	}

	private Reply socialFeed(Req rq) {
		String type = rq.tok(0);
		String channel = rq.tok.size() > 1 ? type + "/" + rq.tok.get(1) : type;
		return json(paged(channelPosts(channel, rq.me), rq, Json.obj("favorited", false)));
	}

	private Reply globalFeed(Req rq, boolean trending) {
		List<Post> l = channelPosts("all", rq.me);
		if (trending) l = trending();
		return json(paged(l, rq, Json.obj("favorited", false)));
	}

	private List<Post> trending() {
		List<Post> l = channelPosts("all", null);
		Collections.sort(l, new Comparator<Post>() {
			public int compare(Post a, Post b) {
				return (b.likes.size() + b.comments.size()) - (a.likes.size() + a.comments.size());
			}
		});
		return l;
	}

	private Reply leagueFeed(Req rq) {
		String channel = rq.tok.size() > 1 ? "league/" + rq.tok.get(1) : "all";
		List<Object> l = new ArrayList<Object>();
		boolean live = false;
		for (Game g : channelGames(channel, rq.me)) {
			l.add(gameJson(g));
			live = live || g.status.equals("In-Progress");
		}
		return json(Json.obj("games", l, "live_games", live));
	}

	private Reply tickerItem(Req rq) {
		List<Post> l = trending();
		if (l.isEmpty()) return json(Json.obj("shareable", null));
		Post p = l.get(0);
		return json(Json.obj("shareable", Json.obj("id", p.id, "tags", tagsJson(p),
				"photo", Json.obj("type", "poster", "id", p.id, "ts", p.ts, "title", p.title, "img_id", p.img))));
	}

	//-------------------------------------------------------------
	// Posting (section 2.9, section 2.10)
	//-------------------------------------------------------------

	private Reply postReport(Req rq) {
		User me = need(rq);
		boolean poll = "yes".equals(rq.f("is_poll"));
		List<String> answers = new ArrayList<String>();
		if (rq.f("answers") != null) {
			for (String a : rq.f("answers").split(",")) {
				String text = pct(a).replace("&#44;", ",").trim();
				if (text.length() > 0) answers.add(text);
			}
		}
		poll = poll && !answers.isEmpty();
		Post p = newPost(null, me, poll ? "poll" : "post", pct(rq.f("title")), pct(rq.f("description")), rq.f("image_id"));
		addTags(p, rq.f("tagged"));
		for (String a : answers) addAnswer(p, "a" + (counter++), a);
		me.points += 10 + shareCount(rq);
		return json(Json.obj("status", "ok", "id", p.id));
	}

	private Reply postShare(Req rq) {
		User me = need(rq);
		String question = rq.f("question");
		boolean poll = question != null;
		Post p = newPost(null, me, poll ? "poll" : "post", poll ? question : rq.f("title"), poll ? "" : nz(rq.f("summary")), rq.f("image_id"));
		p.tags.add(rq.tok(1) + ":" + rq.tok(0));
		addTags(p, rq.f("tagged"));
		if (poll && rq.f("answers") != null) {
			for (String a : rq.f("answers").split(",")) if (a.trim().length() > 0) addAnswer(p, "a" + (counter++), a.trim());
		}
		me.points += 10 + shareCount(rq);
		return json(Json.obj("status", "ok", "id", p.id));
	}

	private static int shareCount(Req rq) {
		return ("yes".equals(rq.f("facebook_share")) ? 5 : 0) + ("yes".equals(rq.f("twitter_share")) ? 5 : 0);
	}

	//-------------------------------------------------------------
	// Comments, likes, polls (section 3)
	//-------------------------------------------------------------

	private Reply commentPost(Req rq) {
		User me = need(rq);
		Post p = shareable(rq.tok(0));
		String text = pct(rq.f("text")).trim();
		if (text.length() == 0) throw new Fail(400, "empty comment");
		Comment c = addComment(p, me, text);
		me.points += shareCount(rq);
		notify(p.author, me, "comment", "commented on your post", p, c.id);
		return ok();
	}

	private Reply like(Req rq, boolean like) {
		User me = need(rq);
		Post p = shareable(rq.tok(0));
		if (like) {
			if (p.likes.add(me.id)) notify(p.author, me, "like", "cheered your post", p, null);
		}
		else {
			p.likes.remove(me.id);
		}
		return ok();
	}

	private Reply commentVote(Req rq) {
		User me = need(rq);
		Comment c = comments.get(rq.tok(0));
		if (c == null) throw new Fail(404, "no comment " + rq.tok(0));
		String action = rq.tok(1), direction = rq.tok(2);
		if (!direction.equals("up") && !direction.equals("down")) throw new Fail(400, "bad direction");
		if (action.equals("add")) {
			String old = c.votes.put(me.id, direction);
			if (direction.equals("up") && !"up".equals(old)) {
				notify(c.user, me, "commentvote", "gave your comment a thumbs up", c.post, c.id);
			}
		}
		else if (direction.equals(c.votes.get(me.id))) {
			c.votes.remove(me.id);
		}
		return ok();
	}

	private Reply pollVote(Req rq) {
		User me = need(rq);
		String answer = rq.tok(0);
		Post p = answerPoll(answer);
		if (!p.pollVotes.containsKey(me.id) && (p.game == null || !p.game.status.equals("Final"))) p.pollVotes.put(me.id, answer);
		return ok();
	}

	//-------------------------------------------------------------
	// Teams, leagues, home settings (section 4)
	//-------------------------------------------------------------

	private List<League> orderedLeagues(User me) {
		List<League> l = new ArrayList<League>();
		if (me != null) for (String id : me.leagueOrder) if (leagues.containsKey(id) && !l.contains(leagues.get(id))) l.add(leagues.get(id));
		for (League lg : leagues.values()) if (!l.contains(lg)) l.add(lg);
		return l;
	}

	private List<Team> followedTeams(User me) {
		List<Team> l = new ArrayList<Team>();
		if (me == null) return l;
		for (League lg : orderedLeagues(me)) {
			for (String f : me.follows) {
				Team t = f.startsWith("team:") ? teams.get(f.substring(5)) : null;
				if (t != null && t.league.equals(lg.id)) l.add(t);
			}
		}
		return l;
	}

	private Reply favoriteTeams(Req rq) {
		List<Object> l = new ArrayList<Object>();
		for (Team t : followedTeams(need(rq))) l.add(Json.obj("id", t.id, "single_name", t.name, "display_name", t.display(), "image", "/image/thumb/img" + t.id));
		return json(l);
	}

	private int followCount(User me, League lg) {
		int n = 0;
		for (String f : me.follows) {
			String id = f.substring(f.indexOf(':') + 1);
			if (f.startsWith("team:") && teams.containsKey(id) && teams.get(id).league.equals(lg.id)) n++;
			if (f.startsWith("player:") && players.containsKey(id) && teams.get(players.get(id).team).league.equals(lg.id)) n++;
		}
		return n;
	}

	private Reply homeSkeleton(Req rq) {
		User me = need(rq);
		List<Object> items = new ArrayList<Object>();
		for (League lg : orderedLeagues(me)) {
			items.add(Json.obj("type", "league", "id", lg.id, "display_name", lg.name, "sport", lg.sport, "actor", "team",
					"team_count", followCount(me, lg)));
		}
		int fantasyCount = 0;
		for (String f : me.follows) if (f.startsWith("fantasyteam:")) fantasyCount++;
		items.add(Json.obj("type", "fantasyprovider", "id", "yahoo", "display_name", "Yahoo! Fantasy", "authed", me.yahoo,
				"url", "/fantasy/yahoo/auth", "team_count", fantasyCount));
		return json(Json.obj("items", items));
	}

	/*
	 * plain stand-in for the Yahoo fantasy link (AuthPage): fantasy/yahoo/auth?session_id=S sends the
	 * browser on to fantasy/yahoo/callback, as Yahoo does once the user accepts; the callback links
	 * the account, which then holds one fantasy team
	 */
	private Reply fantasy(Req rq, List<String> seg) {
		String step = seg.size() > 2 ? seg.get(2) : "";
		String sid = nz(rq.q("session_id"));
		User me = users.get(sessions.get(sid));
		if (me == null) throw new Fail(401, "Unauthorized");
		if (step.equals("auth")) {
			Reply r = new Reply();
			r.code = 302;
			r.location = "/fantasy/yahoo/callback?session_id=" + sid;
			return r;
		}
		if (step.equals("callback")) {
			me.yahoo = true;
			return text("text/html; charset=utf-8", "<html><body><h1>Yahoo! Fantasy connected</h1></body></html>");
		}
		throw new Fail(404, "Not found");
	}

	private String fantasyTeam(User u) {
		return "yahoo" + u.id;
	}

	private Map<String, Object> lastGame(Team t) {
		Game last = null;
		for (Game g : games.values()) {
			if ((g.team1.equals(t.id) || g.team2.equals(t.id)) && g.ts <= now() && (last == null || g.ts > last.ts)) last = g;
		}
		return last == null ? null : gameJson(last);
	}

	private Map<String, Object> teamNews(String type, String id) {
		List<Post> l = channelPosts(type + "/" + id, null);
		if (l.isEmpty()) return Json.obj("title", "No posts yet", "img_id", "img" + id);
		return Json.obj("title", l.get(0).title, "img_id", l.get(0).img, "shareable_id", l.get(0).id);
	}

	private Reply homeList(Req rq) {
		User me = need(rq);
		List<Object> ls = new ArrayList<Object>();
		for (League lg : orderedLeagues(me)) {
			List<Object> ts = new ArrayList<Object>();
			for (String f : me.follows) {
				String id = f.substring(f.indexOf(':') + 1);
				if (f.startsWith("team:") && teams.containsKey(id) && teams.get(id).league.equals(lg.id)) {
					Team t = teams.get(id);
					ts.add(Json.obj("type", "team", "id", t.id, "single_name", t.name, "display_name", t.display(),
							"news", teamNews("team", t.id), "last_game", lastGame(t)));
				}
				if (f.startsWith("player:") && players.containsKey(id) && teams.get(players.get(id).team).league.equals(lg.id)) {
					Player p = players.get(id);
					ts.add(Json.obj("type", "player", "id", p.id, "display_name", p.display(), "team", teams.get(p.team).abbr,
							"news", teamNews("player", p.id)));
				}
			}
			ls.add(Json.obj("id", lg.id, "display_name", lg.name, "sport", lg.sport, "teams", ts));
		}
		return json(Json.obj("user", profileJson(me), "leagues", ls));
	}

	private Reply leagueList(Req rq, String type, String leagueId) {
		List<Object> items = new ArrayList<Object>();
		if (type.equals("fantasyprovider")) {
			User me = need(rq);
			if (me.yahoo) items.add(Json.obj("type", "fantasyteam", "id", fantasyTeam(me), "display_name", me.name + "'s Fantasy Team",
					"favorited", follows(me, "fantasyteam", fantasyTeam(me))));
			return json(Json.obj("items", items));
		}
		if (!leagues.containsKey(leagueId)) throw new Fail(404, "no league " + leagueId);
		if (type.equals("player")) {
			for (Player p : players.values()) {
				if (teams.get(p.team).league.equals(leagueId)) {
					items.add(Json.obj("type", "player", "id", p.id, "display_name", p.display(), "single_name", p.last,
							"favorited", follows(rq.me, "player", p.id)));
				}
			}
		}
		else {
			for (Team t : teams.values()) {
				if (t.league.equals(leagueId)) {
					items.add(Json.obj("type", "team", "id", t.id, "display_name", t.display(), "single_name", t.name,
							"favorited", follows(rq.me, "team", t.id)));
				}
			}
		}
		return json(Json.obj("items", items));
	}

	private Reply newOrder(Req rq) {
		User me = need(rq);
		me.leagueOrder.clear();
		for (String part : nz(rq.f("order")).split(",")) {
			part = part.trim();
			if (part.startsWith("league:")) me.leagueOrder.add(part.substring(7));
		}
		return ok();
	}

	//-------------------------------------------------------------
	// Follow, fans, friends, invites (section 5)
	//-------------------------------------------------------------

	private Reply follow(Req rq, boolean follow) {
		User me = need(rq);
		String type = rq.tok(0), id = rq.tok(1);
		if (!entityExists(type, id) || (type.equals("user") && id.equals(me.id))) throw new Fail(404, "cannot follow " + type + " " + id);
		if (follow) me.follows.add(type + ":" + id);
		else me.follows.remove(type + ":" + id);
		return ok();
	}

	private List<User> ranked() {
		List<User> l = new ArrayList<User>(users.values());
		Collections.sort(l, new Comparator<User>() {
			public int compare(User a, User b) {
				return b.points - a.points;
			}
		});
		return l;
	}

	private Map<String, Object> fanJson(User u, User me) {
		Map<String, Object> m = userJson(u);
		m.put("following", follows(me, "user", u.id));
		return m;
	}

	private Reply fans(Req rq) {
		String type = rq.tok(0), id = rq.tok(1);
		List<Object> l = new ArrayList<Object>();
		if (type.equals("leaderboard")) {
			int page = 1;
			try {
				page = Math.max(1, Integer.parseInt(rq.q("page")));
			}
			catch (Exception e) {
			}
			List<User> ranked = ranked();
			for (int i = (page - 1) * 20; i < ranked.size() && i < page * 20; i++) {
				Map<String, Object> m = fanJson(ranked.get(i), rq.me);
				m.put("ranking", i + 1);
				m.put("week_points", ranked.get(i).points);
				l.add(m);
			}
			return json(Json.obj("leaders", l, "cursor", page * 20 < ranked.size() ? "o" + (page * 20) : null, "page", page));
		}
		if (type.equals("shareable") || type.equals("cheers")) {
			for (String uid : shareable(id).likes) l.add(fanJson(users.get(uid), rq.me));
		}
		else if (type.equals("following")) {
			User u = users.get(id);
			if (u == null) throw new Fail(404, "no user " + id);
			for (String f : u.follows) if (f.startsWith("user:") && users.containsKey(f.substring(5))) l.add(fanJson(users.get(f.substring(5)), rq.me));
		}
		else if (type.equals("followers")) {
			for (User o : users.values()) if (o.follows.contains("user:" + id)) l.add(fanJson(o, rq.me));
		}
		else if (type.equals("fans")) {
			for (User o : users.values()) {
				for (String f : o.follows) {
					if (f.endsWith(":" + id) && !f.startsWith("user:")) {
						l.add(fanJson(o, rq.me));
						break;
					}
				}
			}
		}
		else {
			throw new Fail(404, "unknown fans type " + type);
		}
		return json(l);
	}

	private Reply followingList(Req rq) {
		List<Object> l = new ArrayList<Object>();
		for (String f : need(rq).follows) {
			if (f.startsWith("user:") && users.containsKey(f.substring(5))) l.add(Json.obj("id", f.substring(5), "display_name", users.get(f.substring(5)).name));
		}
		return json(Json.obj("items", l));
	}

	// the Facebook stand-in user's friends who are not on Evverel: name and Facebook id
	private static final String[][] FACEBOOK_FRIENDS = {{"Al Alvarez", "100000000000101"}, {"Dana Dale", "100000000000102"}};

	/*
	 * plain stand-in for Facebook's Graph address of the user's friends (graph/me/friends?access_token=T):
	 * the Facebook stand-in user's friends
	 */
	private Reply graphFriends(Req rq) {
		// Facebook checks that the access token is valid and answers a bad one with an error
		// object. Here any non-empty token passes. Only an empty or missing token fails, and it
		// fails with a plain error string.
		if (nz(rq.q("access_token")).length() == 0) throw new Fail(400, "OAuthException");
		List<Object> data = new ArrayList<Object>();
		// The same two friends come back for every token, while Facebook lists the friends of the
		// token's own user.
		for (String[] f : FACEBOOK_FRIENDS) data.add(Json.obj("name", f[0], "id", f[1]));
		return json(Json.obj("data", data));
	}

	private Reply findFriends(Req rq, boolean facebook) {
		User me = need(rq);
		List<Object> site = new ArrayList<Object>(), friends = new ArrayList<Object>();
		for (User o : users.values()) {
			if (o != me && (facebook ? o.facebook : o.twitter)) {
				Map<String, Object> m = userJson(o);
				m.put("favorited", follows(me, "user", o.id));
				site.add(m);
			}
		}
		if (facebook) {
			for (String[] f : FACEBOOK_FRIENDS) friends.add(Json.obj("type", "facebook_friend", "display_name", f[0], "uid", f[1]));
		}
		else {
			friends.add(Json.obj("type", "twitter_friend", "display_name", "Cy Young", "profile_url", "/image/thumb/avatarcy", "handle", "cyyoung"));
		}
		return json(Json.obj("site_friends", site, "friends", friends));
	}

	private Reply invite(Req rq) {
		User me = need(rq);
		for (String t : nz(rq.f("tagged")).split(",")) if (t.trim().length() > 0) me.invites.add(t.trim());
		return ok();
	}

	//-------------------------------------------------------------
	// Images (section 6)
	//-------------------------------------------------------------

	private Reply image(List<String> seg) throws Exception {
		byte[] b = seg.size() > 2 ? images.get(seg.get(2)) : null;
		Reply r = new Reply();
		if (b != null && b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) {
			r.type = "image/jpeg";
			r.body = b;
		}
		else if (b != null && b.length > 3 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
			r.type = "image/png";
			r.body = b;
		}
		else {
			r.type = "image/png";
			r.body = java.util.Base64.getDecoder().decode(BLANK_PNG);
		}
		return r;
	}

	private Reply imageUpload(Req rq) {
		need(rq);
		String data = rq.f("image");
		if (data == null) throw new Fail(400, "image required");
		byte[] bytes;
		try {
			bytes = java.util.Base64.getMimeDecoder().decode(data.replace(' ', '+'));
		}
		catch (Exception e) {
			throw new Fail(400, "image is not base64");
		}
		String id = "img" + (counter++);
		images.put(id, bytes);
		return json(Json.obj("image_id", id));
	}

	private Reply profileConfirm(Req rq) {
		User me = need(rq);
		String img = rq.f("image_id"), name = rq.f("full_name");
		if (img != null && img.length() > 0) me.img = img;
		if (name != null && name.trim().length() > 0) me.name = name.trim();
		return ok();
	}

	private String entityImage(String type, String id) {
		if (!entityExists(type, id)) throw new Fail(404, "no " + type + " " + id);
		if (type.equals("player")) return "img" + players.get(id).team;
		return "img" + id;
	}

	private Reply defaultImage(Req rq) {
		List<Team> fav = followedTeams(rq.me);
		Team t = fav.isEmpty() ? teams.values().iterator().next() : fav.get(0);
		return json(Json.obj("image_id", "img" + t.id, "actor", Json.obj("id", t.id, "type", "team", "name", t.name)));
	}

	private Reply imageDetails(String imageId) {
		for (Team t : teams.values()) {
			if (imageId.equals("img" + t.id)) {
				return json(Json.obj("caption", t.display(), "actor", Json.obj("id", t.id, "type", "team", "name", t.name,
						"display_name", t.display(), "ts", now())));
			}
		}
		for (Post p : posts.values()) {
			if (imageId.equals(p.img)) return json(Json.obj("caption", p.title));
		}
		return json(Json.obj("caption", ""));
	}

	private Reply entityImages(String type, String id) {
		List<Object> l = new ArrayList<Object>();
		l.add(Json.obj("id", entityImage(type, id)));
		for (Post p : channelPosts(type + "/" + id, null)) if (p.img != null) l.add(Json.obj("id", p.img));
		return json(l);
	}

	private Reply defaultImages(Req rq) {
		List<Team> l = followedTeams(rq.me);
		if (l.isEmpty()) l = new ArrayList<Team>(teams.values());
		List<Object> out = new ArrayList<Object>();
		for (Team t : l) out.add(Json.obj("id", "img" + t.id));
		return json(out);
	}

	//-------------------------------------------------------------
	// Notifications (section 7)
	//-------------------------------------------------------------

	private static int freshCount(User u) {
		int n = 0;
		for (Note note : u.notes) if (note.fresh) n++;
		return n;
	}

	private Reply notification(Req rq) {
		User me = need(rq);
		int count = freshCount(me);
		Map<String, Object> out = Json.obj("notifications", count);
		if (count > 0) {
			Note n = null;
			for (Note note : me.notes) if (note.fresh) n = note;
			out.put("most_recent", Json.obj("profile", userJson(n.actor), "meta_text", n.meta, "type", n.type,
					"comment_id", n.commentId, "shareable_id", n.postId));
		}
		return json(out);
	}

	private Reply notifications(Req rq) {
		User me = need(rq);
		Map<String, List<Note>> byPost = new LinkedHashMap<String, List<Note>>();
		for (int i = me.notes.size() - 1; i >= 0; i--) {
			Note n = me.notes.get(i);
			if (!byPost.containsKey(n.postId)) byPost.put(n.postId, new ArrayList<Note>());
			byPost.get(n.postId).add(n);
		}
		List<Object> l = new ArrayList<Object>();
		for (Map.Entry<String, List<Note>> e : byPost.entrySet()) {
			Post p = shareable(e.getKey());
			Note n = e.getValue().get(0);
			int fresh = 0;
			for (Note o : e.getValue()) if (o.fresh) fresh++;
			Map<String, Object> profile = userJson(n.actor);
			l.add(Json.obj("id", p.id, "post_type", p.type, "game", p.game == null ? null : gameJson(p.game),
					"photo", Json.obj("title", p.title, "summary", p.desc, "img_id", p.img),
					"count_activity", Math.max(1, fresh),
					"highlighted", Json.obj("ts", n.ts, "fresh", n.fresh, "meta_text", n.meta, "type", n.type,
							"comment_id", n.commentId, "profile", profile)));
		}
		return json(l);
	}

	//-------------------------------------------------------------
	// Left menu, preferences, search (section 8)
	//-------------------------------------------------------------

	private Reply leftMenu(Req rq) {
		List<Object> sports = new ArrayList<Object>();
		sports.add(Json.obj("type", "category", "id", "all", "display_name", "All Sports", "url", "all"));
		for (League lg : orderedLeagues(rq.me)) sports.add(Json.obj("type", "league", "id", lg.id, "display_name", lg.name));
		if (rq.me == null) return json(Json.obj("user", null, "sports", sports));
		User me = rq.me;
		Map<String, Object> user = profileJson(me);
		user.put("new_notification_count", freshCount(me));
		List<Object> favorites = new ArrayList<Object>();
		favorites.add(Json.obj("type", "category", "display_name", "All Favorites", "url", "favorites", "page_display_name", "All Favorites"));
		for (League lg : orderedLeagues(me)) {
			List<Object> ts = new ArrayList<Object>();
			for (String f : me.follows) {
				String id = f.substring(f.indexOf(':') + 1);
				if (f.startsWith("team:") && teams.containsKey(id) && teams.get(id).league.equals(lg.id)) {
					Team t = teams.get(id);
					ts.add(Json.obj("type", "team", "id", t.id, "league_name", t.league, "name", t.name, "city", t.city,
							"display_name", t.display(), "last_game", lastGame(t)));
				}
				if (f.startsWith("player:") && players.containsKey(id) && teams.get(players.get(id).team).league.equals(lg.id)) {
					Player p = players.get(id);
					ts.add(Json.obj("type", "player", "id", p.id, "team", teams.get(p.team).abbr, "display_name", p.display()));
				}
			}
			if (!ts.isEmpty()) favorites.add(Json.obj("type", "league", "id", lg.id, "display_name", lg.name, "teams", ts));
		}
		user.put("favorites", favorites);
		return json(Json.obj("user", user, "sports", sports));
	}

	private boolean pref(User u, String id, boolean dflt) {
		Boolean b = u.prefs.get(id);
		return b == null ? dflt : b.booleanValue();
	}

	private Reply preferences(Req rq) {
		User me = need(rq);
		List<Object> dual = new ArrayList<Object>(), other = new ArrayList<Object>();
		for (String[] p : DUAL_PREFS) {
			dual.add(Json.obj("display_name", p[0], "pairs", Json.arr(
					Json.obj("id", p[1] + "_email", "value", pref(me, p[1] + "_email", true)),
					Json.obj("id", p[1] + "_push", "value", pref(me, p[1] + "_push", true)))));
		}
		for (String[] p : OTHER_PREFS) {
			other.add(Json.obj("display_name", p[0], "id", p[1], "value", pref(me, p[1], false),
					"authed", p[1].startsWith("fb") ? me.facebook : me.twitter));
		}
		return json(Json.obj("preferences", dual, "other_preferences", other));
	}

	private Reply setPreference(Req rq) {
		User me = need(rq);
		String id = rq.tok(0), value = rq.tok(1);
		boolean known = false;
		for (String[] p : DUAL_PREFS) known = known || id.equals(p[1] + "_email") || id.equals(p[1] + "_push");
		for (String[] p : OTHER_PREFS) known = known || id.equals(p[1]);
		if (!known || !(value.equals("on") || value.equals("off"))) throw new Fail(404, "unknown preference " + id + "=" + value);
		me.prefs.put(id, value.equals("on"));
		return ok();
	}

	private static boolean prefixOf(String term, String... texts) {
		for (String t : texts) {
			if (t == null) continue;
			t = t.toLowerCase();
			if (t.startsWith(term)) return true;
			for (String w : t.split(" ")) if (w.startsWith(term)) return true;
		}
		return false;
	}

	private Reply autocomplete(Req rq) {
		String term = rq.tok(0).toLowerCase().trim();
		boolean any = false;
		for (String t : TAG_TYPES) any = any || "true".equals(rq.q(t));
		List<Object> items = new ArrayList<Object>();
		if (!any || "true".equals(rq.q("team"))) {
			for (Team t : teams.values()) {
				if (prefixOf(term, t.display(), t.name, t.abbr)) items.add(Json.obj("type", "team", "id", t.id, "display_name", t.display(),
						"abbreviation", t.abbr, "single_name", t.name, "league_name", t.league));
			}
		}
		if (!any || "true".equals(rq.q("player"))) {
			for (Player p : players.values()) {
				if (prefixOf(term, p.display())) items.add(Json.obj("type", "player", "id", p.id, "display_name", p.display(),
						"team", teams.get(p.team).abbr, "first", p.first, "last", p.last));
			}
		}
		if (!any || "true".equals(rq.q("user"))) {
			for (User u : users.values()) {
				if (prefixOf(term, u.name)) {
					Map<String, Object> m = userJson(u);
					m.put("type", "user");
					items.add(m);
				}
			}
		}
		if (!any || "true".equals(rq.q("league"))) {
			for (League lg : leagues.values()) {
				if (prefixOf(term, lg.name, lg.sport)) items.add(Json.obj("type", "league", "id", lg.id, "display_name", lg.name,
						"sport", lg.sport, "name", lg.id));
			}
		}
		if (!any || "true".equals(rq.q("region"))) {
			for (Region g : regions.values()) {
				if (prefixOf(term, g.city)) items.add(Json.obj("type", "region", "id", g.id, "city", g.city));
			}
		}
		return json(Json.obj("items", items));
	}

	//-------------------------------------------------------------
	// Small helpers
	//-------------------------------------------------------------

	private static int now() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}

	private static String join(List<String> l) {
		StringBuilder sb = new StringBuilder();
		for (String s : l) {
			if (sb.length() > 0) sb.append('/');
			sb.append(s);
		}
		return sb.toString();
	}

	private static String html(String s) {
		return nz(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
