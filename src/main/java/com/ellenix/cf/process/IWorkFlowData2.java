package com.ellenix.cf.process;

import com.ellenix.express.server.dao.MCommonDAO;

/**
 * Same contract as IWorkFlowData, except that the operations receive an MCommonDAO, so
 * WorkFlowDataController2 can run every item on one DAO.
 */
public interface IWorkFlowData2 {
	/**
	 * Primary Key 값이 일치하는 단건의 데이터를 조회한다.
	 *
	 * @param dba dba
	 * @param obj obj
	 * @return result cacheResultSet
	 * @throws Exception Exception
	 */
	public Object findByPrimaryKey(MCommonDAO dba, Object obj) throws Exception;

	/**
	 * 검색조건에 해당하는 데이터를 조회한다.
	 *
	 * @param dba dba
	 * @param obj obj
	 * @return resultSet cacheResultSet
	 * @throws Exception Exception
	 */
	public Object findByCondition(MCommonDAO dba, Object obj) throws Exception;

	/**
	 * 데이터를 입력한다.
	 *
	 * @param dba dba
	 * @param obj obj
	 * @return count int
	 * @throws Exception Exception
	 */
	public int insert(MCommonDAO dba, Object obj) throws Exception;

	/**
	 * 데이터를 수정한다.
	 *
	 * @param dba dba
	 * @param obj obj
	 * @return count int
	 * @throws Exception Exception
	 */
	public int update(MCommonDAO dba, Object obj) throws Exception;

	/**
	 * 데이터를 삭제한다.
	 *
	 * @param dba dba
	 * @param obj obj
	 * @return count int
	 * @throws Exception Exception
	 */
	public int delete(MCommonDAO dba, Object obj) throws Exception;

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
