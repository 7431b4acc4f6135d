package com.ellenix.cf.rt.run;

public class RealBuildDRDeployRun extends RealBuildDeployRun
{
    /**
     * Skipped on purpose in this run type; every other step stays as in RealBuildDeployRun.
     */
    protected void copySource() throws Exception
    {
        // source copy is skipped
    }
}
