// Stand-in for the express framework's LocaleHelper: language codes such as "ko-KR" from a request or Locale (no published source used).
package com.ellenix.express.util;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class LocaleHelper {

	/** The code of the request's preferred locale (Accept-Language, else the server's). */
	public static String getLangCD(HttpServletRequest request) {
		return getLangCD(request == null ? null : request.getLocale());
	}

	/** language-COUNTRY, or the language alone when the locale has no country. */
	public static String getLangCD(Locale locale) {
		if (locale == null) {
			locale = Locale.getDefault();
		}
		String country = locale.getCountry();
		return country.length() == 0 ? locale.getLanguage() : locale.getLanguage() + "-" + country;
	}
}
