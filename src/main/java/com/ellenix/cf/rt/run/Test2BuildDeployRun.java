/*
 * Stage build-deploy run with no overrides; it behaves just like StageBuildDeployRun.
 */
package com.ellenix.cf.rt.run;

public class Test2BuildDeployRun extends StageBuildDeployRun
{
}
