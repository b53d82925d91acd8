package com.cyvotor.igo.javaclient.sdcard;

import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.utils.StreamUtility;

import java.io.File;
import java.io.IOException;

public class SDCard {
	static private final String logname = "SDCard";

	/**
	 * The cards the kernel lists under /sys/block/NAME/device: block name, major:minor from
	 * NAME/dev, and the card's cid, name and type files. A card of type SD scores 1, others 0.
	 */
	public static Kartonok getCids() {
		Kartonok cids = new Kartonok();
		File[] blocks = new File("/sys/block").listFiles();
		// listFiles gives null when /sys/block is missing or unreadable; an empty list is returned
		// then.
		if (blocks == null)
			return cids;
		for (File block : blocks) {
			File device = new File(block, "device");
			// Only blocks with a device directory are listed.
			if (!device.isDirectory())
				continue;
			Karton cid = new Karton();
			cid.put("blockdir", block.getName());
			String dev = read(new File(block, "dev"));
			// dev holds major:minor, so "179:0" gives major 179 and minor 0. Without a colon, or
			// with a leading one, both are left out.
			if (dev != null && dev.indexOf(':') > 0) {
				cid.put("cid_major", dev.substring(0, dev.indexOf(':')));
				cid.put("cid_minor", dev.substring(dev.indexOf(':') + 1));
			}
			File cidFile = new File(device, "cid");
			String value = read(cidFile);
			if (value != null) {
				cid.put("cid_value", value);
				cid.put("cid_path", cidFile.getPath());
			}
			String name = read(new File(device, "name"));
			if (name != null)
				cid.put("cid_name", name);
			String type = read(new File(device, "type"));
			if (type != null)
				cid.put("cid_type", type);
			// A missing or unreadable type file scores 0.
			cid.put("cid_sdscore", "SD".equals(type) ? "1" : "0");
			cids.add(cid);
			DebugLogger.D5(logname, "card " + cid);
		}
		return cids;
	}

	private static String read(File f) {
		try {
			// Trimmed to drop the trailing newline of sysfs files. An unreadable file gives null,
			// and its key is left out.
			return StreamUtility.readFile(f.getPath()).trim();
		} catch (IOException e) {
			return null;
		}
	}
}
