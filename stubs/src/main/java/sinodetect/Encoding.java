// Stand-in for the SinoDetect library's Encoding: the charset names a detection result indexes (no published source used).
package sinodetect;

/**
 * Java charset names of what the detector (juniversalchardet) can report; the last entry,
 * "OTHER", stands for anything it cannot name.
 */
public class Encoding {

	public static String[] nicename = { "UTF-8", "US-ASCII", "EUC-KR", "ISO-2022-KR", "EUC-JP", "SHIFT_JIS",
			"ISO-2022-JP", "GB18030", "GBK", "BIG5", "EUC-TW", "ISO-2022-CN", "UTF-16BE", "UTF-16LE", "UTF-32BE",
			"UTF-32LE", "ISO-8859-5", "ISO-8859-7", "ISO-8859-8", "WINDOWS-1251", "WINDOWS-1252", "WINDOWS-1253",
			"WINDOWS-1255", "KOI8-R", "IBM855", "IBM866", "MACCYRILLIC", "TIS620", "OTHER" };

	/** Index of the name in nicename (case ignored), or of "OTHER". */
	static int indexOf(String name) {
		for (int i = 0; name != null && i < nicename.length - 1; i++) {
			if (nicename[i].equalsIgnoreCase(name)) {
				return i;
			}
		}
		return nicename.length - 1;
	}
}
