package com.ellenix.cf.util;

/**
 * The MIME Base64 encoder and decoder of java.util.Base64 under the names Crypt uses.
 */
public class CFBase64 {

	private CFBase64() {}

	/**
	 * MIME flavour: encoded text is broken into lines of at most 76 characters with CRLF. The
	 * decoder skips characters outside the Base64 alphabet.
	 */
	public static Encoder getMimeEncoder() {
		return new Encoder(java.util.Base64.getMimeEncoder());
	}

	public static Decoder getMimeDecoder() {
		return new Decoder(java.util.Base64.getMimeDecoder());
	}

	public static class Encoder {
		private final java.util.Base64.Encoder encoder;

		private Encoder(java.util.Base64.Encoder encoder) {
			this.encoder = encoder;
		}

		public String encodeToString(byte[] src) {
			return encoder.encodeToString(src);
		}
	}

	public static class Decoder {
		private final java.util.Base64.Decoder decoder;

		private Decoder(java.util.Base64.Decoder decoder) {
			this.decoder = decoder;
		}

		public byte[] decode(String src) {
			return decoder.decode(src);
		}
	}
}
