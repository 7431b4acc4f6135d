// Stand-in for the jspeed framework's MultipartRequest: a multipart/form-data request read through the Servlet 3 Part API (no published source used).
package jspeed.base.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

/**
 * Reads every part when made: file parts (a part with a non-empty file name) become
 * AttachFileDataSource by field name, text parts join the request parameters.
 */
public class MultipartRequest extends HttpRequestWrapper {

	/** Request attribute with which Jetty parses parts for a servlet that has no multipart-config. */
	private static final String JETTY_MULTIPART_CONFIG = "org.eclipse.jetty.multipartConfig";

	private final Map files = new LinkedHashMap();
	private final Map params = new LinkedHashMap();

	public MultipartRequest(HttpServletRequest request) throws IOException, ServletException {
		super(request);
		if (request.getAttribute(JETTY_MULTIPART_CONFIG) == null) {
			request.setAttribute(JETTY_MULTIPART_CONFIG, new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
		}
		Map fields = new LinkedHashMap();
		for (Iterator it = request.getParts().iterator(); it.hasNext();) {
			Part part = (Part) it.next();
			String fileName = part.getSubmittedFileName();
			if (fileName == null) {
				add(fields, part.getName(), new String(read(part), "UTF-8"));
			} else if (fileName.length() > 0) {
				String name = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
				add(files, part.getName(), new AttachFileDataSource(name, read(part)));
			}
		}
		// The container may already list the text parts among its parameters.
		Map base = request.getParameterMap();
		for (Iterator it = base.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			params.put(e.getKey(), e.getValue());
		}
		for (Iterator it = fields.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			if (!params.containsKey(e.getKey())) {
				List values = (List) e.getValue();
				params.put(e.getKey(), values.toArray(new String[values.size()]));
			}
		}
	}

	/** The first file of the field, or null. */
	public AttachFileDataSource getAttach(String field) {
		List list = (List) files.get(field);
		return list == null ? null : (AttachFileDataSource) list.get(0);
	}

	public AttachFileDataSource[] getAttachFiles(String field) {
		List list = (List) files.get(field);
		return list == null ? new AttachFileDataSource[0] : (AttachFileDataSource[]) list.toArray(new AttachFileDataSource[list.size()]);
	}

	/** Writes the file into folder dir (made when missing) as fileName. */
	public void upload(AttachFileDataSource file, String dir, String fileName) throws IOException {
		File folder = new File(dir);
		folder.mkdirs();
		OutputStream out = new FileOutputStream(new File(folder, fileName));
		try {
			out.write(file.getSource());
		} finally {
			out.close();
		}
	}

	public String getParameter(String name) {
		String[] values = getParameterValues(name);
		return values == null || values.length == 0 ? null : values[0];
	}

	public String[] getParameterValues(String name) {
		return (String[]) params.get(name);
	}

	public Enumeration getParameterNames() {
		return Collections.enumeration(params.keySet());
	}

	public Map getParameterMap() {
		return Collections.unmodifiableMap(params);
	}

	private static void add(Map map, String key, Object value) {
		List list = (List) map.get(key);
		if (list == null) {
			list = new ArrayList();
			map.put(key, list);
		}
		list.add(value);
	}

	private static byte[] read(Part part) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = part.getInputStream();
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		return out.toByteArray();
	}
}
