/*
 * Stand-in helper of the backend stand-in (BackendStandIn): the web pages that the app's WebViews
 * open (url_search_branch, url_search_machine, url_search_newmachinebranch, url_freepage,
 * url_stuff_vote, url_niconana, url_place_detail) and the answer of the Google Places nearby
 * search (url_google_places), built from the data files and the query.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Pages {
	private final List<?> branches;
	private final List<?> areas;
	private final List<?> playTypes;
	private final List<?> news;
	private final List<?> machines;
	private final List<?> machineTypes;
	private final List<?> places;

	Pages(Map<?, ?> master, Map<?, ?> machineData, Map<?, ?> placeData) {
		branches = (List<?>) master.get("branch");
		areas = (List<?>) master.get("area");
		playTypes = (List<?>) master.get("play_type");
		news = (List<?>) master.get("news");
		machines = (List<?>) machineData.get("machines");
		machineTypes = (List<?>) machineData.get("types");
		places = (List<?>) placeData.get("places");
	}

	/** The page of that name (the last path segment), or null when what it shows is missing. */
	String page(String name, Map<String, String> p) {
		switch (name) {
		case "search_branch":
			return searchBranch(p);
		case "search_machine":
			return searchMachine(p);
		case "search_newmachinebranch":
			return newMachineBranch(p);
		case "freepage":
			return freePage(p);
		case "stuff_vote":
			return branchPage("スタッフ投票", "お気に入りのスタッフに投票できます。", p);
		case "niconana":
			return branchPage("ニコナナ", "各店舗のニコナナ情報です。", p);
		case "detail":
			return placeDetail(p);
		}
		return null;
	}

	/**
	 * Branches by play type (pt, 0 = any), area (ar, 0 = any) and keyword (kw), or with latlng all
	 * branches nearest first. A branch has a play type when its machine list holds one of that type.
	 */
	private String searchBranch(Map<String, String> p) {
		int pt = toInt(p.get("pt"));
		int ar = toInt(p.get("ar"));
		String kw = value(p, "kw");
		final double[] here = p.containsKey("latlng") ? latLng(p.get("latlng")) : null;
		List<Map<?, ?>> hits = new ArrayList<Map<?, ?>>();
		for (Object o : branches) {
			Map<?, ?> b = (Map<?, ?>) o;
			if (ar != 0 && num(b, "area") != ar || pt != 0 && !hasPlayType(num(b, "id"), pt)
					|| !(str(b, "name") + str(b, "place") + str(b, "text")).contains(kw)) {
				continue;
			}
			hits.add(b);
		}
		StringBuilder sb = new StringBuilder();
		if (here != null) {
			hits.sort(Comparator.comparingDouble(b -> distance(here[0], here[1], num(b, "lat"), num(b, "lon"))));
			sb.append("<p>現在地から近い順</p>\n");
		} else {
			sb.append("<p>種別：").append(pt == 0 ? "すべて" : esc(name(playTypes, pt)))
					.append("　エリア：").append(ar == 0 ? "すべて" : esc(name(areas, ar)))
					.append(kw.isEmpty() ? "" : "　キーワード：" + esc(kw)).append("</p>\n");
		}
		sb.append("<p>").append(hits.size()).append("件</p>\n<ul>\n");
		for (Map<?, ?> b : hits) {
			String name = esc(str(b, "name"));
			sb.append("<li>").append(str(b, "outer_url").isEmpty() ? "<b>" + name + "</b>" : "<a href=\"" + esc(str(b, "outer_url")) + "\">" + name + "</a>")
					.append("（").append(esc(name(areas, num(b, "area")))).append("）<br>")
					.append(esc(str(b, "place"))).append("<br><a href=\"tel:").append(esc(str(b, "phone"))).append("\">")
					.append(esc(str(b, "phone"))).append("</a>");
			if (here != null) {
				double m = distance(here[0], here[1], num(b, "lat"), num(b, "lon"));
				sb.append("<br>ここから約").append(m < 1000 ? Math.round(m) + "m" : String.format("%.1fkm", m / 1000));
			}
			sb.append("</li>\n");
		}
		sb.append("</ul>\n");
		return html("店舗検索", sb.toString());
	}

	/**
	 * Machines by play type (pt, 0 = any), machine type (mt, an index into machines.json's types,
	 * -1 = any), keyword (kw) and areas (ar, comma-separated area ids, empty = all).
	 */
	private String searchMachine(Map<String, String> p) {
		int pt = toInt(p.get("pt"));
		int mt = p.containsKey("mt") ? toInt(p.get("mt")) : -1;
		String kw = value(p, "kw");
		List<String> ar = value(p, "ar").isEmpty() ? null : Arrays.asList(value(p, "ar").split(","));
		StringBuilder list = new StringBuilder();
		int count = 0;
		for (Object o : machines) {
			Map<?, ?> m = (Map<?, ?>) o;
			Map<?, ?> b = byId(branches, num(m, "branch"));
			if (pt != 0 && num(m, "play_type") != pt || mt >= 0 && num(m, "type") != mt || !str(m, "name").contains(kw)
					|| ar != null && !ar.contains(String.valueOf((long) num(b, "area")))) {
				continue;
			}
			count++;
			list.append("<li><b>").append(esc(str(m, "name"))).append("</b>［")
					.append(esc(typeName((int) num(m, "type")))).append("・")
					.append(esc(name(playTypes, num(m, "play_type")))).append("］<br>")
					.append(esc(str(b, "name"))).append("　").append((long) num(m, "count")).append("台</li>\n");
		}
		String head = "<p>種別：" + (pt == 0 ? "すべて" : esc(name(playTypes, pt)))
				+ "　タイプ：" + (mt < 0 ? "すべて" : esc(typeName(mt)))
				+ (kw.isEmpty() ? "" : "　キーワード：" + esc(kw))
				+ "　エリア：" + (ar == null ? "すべて" : esc(names(areas, ar))) + "</p>\n";
		return html("機種検索", head + "<p>" + count + "件</p>\n<ul>\n" + list + "</ul>\n");
	}

	/** The new machines (type 0, the first of machines.json's types) at each branch of br. */
	private String newMachineBranch(Map<String, String> p) {
		StringBuilder sb = new StringBuilder();
		if (value(p, "br").isEmpty()) {
			sb.append("<p>お気に入り店舗が登録されていません。</p>\n");
		} else {
			for (String id : value(p, "br").split(",")) {
				Map<?, ?> b = byId(branches, toInt(id));
				if (b == null) {
					continue;
				}
				sb.append("<h2>").append(esc(str(b, "name"))).append("</h2>\n<ul>\n");
				int count = 0;
				for (Object o : machines) {
					Map<?, ?> m = (Map<?, ?>) o;
					if (num(m, "branch") == num(b, "id") && num(m, "type") == 0) {
						count++;
						sb.append("<li><b>").append(esc(str(m, "name"))).append("</b>［")
								.append(esc(name(playTypes, num(m, "play_type")))).append("］")
								.append((long) num(m, "count")).append("台</li>\n");
					}
				}
				sb.append(count == 0 ? "<li>新台はありません。</li>\n" : "").append("</ul>\n");
			}
		}
		return html("新台入替情報", sb.toString());
	}

	/** The news with that id; title and content are HTML already. */
	private String freePage(Map<String, String> p) {
		Map<?, ?> n = byId(news, toInt(p.get("id")));
		if (n == null) {
			return null;
		}
		Map<?, ?> b = byId(branches, num(n, "branch"));
		return html("お知らせ", "<p>" + esc(str(n, "startdate")) + "　" + (b == null ? "" : esc(str(b, "name"))) + "</p>\n"
				+ "<h2>" + str(n, "title") + "</h2>\n<div>" + str(n, "content") + "</div>\n");
	}

	/** A page for the db given, listing the branches by area. */
	private String branchPage(String title, String lead, Map<String, String> p) {
		if (value(p, "db").isEmpty()) {
			return html(title, "<p>db が指定されていません。</p>\n");
		}
		StringBuilder sb = new StringBuilder("<p>" + esc(lead) + "（" + esc(p.get("db")) + "）</p>\n");
		for (Object a : areas) {
			sb.append("<h2>").append(esc(str((Map<?, ?>) a, "name"))).append("</h2>\n<ul>\n");
			for (Object o : branches) {
				Map<?, ?> b = (Map<?, ?>) o;
				if (num(b, "area") == num((Map<?, ?>) a, "id")) {
					sb.append("<li>").append(esc(str(b, "name"))).append("</li>\n");
				}
			}
			sb.append("</ul>\n");
		}
		return html(title, sb.toString());
	}

	/** The place whose reference it is. */
	private String placeDetail(Map<String, String> p) {
		for (Object o : places) {
			Map<?, ?> pl = (Map<?, ?>) o;
			if (str(pl, "reference").equals(p.get("reference"))) {
				return html(str(pl, "name"), "<p>" + esc(str(pl, "vicinity")) + "</p>\n");
			}
		}
		return null;
	}

	/**
	 * The Places nearby-search answer: the places within radius metres of location (lat,lng) that
	 * have one of types ("cafe|restaurant"), nearest first, with the keys the app reads.
	 */
	String nearby(Map<String, String> p) {
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		List<Object> results = new ArrayList<Object>();
		answer.put("html_attributions", new ArrayList<Object>());
		answer.put("results", results);
		// The Places service also needs a key and answers REQUEST_DENIED without one; this stub
		// checks only for location.
		if (!p.containsKey("location")) {
			answer.put("status", "INVALID_REQUEST");
			return Json.write(answer);
		}
		final double[] here = latLng(p.get("location"));
		// The Places service answers INVALID_REQUEST when radius is missing, unless
		// rankby=distance is sent; this stub takes 1000 metres instead.
		double radius = p.containsKey("radius") ? Double.parseDouble(p.get("radius")) : 1000;
		List<String> types = p.containsKey("types") ? Arrays.asList(p.get("types").split("\\|")) : null;
		List<Map<?, ?>> hits = new ArrayList<Map<?, ?>>();
		for (Object o : places) {
			Map<?, ?> pl = (Map<?, ?>) o;
			List<String> plTypes = castStrings((List<?>) pl.get("types"));
			if (distance(here[0], here[1], num(pl, "lat"), num(pl, "lng")) <= radius
					&& (types == null || !Collections.disjoint(types, plTypes))) {
				hits.add(pl);
			}
		}
		// The Places service ranks results by prominence unless rankby=distance is sent; this stub
		// always sorts them nearest first.
		hits.sort(Comparator.comparingDouble(pl -> distance(here[0], here[1], num(pl, "lat"), num(pl, "lng"))));
		for (Map<?, ?> pl : hits) {
			Map<String, Object> location = new LinkedHashMap<String, Object>();
			location.put("lat", pl.get("lat"));
			location.put("lng", pl.get("lng"));
			Map<String, Object> geometry = new LinkedHashMap<String, Object>();
			geometry.put("location", location);
			Map<String, Object> r = new LinkedHashMap<String, Object>();
			r.put("geometry", geometry);
			r.put("name", pl.get("name"));
			r.put("vicinity", pl.get("vicinity"));
			r.put("types", pl.get("types"));
			r.put("reference", pl.get("reference"));
			results.add(r);
		}
		answer.put("status", results.isEmpty() ? "ZERO_RESULTS" : "OK");
		return Json.write(answer);
	}

	/** Great-circle distance in metres. */
	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private String typeName(int type) {
		return type < machineTypes.size() ? (String) machineTypes.get(type) : "";
	}

	private boolean hasPlayType(double branch, int playType) {
		for (Object o : machines) {
			Map<?, ?> m = (Map<?, ?>) o;
			if (num(m, "branch") == branch && num(m, "play_type") == playType) {
				return true;
			}
		}
		return false;
	}

	private static Map<?, ?> byId(List<?> rows, double id) {
		for (Object o : rows) {
			if (num((Map<?, ?>) o, "id") == id) {
				return (Map<?, ?>) o;
			}
		}
		return null;
	}

	private static String name(List<?> rows, double id) {
		Map<?, ?> row = byId(rows, id);
		return row == null ? "" : str(row, "name");
	}

	private static String names(List<?> rows, List<String> ids) {
		List<String> names = new ArrayList<String>();
		for (String id : ids) {
			names.add(name(rows, toInt(id)));
		}
		return String.join("・", names);
	}

	private static List<String> castStrings(List<?> list) {
		List<String> out = new ArrayList<String>();
		for (Object o : list) {
			out.add((String) o);
		}
		return out;
	}

	private static double[] latLng(String s) {
		String[] parts = s.split(",");
		return new double[] {Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
	}

	private static double num(Map<?, ?> row, String key) {
		return ((Number) row.get(key)).doubleValue();
	}

	private static String str(Map<?, ?> row, String key) {
		return (String) row.get(key);
	}

	private static String value(Map<String, String> p, String key) {
		return p.get(key) == null ? "" : p.get(key);
	}

	private static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String html(String title, String body) {
		return "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title) + "</title></head>\n"
				+ "<body><h1>" + esc(title) + "</h1>\n" + body + "</body></html>\n";
	}
}
