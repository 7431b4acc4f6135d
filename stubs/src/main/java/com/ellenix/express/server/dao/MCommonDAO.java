// Stand-in for the express framework's MCommonDAO: AbstractMCommonDAO on the default SQL-map config (no published source used).
package com.ellenix.express.server.dao;

import java.sql.Connection;

public class MCommonDAO extends AbstractMCommonDAO {

	public MCommonDAO() {
		super();
	}

	/** Joins the caller's connection and transaction. */
	public MCommonDAO(Connection conn) {
		super(conn);
	}

	public String getSQLMapConfigName() throws Exception {
		return SQLMapHandler.DEFAULT_CONFIG;
	}
}
