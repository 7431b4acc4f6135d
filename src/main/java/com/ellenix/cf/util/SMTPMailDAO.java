/*
 * Sends an HTML mail over SMTP whenever the workflow DAO's insert or update is called; delete and
 * both find methods do nothing and return 0 or null. Server, login and default sender come from
 * EMAIL code entries, while the input map supplies recipients, subject, body and optionally the
 * sender. Sender name, subject and body are all encoded as euc-kr.
 */
package com.ellenix.cf.util;

import com.ellenix.cf.process.AbstractWorkFlowDataDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import jspeed.base.jdbc.QueryHelper;
import jspeed.base.query.DBAssistant;
import jspeed.base.util.StringHelper;

public class SMTPMailDAO extends AbstractWorkFlowDataDAO {
	
	private static final String EUC_KR = "euc-kr";
	
	public SMTPMailDAO() throws Exception {
		super();
	}
	
	public SMTPMailDAO(DBAssistant dba) throws Exception {
		super(dba);
	}
	
	/**
	 * 메일 발송
	 * @param qHelper
	 * @param obj
	 * @return int
	 */
	@Override
	public int update(QueryHelper qHelper, Object obj)  throws Exception {
				
		// Expected keys are TO (a List of address strings), CHANGE_TITLE, CHANGE_REASON, and
		// optional FROM and FROM_NAME.
		HashMap  inHashMap = (HashMap) obj;

		Properties props = new Properties();

		try {
			
			String emailHost = CodeServiceUtil.findCode("EMAIL", "HOST");
			String from      = StringHelper.nvl((String)inHashMap.get("FROM"),CodeServiceUtil.findCode("EMAIL", "FROM"));
			String fromName  = StringHelper.nvl((String)inHashMap.get("FROM_NAME"),CodeServiceUtil.findCode("EMAIL", "FROM_NAME"));
			String userId    = CodeServiceUtil.findCode("EMAIL", "CONNECT_USER_ID");
			String userPwd   = CodeServiceUtil.findCode("EMAIL", "CONNECT_USER_PWD");
			
			/**
			 * 발신자명, 제목, 컨텐츠에 euc-kr 문자셋을 지정한다.
			 */
			
			if(emailHost == null || emailHost.length() == 0 || "null".equals(emailHost))  {
				// An empty host, a missing host or the literal text "null" all fall back to a
				// local mail server.
				emailHost = "localhost";	
			}
		
			props.put("mail.smtp.host", emailHost);
			props.put("mail.smtp.auth", "true");
			// Uses the JVM-wide default mail session built from these properties.
			Session session = Session.getDefaultInstance(props, null);
			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress(from,fromName,EUC_KR));

			// A missing TO entry fails here, and each element must be a String address.
			List toSendList = (List) inHashMap.get("TO");		
			int size = toSendList.size();
			
			InternetAddress address[] = new InternetAddress[size];
			
			for (int i = 0 ; i < size ; i++ ){
				address[i] = new InternetAddress((String) toSendList.get(i));
			}
			
			message.setRecipients(Message.RecipientType.TO, address);
			message.setSubject(StringHelper.evl(inHashMap.get("CHANGE_TITLE"),""),EUC_KR);
		
			message.setContent(StringHelper.evl(inHashMap.get("CHANGE_REASON"),""), "text/html; charset=euc-kr");

			Transport transport = session.getTransport("smtp");
			// The connection gets the host and credentials passed explicitly rather than relying
			// on session properties alone.
			transport.connect(emailHost, userId, userPwd);
			transport.sendMessage(message, message.getAllRecipients()) ;
			transport.close();

			// Always 0 on success; a failure surfaces only as the rethrown exception.
			return 0;
		} catch (Exception ignore) {
			throw ignore;
		}
	}
	
	/**
	 * @param qHelper
	 * @param obj
	 * @return
	 * @throws Exception
	 */
	@Override
	public int delete(QueryHelper qHelper, Object obj) throws Exception {
		return 0;
	}
	
	/**
	 * @param qHelper
	 * @param obj
	 * @return
	 * @throws Exception
	 */
	@Override
	public Object findByPrimaryKey(QueryHelper qHelper, Object obj) throws Exception {
		return null;
	}
	
	/**
	 * insert : 메일 발송
	 * @param qHelper
	 * @param obj
	 * @return int
	 */
	@Override
	public int insert(QueryHelper qHelper, Object obj)  throws Exception {
		// Insert and update are the same send operation.
		return update(qHelper,obj);
	}
	
	/**
	 * @param qHelper
	 * @param obj
	 * @return Object
	 */	
	@Override
	public Object findByCondition(QueryHelper qHelper, Object obj)  throws Exception {
		return null;
	}
	
	
}
