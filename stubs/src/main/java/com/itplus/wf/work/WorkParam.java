// Stand-in for the workflow engine's WorkParam: only named as a parameter type by the project (no published source used).
package com.itplus.wf.work;

/** Parameters of a work step handed to portal interfaces; the project reads none of its members. */
public class WorkParam {
}
