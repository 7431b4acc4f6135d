// Stand-in for the express framework's db.CommonDAO: the jspeed CommonDAO under the express package (no published source used).
package com.ellenix.express.server.db;

import jspeed.base.query.DBAssistant;

public class CommonDAO extends jspeed.base.dao.CommonDAO {

	public CommonDAO() {
		super();
	}

	/** Shares the DBAssistant's connection and transaction. */
	public CommonDAO(DBAssistant dba) {
		super(dba);
	}
}
