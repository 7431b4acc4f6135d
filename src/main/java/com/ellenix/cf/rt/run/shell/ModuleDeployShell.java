package com.ellenix.cf.rt.run.shell;

/**
 * <p>Description : ModuleDeployShell.java</p>
 *
 */
public class ModuleDeployShell extends ModuleMakeShell {
}
