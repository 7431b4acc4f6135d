package com.ellenix.cf.rt.run.shell;

/**
 * <p>Description : CheckInOutShell.java</p>
 *
 */
public class CheckInOutShell extends SrcBuildShell {
}
