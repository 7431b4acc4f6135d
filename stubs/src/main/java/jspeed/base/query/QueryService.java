// Stand-in for the jspeed framework's QueryService: the SQL map read from classpath sql/*.xml (no published source used).
package jspeed.base.query;

import java.io.File;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Every <code>sql/*.xml</code> on the classpath holds
 * <code>&lt;queries&gt;&lt;query id="..." params="KEY_A,KEY_B"&gt;SQL&lt;/query&gt;&lt;/queries&gt;</code>.
 * The <code>params</code> list names, in order, the map keys bound to the <code>?</code> markers;
 * <code>{KEY}</code> slots are filled as text by {@link #getSQL(String, HashMap)}.
 */
public class QueryService {

	private static final String FOLDER = "sql/";
	private static final Pattern SLOT = Pattern.compile("\\{([A-Z][A-Z0-9_]*)\\}");
	private static QueryService instance;

	private final HashMap sqls = new HashMap();
	private final HashMap params = new HashMap();
	private final HashMap origins = new HashMap();

	private QueryService() {
		try {
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			if (cl == null) cl = QueryService.class.getClassLoader();
			Set seen = new HashSet();
			Enumeration urls = cl.getResources(FOLDER);
			while (urls.hasMoreElements()) {
				URL url = (URL) urls.nextElement();
				if (seen.add(url.toString())) loadFolder(url);
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read the SQL map in classpath folder " + FOLDER, e);
		}
	}

	public static synchronized QueryService getInstance() {
		if (instance == null) instance = new QueryService();
		return instance;
	}

	/** The stored SQL text of the id. */
	public String getSQL(String id) {
		String sql = (String) sqls.get(id);
		if (sql == null) throw new IllegalArgumentException("Unknown query id: " + id);
		return sql;
	}

	/** The stored SQL text with each {KEY} slot replaced by the map's value as text (missing key: empty). */
	public String getSQL(String id, HashMap map) {
		Matcher m = SLOT.matcher(getSQL(id));
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			Object value = map == null ? null : map.get(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value.toString()));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** Map keys bound to the id's ? markers, in order. */
	String[] getParams(String id) {
		getSQL(id);
		return (String[]) params.get(id);
	}

	private void loadFolder(URL url) throws Exception {
		if ("file".equals(url.getProtocol())) {
			File[] files = new File(url.toURI()).listFiles();
			if (files == null) return;
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile() && files[i].getName().endsWith(".xml")) {
					InputStream in = files[i].toURI().toURL().openStream();
					try {
						load(in, files[i].getPath());
					} finally {
						in.close();
					}
				}
			}
		} else if ("jar".equals(url.getProtocol())) {
			JarURLConnection conn = (JarURLConnection) url.openConnection();
			conn.setUseCaches(false);
			JarFile jar = conn.getJarFile();
			try {
				String prefix = conn.getEntryName();
				if (!prefix.endsWith("/")) prefix += "/";
				Enumeration entries = jar.entries();
				while (entries.hasMoreElements()) {
					JarEntry e = (JarEntry) entries.nextElement();
					String rest = e.getName().startsWith(prefix) ? e.getName().substring(prefix.length()) : null;
					if (rest != null && rest.endsWith(".xml") && rest.indexOf('/') < 0) {
						InputStream in = jar.getInputStream(e);
						try {
							load(in, url + rest);
						} finally {
							in.close();
						}
					}
				}
			} finally {
				jar.close();
			}
		}
	}

	private void load(InputStream in, String origin) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		NodeList list = doc.getElementsByTagName("query");
		for (int i = 0; i < list.getLength(); i++) {
			Element q = (Element) list.item(i);
			String id = q.getAttribute("id");
			if (origins.containsKey(id)) {
				throw new IllegalStateException("Query id " + id + " is in both " + origins.get(id) + " and " + origin);
			}
			List names = new ArrayList();
			String[] parts = q.getAttribute("params").split(",");
			for (int j = 0; j < parts.length; j++) {
				if (parts[j].trim().length() > 0) names.add(parts[j].trim());
			}
			sqls.put(id, q.getTextContent().trim());
			params.put(id, (String[]) names.toArray(new String[names.size()]));
			origins.put(id, origin);
		}
	}
}
