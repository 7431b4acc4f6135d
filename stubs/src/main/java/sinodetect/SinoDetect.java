// Stand-in for the SinoDetect charset detector: detection handed to juniversalchardet (no published source used).
package sinodetect;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.mozilla.universalchardet.UniversalDetector;

/** Results are indexes into {@link Encoding#nicename}; "OTHER" when no charset is found. */
public class SinoDetect {

	public int detectEncoding(byte[] data) {
		UniversalDetector detector = new UniversalDetector();
		detector.handleData(data, 0, data.length);
		detector.dataEnd();
		return Encoding.indexOf(detector.getDetectedCharset());
	}

	public int detectEncoding(File file) throws IOException {
		UniversalDetector detector = new UniversalDetector();
		InputStream in = new FileInputStream(file);
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0 && !detector.isDone()) {
				detector.handleData(buf, 0, n);
			}
		} finally {
			in.close();
		}
		detector.dataEnd();
		return Encoding.indexOf(detector.getDetectedCharset());
	}
}
