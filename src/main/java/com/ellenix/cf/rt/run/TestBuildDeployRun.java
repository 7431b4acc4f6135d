/*
 * Another stage build-deploy run that adds nothing to StageBuildDeployRun's behaviour.
 */
package com.ellenix.cf.rt.run;

public class TestBuildDeployRun extends StageBuildDeployRun
{
}
