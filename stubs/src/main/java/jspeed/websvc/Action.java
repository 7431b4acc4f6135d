// Stand-in for the jspeed framework's Action: base of the actions the front servlet runs with an input map (no published source used).
package jspeed.websvc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.util.ByteArrayDataSource;
import javax.servlet.http.HttpServletRequest;
import javax.xml.soap.AttachmentPart;

import jspeed.base.jdbc.CacheResultSet;

/**
 * The caller makes one instance per call, hands in the request with setRequest (and incoming
 * attachments with setAttachment), runs execute, then reads the output map and the attachments
 * the action added (getAddedAttachments).
 */
public abstract class Action {

	private HttpServletRequest request;
	private AttachmentPart[] attachments = new AttachmentPart[0];
	private final List added = new ArrayList();

	public Action() {
	}

	public abstract HashMap execute(HashMap input) throws Exception;

	public HttpServletRequest getRequest() {
		return request;
	}

	/** Hook for the front servlet (and ActionHelper4Java): the request of the current call. */
	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

	/** Puts the rows into the output map under name. */
	public void genOutputHash(HashMap output, CacheResultSet rows, String name) {
		output.put(name, rows);
	}

	public void genOutputHash(HashMap output, HashMap[] rows, String name) {
		output.put(name, rows);
	}

	/** Attachments that came with the call; none when the caller handed in none. */
	public AttachmentPart[] getAttachment() {
		return attachments;
	}

	/** Hook for the caller: the attachments that came with the call. */
	public void setAttachment(AttachmentPart[] attachments) {
		this.attachments = attachments == null ? new AttachmentPart[0] : attachments;
	}

	/** Adds the file as an attachment of the answer. */
	public void addAttach(String fileName) {
		add(new DataHandler(new FileDataSource(fileName)), new java.io.File(fileName).getName());
	}

	/** Adds the bytes as an attachment of the answer, named name. */
	public void addAttach(byte[] data, String name) {
		ByteArrayDataSource source = new ByteArrayDataSource(data, "application/octet-stream");
		source.setName(name);
		add(new DataHandler(source), name);
	}

	/** Hook for the caller: the attachments the action added, in order. */
	public List getAddedAttachments() {
		return added;
	}

	private void add(DataHandler handler, String name) {
		AttachmentPart part = new org.apache.axis.attachments.AttachmentPart(handler);
		part.setContentLocation(name);
		added.add(part);
	}
}
