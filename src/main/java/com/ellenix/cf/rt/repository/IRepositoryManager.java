package com.ellenix.cf.rt.repository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import jspeed.base.dao.CommonDAO;
import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.log.Logger;

/**
 * The Interface IRepositoryManager.
 */
public interface IRepositoryManager {
    
    /** The Constant RCS_ID. */
    public static final String RCS_ID = "$Id: IRepositoryManager.java,v 1.12 2018/06/22 08:59:17 jdoe Exp $";
    
    /**
     * Gets the logger.
     *
     * @return the logger
     */
    public Logger getLogger();
    
    /**
     * Find obj.
     *
     * @param _input the input
     * @return the cache result set
     * @throws Exception the exception
     */
    public CacheResultSet findObj(HashMap _input) throws Exception;
    
    /**
     * Find objs.
     *
     * @param _input the input
     * @return the cache result set
     * @throws Exception the exception
     */
    public CacheResultSet findObjs(HashMap _input) throws Exception;
    
    /**
     * Creates the repository.
     *
     * @param _input the input
     * @return the string
     * @throws Exception the exception
     */
    public String createRepository(HashMap _input) throws Exception;
    
    /**
     * Modify repository.
     *
     * @param _input the input
     * @throws Exception the exception
     */
    public void modifyRepository(HashMap _input) throws Exception;
    
    /**
     * Delete repository.
     *
     * @param _input the input
     * @throws Exception the exception
     */
    public void deleteRepository(HashMap _input) throws Exception;
    
    /**
     * Gets the repository.
     *
     * @param _input the input
     * @return the repository
     * @throws Exception the exception
     */
    public HashMap getRepository(HashMap _input) throws Exception;
    
    /**
     * Execute collect N versioning.
     *
     * @param _input the input
     * @throws Exception the exception
     */
    public void executeCollectNVersioning(HashMap _input) throws Exception;
    
    /**
     * Trans repository file.
     *
     * @param _input the input
     * @throws Exception the exception
     */
    public void transRepositoryFile(HashMap _input) throws Exception;
    
    /**
     * Creates the rep send loc.
     *
     * @param _input the input
     * @throws Exception the exception
     */
    public void createRepSendLoc(HashMap _input) throws Exception;
    
    /**
     * Modify rep send loc.
     *
     * @param _input the input
     * @throws Exception the exception
     */
    public void modifyRepSendLoc(HashMap _input) throws Exception;
    
    /**
     * Delete rep send loc.
     *
     * @param _input the input
     * @throws Exception the exception
     */
    public void deleteRepSendLoc(List<HashMap> _input) throws Exception;
    
    /**
     * Gets the rep send loc.
     *
     * @param _input the input
     * @return the rep send loc
     * @throws Exception the exception
     */
    public HashMap getRepSendLoc(HashMap _input) throws Exception;
    
    /**
     * Find rep send locs.
     *
     * @param _input the input
     * @return the cache result set
     * @throws Exception the exception
     */
    public CacheResultSet findRepSendLocs(HashMap _input) throws Exception;
    
    /**
     * Find rep send locs by inst id.
     *
     * @param _input the input
     * @return the hash map
     * @throws Exception the exception
     */
    public HashMap findRepSendLocsByInstId(HashMap _input) throws Exception;
    
    /**
     * Checks if is matched repository filter.
     *
     * @param _opDao the op dao
     * @param _input the input
     * @return true, if is matched repository filter
     * @throws Exception the exception
     */
    public boolean isMatchedRepositoryFilter(CommonDAO _opDao, HashMap _input) throws Exception;
    
    /**
     * Find all rep group list.
     *
     * @param _input the input
     * @return the list
     * @throws Exception the exception
     */
    public List findAllRepGroupList(HashMap _input) throws Exception;
    
    /**
     * Save repository group.
     *
     * @param _inHash the in hash
     * @param _infos the infos
     * @throws Exception the exception
     */
    public void saveRepositoryGroup(HashMap _inHash, ArrayList<HashMap> _infos) throws Exception;
    
    /**
     * Save gether filter map.
     *
     * @param _inHash the in hash
     * @throws Exception the exception
     */
    public void saveGetherFilterMap(HashMap _inHash) throws Exception;
    
    /**
     * Find send loc filter.
     *
     * @param _input the input
     * @return the hash map
     * @throws Exception the exception
     */
    public HashMap findSendLocFilter(HashMap _input) throws Exception;
    
    /**
     * Delet repository group.
     *
     * @param _infos the infos
     * @param _deleteMap the delete map
     * @throws Exception the exception
     */
    public void deletRepositoryGroup(ArrayList<HashMap> _infos , ArrayList<HashMap> _deleteMap ) throws Exception;
    
    /**
     * Find rep dir auth list.
     *
     * @param _input the input
     * @return the cache result set
     * @throws Exception the exception
     */
    public CacheResultSet findRepDirAuthList(HashMap _input) throws Exception;
    
    /**
     * Save rep dir auth.
     *
     * @param _inHash the in hash
     * @throws Exception the exception
     */
    public void saveRepDirAuth(HashMap _inHash) throws Exception;
    
    /**
     * Delete rep dir auth.
     *
     * @param _inHash the in hash
     * @throws Exception the exception
     */
    public void deleteRepDirAuth(HashMap _inHash) throws Exception;
    
    /**
     * Find repository collect filter.
     *
     * @param _opDao the op dao
     * @param _inHash the in hash
     * @return the common filter
     * @throws Exception the exception
     */
    public CommonFilter findRepositoryCollectFilter(CommonDAO _opDao, HashMap _inHash) throws Exception;
    
    /**
     * Checks if is matched repository filter.
     *
     * @param _opDao the op dao
     * @param _sysId the sys id
     * @param _commonFilter the common filter
     * @param _filePath the file path
     * @return true, if is matched repository filter
     * @throws Exception the exception
     */
    public boolean isMatchedRepositoryFilter(CommonDAO _opDao, String _sysId, CommonFilter _commonFilter, String _filePath) throws Exception;
    
    /**
     * Gets the repository script filter.
     *
     * @param _inputForm the input form
     * @return the repository script filter
     * @throws Exception the exception
     */
    public HashMap getRepositoryScriptFilter(HashMap _inputForm) throws Exception;
    
    /**
     * Check edit auth.
     *
     * @param _request the request
     * @param _inputForm the input form
     * @return true, if successful
     * @throws Exception the exception
     */
    public boolean checkEditAuth(HttpServletRequest _request, HashMap _inputForm) throws Exception;
}
