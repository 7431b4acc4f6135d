// Stand-in for the jspeed framework's CommonCodeModel: one row of the common-code table JF_COMMON_CODE (no published source used).
package jspeed.admin.code;

public class CommonCodeModel {

	private final String commonCode;
	private final String commonName;
	private final String commonDesc;

	CommonCodeModel(String commonCode, String commonName, String commonDesc) {
		this.commonCode = commonCode;
		this.commonName = commonName;
		this.commonDesc = commonDesc;
	}

	public String getCommonCode() {
		return commonCode;
	}

	public String getCommonName() {
		return commonName;
	}

	public String getCommonDesc() {
		return commonDesc;
	}
}
