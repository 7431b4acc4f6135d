/*
 * Decimal versioning: a dev version adds 0.01 (e.g. "1.05" gives 1.06), and a middle version drops
 * the fraction and adds one (e.g. "1.5" gives "2").
 */
package com.ellenix.cf.rt.resources.adaptor;

public class ThreeVersion extends DefaultVersion {

	public String getDevVersion(String curVersion) {
		if (curVersion == null) {
			return "0.01";
		}
		Float c = new Float(curVersion);
		return "" + (Math.round(c.floatValue() * 100) + 1) / 100f;
	}

	public String getMiddleVersion(String curVersion) {
		if (curVersion == null) {
			return "1";
		}
		Float c = new Float(curVersion);
		return "" + (int) (c.floatValue() + 1);
	}

	public static void main(String[] args) {
		new ThreeVersion();
	}
}
