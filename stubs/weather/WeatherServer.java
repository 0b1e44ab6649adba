/*
 * Stand-in for HandWx's weather server, which can't be had here. A small HTTP server on
 * localhost (port 8089 by default) that answers the app's requests from the data files in
 * stubs/weather/data: it finds the place a request names and computes the answer for it (times
 * from the clock in the place's zone, sunrise and sunset, apparent temperature, moon phase,
 * forecast dates, hazard expiry). For the storm map it lists the radar frames of the last hour,
 * draws each frame's tiles from the storm cells' positions at that frame's time, and picks the
 * lightning strokes inside the bounds asked for. Run it alone with:
 *
 *     java stubs/weather/WeatherServer.java [port] [data folder] [setting=value ...]
 *
 * A setting overrides a line of data/version.properties, e.g. versionCode=2, or sets
 * radarMinutes, how far back the radar frames go (60 by default), or conditionsDelay and
 * hazardsDelay, how many milliseconds each conditions or hazards answer is held (0 by default).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.LockSupport;

import javax.imageio.ImageIO;

/**
 * Every request reads its data files again through rows(), so edited CSV files take effect on the
 * next request. The only state kept between requests is settings, fixed once the constructor
 * returns, and the hazard expiries.
 */
public class WeatherServer {
	/**
	 * A GEOPOINT farther than this from every place finds no place. A place at exactly 150 km
	 * still matches, since find compares with <=.
	 */
	static final double MAX_DISTANCE_KM = 150;
	/**
	 * The pattern carries no zone, so each use fixes its own: ob_time is in the place's zone,
	 * expire_time in this machine's default zone, and stroke times in UTC.
	 */
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	final Path data;
	/**
	 * Holds the lines of version.properties plus the overrides, which also carry radarMinutes,
	 * conditionsDelay and hazardsDelay.
	 */
	final Properties settings = new Properties();
	/** When each zip's hazard ends. */
	final Map<String, ZonedDateTime> expiries = new HashMap<>();
	/**
	 * Also used by iconUrl, so the icon links sent in answers point back to this server.
	 */
	final int port;

	/**
	 * Overrides are applied after the file is loaded, so they win. Each must contain '='; the key
	 * is the text before the first '=' and the value everything after it, so a=b=c sets a to
	 * "b=c".
	 */
	WeatherServer(int port, Path data, String[] overrides) throws IOException {
		this.port = port;
		this.data = data;
		try (Reader in = new FileReader(data.resolve("version.properties").toFile())) {
			settings.load(in);
		}
		for (String o : overrides) {
			settings.setProperty(o.substring(0, o.indexOf('=')), o.substring(o.indexOf('=') + 1));
		}
	}

	/**
	 * Arguments are positional: overrides start at the third argument, so giving any means also
	 * giving the port and the data folder.
	 */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		Path data = Paths.get(args.length > 1 ? args[1] : "stubs/weather/data");
		String[] overrides = args.length > 2 ? java.util.Arrays.copyOfRange(args, 2, args.length) : new String[0];
		new WeatherServer(port, data, overrides).start();
	}

	void start() throws IOException {
		// Binds to the loopback name only; a backlog of 0 leaves the queue length to the system
		// default.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
		System.out.println("Weather stand-in listening on http://localhost:" + port + "/");
	}

	/**
	 * Dispatches on the exact path, with query keys already upper-cased. Any RuntimeException
	 * thrown while building the body (a missing parameter, a bad number, an unknown icon or an
	 * unreadable data file) becomes a 400 carrying its message. An IOException is not caught
	 * there.
	 */
	void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		byte[] body;
		String type = "text/xml";
		int status = 200;
		try {
			if (path.equals("/conditions")) {
				// The setting is in milliseconds and parkNanos takes nanoseconds, hence the factor
				// of 10^6. The wait comes before the answer is built and may end early, since
				// parkNanos can return spuriously.
				LockSupport.parkNanos(Long.parseLong(settings.getProperty("conditionsDelay", "0")) * 1000000L);
				body = conditions(query).getBytes(StandardCharsets.UTF_8);
			} else if (path.equals("/forecast")) {
				body = forecast(query).getBytes(StandardCharsets.UTF_8);
			} else if (path.equals("/hazards")) {
				LockSupport.parkNanos(Long.parseLong(settings.getProperty("hazardsDelay", "0")) * 1000000L);
				body = hazards(query).getBytes(StandardCharsets.UTF_8);
			} else if (path.equals("/version")) {
				body = version().getBytes(StandardCharsets.UTF_8);
			} else if (path.equals("/lightning")) {
				body = lightning(query).getBytes(StandardCharsets.UTF_8);
			} else if (path.equals("/data/tileSetNames.csv")) {
				body = String.join(",", frames()).getBytes(StandardCharsets.UTF_8);
				type = "text/plain";
			} else if (path.equals("/makeTile.php")) {
				body = tile(query);
				type = "image/png";
			} else if (path.startsWith("/icons/") && path.endsWith(".png")) {
				// Strips the 7 characters of "/icons/" and the 4 of ".png", so "/icons/rain.png"
				// asks for "rain".
				body = icon(path.substring(7, path.length() - 4));
				type = "image/png";
			} else {
				status = 404;
				body = "Not found".getBytes(StandardCharsets.UTF_8);
				type = "text/plain";
			}
		} catch (RuntimeException e) {
			status = 400;
			body = ("Bad request: " + e.getMessage()).getBytes(StandardCharsets.UTF_8);
			type = "text/plain";
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		// The length is taken from the encoded bytes, not from the string. An empty body, such as
		// a frame list when radarMinutes is negative, gives length 0, which HttpServer sends as a
		// chunked response.
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * Keys are upper-cased in the US locale, so zip=… and ZIP=… are the same. Only values are
	 * URL-decoded, so '+' becomes a space. A pair with no '=' or an empty key (eq 0) is dropped,
	 * and for a repeated key the last value wins.
	 */
	static Map<String, String> parseQuery(String raw) {
		Map<String, String> query = new HashMap<>();
		if (raw == null) {
			return query;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq).toUpperCase(Locale.US),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	/** Rows of a data file, split on commas; the last column keeps any further commas. */
	List<String[]> rows(String file, int columns) {
		// With the split limit, a row of "a,b,c,d,e,f" read with 5 columns gives "e,f" as the last
		// field. A row with fewer commas gives a shorter array, and indexing past its end fails
		// with a 400. A read failure is rethrown as a RuntimeException so that handle answers 400.
		List<String[]> rows = new ArrayList<>();
		try {
			for (String line : Files.readAllLines(data.resolve(file), StandardCharsets.UTF_8)) {
				if (!line.isBlank() && !line.startsWith("#")) {
					rows.add(line.split(",", columns));
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read " + file);
		}
		return rows;
	}

	/** A known place: city, state, zip, lat, lon, timezone code, station. */
	static final class Place {
		/**
		 * tz holds the code from places.csv, not a zone ID; zone() maps it to one.
		 */
		String city, state, zip, tz, station;
		double lat, lon;

		/**
		 * Any code not listed, including a misspelt one, falls back to Chicago, so such a place
		 * silently gets central time.
		 */
		ZoneId zone() {
			switch (tz) {
			case "PST": return ZoneId.of("America/Los_Angeles");
			case "MST": return ZoneId.of("America/Denver");
			case "EST": return ZoneId.of("America/New_York");
			case "PST-1": return ZoneId.of("America/Anchorage");
			case "PST-2": return ZoneId.of("Pacific/Honolulu");
			default: return ZoneId.of("America/Chicago");
			}
		}

		String locationElement() {
			// Only the city is escaped; lat and lon are written with Java's double formatting,
			// e.g. "38.5".
			return "<location lat=\"" + lat + "\" lon=\"" + lon + "\" timezone=\"" + tz + "\" region=\""
					+ state + "\" country=\"US\" zipcode=\"" + zip + "\">" + xml(city) + "</location>";
		}
	}

	List<Place> places() {
		List<Place> places = new ArrayList<>();
		for (String[] r : rows("places.csv", 7)) {
			Place p = new Place();
			p.city = r[0];
			p.state = r[1];
			p.zip = r[2];
			p.lat = Double.parseDouble(r[3]);
			p.lon = Double.parseDouble(r[4]);
			p.tz = r[5];
			p.station = r[6];
			places.add(p);
		}
		return places;
	}

	/**
	 * Haversine great-circle distance on a sphere of radius 6371 km. One degree of latitude comes
	 * to about 111.2 km, the figure cellsAt and tile use directly.
	 */
	static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(a));
	}

	/** The place a request names by GEOPOINT, ZIP or CITY and STATE; null when none is known. */
	Place find(Map<String, String> query) {
		// GEOPOINT takes precedence over ZIP, and ZIP over CITY and STATE.
		List<Place> places = places();
		if (query.containsKey("GEOPOINT")) {
			// GEOPOINT is "lat,lon". Without a comma, ll[1] throws and the request gets a 400.
			String[] ll = query.get("GEOPOINT").split(",");
			double lat = Double.parseDouble(ll[0]), lon = Double.parseDouble(ll[1]);
			Place best = null;
			double bestKm = MAX_DISTANCE_KM;
			for (Place p : places) {
				double km = distanceKm(lat, lon, p.lat, p.lon);
				// With <=, a later place in the file at the same distance replaces an earlier one.
				if (km <= bestKm) {
					best = p;
					bestKm = km;
				}
			}
			return best;
		}
		for (Place p : places) {
			// When ZIP is present, city and state are ignored. The first match in file order wins,
			// and city and state compare ignoring case.
			if (query.containsKey("ZIP") ? p.zip.equals(query.get("ZIP"))
					: p.city.equalsIgnoreCase(query.getOrDefault("CITY", ""))
							&& p.state.equalsIgnoreCase(query.getOrDefault("STATE", ""))) {
				return p;
			}
		}
		return null;
	}

	/**
	 * Follows find's precedence, so the message names the key that find actually used.
	 */
	static String describe(Map<String, String> query) {
		if (query.containsKey("GEOPOINT")) {
			return "the point " + query.get("GEOPOINT");
		}
		if (query.containsKey("ZIP")) {
			return "zip code " + query.get("ZIP");
		}
		return query.getOrDefault("CITY", "") + ", " + query.getOrDefault("STATE", "");
	}

	static String xml(String s) {
		// '&' is replaced first so the entities added afterwards are not escaped again: "<"
		// becomes "&lt;", not "&amp;lt;".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String element(String name, Object value) {
		// String.valueOf lets numbers pass through: a rounded humidity of 55 becomes "55".
		return "<" + name + ">" + xml(String.valueOf(value)) + "</" + name + ">";
	}

	String iconUrl(String name) {
		return "http://localhost:" + port + "/icons/" + name + ".png";
	}

	String conditions(Map<String, String> query) {
		Place p = find(query);
		if (p == null) {
			return "<?xml version=\"1.0\"?><conditions>" + element("message",
					"No weather is known for " + describe(query) + ".") + "</conditions>";
		}
		// Observation columns are zip, temp, dew point, wind direction, wind speed, pressure,
		// tendency, weather, cloud cover, visibility, icon, and minutes ago. Only the first row
		// with the zip is used.
		for (String[] o : rows("observations.csv", 12)) {
			if (!o[0].equals(p.zip)) {
				continue;
			}
			// The observation time is now in the place's zone minus the row's minutes, cut to the
			// whole minute.
			ZonedDateTime observed = ZonedDateTime.now(p.zone()).minusMinutes(Long.parseLong(o[11].trim()))
					.withSecond(0).withNano(0);
			double temp = Double.parseDouble(o[1]), dew = Double.parseDouble(o[2]);
			double wind = Double.parseDouble(o[4]);
			// Humidity is rounded before it feeds the apparent temperature, so the heat index uses
			// the same whole percent that rh reports.
			long rh = Math.round(relativeHumidity(temp, dew));
			StringBuilder b = new StringBuilder("<?xml version=\"1.0\"?><conditions>");
			b.append(p.locationElement());
			b.append(element("stn", p.station)).append(element("stn_lat", p.lat)).append(element("stn_lon", p.lon));
			b.append(element("units", "US")).append(element("ob_time", observed.format(TIME)));
			b.append(element("temp", o[1])).append(element("dewp", o[2])).append(element("rh", rh));
			b.append(element("wnd_dir", o[3])).append(element("wnd_spd", o[4]));
			b.append(element("press", o[5])).append(element("press_tend", o[6]));
			b.append(element("wx", o[7])).append(element("cld_cover", o[8])).append(element("visibility", o[9]));
			b.append(element("icon", iconUrl(o[10])));
			b.append(element("apparent_temp", Math.round(apparentTemperature(temp, rh, wind))));
			b.append(element("moon_phase", moonPhase(observed)));
			// Sun times are for the observation's date in the place's own zone, not UTC's date.
			LocalDate day = observed.toLocalDate();
			b.append(element("sunrise", sunTime(p, day, true))).append(element("sunset", sunTime(p, day, false)));
			return b.append("</conditions>").toString();
		}
		return "<?xml version=\"1.0\"?><conditions>" + element("message",
				"No observation is on hand for " + p.city + ", " + p.state + ".") + "</conditions>";
	}

	static double relativeHumidity(double tempF, double dewF) {
		double t = (tempF - 32) / 1.8, d = (dewF - 32) / 1.8;
		// Magnus formula in Celsius. At 86°F (30°C) with a 68°F (20°C) dew point,
		// exp(1.3401)/exp(1.9366) ≈ 0.551 gives 55%; equal temperature and dew point give 100.
		return 100 * Math.exp(17.625 * d / (243.04 + d)) / Math.exp(17.625 * t / (243.04 + t));
	}

	/** Heat index when hot, wind chill when cold and windy, else the temperature. */
	static double apparentTemperature(double t, double rh, double wind) {
		// Heat index regression in °F and percent humidity, used from 80°F up whatever the wind.
		// At 90°F and 50% it sums to about 94.6, which rounds to 95.
		if (t >= 80) {
			return -42.379 + 2.04901523 * t + 10.14333127 * rh - 0.22475541 * t * rh - 0.00683783 * t * t
					- 0.05481717 * rh * rh + 0.00122874 * t * t * rh + 0.00085282 * t * rh * rh
					- 0.00000199 * t * t * rh * rh;
		}
		// The wind chill formula with its 0.16 exponent expects mph. At 30°F and 16 mph, v ≈ 1.558
		// and the result is about 18.7, which rounds to 19.
		if (t <= 50 && wind > 3) {
			double v = Math.pow(wind, 0.16);
			return 35.74 + 0.6215 * t - 35.75 * v + 0.4275 * t * v;
		}
		return t;
	}

	static String moonPhase(ZonedDateTime when) {
		// Days are fractional, and 29.530588853 is the mean synodic month in days.
		double days = (when.toEpochSecond() - 947182440L) / 86400.0; // new moon of 2000-01-06 18:14 UTC
		// The second modulo keeps the age non-negative for times before the reference moment.
		double age = ((days % 29.530588853) + 29.530588853) % 29.530588853;
		String[] names = {"New Moon", "Waxing Crescent", "First Quarter", "Waxing Gibbous", "Full Moon",
				"Waning Gibbous", "Last Quarter", "Waning Crescent"};
		// Rounding to the nearest eighth centres each name on its phase. An age of 14.77 days
		// gives 4.0 + 0.5, so "Full Moon". An age of 29.4 gives 8.46, floored to 8, which the % 8
		// maps back to "New Moon".
		return names[(int) Math.floor(age / 29.530588853 * 8 + 0.5) % 8];
	}

	/** Sunrise or sunset of the day at the place, in its own zone, by the NOAA approximation. */
	static String sunTime(Place p, LocalDate day, boolean rise) {
		// gamma is the fractional year in radians. eqTime is in minutes and decl in radians; a
		// 365-day year is assumed even in leap years.
		double gamma = 2 * Math.PI / 365 * (day.getDayOfYear() - 1);
		double eqTime = 229.18 * (0.000075 + 0.001868 * Math.cos(gamma) - 0.032077 * Math.sin(gamma)
				- 0.014615 * Math.cos(2 * gamma) - 0.040849 * Math.sin(2 * gamma));
		double decl = 0.006918 - 0.399912 * Math.cos(gamma) + 0.070257 * Math.sin(gamma)
				- 0.006758 * Math.cos(2 * gamma) + 0.000907 * Math.sin(2 * gamma)
				- 0.002697 * Math.cos(3 * gamma) + 0.00148 * Math.sin(3 * gamma);
		double lat = Math.toRadians(p.lat);
		// The 90.833° zenith allows for refraction and the sun's radius. cosHa above 1 means the
		// sun stays below the horizon all day; below -1, it never sets.
		double cosHa = Math.cos(Math.toRadians(90.833)) / (Math.cos(lat) * Math.cos(decl)) - Math.tan(lat) * Math.tan(decl);
		if (cosHa > 1 || cosHa < -1) {
			return cosHa > 1 ? "none (polar night)" : "none (midnight sun)";
		}
		double ha = Math.toDegrees(Math.acos(cosHa)) * (rise ? 1 : -1);
		// West longitudes are negative. With lon -90, ha 90 and eqTime 0, utcMinutes is 720, i.e.
		// 12:00 UTC, which is 6:00 AM in Chicago in winter. Values below 0 or above 1440 simply
		// land on the neighbouring UTC day.
		double utcMinutes = 720 - 4 * (p.lon + ha) - eqTime;
		ZonedDateTime t = day.atStartOfDay(ZoneId.of("UTC")).plusSeconds(Math.round(utcMinutes * 60))
				.withZoneSameInstant(p.zone());
		return t.format(DateTimeFormatter.ofPattern("h:mm a", Locale.US));
	}

	String forecast(Map<String, String> query) {
		Place p = find(query);
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\"?><forecast>");
		if (p == null) {
			return b.append(element("message", "No forecast is known for " + describe(query) + "."))
					.append("</forecast>").toString();
		}
		b.append(p.locationElement());
		// Each matching row's second column is a day offset from today in the place's zone, and
		// rows are kept in file order. A known place with no rows gets only its location element.
		LocalDate today = LocalDate.now(p.zone());
		for (String[] f : rows("forecasts.csv", 9)) {
			if (f[0].equals(p.zip)) {
				b.append("<daily_summary>");
				b.append(element("summary_date", today.plusDays(Long.parseLong(f[1]))
						.format(DateTimeFormatter.ofPattern("MM/dd/yyyy"))));
				b.append(element("high", f[2])).append(element("low", f[3]));
				b.append(element("wnd_spd", f[4])).append(element("wnd_dir_eng", f[5]));
				b.append(element("pop_next_12", f[6])).append(element("wx", f[7]));
				b.append(element("wx_icon", iconUrl(f[8])));
				b.append("</daily_summary>");
			}
		}
		return b.append("</forecast>").toString();
	}

	/**
	 * Synchronized because it reads and writes expiries. Hazard columns are zip, wwa code, title,
	 * hours in force, and text. Only the first row for the zip is sent. An unknown place gets an
	 * empty hazards element with no message.
	 */
	synchronized String hazards(Map<String, String> query) {
		Place p = find(query);
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\"?><hazards>");
		if (p != null) {
			for (String[] h : rows("hazards.csv", 5)) {
				if (h[0].equals(p.zip)) {
					// A hazard keeps its expiry while it is in force, then is issued anew. The app
					// reads the expiry in the device's zone, which is this machine's.
					ZonedDateTime ends = expiries.get(h[0]);
					// With 6 hours in force and a first request at 14:00, every request until
					// 20:00 gets 20:00; the first request after that gets a new expiry six hours
					// on.
					if (ends == null || ends.isBefore(ZonedDateTime.now())) {
						ends = ZonedDateTime.now().plusHours(Long.parseLong(h[3]));
						expiries.put(h[0], ends);
					}
					String expires = ends.format(TIME);
					b.append("<hazard>").append(element("zipcode", p.zip));
					b.append(element("location", p.city + ", " + p.state)).append(element("title", h[2]));
					b.append(element("wwa", h[1])).append(element("expire_time", expires));
					b.append(element("text", h[4])).append("</hazard>");
					break;
				}
			}
		}
		return b.append("</hazards>").toString();
	}

	String version() {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\"?><version>");
		// These six elements always appear, empty when the setting is absent, so the reader can
		// count on them.
		for (String key : new String[] {"versionCode", "versionName", "message", "scheme", "authority", "path"}) {
			b.append(element(key, settings.getProperty(key, "")));
		}
		// stringPropertyNames gives no fixed order, so parameter elements may come in any order.
		// "parameter." is 10 characters long, so parameter.units becomes name "units".
		for (String key : settings.stringPropertyNames()) {
			if (key.startsWith("parameter.")) {
				b.append("<parameter>").append(element("name", key.substring(10)))
						.append(element("value", settings.getProperty(key))).append("</parameter>");
			}
		}
		return b.append("</version>").toString();
	}

	static final String FRAME_PREFIX = "radarus_";
	/**
	 * Frame times are UTC; tile parses this same pattern back after the 8-character prefix.
	 */
	static final DateTimeFormatter FRAME_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmm");

	/** The newest radar frame's time: now, down to five minutes, in UTC. */
	static ZonedDateTime newestFrame() {
		// At 14:37:20 this gives 14:35:00.
		ZonedDateTime now = ZonedDateTime.now(ZoneId.of("UTC")).withSecond(0).withNano(0);
		return now.minusMinutes(now.getMinute() % 5);
	}

	/**
	 * The names of the radar frames of the last hour (the setting radarMinutes, 60 by default),
	 * every five minutes, oldest first.
	 */
	List<String> frames() {
		ZonedDateTime newest = newestFrame();
		List<String> names = new ArrayList<>();
		// 60 gives m = 60, 55, …, 0: 13 frames, oldest first. A value that is not a multiple of 5,
		// like 12, gives frames off the five-minute grid (12, 7 and 2 minutes back). A negative
		// value gives none.
		for (int m = Integer.parseInt(settings.getProperty("radarMinutes", "60")); m >= 0; m -= 5) {
			names.add(FRAME_PREFIX + newest.minusMinutes(m).format(FRAME_TIME));
		}
		return names;
	}

	/** A storm cell where it was at the given time: lat, lon, radius km, peak dBZ. */
	double[][] cellsAt(ZonedDateTime time) {
		// cells.csv positions are at the newest frame. Its columns are lat, lon, heading in
		// degrees, speed in km/h, radius in km, and peak dBZ. A time after the newest frame gives
		// negative hours, which moves the cell forward.
		double hours = (newestFrame().toEpochSecond() - time.toEpochSecond()) / 3600.0;
		List<double[]> cells = new ArrayList<>();
		for (String[] c : rows("cells.csv", 6)) {
			double lat = Double.parseDouble(c[0]), lon = Double.parseDouble(c[1]);
			// The heading is measured clockwise from north: cos gives the northward share and sin
			// the eastward share, and a degree of longitude shrinks by cos(lat). At 40 km/h
			// heading 90°, half an hour back puts the cell 20 km west at the same latitude.
			double heading = Math.toRadians(Double.parseDouble(c[2])), km = Double.parseDouble(c[3]) * hours;
			// Back along its track by the distance it has moved since that time.
			cells.add(new double[] {lat - km * Math.cos(heading) / 111.2,
					lon - km * Math.sin(heading) / (111.2 * Math.cos(Math.toRadians(lat))),
					Double.parseDouble(c[4]), Double.parseDouble(c[5])});
		}
		return cells.toArray(new double[0][]);
	}

	/** Radar colours by reflectivity, from light echoes to heavy storms. */
	static Color echo(double dbz) {
		// Alpha rises with intensity. Below 20 dBZ there is no colour, so tile leaves the pixel
		// transparent.
		if (dbz >= 50) return new Color(220, 20, 20, 210);
		if (dbz >= 40) return new Color(250, 150, 0, 200);
		if (dbz >= 30) return new Color(240, 230, 0, 190);
		if (dbz >= 20) return new Color(30, 180, 40, 170);
		return null;
	}

	/** Tile (x, y) at zoom z of the Web Mercator grid for frame f: the echoes of the cells. */
	byte[] tile(Map<String, String> query) throws IOException {
		String frame = query.get("F");
		if (frame == null || !frame.startsWith(FRAME_PREFIX)) {
			throw new IllegalArgumentException("unknown frame " + frame);
		}
		// frame.substring(8) drops "radarus_". A missing X, Y or Z makes parseInt throw, which
		// gives a 400.
		ZonedDateTime time = java.time.LocalDateTime.parse(frame.substring(8), FRAME_TIME).atZone(ZoneId.of("UTC"));
		int x = Integer.parseInt(query.get("X")), y = Integer.parseInt(query.get("Y")), z = Integer.parseInt(query.get("Z"));
		// world is the width in pixels of the whole map at zoom z.
		double world = 256.0 * Math.pow(2, z);
		double[][] cells = cellsAt(time);
		BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
		for (int j = 0; j < 256; j++) {
			// Inverse Web Mercator at the pixel centre (+0.5). At z 0, row 128 is latitude ≈ -0.22
			// and column 128 is longitude ≈ 0.7.
			double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (y * 256 + j + 0.5) / world))));
			for (int i = 0; i < 256; i++) {
				double lon = (x * 256 + i + 0.5) / world * 360 - 180;
				double dbz = 0;
				for (double[] c : cells) {
					// The latitude gap alone rules out distant cells before the costlier distance
					// call.
					if (Math.abs(lat - c[0]) * 111.2 <= c[2]) {
						double d = distanceKm(lat, lon, c[0], c[1]);
						if (d < c[2]) {
							// Reflectivity falls from the peak at the centre to 30% of it at the
							// edge. A 55 dBZ cell at half its radius gives 55 × 0.825 ≈ 45.4,
							// orange. Overlapping cells take the stronger value, not the sum.
							dbz = Math.max(dbz, c[3] * (1 - 0.7 * (d / c[2]) * (d / c[2])));
						}
					}
				}
				Color color = echo(dbz);
				if (color != null) {
					image.setRGB(i, j, color.getRGB());
				}
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** The strokes inside GEOBOUNDS=north,east,south,west, with their times in UTC. */
	String lightning(Map<String, String> query) {
		// A missing GEOBOUNDS throws, giving a 400. Bounds are inclusive and need west ≤ east, so
		// a box across the 180° meridian matches nothing.
		String[] b = query.get("GEOBOUNDS").split(",");
		double north = Double.parseDouble(b[0]), east = Double.parseDouble(b[1]);
		double south = Double.parseDouble(b[2]), west = Double.parseDouble(b[3]);
		StringBuilder out = new StringBuilder("<?xml version=\"1.0\"?><lightning>");
		// Seconds are kept, so stroke times move with each request. Each stroke row is lat, lon,
		// minutes ago, and lat and lon are echoed as written in the file.
		ZonedDateTime now = ZonedDateTime.now(ZoneId.of("UTC")).withNano(0);
		for (String[] s : rows("strokes.csv", 3)) {
			double lat = Double.parseDouble(s[0]), lon = Double.parseDouble(s[1]);
			if (lat <= north && lat >= south && lon <= east && lon >= west) {
				out.append("<strike lat=\"" + s[0] + "\" lon=\"" + s[1] + "\" time=\""
						+ now.minusMinutes(Long.parseLong(s[2].trim())).format(TIME) + "\"/>");
			}
		}
		return out.append("</lightning>").toString();
	}

	/** A small weather icon: a solid shape whose colour and form tell the kinds apart. */
	static byte[] icon(String name) throws IOException {
		// An ARGB image starts fully transparent, so only the drawn shape shows. Unknown names
		// throw, and handle turns that into a 400.
		BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		switch (name) {
		case "sunny": g.setColor(new Color(250, 200, 20)); g.fillOval(2, 2, 28, 28); break;
		case "partly": g.setColor(new Color(250, 200, 20)); g.fillOval(2, 2, 20, 20);
			g.setColor(new Color(190, 190, 200)); g.fillRect(8, 16, 22, 12); break;
		case "cloudy": g.setColor(new Color(150, 150, 160)); g.fillRoundRect(2, 8, 28, 18, 12, 12); break;
		case "rain": g.setColor(new Color(40, 90, 220)); g.fillRect(4, 4, 24, 24); break;
		case "tstorm": g.setColor(new Color(120, 40, 160)); g.fillPolygon(new int[] {16, 30, 2}, new int[] {2, 30, 30}, 3); break;
		case "snow": g.setColor(new Color(230, 240, 255)); g.fillOval(4, 4, 24, 24); break;
		default: throw new IllegalArgumentException("no icon " + name);
		}
		// Graphics are released before encoding; the pixels are already in the image.
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
