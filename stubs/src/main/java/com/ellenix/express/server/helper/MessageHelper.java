// Stand-in for the express framework's MessageHelper: coded messages (B001...) by language code from the same bundle as MessageBundle (no published source used).
package com.ellenix.express.server.helper;

import com.ellenix.express.server.util.MessageBundle;

public class MessageHelper {

	private static final MessageHelper instance = new MessageHelper();

	public static MessageHelper getInstance() {
		return instance;
	}

	/** The text of the code, or the code itself when the bundle lacks it. */
	public String getMessage(String code, String langCd) {
		return MessageBundle.getInstance().getMessage(code, langCd, code);
	}

	public String getMessage(String code, String langCd, String defaultText) {
		return MessageBundle.getInstance().getMessage(code, langCd, defaultText);
	}

	/** The text with args[i] in each slot {i}. */
	public String getMessage(String code, String langCd, String[] args) {
		return MessageBundle.fill(getMessage(code, langCd), args);
	}
}
