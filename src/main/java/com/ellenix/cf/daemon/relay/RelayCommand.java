/*
 * A command type with no behaviour of its own: constructors optionally set the command code and
 * process does nothing.
 */
package com.ellenix.cf.daemon.relay;

import com.ellenix.cf.daemon.cmd.AbstractBaseCommand;

/**
 * Agent를 거쳐 Remote와 통신할때 사용되는 Command Class
 */
public class RelayCommand extends AbstractBaseCommand {
    private static final long serialVersionUID = 20120208164931L;

	public RelayCommand() {
    }

    public RelayCommand(int cmd) {
        setCommand(cmd);
    }

    public void process() {
    }

}
