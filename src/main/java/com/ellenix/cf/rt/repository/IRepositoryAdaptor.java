package com.ellenix.cf.rt.repository;

import java.util.HashMap;
import java.util.List;

import jspeed.base.dao.CommonDAO;

/**
 * The Interface IRepositoryAdaptor.
 */
public interface IRepositoryAdaptor {
    
    /**
     * Gets the base dir.
     *
     * @param _commonDao the common dao
     * @param _input the input
     * @return the base dir
     * @throws Exception the exception
     */
    public String getBaseDir(CommonDAO _commonDao, HashMap _input) throws Exception;
    
    /**
     * Gets the master child sources.
     *
     * @param _commonDao the common dao
     * @param _repDir the rep dir
     * @param _checkCfg the check cfg
     * @return the master child sources
     * @throws Exception the exception
     */
    public List getMasterChildSources(CommonDAO _commonDao, String _repDir, String _checkCfg) throws Exception;
}
