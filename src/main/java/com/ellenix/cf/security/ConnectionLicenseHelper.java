/*
 * Checks whether a connection is allowed by a signed license read from ConnectionLicense.xml,
 * which sits beside the directory named by the jspeed.config.home argument. The license is loaded
 * in the static initializer. It is loaded again when reload is called, or when
 * checkConnectionLicense sees that the file's modification time differs from the recorded one.
 * setConnectionLicense verifies the signature, then copies each license element into shared static
 * fields under the class lock; in count mode it also refills the allowed agent IP list from recent
 * connections. checkConnectionLicense runs the signature, host IP, expiry and mode checks in turn,
 * skipping later checks after the first failure, and throws an Exception carrying the localized
 * messages.
 */
package com.ellenix.cf.security;

import com.ellenix.cf.rt.connect.ConnectManager;
import com.ellenix.cf.util.CFOptionHelper;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.ICFConstants;
import com.ellenix.express.server.helper.MessageHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jspeed.base.internal.ServiceFacade;
import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.log.LogService;
import jspeed.base.util.Base64;
import jspeed.base.util.DateHelper;
import jspeed.base.util.StringHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class ConnectionLicenseHelper 
{
	public static final String RCS_ID = "$Id: AuditJob2.java,v 1.6 2017/12/05 00:43:31 devuser Exp $";
	/*
	<jspeed_connection_license>
		<ip>any</ip>
		<check_mode>count</check_mode>
		<connection_count>100</connection_count>
		<connection_ip_list>
			<connection_ip>203.0.113.1</connection_ip>			
		</connection_ip_list>
		<expired>never</expired>
		<key>base64</key>
 	</jspeed_connection_license>
	 	
	<check_mode>	ip or count									
	<connection_count>   Count when checking "count"
	<connection_ip_list> ip list when checking "ip" 
	*/	
	private static boolean m_VerifyKey = false;

	/**
	 * The license file path is this text up to its last "config", plus ConnectionLicense.xml; for
	 * example, /app/config/ gives /app/ConnectionLicense.xml.
	 */
	private static String m_configHome  = null;
	/**
	 * Raw text of the ip element: "any" in any letter case allows every host, and otherwise
	 * checkIP searches this text for a host address.
	 */
	private static String m_IP          = null;
	/**
	 * Selects the branch checkConnectionLicense runs after the common checks: "count" or "ip".
	 */
	private static String m_CheckMode   = null;
	/**
	 * The connection limit is kept as text and parsed with Integer.parseInt at each use, so
	 * non-numeric text makes the count checks throw NumberFormatException.
	 */
	private static String m_ConCount    = null;
	/**
	 * Either "never" in any letter case or a yyyy-MM-dd date.
	 */
	private static String m_Expired     = null;
	private static String m_Licensekey  = null;
	
	/**
	 * Holds the connection_ip entries in ip mode; in count mode they are replaced by the most
	 * recent distinct connection IPs. It is a synchronized list because checkConnectionIp reads it
	 * without the class lock.
	 */
	private static List m_AgentIPList = Collections.synchronizedList(new ArrayList());
	
	/**
	 * File modification time at the last successful load, compared on each check to decide whether
	 * to reparse.
	 */
	private static long m_LastedModified = 0;
	
	static{
		// Failures are only logged, so class loading still succeeds, and the license stays marked
		// unverified.
		try{
	    	m_configHome = ServiceFacade.getInstance().getArgument("jspeed.config.home");
	    	setConnectionLicense(getLicenseDocument());
	    } catch (Exception local) {
	    	LogService.getInstance().getLogger().println(1, ConnectionLicenseHelper.class, "#################################################", local);
			LogService.getInstance().getLogger().println(1, ConnectionLicenseHelper.class, "!! CAN'T READ CONNECTION LICENSE ERROR.." + local.getMessage(), local);
	    	LogService.getInstance().getLogger().println(1, ConnectionLicenseHelper.class, "#################################################", local);
	    }
	}		
	
	/**
	 * If parsing fails, the error goes to ExceptionHandler and setConnectionLicense is never
	 * reached, so the previous license values stay in place.
	 */
	public static void reload(){
		try
	    {
			setConnectionLicense(getLicenseDocument());
	    } 
		catch(Exception local){
	    	ExceptionHandler.handleException(local);	    			    	
	    }		
	}
	private static void setConnectionLicense(Document aDoc) throws Exception
    {
		// The same lock is taken by loadConnectionIP, so a refill of the IP list cannot interleave
		// with a full reload.
		synchronized(ConnectionLicenseHelper.class) {
			// Every field is cleared first, so an element missing from the new file does not keep
			// its old value.
			m_IP = null;
			m_CheckMode = null;
			m_ConCount = null;
			m_Expired  = null;
			
			m_Licensekey = null;
			m_AgentIPList.clear();
			// The license is marked invalid before verifyKey runs, so if verification throws, it
			// stays invalid and the exception propagates to the caller.
			m_VerifyKey = false;
			
			// 1. verify sign
			m_VerifyKey = verifyKey(aDoc);
			
			// Only direct children of the root are read, and unknown tags are ignored. A repeated
			// tag overwrites the earlier value, except connection_ip entries, which accumulate.
			NodeList aChildNodeList = aDoc.getDocumentElement().getChildNodes();	
			int intLen = aChildNodeList.getLength();	
			
			//connection license
			for(int i=0; i<intLen; i++)
			{
				if(aChildNodeList.item(i).getNodeType() != Node.ELEMENT_NODE)
				{
					continue;
				}
				
				Element aElement = (Element)aChildNodeList.item(i);	
				// info
				if(aElement.getTagName().equals("ip"))
				{
					m_IP = getChildText(aElement);
				}
				else if(aElement.getTagName().equals("check_mode"))
				{
					m_CheckMode = getChildText(aElement);
				}		
				else if(aElement.getTagName().equals("connection_count"))
				{
					m_ConCount = getChildText(aElement);
				}				
				else if(aElement.getTagName().equals("connection_ip_list"))
				{
					// getElementsByTagName finds connection_ip elements at any depth below the
					// list element.
					NodeList childNodeList = aElement.getElementsByTagName("connection_ip");	
					
					int agentIpLen = childNodeList.getLength();					
					for(int agentIndex = 0; agentIndex < agentIpLen; agentIndex++)
					{
						Element cElement = (Element)childNodeList.item(agentIndex);
						m_AgentIPList.add(getChildText(cElement));						
					}					
				}
				else if(aElement.getTagName().equals("expired"))
				{
					m_Expired = getChildText(aElement);
				}				
				else if("key".equals(aElement.getTagName()))
				{
					m_Licensekey = getChildText(aElement);
				}	
			}		  
			// In count mode, the IP list read from the file is discarded and rebuilt from recent
			// connections.
			if("count".equals(m_CheckMode)){
				loadConnectionIP();
			}
			// Recorded last, so a load that throws keeps the old timestamp and the next check
			// tries the file again.
			m_LastedModified = (new File(m_configHome.substring(0, m_configHome.lastIndexOf("config")) + "ConnectionLicense.xml")).lastModified();
		}
    }
	 private static void loadConnectionIP() throws Exception {
		 synchronized(ConnectionLicenseHelper.class) {
			 int agentCount = Integer.parseInt(m_ConCount);
			 CacheResultSet crs = ConnectManager.getInstance().getAgentConnectIPList(); //최근에 추가된 IP부터 Count만큼 읽어서 현재 Count를 초과하면 기존 Count에 넣지 않는다.
			 		 
			 ArrayList tempList = new ArrayList();
			 //Count보다 현재 접속이 더 적어서 ResultSet를 다 읽을 경우에는 AgentIPList에 담는다.
			 int index = 0;
			 // Stops after agentCount distinct TARGET_IP values or at the last row. For example,
			 // with a limit of 2 and rows A, A, B, C, the list becomes [A, B]; a limit of 0 gives
			 // an empty list.
			 while(crs.next() && index != agentCount){
				 String ip = crs.getString("TARGET_IP");
				 if(!tempList.contains(ip)){
					 tempList.add(ip);
					 index ++;
				 }
			 }
			 crs.close();
			 
			 // The shared list is replaced only after all rows are read, so an exception while
			 // reading keeps the previous entries.
			 m_AgentIPList.clear();
			 m_AgentIPList.addAll(tempList);
		 }
	 }
	
	private static boolean checkIP() throws Exception{
		if (m_IP.equalsIgnoreCase("any")) 
		  return true;
	
		if (m_IP.indexOf(InetAddress.getLocalHost().getHostAddress()) != -1) return true;
		for (Enumeration net_interfaces = NetworkInterface.getNetworkInterfaces();net_interfaces.hasMoreElements();) {
			NetworkInterface ni = (NetworkInterface)net_interfaces.nextElement();
			for (Enumeration subs= ni.getInetAddresses();subs.hasMoreElements();) {
				InetAddress sub = (InetAddress)subs.nextElement();
				
				// loopback and link-local addresses are skipped
				if (!sub.isLoopbackAddress() && !sub.isLinkLocalAddress() && m_IP.indexOf(sub.getHostAddress()) >= 0) 
					return true;
			}
		}
	
		return false;
	}
	/**
	 * Fails when CURRENT_CONNECTION_COUNT exceeds the limit: 101 against 100 fails, while 100
	 * passes. On success it reloads the allowed IP list; with no count given, it passes without
	 * reloading.
	 */
	private static boolean checkConnectionCount(HashMap args) throws Exception{
		if(args.get("CURRENT_CONNECTION_COUNT") != null){//SSL일 경우에는 Count를 넘기지 않는다.
	    	if(Integer.parseInt((String)args.get("CURRENT_CONNECTION_COUNT")) > Integer.parseInt(m_ConCount)){
	    		return false;
	    	}
	    	
	    	loadConnectionIP();
		}
    	return true;
	}
	private static boolean checkConnectionIp(HashMap args) throws Exception{	    	
    	if(!m_AgentIPList.contains((String)args.get("TARGET_IP"))) {
    		return false;
    	}
    	else{
    		return true;
    	}
	}
	/**
	 * Both dates are parsed at day precision as yyyy-MM-dd, so the time of day does not change the
	 * result.
	 */
	private static boolean checkExpire() throws Exception{
		//expired가 never일 경우
		if(m_Expired.equalsIgnoreCase("never")) 
			return true;
		
		double intervalNum = DateHelper.betweenDate(
		  DateHelper.toUtilDate(DateHelper.currentTime("yyyy-MM-dd"), "yyyy-MM-dd"), 
		  DateHelper.toUtilDate(m_Expired, "yyyy-MM-dd"));
		
		// if intervalNum < 0 -> error 
		if( intervalNum > -1 ) return true;
		else return false;
	}
	/**
	 * Rebuilds a text from the root's elements in document order, each value wrapped in its own
	 * tag with no whitespace, and leaves out the key element. The key element's Base64 value is
	 * then checked as a SHA1withDSA signature over that text. Comments and layout in the file do
	 * not affect the result, but reordering elements does.
	 */
	private static boolean verifyKey(Document aDoc) throws Exception{
		try {
			NodeList aChildNodeList = aDoc.getDocumentElement().getChildNodes();	
			int intLen = aChildNodeList.getLength();	
			StringBuffer sb = new StringBuffer();
			String licensekey = null;
			for(int i=0; i<intLen; i++)
			{
				if(aChildNodeList.item(i).getNodeType() != Node.ELEMENT_NODE)
				{
					continue;
				}
				
				Element aElement = (Element)aChildNodeList.item(i);	
				// info
				if("key".equals(aElement.getTagName()))
				{
					licensekey = getChildText(aElement);
				}
				else if("connection_ip_list".equals(aElement.getTagName()))
				{
					NodeList childNodeList = aElement.getElementsByTagName("connection_ip");	
					
					Element agentIpChildElement = (Element)aChildNodeList.item(i);
					int agentIpLen = childNodeList.getLength();		
					sb.append("<connection_ip_list>");
					for(int agentIndex = 0; agentIndex < agentIpLen; agentIndex++)
					{
						Element cElement = (Element)childNodeList.item(agentIndex);
						
						// An empty connection_ip_list still contributes its opening and closing
						// tags to the signed text.
						sb.append("<connection_ip>").append(getChildText(cElement)).append("</connection_ip>");
					}		
					sb.append("</connection_ip_list>");
				}
				else if("ip".equals(aElement.getTagName())){
					sb.append("<ip>").append(getChildText(aElement)).append("</ip>");
				}
				else if("check_mode".equals(aElement.getTagName())){
					sb.append("<check_mode>").append(getChildText(aElement)).append("</check_mode>");
				}
				else if("expired".equals(aElement.getTagName())){
					sb.append("<expired>").append(getChildText(aElement)).append("</expired>");
				}
				else if("connection_count".equals(aElement.getTagName())){
					sb.append("<connection_count>").append(getChildText(aElement)).append("</connection_count>");
				}
			}		
			
			/*  sign verify */
			// embedded public key; falls back to the bundled key resource
			PublicKey publicKey = null;
			ObjectInputStream ois = null;
			try {
				String pk = "MIIBtzCCASwGByqGSM44BAEwggEfAoGBAP1/U4EddRIpUt9KnC7s5Of2EbdSPO9EAMMeP4C2USZpRV1AIlH7WT2NWPq/xfW6MPbLm1Vs14E7gB00b/JmYLdrmVClpJ+f6AR7ECLCT7up1/63xhv4O1fnxqimFQ8E+4P208UewwI1VBNaFpEy9nXzrith1yrv8iIDGZ3RSAHHAhUAl2BQjxUjC8yykrmCouuEC/BYHPUCgYEA9+GghdabPd7LvKtcNrhXuXmUr7v6OuqC+VdMCz0HgmdRWVeOutRZT+ZxBxCBgLRJFnEj6EwoFhO3zwkyjMim4TwWeotUfI0o4KOuHiuzpnWRbqN/C/ohNWLx+2J6ASQ7zKTxvqhRkImog9/hWuWfBpKLZl6Ae1UlZAFMO/7PSSoDgYQAAoGAef92U7pBmq+J62m/th1ZOHEN90VRdePRrSu+HhM/P2YLVOCJ6gjEshHFrlZhrWFBxt7wu+gixen92FahUFCmGqCUicnj9aZH6NYHkS6tGDX+TzjMoKSG6mmjT4SJrGZjjOK5bKXy8kl7VwppU23/pwAFOVgmutyWFnsxiUgtmg4=";
				KeyFactory keyFactory = KeyFactory.getInstance("DSA");
				byte[] decodeStr = Base64.decode(pk.getBytes());
		
				X509EncodedKeySpec publicDecoded = new X509EncodedKeySpec(decodeStr);
				publicKey = keyFactory.generatePublic(publicDecoded);		
			}catch (Throwable t) {
				// The resource must hold a Java-serialized PublicKey object.
				ois = new ObjectInputStream(new ConnectionLicenseHelper().getClass().getResourceAsStream("/META-INF/JSpeedPublic.key"));
				publicKey = (PublicKey)ois.readObject();	
			}
			
			Signature dsa = Signature.getInstance("SHA1withDSA");
			dsa.initVerify(publicKey);	
			
			if(ois != null)
				ois.close();
	
			// sign verify
			dsa.update(sb.toString().getBytes());			
			
			// A missing key element leaves licensekey null; that throws here, and the catch below
			// logs and rethrows it.
			return dsa.verify(Base64.decode(licensekey.getBytes()));						
		}catch(Exception local) {
			LogService.getInstance().getLogger().println(1, ConnectionLicenseHelper.class, 
		                                                             "[License Error] Connection License Verification Fail Why? " + local.toString(), local);
					
			// error message
			throw local;
		}
	}
	/**
	 * Returns true or throws, and never returns false; when the option is off it returns at once
	 * without reading the license.
	 */
	public static boolean checkConnectionLicense(HashMap inHash) throws Exception
	{
		if (!CFOptionHelper.isConnectionLicenseCheck()) return true;
		
		// The timestamp is compared on every call, so an edited license file takes effect at the
		// next check.
		long lastedModified = (new File(m_configHome.substring(0, m_configHome.lastIndexOf("config")) + "ConnectionLicense.xml")).lastModified();
		if(lastedModified != m_LastedModified){
			setConnectionLicense(getLicenseDocument()); //Connection License 파일을 바뀌었을 경우에만 다시 Load하도록 고친다.
		}
		
		boolean verification = true;
		String IPAdress = null;
		String ExpireDate = null;
		
		StringBuffer verificationMessage = new StringBuffer();
		
		// LANG_CD picks the message locale and falls back to ICFConstants.LOCALE.
		String locale = StringHelper.evl(((String)inHash.get("LANG_CD")), ICFConstants.LOCALE);
		
		try
		{
			if(!m_VerifyKey){
				verification = false;
				verificationMessage.append(MessageHelper.getInstance().getMessage("B207", locale));		//Invalid License : check key fail
			} 
			
			if(verification && !checkIP()) {
				verification = false;
		    	String msg = MessageHelper.getInstance().getMessage("B208", locale);//-The license is not for this IP[ %1 ]
		    	msg = msg.replaceAll("%1", m_IP);
		    	verificationMessage.append(msg); 
		    } 
		    
		    if(verification && !checkExpire())  {
		    	verification = false;
		    	String msg = MessageHelper.getInstance().getMessage("B209", locale);//	-The license is expired on[ %1 ]
		    	msg = msg.replaceAll("%1", m_Expired);
		    	verificationMessage.append(msg); 
		    } 
		    
		    // In count mode, an agent connection (CONNECT_TYPE "A") must also have its TARGET_IP
		    // among the IPs just reloaded by checkConnectionCount; other connection types skip
		    // this test.
		    if(verification && m_CheckMode.equals("count")) {
		    	if(!checkConnectionCount(inHash)){
		    		verification = false;
		    		String msg = MessageHelper.getInstance().getMessage("B210", locale);//-The number of connections is over the limit[ %1 ]
		    		msg = msg.replaceAll("%1", m_ConCount);
		    		verificationMessage.append(msg);    	
		    	}else{
		    		//에이전트 접속의 경우에만 IP를 확인한다. (SSL 경우에는 IP를 확인할 수 없으므로..)
		    		if("A".equals((String)inHash.get("CONNECT_TYPE")) && !checkConnectionIp(inHash)) {
				    	// error
		    			verification = false;
		    			String msg = MessageHelper.getInstance().getMessage("B243", locale);
		    			verificationMessage.append(msg);	    	
		    		}
			    }
			} 
		    else if(verification && m_CheckMode.equals("ip")) {
		    	if(!checkConnectionIp(inHash)) {
		    		// error
		    		verification = false;
		    		String msg = MessageHelper.getInstance().getMessage("B211", locale);//-Agent connection is denied by the license. The IP[ %1 ] is not registed.
		    		msg = msg.replaceAll("%1", (String)inHash.get("TARGET_IP"));
		    		verificationMessage.append(msg);		    				
		    	}
			} 
		    
		}
		catch (Exception local){
			// Any exception thrown by the checks, such as a date or number parse error, becomes a
			// failure whose message is the exception text.
			verification = false;
			verificationMessage.append(local.getMessage());
		}
		
		if(!verification) {
			// error message
			LogService.getInstance().getLogger().println(4, "#################################################");
	    	LogService.getInstance().getLogger().println(4, "!! CONNECTION LICENSE VERIFICATION ERROR..");
	    	LogService.getInstance().getLogger().println(4, verificationMessage.toString());
	    	LogService.getInstance().getLogger().println(4, "#################################################");	    	
			throw new Exception(verificationMessage.toString());
		} 

		return verification;
	}
   
    /**
     * Parses the license file without validation and drops comments; the stream is closed in
     * finally, and parse errors are logged and rethrown.
     */
    private static Document getLicenseDocument() throws Exception
    {
	BufferedInputStream bis = null;		
	Document aDoc = null;
	try{ 
		bis = new BufferedInputStream(new FileInputStream((m_configHome.substring(0, m_configHome.lastIndexOf("config")) + "ConnectionLicense.xml")));
		
		DocumentBuilderFactory aDocFactory = DocumentBuilderFactory.newInstance();
		
		aDocFactory.setValidating(false);
		aDocFactory.setIgnoringComments(true);
		// This setting only takes effect with validation, so whitespace text nodes still appear
		// among the root's children and the readers skip them by node type.
		aDocFactory.setIgnoringElementContentWhitespace(true);
		// external entities are not resolved
		aDocFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		aDocFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		aDocFactory.setExpandEntityReferences(false);
		
		DocumentBuilder aDocBuilder = aDocFactory.newDocumentBuilder();
		
		aDoc = aDocBuilder.parse(bis);
	} catch (Exception local) {
		LogService.getInstance().getLogger().println(1, ConnectionLicenseHelper.class, 
		                                                              "[License Error] Connection getLicenseDocument Fail Why? " + local.toString(), local);
		throw local;		
	} finally{
		if(bis != null)
			bis.close();
	}
	return aDoc;
    }

    private static String getChildText(Node aNode)
    {
	StringBuffer sb = new StringBuffer();

	NodeList aChildList = aNode.getChildNodes();
	int intLen = aChildList.getLength();

	for(int i=0; i<intLen; i++)
	{
		switch(aChildList.item(i).getNodeType())
		{
			case Node.TEXT_NODE :
				Text aText = (Text)aChildList.item(i);
				sb.append(aText.getNodeValue());
			break;
			case Node.CDATA_SECTION_NODE :
				sb.append(aChildList.item(i).getNodeValue());
			break;
		}
	}

	return sb.toString();
    }
}
