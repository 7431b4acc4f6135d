/*
 * Stage build-deploy run with no overrides; it behaves exactly like StageBuildDeployRun.
 */
package com.ellenix.cf.rt.run;

public class PreStageBuildDeployRun extends StageBuildDeployRun
{
}
