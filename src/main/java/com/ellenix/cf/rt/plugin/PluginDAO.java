package com.ellenix.cf.rt.plugin;

import com.ellenix.express.server.dao.AbstractMCommonDAO;

import java.sql.Connection;

/**
 * DAO for plugin data, backed by the plugin SQL map configuration.
 *
 */
public class PluginDAO extends AbstractMCommonDAO {

    public PluginDAO() throws Exception {
    }
    
    /**
     * Uses the given connection, so work done here joins the caller's transaction.
     */
    public PluginDAO(Connection conn) throws Exception {
        super(conn);
    }

    /* (non-Javadoc)
     * @see com.ellenix.express.server.dao.AbstractMCommonDAO#getSQLMapConfigName()
     */
    @Override
    public String getSQLMapConfigName() throws Exception {
        // The SQL map file this DAO loads its statements from; the statement keys used by callers
        // must be defined in this file.
        return "sqlMapConfigPlugin.xml";
    }
    
}
