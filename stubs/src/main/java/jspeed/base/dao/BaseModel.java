// Stand-in for the jspeed framework's BaseModel: the superclass of the project's value models (no published source used).
package jspeed.base.dao;

/**
 * Superclass of models such as the schedule model (which declares a serialVersionUID "for serialize").
 */
public class BaseModel implements java.io.Serializable {

	public BaseModel() {
	}
}
