// Stand-in for the express framework's UUIDHexGenerator: 32 hex digits of a random UUID (no published source used).
package com.ellenix.express.server.dao.idgen;

import java.io.Serializable;
import java.util.UUID;

public class UUIDHexGenerator {

	public Serializable generate() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
