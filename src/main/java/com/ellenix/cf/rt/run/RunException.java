/*
 * Checked exception whose only content is the message given to its constructor.
 */
package com.ellenix.cf.rt.run;

public class RunException extends Exception {
    public RunException(String jobGroup) {
        super(jobGroup);
    }
}
