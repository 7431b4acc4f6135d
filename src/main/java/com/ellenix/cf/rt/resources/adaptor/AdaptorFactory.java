/*
 * Builds and caches repository adaptors. The constructor maps repository type codes to adaptor
 * class names from the cf.rep.type property list. A collect ID's repository row gives the type,
 * which is turned into an adaptor instance by reflection, configured from the same row and pooled
 * per collect ID. The getAdaptor and getAdaptors methods start from resource IDs instead: a query
 * finds each resource's collect ID, then the pooled lookup is reused and change reason and path
 * are copied into the caller's map. resetAdaptor and removeAdaptor replace or drop pooled entries
 * and release the old adaptor.
 */
package com.ellenix.cf.rt.resources.adaptor;

import com.ellenix.cf.rt.resources.IResourceAdaptor;
import com.ellenix.cf.rt.resources.ResIdHelper;
import com.ellenix.cf.rt.resources.VersionNotFoundException;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ValidationHelper;
import com.ellenix.cf.web.CFAppInit;
import com.ellenix.cf.util.CodeServiceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jspeed.base.dao.CommonDAO;
import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.property.PropertyService;
import jspeed.base.query.QueryService;
import jspeed.base.util.StringHelper;

/**
 * 저장소 어답터 클래스에 대한 연결을 담당한다.
 *
 */
public class AdaptorFactory {

	/**
	 * Created when the class is loaded, so the cf.rep.type properties are read once, at that
	 * point.
	 */
	private static AdaptorFactory instance = new AdaptorFactory();
	/**
	 * Adaptors keyed by collect ID, shared by all callers of the singleton; an entry is configured
	 * once and reused until it is reset or removed.
	 */
	private ConcurrentHashMap adaptorPoolMap = new ConcurrentHashMap();

	/**
	 * Used both to load the base SQL from QueryService and to name the query passed to CommonDAO.
	 */
	private String FIND_ADAPTER_QUERY_KEY = "cf.resource.adaptor.AdaptorFactory.getAdaptor";

	public static AdaptorFactory getInstance() {
		return instance;
	}

	/**
	 * Repository type code to adaptor class name; filled only by the constructor.
	 */
	private Map adaptorMap = new HashMap();

	private AdaptorFactory() {
		String defaultAdaptor = "com.ellenix.cf.rt.resources.adaptor.DefaultAdaptor";
		// Each entry is a pair: [0] the type code, and [1] a value whose part after "^" carries
		// the class name.
		String[][] properties = PropertyService.getInstance().getPropertyList("cf.rep.type");
		// A list with zero or one entry falls through to the built-in D, S and G mapping.
		if ((properties != null) && (properties.length > 1)) {
			for (int i = 0; i < properties.length; i++) {
				if ((properties[i] != null) && (properties[i][0] != null) && (properties[i][1] != null)) {
					String value = properties[i][1];
					// E.g. "X^adaptorClass=a.b.C" becomes "a.b.C": the text after the first "^" is
					// kept, then the prefix is removed.
					if ((value.indexOf("^") > -1) && (value.indexOf("adaptorClass=") > -1)) {
						value = value.substring(value.indexOf("^") + 1).replaceAll("adaptorClass=", "");
						adaptorMap.put(properties[i][0], value);
					} else {
						// A value without a class name registers the default adaptor under "D",
						// not under its own code, so its own code stays unmapped.
						adaptorMap.put("D", defaultAdaptor);
					}
				}
			}
		} else {
			adaptorMap.put("D", defaultAdaptor);
			adaptorMap.put("S", "com.ellenix.cf.rt.resources.adaptor.SVNAdaptor");
			adaptorMap.put("G", "com.ellenix.cf.rt.resources.adaptor.GITAdaptor");
		}
	}

	public IVersion getVersion() throws Exception {
		// Looked up on every call, and a new instance is made each time, so the named class needs
		// a public no-argument constructor.
		String versionClass = CodeServiceUtil.findCode("CF_OPTIONS", "VERSION_CLASS");
		if (versionClass == null) {
			versionClass = DefaultVersion.class.getName();
		}
		return (IVersion) Class.forName(versionClass).newInstance();
	}

	/**
	 * Any failure yields null, which callers turn into a CHECK REPOSITORY OPTION error. This
	 * includes a type with no mapping, because a null class name makes Class.forName throw.
	 */
	private IResourceAdaptor getAdaptorByType(String adaptorType, String modType) {

		try {
			String adaptorClassName = null;
			IResourceAdaptor adaptorClass = null;
			adaptorClassName = (String) adaptorMap.get(adaptorType);
			adaptorClass = ((com.ellenix.cf.rt.resources.IResourceAdaptor) Class.forName(adaptorClassName)
					.newInstance());
			// A null modType becomes "O"; callers that pass null then overwrite it from MOD_TYPE.
			adaptorClass.setModType(modType == null ? "O" : modType);
			return adaptorClass;
		} catch (Exception e) {
			return null;

		}
	}

	/**
	 * Rebuilds the adaptor from the current repository row but only replaces one that is already
	 * pooled. If none is pooled, the new adaptor is discarded and null is returned. It also
	 * returns null when the collect ID has no row.
	 */
	public IResourceAdaptor resetAdaptor(String collectId) throws Exception {
		CacheResultSet crs = null;
		try {
			HashMap inHash = new HashMap();
			inHash.put("COLLECT_ID", collectId);
			crs = CFAppInit.getRepositoryManager().findObj(inHash);

			if (!crs.next())
				return null;

			IResourceAdaptor adaptorClass = getAdaptorByType(crs.getString("REP_TYPE"), null);
			if (adaptorClass == null) {
				String msg = "CHECK REPOSITORY OPTION OF COLLECT ID [" + collectId + "]";
				throw new Exception(msg);
			}

			// Column fallbacks given to evl: CHECKOUT_VERSION "D", CHKOUT_AFTER_CHKIN "Y", the
			// others empty or null.
			adaptorClass.setModType(StringHelper.evl(crs.getString("MOD_TYPE"), ""));
			adaptorClass.setServerCopy(StringHelper.evl(crs.getString("SERVER_COPY"), ""));
			adaptorClass.setCheckOutVersionType(StringHelper.evl(crs.getString("CHECKOUT_VERSION"), "D"));
			adaptorClass.setChkoutAfterCheckin(StringHelper.evl(crs.getString("CHKOUT_AFTER_CHKIN"), "Y"));
			adaptorClass.setVcsRemovePath(StringHelper.evl(crs.getString("VCS_REMOVE_PATH"), null));
			adaptorClass.setCollectId(collectId);
			adaptorClass.setMaxMajorVersion(crs.getBigDecimal("CURRENT_MAX_VERSION"));

			// The new adaptor is stored before the old one is released, so the pool does not hold
			// a released instance.
			if (adaptorPoolMap.containsKey(collectId)) {
				IResourceAdaptor preAdapter = (IResourceAdaptor) adaptorPoolMap.get(collectId);
				adaptorPoolMap.put(collectId, adaptorClass);
				preAdapter.release();
			}

			return (IResourceAdaptor) adaptorPoolMap.get(collectId);
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(crs);
		}
	}

	/**
	 * Removes the pooled adaptor and releases it; unknown IDs are ignored.
	 */
	public void removeAdaptor(String collectId) throws Exception {
		if (adaptorPoolMap.containsKey(collectId)) {
			IResourceAdaptor preAdapter = (IResourceAdaptor) adaptorPoolMap.remove(collectId);
			preAdapter.release();
		}
	}

	/**
	 * Returns the pooled adaptor for a collect ID. On first use it builds the adaptor from the
	 * repository row and pools it, or returns null when no row exists. Every caller gets the same
	 * instance until it is reset or removed.
	 */
	public IResourceAdaptor getAdaptorByType(String collectId) throws Exception {
		CacheResultSet crs = null;
		try {
			if (adaptorPoolMap.containsKey(collectId)) {
				return (IResourceAdaptor) adaptorPoolMap.get(collectId);
			} else {
				HashMap inHash = new HashMap();
				inHash.put("COLLECT_ID", collectId);
				crs = CFAppInit.getRepositoryManager().findObj(inHash);

				if (!crs.next())
					return null;

				IResourceAdaptor adaptorClass = getAdaptorByType(crs.getString("REP_TYPE"), null);
				if (adaptorClass == null) {
					HashMap checkHash = (HashMap) crs.getMap();
					String msg = "CHECK REPOSITORY OPTION OF COLLECT ID [" + collectId + "]";
					throw new Exception(msg);
				}

				adaptorClass.setModType(StringHelper.evl(crs.getString("MOD_TYPE"), ""));
				adaptorClass.setServerCopy(StringHelper.evl(crs.getString("SERVER_COPY"), ""));
				adaptorClass.setCheckOutVersionType(StringHelper.evl(crs.getString("CHECKOUT_VERSION"), "D"));
				adaptorClass.setChkoutAfterCheckin(StringHelper.evl(crs.getString("CHKOUT_AFTER_CHKIN"), "Y"));
				adaptorClass.setVcsRemovePath(StringHelper.evl(crs.getString("VCS_REMOVE_PATH"), null));
				adaptorClass.setCollectId(collectId);
				adaptorClass.setMaxMajorVersion(crs.getBigDecimal("CURRENT_MAX_VERSION"));

				// Pooled only after all row settings are applied, so other callers get a fully
				// configured adaptor.
				adaptorPoolMap.put(collectId, adaptorClass);
				return adaptorClass;
			}
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(crs);
		}
	}

	/**
	 * Finds the adaptor for one resource: the query with a SRC_ID filter yields the collect ID,
	 * which then goes through the pool. Only the first row is used. Throws
	 * VersionNotFoundException when no row matches.
	 */
	public IResourceAdaptor getAdaptor(CommonDAO commonDAO, String resId, HashMap resInfoMap) throws Exception {
		ValidationHelper.validNull(resId, "Input Resources is null");
		CacheResultSet crset = null;

		IResourceAdaptor resourceAdaptor = null;

		try {
			crset = commonDAO.executeQuery(FIND_ADAPTER_QUERY_KEY, getAdapterSql(), new Object[] { resId });

			if (crset.next()) {
				resourceAdaptor = getAdaptorByType(StringHelper.evl(crset.getString("COLLECT_ID"), ""));
				if (resourceAdaptor == null) {
					HashMap checkHash = (HashMap) crset.getMap();
					String msg = "CHECK REPOSITORY OPTION OF RESOURCE ID [" + resId + "]";
					throw new Exception(msg);
				}
				// Keys are prefixed with the resource ID, e.g. R1 gives R1_CHANGE_REASON_CODE and
				// R1_RES_PATH_NAME, so one map can hold several resources.
				resInfoMap.put(resId + "_CHANGE_REASON_CODE",
						StringHelper.evl(crset.getString("CHANGE_REASON_CODE"), ""));
				resInfoMap.put(resId + "_RES_PATH_NAME", StringHelper.evl(crset.getString("RES_PATH_NAME"), ""));
			}

			if (resourceAdaptor == null) {
				throw new VersionNotFoundException();
			}
			return resourceAdaptor;
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(crset);
		}
	}

	private String getAdapterSql() throws Exception {
		// The appended AND clause uses alias A, so the stored SQL must already have a WHERE clause
		// over a table aliased A.
		return QueryService.getInstance().getSQL(FIND_ADAPTER_QUERY_KEY) + " AND A.SRC_ID =? ";
	}

	/**
	 * Same lookup as the three-argument form but fills no map; the error message uses the row's
	 * RES_ID column.
	 */
	public IResourceAdaptor getAdaptor(CommonDAO commonDAO, String resId) throws Exception {
		ValidationHelper.validNull(resId, "Input Resources is null");
		CacheResultSet crset = null;

		IResourceAdaptor resourceAdaptor = null;

		try {
			crset = commonDAO.executeQuery(FIND_ADAPTER_QUERY_KEY, getAdapterSql(), new Object[] { resId });

			if (crset.next()) {
				resourceAdaptor = getAdaptorByType(StringHelper.evl(crset.getString("COLLECT_ID"), ""));
				if (resourceAdaptor == null) {
					String msg = "CHECK REPOSITORY OPTION OF RESOURCE ID [" + crset.getString("RES_ID") + "]";
					throw new Exception(msg);
				}
			}

			if (resourceAdaptor == null) {
				throw new VersionNotFoundException();
			}

			return resourceAdaptor;
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(crset);
		}
	}

	private String getAdapterMultiSql(String[] resIds) throws Exception {
		// The IDs are written into an IN condition on A.SRC_ID, so the query runs with no bind
		// values.
		return QueryService.getInstance().getSQL(FIND_ADAPTER_QUERY_KEY)
				+ ResIdHelper.getInConditionCommaResIds(Arrays.asList(resIds), "A.SRC_ID", true);
	}

	/**
	 * Returns one adaptor per result row, in row order. The length therefore follows the rows
	 * rather than resIds, and resources in one collect ID share the same pooled instance. No rows
	 * gives an empty array, not VersionNotFoundException.
	 */
	public IResourceAdaptor[] getAdaptors(CommonDAO commonDAO, String[] resIds, HashMap resInfoMap) throws Exception {
		ValidationHelper.validNull(resIds, "Input Resources is null");
		CacheResultSet crset = null;

		try {
			ArrayList adaptorList = new ArrayList();
			crset = commonDAO.executeQuery(FIND_ADAPTER_QUERY_KEY, getAdapterMultiSql(resIds), new Object[0]);

			while (crset.next()) {
				IResourceAdaptor resourceAdaptor = getAdaptorByType(StringHelper.evl(crset.getString("COLLECT_ID"), ""));
				if (resourceAdaptor == null) {
					String msg = "CHECK REPOSITORY OPTION OF RESOURCE ID [" + crset.getString("RES_ID") + "]";
					throw new Exception(msg);
				}
				adaptorList.add(resourceAdaptor);
				// Keys use each row's RES_ID, not the input array.
				resInfoMap.put(crset.getString("RES_ID") + "_CHANGE_REASON_CODE",
						StringHelper.evl(crset.getString("CHANGE_REASON_CODE"), ""));
				resInfoMap.put(crset.getString("RES_ID") + "_RES_PATH_NAME",
						StringHelper.evl(crset.getString("RES_PATH_NAME"), ""));
			}

			IResourceAdaptor[] resourceAdaptors = new IResourceAdaptor[adaptorList.size()];
			adaptorList.toArray(resourceAdaptors);

			return resourceAdaptors;
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(crset);
		}
	}

	/**
	 * Same as the three-argument form but fills no map.
	 */
	public IResourceAdaptor[] getAdaptors(CommonDAO commonDAO, String[] resIds) throws Exception {
		ValidationHelper.validNull(resIds, "Input Resources is null");
		CacheResultSet crset = null;

		try {
			ArrayList adaptorList = new ArrayList();
			crset = commonDAO.executeQuery(FIND_ADAPTER_QUERY_KEY, getAdapterMultiSql(resIds), new Object[0]);

			while (crset.next()) {
				IResourceAdaptor resourceAdaptor = getAdaptorByType(StringHelper.evl(crset.getString("COLLECT_ID"), ""));
				if (resourceAdaptor == null) {
					String msg = "CHECK REPOSITORY OPTION OF RESOURCE ID [" + crset.getString("RES_ID") + "]";
					throw new Exception(msg);
				}
				adaptorList.add(resourceAdaptor);
			}

			IResourceAdaptor[] resourceAdaptors = new IResourceAdaptor[adaptorList.size()];
			adaptorList.toArray(resourceAdaptors);

			return resourceAdaptors;
		} catch (Exception e) {
			throw e;
		} finally {
			DBHelper.release(crset);
		}
	}

}
