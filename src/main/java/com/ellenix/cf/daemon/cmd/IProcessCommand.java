package com.ellenix.cf.daemon.cmd;

import java.io.ObjectOutputStream;

/**
 * Handler that processes a remote command and returns the result command.
 */
public interface IProcessCommand {

    /**
     * @return com.ellenix.cf.daemon.cmd.BaseCommand
     * @param cmd com.ellenix.cf.daemon.cmd.BaseCommand
     */
    BaseCommand processCommand(BaseCommand cmd);

    /**
     * @param oos ObjectOutputStream
     */
    BaseCommand processCommand(BaseCommand cmd, ObjectOutputStream oos);
}
