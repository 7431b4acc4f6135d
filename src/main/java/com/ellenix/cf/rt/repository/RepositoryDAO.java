package com.ellenix.cf.rt.repository;

import com.ellenix.cf.rt.common.AbstractCFCommonDAO;

import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.query.DBAssistant;
import jspeed.base.query.QueryService;
import jspeed.base.util.StringHelper;

/**
 * The Class RepositoryDAO.
 */
public class RepositoryDAO extends AbstractCFCommonDAO {

    /** The Constant RCS_ID. */
    public static final String RCS_ID = "$Id: RepositoryDAO.java,v 1.16 2019/02/28 01:13:32 rroe Exp $";

    /**
     * Instantiates a new repository DAO.
     *
     * @throws Exception the exception
     */
    public RepositoryDAO() throws Exception {
        super();
    }

    /**
     * Instantiates a new repository DAO.
     *
     * @param _dba the dba
     * @throws Exception the exception
     */
    public RepositoryDAO(DBAssistant _dba) throws Exception {
        super(_dba);
    }

        /**
         * Find obj.
         *
         * @param _input the input
         * @return the cache result set
         * @throws Exception the exception
         */
        @Override
        public CacheResultSet findObj(HashMap _input) throws Exception {
            return executeQuery("cf.repository.RepositoryDAO.findObj", _input);
        }
        
        /**
         * Find collect map.
         *
         * @param _input the input
         * @return the cache result set
         * @throws Exception the exception
         */
        public CacheResultSet findCollectMap(HashMap _input) throws Exception {
        
            // The SQL is built from the input first, then run with the same input as bind values.
            return executeQuery("cf.repository.RepositoryDAO.findCollectMap", QueryService.getInstance().getSQL("cf.repository.RepositoryDAO.findCollectMap", _input), _input);
        
        }
        
        /**
         * Find collect biz map.
         *
         * @param _input the input
         * @return the cache result set
         * @throws Exception the exception
         */
        public CacheResultSet findCollectBizMap(HashMap _input) throws Exception {
        
            return executeQuery("cf.repository.RepositoryDAO.findCollectBizMap", _input);
        
        }
        
        /**
         * Find collect artifact map.
         *
         * @param _input the input
         * @return the cache result set
         * @throws Exception the exception
         */
        public CacheResultSet findCollectArtifactMap(HashMap _input) throws Exception {
        
            return executeQuery("cf.repository.RepositoryDAO.findCollectArtifactMap", _input);
        
        }
        
        /**
         * Find collect filter.
         *
         * @param _input the input
         * @return the cache result set
         * @throws Exception the exception
         */
        public CacheResultSet findCollectFilter(HashMap _input) throws Exception {
        
            // Like findCollectMap, the template is filled from the input before execution.
            return executeQuery("cf.repository.RepositoryDAO.findCollectFilter", QueryService.getInstance().getSQL("cf.repository.RepositoryDAO.findCollectFilter", _input), _input);
        
        }
        
        /**
         * Find repository collect filter.
         *
         * @param _input the input
         * @return the cache result set
         * @throws Exception the exception
         */
        public CacheResultSet findRepositoryCollectFilter(HashMap _input) throws Exception {
            // The query id is spelled "Repsitory" and must match the key in the query file
            // exactly.
            return executeQuery("cf.repository.RepositoryDAO.findRepsitoryCollectFilter", _input);
        }

        /**
         * Find collect filter by cm collect id.
         *
         * @param _input the input
         * @return the cache result set
         * @throws Exception the exception
         */
        public CacheResultSet findCollectFilterByCmCollectId(HashMap _input) throws Exception {
        
            return executeQuery("cf.repository.RepositoryDAO.findCollectFilterByCmCollectId", _input);
        
        }
        
    /**
     * Find objs.
     *
     * @param _input the input
     * @return the cache result set
     * @throws Exception the exception
     */
    @Override
    public CacheResultSet findObjs(HashMap _input) throws Exception {
        HashMap paramHash = new HashMap();
        // REP_GROUP_ID takes precedence over BIZ_ID; both values are cast to String, so a
        // non-String value throws ClassCastException.
        if (!StringHelper.isNull((String)_input.get("REP_GROUP_ID"))){
            paramHash.put("WHERE1", "AND A.COLLECT_ID IN (SELECT COLLECT_ID FROM CF_COLLECT_INFO_GROUP_MAP WHERE GROUP_ID="+toNumericId(_input.get("REP_GROUP_ID"))+")");
        }else if (!StringHelper.isNull((String)_input.get("BIZ_ID"))){
        
            // BIZ_KIND "1" filters on the row's own BIZ_ID, while "2" matches through the biz map
            // table; any other kind leaves WHERE1 unset.
            if ("1".equals((String)_input.get("BIZ_KIND")))    {
                paramHash.put("WHERE1", "AND A.BIZ_ID = "+toNumericId(_input.get("BIZ_ID")));
            }else if ("2".equals((String)_input.get("BIZ_KIND")) ){
                paramHash.put("WHERE1", "AND A.COLLECT_ID IN (SELECT COLLECT_ID FROM CF_COLLECT_INFO_BIZ_MAP WHERE BIZ_ID="+toNumericId(_input.get("BIZ_ID"))+")");
            }
        
        }else {
            paramHash.put("WHERE1", "");
        }
        // WHERE1 is spliced into the SQL template from paramHash, while the bind values still come
        // from _input.
        return executeQuery("cf.repository.RepositoryDAO.findObjs", QueryService.getInstance().getSQL("cf.repository.RepositoryDAO.findObjs", paramHash), _input);
    }

    /**
     * Parses an id that is written into the SQL text, so only a number can get there.
     *
     * @param _value the id value
     * @return the numeric id
     */
    private static long toNumericId(Object _value) {
        // Only a parsable long reaches the SQL text; a value such as "12 OR 1=1" or null throws
        // NumberFormatException before the query is built, and surrounding whitespace is trimmed,
        // e.g. " 42 " gives 42.
        return Long.parseLong(String.valueOf(_value).trim());
    }

    /**
     * Insert.
     *
     * @param _input the input
     * @return the int
     * @throws Exception the exception
     */
    @Override
    public int insert(HashMap _input) throws Exception {
        return executeUpdate("cf.repository.RepositoryDAO.insert",_input);
    }

        /**
         * Update.
         *
         * @param _input the input
         * @return the int
         * @throws Exception the exception
         */
        @Override
        public int update(HashMap _input) throws Exception {
            return executeUpdate("cf.repository.RepositoryDAO.update",_input);
        }

        /**
         * Delete.
         *
         * @param _input the input
         * @return the int
         * @throws Exception the exception
         */
        @Override
        public int delete(HashMap _input) throws Exception {
            return executeUpdate("cf.repository.RepositoryDAO.delete",_input);
        }
        
        /**
         * Insert biz map.
         *
         * @param _input the input
         * @return the int
         * @throws Exception the exception
         */
        public int insertBizMap(HashMap _input) throws Exception {
            return executeUpdate("cf.repository.RepositoryDAO.insertBizMap",_input);
        }
        
        /**
         * Insert artifact map.
         *
         * @param _input the input
         * @return the int
         * @throws Exception the exception
         */
        public int insertArtifactMap(HashMap _input) throws Exception {
            return executeUpdate("cf.repository.RepositoryDAO.insertArtifactMap",_input);
        }
        
        /**
         * Delete biz map.
         *
         * @param _input the input
         * @return the int
         * @throws Exception the exception
         */
        public int deleteBizMap(HashMap _input) throws Exception {
            return executeUpdate("cf.repository.RepositoryDAO.deleteBizMap",_input);
        }
        
        /**
         * Delete artifact map.
         *
         * @param _input the input
         * @return the int
         * @throws Exception the exception
         */
        public int deleteArtifactMap(HashMap _input) throws Exception {
            return executeUpdate("cf.repository.RepositoryDAO.deleteArtifactMap",_input);
        }

        /**
         * Insert collect map.
         *
         * @param _input the input
         * @return the int
         * @throws Exception the exception
         */
        public int insertCollectMap(HashMap _input) throws Exception {
            return executeUpdate("cf.repository.RepositoryDAO.insertCollectMap",_input);
        }
        
        /**
         * Insert collect filter.
         *
         * @param _input the input
         * @return the int
         * @throws Exception the exception
         */
        public int insertCollectFilter(HashMap _input) throws Exception {
            return executeUpdate("cf.repository.RepositoryDAO.insertCollectFilter",_input);
        }

        /**
         * Delete collect filter.
         *
         * @param _input the input
         * @return the int
         * @throws Exception the exception
         */
        public int deleteCollectFilter(HashMap _input) throws Exception {
            return executeUpdate("cf.repository.RepositoryDAO.deleteCollectFilter",_input);
        }
        
        /**
         * Delete collect filter only.
         *
         * @param _input the input
         * @return the int
         * @throws Exception the exception
         */
        public int deleteCollectFilterOnly(HashMap _input) throws Exception {
            return executeUpdate("cf.repository.RepositoryDAO.deleteCollectFilterOnly",_input);
        }
        
        /**
         * Delete collect map.
         *
         * @param _input the input
         * @return the int
         * @throws Exception the exception
         */
        public int deleteCollectMap(HashMap _input) throws Exception {
            return executeUpdate("cf.repository.RepositoryDAO.deleteCollectMap",_input);
        }

        /**
         * Update collect info.
         *
         * @param _input the input
         * @return the int
         * @throws Exception the exception
         */
        public int updateCollectInfo(HashMap _input) throws Exception {
            return executeUpdate("cf.repository.RepositoryDAO.updateCollectInfo",_input);
        }
        
        /**
         * Update collect info upd dt.
         *
         * @param _input the input
         * @return the int
         * @throws Exception the exception
         */
        public int updateCollectInfoUpdDt(HashMap _input) throws Exception {
            return executeUpdate("cf.repository.RepositoryDAO.updateCollectInfoUpdDt",_input);
        }
        
        /**
         * Update collect option.
         *
         * @param _input the input
         * @return the int
         * @throws Exception the exception
         */
        public int updateCollectOption(HashMap _input) throws Exception {
            return executeUpdate("cf.repository.RepositoryDAO.updateCollectOption",_input);
        }
        
        /**
         * Update main biz id.
         *
         * @param _input the input
         * @return the int
         * @throws Exception the exception
         */
        public int updateMainBizId(HashMap _input) throws Exception {
            return executeUpdate("cf.repository.RepositoryDAO.updateMainBizId",_input);
        }
        
        /**
         * Update collect result.
         *
         * @param _input the input
         * @return the int
         * @throws Exception the exception
         */
        public int updateCollectResult(HashMap _input) throws Exception {
            return executeUpdate("cf.repository.RepositoryDAO.updateCollectResult",_input);
        }

        /**
         * Find resources.
         *
         * @param _input the input
         * @return the cache result set
         * @throws Exception the exception
         */
        public CacheResultSet findResources(HashMap _input) throws Exception {
            return executeQuery("cf.repository.RepositoryDAO.findResources", _input);
        }
        
        /**
         * Find not versioning resources.
         *
         * @param _input the input
         * @return the cache result set
         * @throws Exception the exception
         */
        public CacheResultSet findNotVersioningResources(HashMap _input) throws Exception {
            return executeQuery("cf.repository.RepositoryDAO.findNotVersioningResources", _input);
        }

        /**
         * Insert rep send loc.
         *
         * @param _input the input
         * @return the int
         * @throws Exception the exception
         */
        public int insertRepSendLoc(HashMap _input) throws Exception {
            return executeUpdate("cf.repository.RepositoryDAO.insertRepSendLoc",_input);
        }
        
        /**
         * Update rep send loc.
         *
         * @param _input the input
         * @return the int
         * @throws Exception the exception
         */
        public int updateRepSendLoc(HashMap _input) throws Exception {
            return executeUpdate("cf.repository.RepositoryDAO.updateRepSendLoc",_input);
        }
        
        /**
         * Delete rep send loc.
         *
         * @param _input the input
         * @return the int
         * @throws Exception the exception
         */
        public int deleteRepSendLoc(HashMap _input) throws Exception {
            return executeUpdate("cf.repository.RepositoryDAO.deleteRepSendLoc",_input);
        }
        
        /**
         * Find rep send locs.
         *
         * @param _input the input
         * @return the cache result set
         * @throws Exception the exception
         */
        public CacheResultSet findRepSendLocs(HashMap _input) throws Exception {
            return executeQuery("cf.repository.RepositoryDAO.findRepSendLocs", _input);
        }
        
        /**
         * Find rep send loc.
         *
         * @param _input the input
         * @return the cache result set
         * @throws Exception the exception
         */
        public CacheResultSet findRepSendLoc(HashMap _input) throws Exception {
            return executeQuery("cf.repository.RepositoryDAO.findRepSendLoc", _input);
        }
        
        /**
         * Find rep send loc filter.
         *
         * @param _input the input
         * @return the cache result set
         * @throws Exception the exception
         */
        public CacheResultSet findRepSendLocFilter(HashMap _input) throws Exception {
            return executeQuery("cf.repository.RepositoryDAO.findRepSendLocFilter", _input);
        }
        
        /**
         * Insert rep send loc filter.
         *
         * @param _input the input
         * @return the int
         * @throws Exception the exception
         */
        public int insertRepSendLocFilter(HashMap _input) throws Exception {
            return executeUpdate("cf.repository.RepositoryDAO.insertRepSendLocFilter",_input);
        }
        
        /**
         * Delete rep send loc filter.
         *
         * @param _input the input
         * @return the int
         * @throws Exception the exception
         */
        public int deleteRepSendLocFilter(HashMap _input) throws Exception {
            return executeUpdate("cf.repository.RepositoryDAO.deleteRepSendLocFilter",_input);
        }
        
        /**
         * Delete ext info by collect id.
         *
         * @param _inputForm the input form
         * @return the int
         * @throws Exception the exception
         */
        public int deleteExtInfoByCollectId (HashMap _inputForm)throws Exception {
            // The project names are read before the mapping rows are deleted, because the mapping
            // delete may remove the rows this select depends on.
            CacheResultSet crs = executeQuery("cf.repository.RepositoryDAO.selectPjtNameForDelete",_inputForm) ;
            int cnt =0;
            
            // Project rows are deleted only when at least one mapping row was removed, and the
            // returned count adds both deletes, e.g. 2 mappings and 3 projects give 5.
            if((cnt = executeUpdate("cf.repository.RepositoryDAO.deletePjtMappingInfoByCollectId", _inputForm)) > 0){
                while(crs.next()){
                    // This statement binds its value by position, so it takes a one-element array
                    // instead of the input map.
                    cnt += executeUpdate("cf.repository.RepositoryDAO.deletePjtInfoByCollectId",new Object[]{crs.getString("PJT_NAME")});
                }
            }
            
            return cnt;
        }
        
		/**
		 * Insert repository group.
		 *
		 * @param _inputForm the input form
		 * @return the int
		 * @throws Exception the exception
		 */
		public int insertRepositoryGroup(HashMap _inputForm) throws Exception {
			return executeUpdate("cf.repository.RepositoryDAO.insertRepositoryGroup",_inputForm);
		}
		
		/**
		 * Insert repository group map.
		 *
		 * @param _inputForm the input form
		 * @return the int
		 * @throws Exception the exception
		 */
		public int insertRepositoryGroupMap(HashMap _inputForm) throws Exception {
			return executeUpdate("cf.repository.RepositoryDAO.insertRepositoryGroupMap",_inputForm);
		}
		
		/**
		 * Delete repository group.
		 *
		 * @param _inputForm the input form
		 * @return the int
		 * @throws Exception the exception
		 */
		public int deleteRepositoryGroup(HashMap _inputForm) throws Exception {
			// The group's map rows are removed before the group itself; only the group delete
			// count is returned.
			executeUpdate("cf.repository.RepositoryDAO.deleteRepositoryGroupMapAll",_inputForm);
			return executeUpdate("cf.repository.RepositoryDAO.deleteRepositoryGroup",_inputForm);
		}
		
		/**
		 * Delete repository group map.
		 *
		 * @param _inputForm the input form
		 * @return the int
		 * @throws Exception the exception
		 */
		public int deleteRepositoryGroupMap(HashMap _inputForm) throws Exception {
			return executeUpdate("cf.repository.RepositoryDAO.deleteRepositoryGroupMap",_inputForm);
		}
		
		/**
		 * Find rep dir auth objs.
		 *
		 * @param _inputForm the input form
		 * @return the cache result set
		 * @throws Exception the exception
		 */
		public CacheResultSet findRepDirAuthObjs (HashMap _inputForm) throws Exception {
			return executeQuery("cf.repository.RepositoryDAO.findRepDirAuthObjs",_inputForm);
		}
		
		/**
		 * Insert rep dir auth objs.
		 *
		 * @param _inputForm the input form
		 * @return the int
		 * @throws Exception the exception
		 */
		public int insertRepDirAuthObjs (HashMap _inputForm) throws Exception {
			return executeUpdate("cf.repository.RepositoryDAO.insertRepDirAuthObj",_inputForm);
		}
		
		/**
		 * Delete rep dir auth objs.
		 *
		 * @param _inputForm the input form
		 * @return the int
		 * @throws Exception the exception
		 */
		public int deleteRepDirAuthObjs (HashMap _inputForm) throws Exception {
			return executeUpdate("cf.repository.RepositoryDAO.deleteRepDirAuthObj",_inputForm);
		}
		
		/**
		 * Find repository script filter by script ids.
		 *
		 * @param _inputForm the input form
		 * @return the cache result set
		 * @throws Exception the exception
		 */
		public CacheResultSet findRepositoryScriptFilterByScriptIds(HashMap _inputForm) throws Exception {
			// The script ids in the input shape the SQL text, so the template is resolved per
			// call.
			return executeQuery("cf.repository.RepositoryDAO.findRepositoryScriptFilterByScriptIds", QueryService.getInstance().getSQL("cf.repository.RepositoryDAO.findRepositoryScriptFilterByScriptIds", _inputForm), _inputForm);
		}
		
		/**
		 * Find collect family.
		 *
		 * @param _inputForm the input form
		 * @return the cache result set
		 * @throws Exception the exception
		 */
		public CacheResultSet findCollectFamily(HashMap _inputForm) throws Exception {
			return executeQuery("cf.repository.RepositoryDAO.findCollectFamily", _inputForm);
		}
		
}
