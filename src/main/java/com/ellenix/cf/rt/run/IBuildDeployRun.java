/*
 * Contract for a deploy run started with an instance, deploy, user and system type, which can also
 * be cancelled.
 */
package com.ellenix.cf.rt.run;

import java.math.BigDecimal;

public interface IBuildDeployRun {

	void execute(BigDecimal instId, BigDecimal deployId, BigDecimal userId, String sysType) throws Exception;

	void cancel();

}
