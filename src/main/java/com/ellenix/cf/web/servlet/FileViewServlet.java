/*
 * Serves file content over HTTP, choosing one handler from the TYPE request parameter: resource
 * sources, site sources, downloads, remote files, diff files, migration mapping items and build
 * logs. Most handlers copy every request parameter into a HashMap with WebHelper.req2HashMap,
 * check access through FileAccessAuthHelper for the session user, and fetch bytes from
 * ResourceRunner, FileTransfer, FileManager or SourceQualityMgr. The text handlers then detect an
 * encoding with printSourceStr and write the raw bytes under that charset. diffSrcView falls back
 * to remoteSrcView when the local diff file is absent, and buildLogView writes a history record
 * before delegating to logView.
 */
package com.ellenix.cf.web.servlet;

import com.ellenix.cf.auth.FileAccessAuthHelper;
import com.ellenix.cf.interfaces.cp.SourceQualityMgr;
import com.ellenix.cf.rt.connect.ConnectManager;
import com.ellenix.cf.rt.connect.ConnectorFactory;
import com.ellenix.cf.rt.deploy.DeployHistoryDAO;
import com.ellenix.cf.rt.file.FileManager;
import com.ellenix.cf.rt.file.FileModel;
import com.ellenix.cf.rt.file.FileTransfer;
import com.ellenix.cf.rt.resources.diff.IDiffConvert;
import com.ellenix.cf.rt.resources.run.ResourceRunner;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.PathHelper;
import com.ellenix.cf.util.WebHelper;
import com.ellenix.cf.web.services.ResourceService;
import com.ellenix.express.server.helper.MessageHelper;
import com.ellenix.express.server.util.MessageBundle;
import com.ellenix.express.util.LocaleHelper;
import com.itplus.common.server.user.SessionHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jspeed.admin.code.CodeService;
import jspeed.base.util.StringHelper;

/**
* <pre>
*  com.ellenix.cf.web.servlet 
*     |_ FileViewServlet.java
* 
* </pre>
*/
public class FileViewServlet extends HttpServlet 
{
	private static final long serialVersionUID = -3309768317360754324L;
	public static final String RCS_ID = "2021/01/21 devuser";     
	
	/**
	 * @see javax.servlet.http.HttpServlet#service(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public void service(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException 
	{
		// getParameter returns null when TYPE is absent, so the equals call below then throws
		// NullPointerException instead of reaching the ServletException branch.
		String kubun = req.getParameter("TYPE");
		if(kubun.equals("LogView")){
			logView(req,res);
		}
		else if(kubun.equals("SrcView")){
			srcView(req,res);
		}
		else if(kubun.equals("SrcSiteView")){
			srcSiteView(req,res);
		}
		else if(kubun.equals("SrcDown")){
			srcSiteDownload(req,res);
		}
		else if(kubun.equals("RemoteSrcView")){
			remoteSrcView(req,res);
		}
		else if(kubun.equals("RemoteFileView")){
			remoteFileView(req,res);
		}
		else if(kubun.equals("DiffSrcView")){
			diffSrcView(req,res);
		}
		else if(kubun.equals("CpSrcView")){
			cpSrcView(req,res);
		}else if(kubun.equals("BuildLogView")){
			buildLogView(req,res);
		}else{
			// Any TYPE value not matched above ends here, so a new view type needs its own branch.
			throw new ServletException(" INVALID PARAMTER ");
		}
	}
	
	/**
	 * 파일변경 Filter
	 * @param param
	 * @param src
	 * @return
	 * @throws Exception
	 */
	protected byte[] convertByte(HashMap param,byte[] src) throws Exception
	{
		try{
			// The filter class name comes from the code table entry CF_OPTIONS /
			// DIFF_FILTER_CLASS; a null name means no filter, and the bytes pass through
			// unchanged.
			String className  = CodeService.getInstance().getCodeName("CF_OPTIONS","DIFF_FILTER_CLASS");
			if(className == null) return src;
			// The class is loaded and created through its no-argument constructor on every call; a
			// class that does not implement IDiffConvert fails here with ClassCastException.
			IDiffConvert run = (IDiffConvert)Class.forName(className).newInstance();
				return run.convert(param,src);
		}catch(Exception e){
			throw e;
		}
	}
	
	/**
	 * 이관원본 Diff File 을 소스 형태로 보여줌
	 * @param req
	 * @param res
	 * @return void
	 */
	protected void diffSrcView(HttpServletRequest req, HttpServletResponse res)	throws ServletException
	{
		try {
			// FILE_NAME is URL-decoded and appended to the diff root; the next two lines reject a
			// name with ".." at any index after the first, and a result that does not start with
			// that root.
			String fileName = PathHelper.findDiffRoot() + URLDecoder.decode(req.getParameter("FILE_NAME"),"utf-8");
			if(fileName.indexOf("..") > 0) throw new Exception("Invalid File Name");
			if(!fileName.startsWith(PathHelper.findDiffRoot())) throw new Exception("Invalid Path");
			byte[] src = null;
			// When the file is not on local disk, the same request goes to remoteSrcView, which
			// then needs TARGET_FILE and the connection parameters.
			if(new File(fileName).exists()){
				src = FileManager.viewFile(fileName);
				// printSourceStr yields the encoding name that is used both as the charset label
				// and as the response character encoding.
				String encoding = ResourceRunner.getInstance().getViewSourceRun().printSourceStr(src);
				res.setContentType("Content-Type: text/plain;charset="+getDefaultContentType(encoding));
				res.setCharacterEncoding(encoding);
				res.getOutputStream().write(src);
			}else{
				remoteSrcView(req,res);
			}
		} catch (Exception e) {
			throw new ServletException(e);	
		}
	}
	
	/**
	 * 사이트의 실물을 소스형태로 보여줌
	 * @param req
	 * @param res
	 * @return void
	 */
	protected void srcSiteView(HttpServletRequest req, HttpServletResponse res)	throws ServletException, IOException 
	{
		try {

			ResourceRunner runner = ResourceRunner.getInstance();
			HashMap param =  new HashMap();
			WebHelper.req2HashMap(req,param);
			
			SessionHelper helper = new SessionHelper(req.getSession());
			
			FileAccessAuthHelper authHelper = new FileAccessAuthHelper(helper.getUserId(),helper.isSuperUser());
			
			// RES_ID must be a numeric string, or the BigDecimal constructor throws and the
			// request fails as a ServletException.
			boolean isOK = authHelper.isAccessable(new BigDecimal(req.getParameter("RES_ID")),param);
			
			// A super user is served even when isAccessable refuses; other refused users get the
			// B044 message as UTF-8 text instead of an error.
			if(!isOK  && !helper.isSuperUser()){
				res.setContentType("Content-Type:text/xml;charset="+"utf-8");
			    res.getOutputStream().write(MessageHelper.getInstance().getMessage("B044",LocaleHelper.getLangCD(req)).getBytes("utf-8"));	
			}else{
				// Unlike srcView, the fetched source goes through convertByte, so the configured
				// diff filter applies to this view.
				byte[] src = convertByte(param,runner.getSource(param));
				String encoding = runner.getViewSourceRun().printSourceStr(src);
				res.setContentType("Content-Type:text/plain;charset="+getDefaultContentType(encoding));
				res.setCharacterEncoding(encoding);
				res.getOutputStream().write(src);
			}
		} catch (Exception e) {
			throw new ServletException(e);	
		}
	}
	
	
	/**
	 * 사이트의 실물을 실물을 다운로드함
	 * @param req
	 * @param res
	 * @return void
	 */
	protected void srcSiteDownload(HttpServletRequest req, HttpServletResponse res)	throws ServletException, IOException 
	{
		try {
			HashMap param =  new HashMap();
			WebHelper.req2HashMap(req,param);
			
			SessionHelper helper = new SessionHelper(req.getSession());
			
			FileAccessAuthHelper authHelper = new FileAccessAuthHelper(helper.getUserId(),helper.isSuperUser());
			
			// Same access rule as srcSiteView: a super user always passes, and refusal writes the
			// B044 message rather than throwing.
			boolean isOK = authHelper.isAccessable(new BigDecimal(req.getParameter("RES_ID")),param);
			
			if(!isOK  && !helper.isSuperUser()){
				res.getOutputStream().write(MessageHelper.getInstance().getMessage("B044",LocaleHelper.getLangCD(req)).getBytes("utf-8"));	
			}else{
				// The map is rebuilt from the request so the version lookups below start from
				// request values only, whatever isAccessable may have added.
				param.clear();
				WebHelper.req2HashMap(req,param);
				byte[] src =null;
				// A missing or empty VERSION_ID selects the latest version and reads its source
				// through ResourceRunner; otherwise the stored version is loaded and its bytes
				// come from FILE_SOURCE in the returned map.
				if(StringHelper.isNull(StringHelper.evl(param.get("VERSION_ID"),null))){
					param = ResourceService.getInstance().findLastVersion(param);
					src =ResourceRunner.getInstance().getSource(param);
				}else{
					param = ResourceService.getInstance().findVersionSource(param);
					src=(byte[])param.get("FILE_SOURCE");
				}
				res.setContentLength(src.length);
				res.setHeader("Content-Type", "application/octet-stream");
				res.setHeader("Content-Transfer-Encoding", "binary;");
				// The file name is URL-encoded, then '+' is turned back into a space and %26 back
				// into '&'; for example "a b&c.txt" becomes "a+b%26c.txt" and then "a b&c.txt".
				res.setHeader("Content-Disposition","attachment; filename=\""+ URLEncoder.encode((String)param.get("RES_NAME"),"utf-8").replaceAll("\\+"," ").replaceAll("%26", "&")+"\"");
				res.getOutputStream().write(src);
				res.getOutputStream().flush();
				res.setStatus(204);
			}
		} catch (Exception e) {
			throw new ServletException(e);	
		}
	}
	
	/**
	 * 리소스의 소스를 보여줌
	 * @param req
	 * @param res
	 * @return void
	 */
	protected void srcView(HttpServletRequest req, HttpServletResponse res)	throws ServletException, IOException 
	{
		try {
			ResourceRunner runner = ResourceRunner.getInstance();
			
			
			HashMap param =  new HashMap();
			WebHelper.req2HashMap(req,param);
			
			SessionHelper helper = new SessionHelper(req.getSession());
			
			FileAccessAuthHelper authHelper = new FileAccessAuthHelper(helper.getUserId(),helper.isSuperUser());
			
			boolean isOK = authHelper.isAccessable(new BigDecimal(req.getParameter("RES_ID")),param);
			
			// Here a refusal throws and surfaces as a ServletException, where srcSiteView writes
			// the message into the response instead.
			if(!isOK && !helper.isSuperUser()){
				throw new Exception(MessageHelper.getInstance().getMessage("B044", LocaleHelper.getLangCD(req)));
			}
			
			byte[] src = runner.getSource(param);
			String encoding = runner.getViewSourceRun().printSourceStr(src);
			res.setContentType("Content-Type: text/plain;charset="+getDefaultContentType(encoding));
			res.setCharacterEncoding(encoding);
			res.getOutputStream().write(src);
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}
	
	
	/**
	 * 원격 서버의 파일을 소스 형태로 보여줌
	 * @param req
	 * @param res
	 * @return void
	 */
	protected void remoteSrcView(HttpServletRequest req, HttpServletResponse res)	throws ServletException, IOException 
	{
		// globalMap collects the connectors opened by FileTransfer; the finally block closes them
		// whether the transfer succeeds or fails.
		HashMap globalMap = new HashMap();
		try {
			HashMap param =  new HashMap();
			String machineType = req.getParameter("MACHINE_TYPE");
			WebHelper.req2HashMap(req,param);
			// TARGET_FILE must be present; it is URL-decoded and written back so that later
			// lookups and the access check use the decoded path.
			String targetFile = URLDecoder.decode(param.get("TARGET_FILE").toString(),"utf-8");
			param.put("TARGET_FILE",targetFile);
			if(param.get("CONNECT_ID")!=null){
				// putAll lets the stored connection info replace request values under the same
				// keys, including TARGET_IP used in the access check below.
				param.putAll(ConnectManager.getInstance().getConnectionInfoById(param));
			}
			SessionHelper helper = new SessionHelper(req.getSession());
			if(!new FileAccessAuthHelper(helper.getUserId(),helper.isSuperUser()).isAccessable((String)param.get("TARGET_IP"),targetFile)){
				throw new Exception(MessageHelper.getInstance().getMessage("B044", LocaleHelper.getLangCD(req)));
			}
			FileModel model  = FileTransfer.getInstance().getFile(globalMap,param);
			
			ResourceRunner runner = ResourceRunner.getInstance();
			
			// The fetched bytes are converted according to MACHINE_TYPE before the encoding is
			// detected, so detection sees the converted text.
			byte[] src = runner.getViewSourceRun().convert(model.getFileSource(),machineType);
			
			String encoding = runner.getViewSourceRun().printSourceStr(src);
			res.setContentType("Content-Type: text/plain;charset="+getDefaultContentType(encoding));
			res.setCharacterEncoding(encoding);
			res.getOutputStream().write(src);
		} catch (Exception e) {
			throw new ServletException(e);	
		}finally{
			ConnectorFactory.getInstance().allConnectorClose(globalMap);
		}
	}
	
	/**
	 * 원격서버 소스 보기
	 * @param req
	 * @param res
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void remoteFileView(HttpServletRequest req, HttpServletResponse res)	throws ServletException, IOException 
	{
		HashMap globalMap = new HashMap();
		try {
			HashMap param =  new HashMap();
			WebHelper.req2HashMap(req,param);
			// CONNECT_TYPE and MACHINE_TYPE are forced to "A" and "S", overriding any request
			// values; unlike remoteSrcView, TARGET_FILE is used without URL-decoding or
			// conversion.
			param.put("CONNECT_TYPE","A");
			param.put("MACHINE_TYPE","S");
			SessionHelper helper = new SessionHelper(req.getSession());
			if(!new FileAccessAuthHelper(helper.getUserId(),helper.isSuperUser()).isAccessable((String)param.get("TARGET_IP"),(String)param.get("TARGET_FILE"))){
				throw new Exception(MessageHelper.getInstance().getMessage("B044", LocaleHelper.getLangCD(req)));
			}
			FileModel model  = FileTransfer.getInstance().getFile(globalMap,param);
			byte[] src = model.getFileSource();
			String encoding = ResourceRunner.getInstance().getViewSourceRun().printSourceStr(src);
			res.setContentType("Content-Type: text/plain;charset="+getDefaultContentType(encoding));
			res.setCharacterEncoding(encoding);
			res.getOutputStream().write(src);
		} catch (Exception e) {
			throw new ServletException(e);	
		}finally{
			ConnectorFactory.getInstance().allConnectorClose(globalMap);
		}
	}
	/**
	 * Build시 발생한 Log 를 보여줌
	 * @param req
	 * @param res
	 * @return void
	 */
	protected void logView(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException 
	{
		try {
			// LOG_FILE_NAME is a full path; it must begin with the build result root to pass the
			// check below.
			String fileName = req.getParameter("LOG_FILE_NAME");

			//다른 디렉토리 접근시 오류 발생  File Name을 Check함
			if(fileName.indexOf("..") > 0) throw new Exception("Invalid File Name");
			if(!fileName.startsWith(PathHelper.findBuildResultRoot())) throw new Exception("Invalid Path");
			
			byte[] src = FileManager.viewFile(fileName);
			
			ResourceRunner runner = ResourceRunner.getInstance();
			
			String encoding =runner.getViewSourceRun().printSourceStr(src);
			
			// The CF_OPTIONS / REMOVE_BUILDOUTPUT_PREFIX option defaults to "N" when unset; with
			// "Y" every "OUTPUT>" and "ERROR>" marker is removed, so "OUTPUT>compiling" becomes
			// "compiling".
			if("Y".equals(StringHelper.nvl(CodeService.getInstance().getCodeName("CF_OPTIONS","REMOVE_BUILDOUTPUT_PREFIX"),"N"))) {
				Pattern p = Pattern.compile("OUTPUT\\>|ERROR\\>");
				Matcher m = p.matcher(new String(src,encoding));
				// The text is decoded and re-encoded with the same detected encoding, so the
				// declared charset still matches the bytes after the markers are removed.
				src = m.replaceAll("").getBytes(encoding);
			}
			res.setContentType("Content-Type: text/plain;charset="+getDefaultContentType(encoding));
			res.setCharacterEncoding(encoding);
			res.getOutputStream().write(src);
		}catch (FileNotFoundException e) {
			ExceptionHandler.handleException(e);
			try{
			    res.setContentType("Content-Type: application/json; charset="+"utf-8"+";");
				res.getOutputStream().write(MessageBundle.getInstance().getMessage("build.message.not.exist.console.log",LocaleHelper.getLangCD(req),"").getBytes("utf-8"));
			}catch(Exception ef){}
		} catch (Exception e) {
			// Any other failure is logged before being wrapped, so it appears both in the log and
			// as a ServletException.
			ExceptionHandler.handleException(e);
			throw new ServletException(e);	
		}
	}
	
	/**
	 * 이관원본 소스를 Form 형태로 보여줌
	 * @param req
	 * @param res
	 * @return void
	 */
	protected void cpSrcView(HttpServletRequest req, HttpServletResponse res)	throws ServletException, IOException 
	{
		try {
			HashMap inHash =  new HashMap();
			WebHelper.req2HashMap(req,inHash);
			
			SessionHelper helper = new SessionHelper(req.getSession());
			
			FileAccessAuthHelper authHelper = new FileAccessAuthHelper(helper.getUserId(),helper.isSuperUser());
			
			// USER_ID is saved before isAccessableCP and restored afterwards, so getCpMappingItem
			// receives the request's value, or null when the request had none, whatever the check
			// leaves there.
			Object paramUserId = inHash.get("USER_ID"); 
			boolean isOK = authHelper.isAccessableCP(inHash);
			inHash.put("USER_ID", paramUserId);
			
			if(!isOK && !helper.isSuperUser()){
				res.setContentType("Content-Type:text/xml;charset="+"utf-8");
			    res.getOutputStream().write(MessageHelper.getInstance().getMessage("B044",LocaleHelper.getLangCD(req)).getBytes("utf-8"));	
			}else{
			
				byte[] bytes = new SourceQualityMgr().getCpMappingItem(inHash);
				
				String encoding = ResourceRunner.getInstance().getViewSourceRun().printSourceStr(bytes);
				
				// The comparison ignores case, so "utf-8" also takes the else branch; any other
				// detected encoding is decoded and re-encoded so the response is sent as UTF-8.
				if(!encoding.toUpperCase().equals("UTF-8")) {
				  String str = new String(bytes, encoding);
				  bytes = str.getBytes("utf-8");
				  
				  res.setContentType("Content-Type: text/plain;charset="+"utf-8");
				  res.setCharacterEncoding("utf-8");
				}
				else { 
				  res.setContentType("Content-Type: text/plain;charset="+"utf-8"+getDefaultContentType(encoding));
		          res.setCharacterEncoding(encoding);
				}
				res.getOutputStream().write(bytes);
			}
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}
	
	 /**
	  * 빌드실행 화면에서 로그 파일을 보여줌
	  * 빌드실행(Build, Run) - 로그 보기 버튼  클릭 시 실행됨
      *  해당 로그파일 보기 전에  DB의 Update 하고
      *  해당 로그 파일 반환하도록 함.
	  * 
	  * @param req
	  * @param res
	  * @throws ServletException
	  * @throws IOException
	  */
	 protected void buildLogView(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException 
	 {
		 DeployHistoryDAO dao = null;
		 try {
			dao = new DeployHistoryDAO();
			HashMap inHash = new HashMap();
			WebHelper.req2HashMap(req,inHash);
			// The history record is written before the log is streamed; if it throws, no log is
			// returned.
			dao.logView(inHash);
			logView(req,res);
		} catch (Exception e) {
			 throw new ServletException(e);
		} finally{
			// The DAO is closed whether logView succeeds or fails.
			dao.close();
		}
	 }

	
	/**
	 * Returns the encoding unchanged; a subclass can override it to change the charset label that
	 * the text handlers put in Content-Type.
	 */
	protected String getDefaultContentType(String encoding){
		return encoding;
	}
	
}
