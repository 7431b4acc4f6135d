// Stand-in for the jspeed framework's FieldCipherFactory: field-level cipher with no ciphered fields configured, so values pass through (no published source used).
package jspeed.websvc.cipher;

public class FieldCipherFactory {

	private static final FieldCipherFactory instance = new FieldCipherFactory();

	public static FieldCipherFactory getInstance() {
		return instance;
	}

	/** No field is configured for ciphering: the value comes back unchanged. */
	public String encode(String field, String value, Object option) {
		return value;
	}
}
