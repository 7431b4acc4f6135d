package com.ellenix.cf.rt.repository;

import jspeed.base.dao.CommonDAO;

/**
 * The Interface IFilterAdaptor.
 */
public interface IFilterAdaptor {
    
    /**
     * Checks if is matched.
     *
     * @param _commonDao the common dao
     * @param _repDir the rep dir
     * @param _filePath the file path
     * @return true, if is matched
     * @throws Exception the exception
     */
    public boolean isMatched(CommonDAO _commonDao, String _repDir, String _filePath) throws Exception;
}
