/*
 * Agent connector variant that reads the result as a single serialized BaseCommand from the object
 * stream, without writing to the file stream.
 */
package com.ellenix.cf.rt.connect.impl;

import com.ellenix.cf.daemon.cmd.BaseCommand;

import java.io.FileOutputStream;
import java.io.ObjectInputStream;

public class ManagerConnector extends AgentConnector {

	protected BaseCommand getResultCommand(FileOutputStream fileOut,ObjectInputStream dataIn) throws Exception{
		BaseCommand cmd = (BaseCommand)dataIn.readObject();
		return cmd;
	}
}
