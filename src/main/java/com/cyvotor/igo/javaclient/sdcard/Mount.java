/*
 * Reads the mount table, scores each mount on how likely it is to be an SD card, merges those
 * mounts with card ID records from SDCard.getCids(), and returns CID values found on vfat,
 * ext-style and sdfat mounts. getCIDs calls getSDList. getSDList calls getMounts, which asks NNG
 * for each device's major and minor numbers, then runs guessIsSD on every mount. It then joins
 * mounts and card records in mergeMountAndCid and sorts the result by combined score. Each record
 * is a Karton of string keys that these methods fill in turn.
 */
package com.cyvotor.igo.javaclient.sdcard;

import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.NNG;
import com.cyvotor.igo.javaclient.utils.StreamUtility;

import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

public class Mount {
	static private final String logname = "Mount";

	/**
	 * Detect CIDs on supported mounts (SD cards, internal mounts etc ..)
	 */
	public static Set<String> getCIDs(boolean allCids) {
		// The TreeSet drops duplicates and keeps the CIDs sorted; uppercasing first makes the same
		// card seen in different case count once.
		Set<String> uniqueCIDs = new TreeSet<String>();
		Kartonok sdCards;
		try {
			sdCards = Mount.getSDList();
		} catch (IOException e) {
			DebugLogger.D1(logname, "getSDId():", e);
			// A failed read returns null, not an empty set, so callers must check for both.
			return null;
		}
		for (Karton karton : sdCards) {
			String fstype=karton.get("mount_fstype");
			if (fstype == null) continue;
			// String.matches tests the whole string, so "ext." accepts exactly one character after
			// "ext", as in ext2, ext3 or ext4.
			if (!fstype.matches("vfat") && !fstype.matches("ext.") && !fstype.matches("sdfat")) {
				continue;
			}
			String is_sd = karton.get("is_sd");
			String mount_dir = karton.get("mount_dir");
			String cid_value = karton.get("cid_value");
			// Only a missing is_sd skips the entry; its value, "yes" or "not", is not checked
			// here.
			if (cid_value == null || cid_value.equals("") || mount_dir == null || is_sd == null)
				continue;
			cid_value=cid_value.toUpperCase();
			uniqueCIDs.add(cid_value);
			DebugLogger.D5(logname, "found CID (is_sd="+is_sd+") on "+mount_dir+" CID="+cid_value);
			// With allCids false, only the first accepted entry is kept; since getSDList sorts by
			// descending score, that is the best-scoring qualifying mount.
			if (!allCids) break;
		}
		return uniqueCIDs;
	}

	protected static String[] getMajMin(String mount_dev) {
		// The "n/a" defaults stay when NNG reports the device as invalid; isBetterCIDMatch later
		// fails to parse them and returns false.
		String[] ret = { "n/a", "n/a" };
		NNG.MajMinNumbers majMinNumbers=NNG.GetBlockDeviceMajMin(mount_dev);
		if (majMinNumbers.valid) {
			 ret[0]=Integer.toString(majMinNumbers.major);
			 ret[1]=Integer.toString(majMinNumbers.minor);
		}
		return ret;
	}

	/**
	 * Extract system mounts (storages).
	 * 
	 * @throws IOException  
	 */
	public static Kartonok getMounts() throws IOException {
		Kartonok mounts=new Kartonok();
		String mount_list = StreamUtility.readFile("/proc/mounts");
		// Each line holds device, mount directory, filesystem type and options, separated by
		// whitespace.
		for (String mount : mount_list.split("(?s)\\n")) {
			String[] parts = mount.split("\\s+");
			Karton m = new Karton();
			// Lines with fewer than four fields, such as an empty line, are logged and skipped.
			if (parts.length < 4) {
				DebugLogger.D2(logname, "getMounts: unrecognised mount entry: "+mount);
				continue;
			}
			m.put("mount_dev",    parts[0]);
			m.put("mount_dir",    parts[1]);
			m.put("mount_fstype", parts[2]);
			m.put("mount_opt",    parts[3]);
			String[] majMin=getMajMin(parts[0]);
			m.put("mount_major",  majMin[0]);
			m.put("mount_minor",  majMin[1]);
			mounts.add(m);
			DebugLogger.D5(logname, " "+majMin[0]+":"+majMin[1]+" "+mount);
		}
		return mounts;
	}

	/**
	 * Used to generate SD-card list.
	 * @throws IOException 
	 */
	public static Kartonok getSDList() throws IOException {
		Kartonok mounts=Mount.getMounts();
		// Guess mounts
		for (Karton mount : mounts) {
			guessIsSD(mount);
		}
		// Merge mount and cid cards.
		Kartonok  sdcard_list = mergeMountAndCid(mounts, SDCard.getCids());
		// Get SD cards
		for (Karton sdcard : sdcard_list) {
			int score=0;
			// A missing score counts as 0, as for CID records appended without a matching mount.
			score+=Integer.parseInt(nvl(sdcard.get("mount_sdscore"), "0"));
			int cid_score=Integer.parseInt(nvl(sdcard.get("cid_sdscore"), "0"));
			score+=cid_score;
			// Zero-padding gives equal-length strings for sorting; a score of 3 becomes nineteen
			// zeros followed by 3.
			sdcard.put("sdscore", String.format("%020d",score));
			// Any positive CID score marks the entry as an SD card. Otherwise a negative total
			// marks it "not": mount -9 plus CID 0 gives "not", and a total of 0 gives "yes".
			if (cid_score >  0)      sdcard.put("is_sd", "yes");
			else if ( score <  0)    sdcard.put("is_sd", "not");
			else                     sdcard.put("is_sd", "yes");
		}
		sdcard_list.sort( "sdscore" );
		// sort is ascending, so reversing gives the descending order the callers rely on.
		sdcard_list.reverse();
		return sdcard_list; // descending order
	}

	/**
	 * Testing a mount point for SD-card-ness.
	 * 
	 * @param mount
	 */
	public static boolean guessIsSD(Karton mount) {
		String mdir = mount.get("mount_dir");
		boolean mo = false;
		boolean mb = true;
		if (mdir != null) {
			// A mount such as /storage/sdcard1 matches. A missing directory leaves mb true and
			// costs 10 points.
			mo = mdir.matches(".*/(sd|xtern).*");
			mb = mdir.matches("(.*ntern.*)|/cache|/data|/system|.*usb.*");
		}
		String mdev = mount.get("mount_dev");
		boolean dv = false;
		if (mdev != null)
			dv = mdev.matches("/dev/.*");
		String ftype = mount.get("mount_fstype");
		boolean fb = true;
		if (ftype != null)
			fb = ftype.matches("(root|tmp|dev|proc|sys|cgroup).*");
		// Example: /dev/block/vold/179:33 on /storage/sdcard1 with vfat scores +1 for the
		// directory (11 when lock_to_external_sd is set) and +1 for the device, total 2, so it
		// counts as an SD card. /data on ext4 scores -10 + 1 = -9.
		int score = 0;
		if (mo)
			score += (Config.getBool("android", "lock_to_external_sd", false)) ? 11 : 1; 
		if (mb)
			score -= 10;
		if (dv)
			score += 1;
		if (fb)
			score -= 10;
		mount.put("mount_sdscore", Integer.toString(score));
		return (score > 0);
	}

	private static boolean isBetterCIDMatch(String mount_minor, String prev_cid_minor, String cid_minor) {
		try {
			int new_mount_minor=Integer.parseInt(mount_minor);
			int new_cid_minor=Integer.parseInt(cid_minor);
			int rel_cid_minor=Integer.parseInt(prev_cid_minor);
			// A new CID minor wins only if it is above the stored one and not above the mount's.
			// With mount 33 and stored 0, candidate 32 wins. If no cid_minor is stored yet,
			// parsing it throws and false is returned.
			if (rel_cid_minor<new_cid_minor && new_cid_minor<=new_mount_minor) { return true; }
		} catch (NumberFormatException e) { 
			// warn about invalid minor numbers
			DebugLogger.D2(logname,
					"Invalid minor number among these: mount_minor="+mount_minor+" prev_cid_minor="+prev_cid_minor+" cid_minor="+cid_minor
				);
		}
		return false;
	}

	/**
	 * Merge SD-card specific mount info (/proc/mounts) with 
	 * CID and security info (sdcard.cid/sdcard.csd) .
	 * 
	 * @param mounts    List of mounts in the system /proc/mounts, mount naming, etc ..
	 * @param cids      List of SD card type id and security info.
	 * @return          Merged list.
	 */
	private static Kartonok mergeMountAndCid(Kartonok mounts, Kartonok cids) {
		Kartonok mounts_result = (Kartonok) mounts.clone();
		Kartonok cids_result = (Kartonok) cids.clone();
		// Pass 1 matches on "major:minor", pass 2 on the card's block directory name, and pass 3
		// on the major number alone. The public-style key is tried in every pass, and a later pass
		// can overwrite fields merged earlier.
		for (int i=1; i<=3; i++) {
			for (int j=mounts.size(); j>0;j--) {
				int m=j-1;
				Karton mount = mounts.get(m);
				String mount_dev=mount.get("mount_dev");
				String mount_dev_block=mount_dev;
				String mount_maj_min="/"+mount.get("mount_major")+":"+mount.get("mount_minor");
				for (Karton cid : cids_result) {
					String cid_dev=cid.get("blockdir");
					String cid_key_block="/"+cid.get("cid_major")+":"+cid.get("cid_minor");
					String cid_key_public="/public:"+cid.get("cid_major")+","+cid.get("cid_minor");

					String cid_compare_to=null; 
					cid_compare_to=cid_key_block;
					if (i==2) cid_compare_to="/"+cid_dev;
					else if(i==3) cid_compare_to="/"+cid.get("cid_major")+":";

					// The first matching CID is merged in full and the inner loop stops, so later
					// CIDs are not tried for this mount in this pass.
					if (mount_dev_block.endsWith(cid_compare_to) || mount_dev_block.endsWith(cid_key_public) || mount_maj_min.equals(cid_compare_to)) {
						Karton mounts_entry=mounts_result.get(m); 
						mounts_entry.putAll(cid);
						break; // break out from inner foreach loop
					} else if (i==3 && mount_maj_min.contains(cid_compare_to) && cid.get("cid_value") != null) {
						Karton mounts_entry=mounts_result.get(m);
						if (isBetterCIDMatch(mounts_entry.get("mount_minor"), mounts_entry.get("cid_minor"), cid.get("cid_minor"))) {
							// in case of more matches means most likely only one partition exists, so use only one CID ...
							// keep the closest one far from saved earlier
							mounts_entry.put("cid_name", cid.get("cid_name"));
							mounts_entry.put("cid_type", cid.get("cid_type"));
							mounts_entry.put("cid_value", cid.get("cid_value"));
							mounts_entry.put("cid_path", cid.get("cid_path"));
							mounts_entry.put("cid_minor", cid.get("cid_minor"));
						}
						
					}
				}
			}
		}
		// append all CID entries to the end
		mounts_result.addAll(cids_result);
		// The result lists every mount first and every CID record after them, so a matched card
		// also appears again as its own record.
		return mounts_result;
	}

	private static String nvl(String s, String ifnull) {
		return (s == null) ? ifnull : s;
	}

}
