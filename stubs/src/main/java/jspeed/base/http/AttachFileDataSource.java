// Stand-in for the jspeed framework's AttachFileDataSource: one uploaded file of a multipart request (no published source used).
package jspeed.base.http;

public class AttachFileDataSource {

	private final String name;
	private final byte[] source;

	/** name is the file name the client sent, without any folder part. */
	AttachFileDataSource(String name, byte[] source) {
		this.name = name;
		this.source = source;
	}

	public String getName() {
		return name;
	}

	public byte[] getSource() {
		return source;
	}
}
