package com.ellenix.cf.process;

import jspeed.base.jdbc.QueryHelper;

/**
 * Contract for a row object that WorkFlowDataController drives through a shared QueryHelper;
 * getData supplies the obj argument for insert, update and delete.
 */
public interface IWorkFlowData {
	/**
	 * Primary Key 값이 일치하는 단건의 데이터를 조회한다.
	 * @param qHelper qHelper
	 * @param obj obj
	 * @return result cacheResultSet
	 * @throws Exception Exception
	 */

	public Object findByPrimaryKey(QueryHelper qHelper, Object obj) throws Exception;

	/**
	 * 검색조건에 해당하는 데이터를 조회한다.
	 * @param qHelper qHelper
	 * @param obj obj
	 * @return resultSet cacheResultSet
	 * @throws Exception Exception
	 */

	public Object findByCondition(QueryHelper qHelper, Object obj) throws Exception;

	/**
	 * 데이터를 입력한다.
	 * @param qHelper qHelper
	 * @param obj obj
	 * @return count int
	 * @throws Exception Exception
	 */

	public int insert(QueryHelper qHelper, Object obj) throws Exception;

	/**
	 * 데이터를 수정한다.
	 * @param qHelper qHelper
	 * @param obj obj
	 * @return count int
	 * @throws Exception Exception
	 */

	public int update(QueryHelper qHelper, Object obj) throws Exception;

	/**
	 * 데이터를 삭제한다.
	 * @param qHelper qHelper
	 * @param obj obj
	 * @return count int
	 * @throws Exception Exception
	 */

	public int delete(QueryHelper qHelper, Object obj) throws Exception;

	/**
	 * setter함수
	 *
	 * @param obj obj
	 * @throws Exception 예외
	 */
	public void setData(Object obj) throws Exception;

	/**
	 * getter함수
	 *
	 * @return obj Object
	 * @throws Exception 예외
	 */
	public Object getData() throws Exception;
}
