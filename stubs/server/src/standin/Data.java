// Stand-in for the app's back-end data store: reads stubs/server/data.txt (format at the top of that file).
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Data {

	static class Vendor {
		String id, name, type;
		double ratingSum;
		int ratingCount;

		String rating() {
			return ratingCount == 0 ? "0" : String.format(java.util.Locale.US, "%.1f", ratingSum / ratingCount);
		}
	}

	static class Location {
		String id, vendorId, name, contact, address;
		double lat, lon;
	}

	static class Offer {
		String id, vendorId, locId, groupId, score, discount, code, desc;
		LocalDate start, validTill, flash;
		String[] scats;
		int points;
	}

	final List<String[]> categories = new ArrayList<String[]>();
	final List<String[]> subcats = new ArrayList<String[]>();
	final List<String[]> types = new ArrayList<String[]>();
	final List<String[]> reports = new ArrayList<String[]>();
	final Map<String, String[]> rewards = new LinkedHashMap<String, String[]>();
	final Map<String, Vendor> vendors = new LinkedHashMap<String, Vendor>();
	final Map<String, Location> locations = new LinkedHashMap<String, Location>();
	final Map<String, Offer> offers = new LinkedHashMap<String, Offer>();
	String[] message;

	Data(Path file) throws IOException {
		LocalDate today = LocalDate.now();
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|");
			String kind = f[0];
			if (kind.equals("category")) {
				categories.add(f);
			} else if (kind.equals("subcat")) {
				subcats.add(f);
			} else if (kind.equals("type")) {
				types.add(f);
			} else if (kind.equals("report")) {
				reports.add(f);
			} else if (kind.equals("reward")) {
				rewards.put(f[1], f);
			} else if (kind.equals("message")) {
				message = f;
			} else if (kind.equals("vendor")) {
				Vendor v = new Vendor();
				v.id = f[1];
				v.name = f[2];
				v.type = f[3];
				v.ratingCount = Integer.parseInt(f[5]);
				v.ratingSum = Double.parseDouble(f[4]) * v.ratingCount;
				vendors.put(v.id, v);
			} else if (kind.equals("location")) {
				Location l = new Location();
				l.id = f[1];
				l.vendorId = f[2];
				l.name = f[3];
				l.lat = Double.parseDouble(f[4]);
				l.lon = Double.parseDouble(f[5]);
				l.contact = f[6];
				l.address = f[7];
				locations.put(l.id, l);
			} else if (kind.equals("offer")) {
				Offer o = new Offer();
				o.id = f[1];
				o.vendorId = f[2];
				o.locId = f[3];
				o.groupId = f[4];
				o.start = today.plusDays(Integer.parseInt(f[5]));
				o.validTill = today.plusDays(Integer.parseInt(f[6]));
				o.flash = today.plusDays(Integer.parseInt(f[7]));
				o.score = f[8];
				o.scats = f[9].split(",");
				o.discount = f[10];
				o.code = f[11];
				o.points = Integer.parseInt(f[12]);
				o.desc = f[13];
				offers.put(o.id, o);
			} else {
				throw new IOException("unknown record: " + line);
			}
		}
	}
}
