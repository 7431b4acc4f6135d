// Stand-in for the jspeed framework's WSParam: only used as a parameter type, so it has no members (no published source used).
package jspeed.websvc;

public class WSParam {
}
