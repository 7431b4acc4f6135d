// Stand-in for the jspeed framework's PropertyService: property groups as plain files in the config home (no published source used).
package jspeed.base.property;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import jspeed.base.internal.ServiceFacade;

/**
 * Group G is the file G (when G ends in ".properties") or G.properties in the folder named by
 * the system property jspeed.config.home, read as UTF-8 java properties in file order. A file
 * is read again when it changes. A missing group gives null from every getter.
 */
public class PropertyService {

	private static final PropertyService instance = new PropertyService();

	/** file path -> Object[] { Long lastModified, LinkedHashMap entries } */
	private final Map cache = new HashMap();

	public static PropertyService getInstance() {
		return instance;
	}

	public String getProperty(String group, String key) {
		LinkedHashMap entries = load(group);
		return entries == null ? null : (String) entries.get(key);
	}

	/** Rows of {key, value} in file order. */
	public String[][] getPropertyList(String group) {
		LinkedHashMap entries = load(group);
		if (entries == null) {
			return null;
		}
		String[][] rows = new String[entries.size()][];
		int i = 0;
		for (Iterator it = entries.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			rows[i++] = new String[] { (String) e.getKey(), (String) e.getValue() };
		}
		return rows;
	}

	public Hashtable getPropertyTable(String group) {
		LinkedHashMap entries = load(group);
		return entries == null ? null : new Hashtable(entries);
	}

	private synchronized LinkedHashMap load(String group) {
		String home = ServiceFacade.getInstance().getArgument(ServiceFacade.CONFIG_HOME);
		if (home == null || group == null) {
			return null;
		}
		File file = new File(home, group.endsWith(".properties") ? group : group + ".properties");
		if (!file.isFile()) {
			cache.remove(file.getPath());
			return null;
		}
		Object[] cached = (Object[]) cache.get(file.getPath());
		if (cached != null && ((Long) cached[0]).longValue() == file.lastModified()) {
			return (LinkedHashMap) cached[1];
		}
		final LinkedHashMap entries = new LinkedHashMap();
		Properties reader = new Properties() {
			public synchronized Object put(Object key, Object value) {
				return entries.put(key, value);
			}
		};
		Reader in = null;
		try {
			in = new InputStreamReader(new FileInputStream(file), "UTF-8");
			reader.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("cannot read property group " + file + ": " + e.getMessage(), e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		cache.put(file.getPath(), new Object[] { Long.valueOf(file.lastModified()), entries });
		return entries;
	}
}
