/*
 * Stores command contents in a table keyed by id, so a command written by one process can be read
 * by another sharing the database. insert serializes the object with Java serialization and stamps
 * it with a yyyyMMddHHmmss time; select deserializes it back and then deletes the row;
 * deleteGarbage clears rows by that timestamp.
 */
package com.ellenix.cf.rt.netcmd;

import com.ellenix.cf.rt.common.CFCommonDAO;
import com.ellenix.cf.util.ExceptionHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;

import jspeed.base.util.DateHelper;

public class NetCommandDAO extends CFCommonDAO {

	public NetCommandDAO() throws Exception {
		super();
	}

	public int insert(String id, Object contentObj) throws Exception {
		ByteArrayOutputStream buf = null;
		
		try {
			buf = new ByteArrayOutputStream();
			Object[] param = new Object[3];
			param[0] = id;

			// contentObj and everything it references must be Serializable, or writeObject throws
			// and the exception reaches the caller before any row is inserted.
			ObjectOutputStream oos = new ObjectOutputStream(buf);
			oos.writeObject(contentObj);
			param[1] = buf.toByteArray();
			param[2] = DateHelper.currentTime("yyyyMMddHHmmss");

			return executeUpdate("com.ellenix.cf.rt.netcmd.NetCommandDAO.insert",
					param);
		}catch (Exception e) {
			throw e;
		}finally{
			if( buf != null ) try{ buf.close(); }catch(Exception e){}
		}
		
	}

	public int delete(String id) throws Exception {
		Object[] param = new Object[1];
		param[0] = id;

		return executeUpdate("com.ellenix.cf.rt.netcmd.NetCommandDAO.delete",
				param);

	}

	public int deleteGarbage() throws Exception {
		Object[] param = new Object[1];
		// Cutoff is the current time minus five minutes, in the same yyyyMMddHHmmss form as the
		// insert timestamp; a run at 14:07:30 passes a value ending in 140230.
		param[0] = DateHelper.format(DateHelper.addMinute(new Date(), -5),
				"yyyyMMddHHmmss");

		return executeUpdate(
				"com.ellenix.cf.rt.netcmd.NetCommandDAO.deleteGarbage", param);

	}

	public HashMap select(String id) throws Exception {
		ByteArrayInputStream bais = null;
		try {
			Object[] param = new Object[1];
			param[0] = id;

			ResultSet rs = executeRepeatQuery(
					"com.ellenix.cf.rt.netcmd.NetCommandDAO.select", param, 1);

			// A missing id yields null, yet the finally block below still issues the delete.
			if (!rs.next()) {
				return null;
			}

			bais = new ByteArrayInputStream(rs.getBytes("CONTENT"));
			ObjectInputStream ois = new ObjectInputStream(bais);
			Object content = ois.readObject();
			
			return (HashMap)content;
		}catch(Exception e) {
			throw e;
		}finally{
			if( bais != null ) try{ bais.close(); }catch(Exception e){}
			// Runs on every exit path, including a missing row or a failed deserialization; a
			// delete error only goes to ExceptionHandler, so it never replaces the method's own
			// result or exception.
			try{ delete(id); } catch (Exception ee) { ExceptionHandler.handleException(ee); }
		}
		

	}

}
