/*
 * Runs as a timer task that loads a resource compare list, drops binary resources, and records
 * line-count statistics (TOT_LOC, ADD_LOC, CHG_LOC, DEL_LOC) for each remaining resource by
 * comparing its registered version with the deployed one, then saves them in one database batch.
 * The inHash map is both input and live status: run sets STATUS to P, then to A with RESULT S or
 * F, and getStatus exposes it. When spreadsheet output is on, init must run before
 * writeSourceHeader and writeExcelData, which share the workbook, sheet and rowNo fields. close
 * then writes the buffer to a file named after INST_ID.
 */
package com.ellenix.cf.rt.resources.diff;

import com.ellenix.cf.rt.common.CFCommonDAO;
import com.ellenix.cf.rt.file.FileManager;
import com.ellenix.cf.util.CodeServiceUtil;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.ICFConstants;
import com.ellenix.cf.util.PathHelper;
import com.ellenix.cf.web.CFAppInit;
import com.ellenix.cf.web.services.ResourceService;
import com.ellenix.express.server.helper.MessageHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;

import jspeed.base.util.StringHelper;

import jxl.Workbook;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

public class DiffTask extends TimerTask {

    public static final String RCS_ID="$Id: $";
    /**
     * Input criteria and live status in one map; run writes STATUS and RESULT into it and reads
     * MAKE_DIFF_FILE, SESS_LANG_TYPE and INST_ID from it.
     */
    private HashMap            inHash        = null;
    /**
     * Message language for status labels and headers; init replaces it with SESS_LANG_TYPE, so
     * without a spreadsheet the locale constant stays in use.
     */
    private String             defaultLang    = ICFConstants.LOCALE;
    /**
     * Captured when the task is constructed, not when it runs; close stamps the spreadsheet file's
     * modification time with it.
     */
    private long               statDate       = System.currentTimeMillis();
    private boolean			      makeDiffList = true;
    

    /**
     * Decided at the start of run; true only when MAKE_DIFF_FILE is absent or null, so any value
     * there, even "N", turns spreadsheet output off.
     */
    boolean 				makeExcel		= false;
    
    /**
     * 비교 작업 정보를 설정한다.
     * @param inHash 입력값.
     */
    public DiffTask(HashMap inHash) {
    	this.inHash = inHash;
	}
    
    
    /**
     * 실행중인 객체의 Status정보를 조회한다.
     * @return HashMap
     */
    public HashMap getStatus() {
        // Returns the same map the task updates, so a poller sees STATUS and RESULT change while
        // run is in progress.
        return inHash;
    }

    
    /**
     * create diff xls file.
     */
    public void run() {
        try {
            inHash.put("STATUS", "C");
            // RESULT is emptied before processing so that only the end of run sets S or F.
            inHash.put("RESULT", "");
            inHash.put("STATUS", "P");
            
            makeExcel = (inHash.get("MAKE_DIFF_FILE") == null);
        	
            // The whole input map is passed as the search criteria.
            List<HashMap> resList = CFAppInit.getResourceManager().findCompareList(inHash);
            // 바이너리 리소스는 비교대상에서 제외한다.
            List filteredList = new ArrayList<HashMap>();
            for (HashMap m : resList) {
            	// Only the exact value "Y" excludes a row; a missing IS_BINARY keeps it.
            	if (!"Y".equals((String)m.get("IS_BINARY"))) {
            		filteredList.add(m);
            	}
            }
            // makeCompareList adds the LOC entries into each row map in place and returns the same
            // list, which saveLoc then stores.
            saveLoc(makeCompareList(filteredList));
            inHash.put("STATUS", "A");
            inHash.put("RESULT", "S");
        } catch (Exception eex) {
            // Any exception from the lookup, the comparison or the save ends in STATUS A with
            // RESULT F.
            inHash.put("STATUS", "A");
            inHash.put("RESULT", "F");
            ExceptionHandler.handleException(eex);
        } finally {
        	// Runs after both success and failure, so a spreadsheet holding whatever rows were
        	// written is still saved.
        	if(makeExcel) {
        		close();
        	}
        	
        }
        
        return ;
    }
    
    /**
     * 비교 결과 라인수를 저장한다.
     * @param resultlist 비교 결과 목록.
     * @throws Exception
     */
    public void saveLoc(List resultlist) throws Exception {
        // Adds one batch entry per row map under the same statement key and executes only when
        // there is at least one row; errors are logged and rethrown so run records F, and the DAO
        // is released in every case.
        CFCommonDAO dao = null;
        try {
            dao = new CFCommonDAO();
            int rows =  resultlist.size();
            for(int i=0; i<rows; i++) {
            	dao.addBatch("com.ellenix.cf.rt.resources.diff.DiffTask.saveLoc", (HashMap) resultlist.get(i), rows);
            }
            if (rows > 0) {
            	dao.executeBatch("com.ellenix.cf.rt.resources.diff.DiffTask.saveLoc");
                dao.clearBatchAll();
            }
            
        } catch (Exception eex) {
        	ExceptionHandler.handleException(eex);
        	throw eex;
        } finally {
            DBHelper.release(dao);
        }
        
    }
    
    
    /**
     * 버전간 파일을 비교하여 엑셀 화일을 만든다.
     * @param compareList 입력값.
     */
    public List makeCompareList(List compareList) throws Exception {
    	// Each row is processed in its own try block, so a failure on one resource is logged and
    	// that row is left without the LOC entries added below, while the rest continue.
    	ResourceService resourceService = ResourceService.getInstance();
    	
        int size = compareList.size();

        // The workbook and its header row are created only when there is something to list and
        // output is on.
        if(size>0 && makeExcel) {
        	init();
        }
        
        // Chooses which of the two rules below identifies a first-registered resource.
        boolean useMajorVersionUp = "Y".equals(CodeServiceUtil.findCode("CF_OPTIONS", "MAJOR_VERSION_UP_YN"));
        
        for(int i=0; i<size; i++) {
        	try
            {
            	HashMap map = (HashMap) compareList.get(i);
            	
            	// With no deployed version the comparison target defaults to 0.0; REAL_COMMIT_ID
            	// is read only when REAL_VERSION_ID is present.
            	String REAL_VERSION_ID     = "0";
            	String REAL_DEV_VERSION_ID = "0";
            	String REAL_COMMIT_ID = null;
            	
            	// 실제 배치된 버전 ID
            	if(map.get("REAL_VERSION_ID") != null)
            	{
            		REAL_VERSION_ID = map.get("REAL_VERSION_ID").toString();
            		if (StringHelper.evl(map.get("REAL_COMMIT_ID"), null) != null) {
            			REAL_COMMIT_ID = map.get("REAL_COMMIT_ID").toString();
            		}
            	}
            	// 실제 배치된 DEV_VERSION_ID
            	if(map.get("REAL_DEV_VERSION_ID") != null)
            		REAL_DEV_VERSION_ID = map.get("REAL_DEV_VERSION_ID").toString();
            	
            	String resName = map.get("ORG_RES_PATH").toString() + map.get("RES_NAME").toString();
            	// For example, VERSION_ID 3 and DEV_VERSION_ID 2 give "3.2", while a row with no
            	// deployed version gives "0.0" in verNo2.
            	String verNo1  = map.get("VERSION_ID").toString() + "." + map.get("DEV_VERSION_ID");
            	String verNo2  = REAL_VERSION_ID + "." + REAL_DEV_VERSION_ID;
            	
            	boolean isDiff = true; // 비교대상리소스여부(최초등록, 변경없는 리소스는 비교하지 않는다.)
            	String status = ""; 
            	
            	/*
            	 * 최초등록리소스 : (주판과 비교)
            	 *                                                                             
            	 *  메이저버전업정책 사용 : (VERSION_ID = 0 ) OR                               
            	 *  메이저버전업정책 미사용 : (VERSION_ID != 0, 기배치상태없음 ) 이면 전체라인추가 처리  
            	 */
            	if((useMajorVersionUp && "0".equals(map.get("VERSION_ID").toString())) || 
            		(!useMajorVersionUp && map.get("REAL_CHECK_SUM") == null)) { // 최초등록된 리소스
            		// A first-registered resource counts every line as added: a 120-line file
            		// stores TOT_LOC 120, ADD_LOC 120, CHG_LOC 0 and DEL_LOC 0, and no diff is
            		// run.
            		status = MessageHelper.getInstance().getMessage("B013", defaultLang); // 최초등록리소스(통계는 전체라인수를 추가라인수에 포함한다.)

            		int lineCount = resourceService.getFileLineCount(map);
            		
            		map.putAll(setLoc(lineCount, lineCount, 0, 0)); // lineCount
            		isDiff = false;
            	} else if((map.get("REAL_CHECK_SUM") != null && map.get("CHECK_SUM") != null &&
            			      map.get("REAL_CHECK_SUM").toString().equals(map.get("CHECK_SUM").toString())  )) {
            		// Equal checksums mean no change: TOT_LOC is the file's line count and the
            		// other three counts are 0.
            		status = MessageHelper.getInstance().getMessage("B017", defaultLang); // 변경없는 리소스
            		
            		// 통계 라인수 0 
            		map.putAll(setLoc(resourceService.getFileLineCount(map), 0, 0, 0)); 
            		isDiff = false;
            	}
            	
            	// Every resource gets a yellow header row, including first-registered and
            	// unchanged ones, which get no detail rows.
            	if(makeExcel) {
            		writeSourceHeader(resName, status, verNo1, verNo2);
            		
            	}
            	// 리소스 버전과 배치된 버전을 비교
            	if (isDiff) {
            		// Shallow clones keep the version changes for the deployed side out of the row
            		// map that is later saved.
            		HashMap startFileHash = (HashMap) map.clone();
            		startFileHash.put("RES_ID",         map.get("RES_ID"));
            		startFileHash.put("VERSION_ID",     map.get("VERSION_ID"));
            		startFileHash.put("DEV_VERSION_ID", map.get("DEV_VERSION_ID"));
            		
            		HashMap endFileHash = (HashMap) map.clone();
            		endFileHash.put("RES_ID", map.get("RES_ID"));
            		// The end copy points at the deployed version, and at its commit when one was
            		// recorded.
            		endFileHash.put("VERSION_ID", REAL_VERSION_ID);
            		endFileHash.put("DEV_VERSION_ID", REAL_DEV_VERSION_ID);
            		if (REAL_COMMIT_ID != null) {
            			endFileHash.put("COMMIT_ID", REAL_COMMIT_ID);
            		}
            		
            		// The deployed copy is passed first and the registered copy second.
            		HashMap diffResult = resourceService.doDiff(endFileHash, startFileHash);
            		// Stored in the result so writeExcelData can return it as TOT_LOC.
            		diffResult.put("startFileLineCount",resourceService.getFileLineCount(startFileHash));
            		
            		// 총 소스라인 수는 비교 시작 파일의 라인수를 이용한다.
            		map.putAll(writeExcelData(diffResult));
                }
            }
            catch(Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
        return compareList;
    }
    
    /**
     * 엑셀에 비교내용을 출력한다.
     * @param diffResult 비교결과(FILE1, FILE2)
     * @return 라인수 통계(TOT_LOC, ADD_LOC, CHG_LOC, DEL_LOC).
     */
    @SuppressWarnings({ "unchecked", "unused" })
	private HashMap writeExcelData(HashMap diffResult) throws Exception {

    	// Counts each aligned line by the first letter of the end entry's STATE, writes a colored
    	// detail row for counted lines when output is on, and returns the counts with
    	// startFileLineCount as the total.
    	int addCnt = 0;
    	int chgCnt = 0;
    	int delCnt = 0;
    	
        int startSize = 0;
        int endSize = 0;
        try 
        {
            List<HashMap> diffList = null;
            
            if (diffResult != null) {
            	List<HashMap> startList = (ArrayList<HashMap>) diffResult.get("FILE1");
            	List<HashMap> endList = (ArrayList<HashMap>) diffResult.get("FILE2");
	        	diffList = new ArrayList<HashMap>();
	        	
	        	// startList and endList are read index by index, so they must have equal length. A
	        	// shorter endList throws, and the error is passed up, so no partial counts are kept.
	        	startSize = startList.size();
	            endSize = endList.size();
	            
	            WritableCellFormat[] cellFormats = null;
	        	
	        	if(makeExcel) {
	        		// Index 0 is red for deleted, 1 blue for changed and 2 green for added,
	        		// matching the switch below.
	        		cellFormats = new WritableCellFormat[3]; // 삭제, 변경, 추가
	        		
	        		for(int i=0; i<cellFormats.length; i++) {
	        			cellFormats[i]		= new WritableCellFormat();
			        	cellFormats[i].setBorder(Border.ALL, BorderLineStyle.THIN);
			        	cellFormats[i].setShrinkToFit(true); // autosize
			        	
			        	if(i == 0) {
			        		cellFormats[i].setBackground(Colour.RED);
			        	} else if(i == 1) {
			        		cellFormats[i].setBackground(Colour.BLUE2);
			        	} else if(i == 2) {
			        		cellFormats[i].setBackground(Colour.GREEN);
			        	}
	        		}
	        	}
	            
	        	int cellFormatIndex = 0;
	        	// Line number of the last counted row, used to keep two consecutive rows from
	        	// showing the same number.
	        	int preLineNo = 0;
	            for(int i=0; i < startSize; i++)
	            {
	            	HashMap startMap = startList.get(i);
	            	HashMap endMap = endList.get(i);
	            	
	            	String startContent = (String) startMap.get("LINE");
	            	String endContent = (String) endMap.get("LINE");
	            	
	            	// 라인넘버 (수정된 내용이 우선하여 적용됨)
	            	int lineNo = i + 1; // for("A")
	            	// LINE_NO is zero-based and the end entry wins: end LINE_NO 4 shows as 5; with
	            	// neither set, the position i+1 is used.
	            	try {
	            		if(endMap.get("LINE_NO") != null) {
	                		lineNo = ((Integer) endMap.get("LINE_NO")).intValue() + 1;
	                	} else if(startMap.get("LINE_NO") != null){
	                		lineNo = ((Integer) startMap.get("LINE_NO")).intValue() + 1;
	                	}
	            	} catch(Exception ex) {
	            		// A LINE_NO that is not an Integer is logged and the line keeps its
	            		// current lineNo.
	            		ExceptionHandler.handleException(ex);
	            	}
	            	
	            	/*
					 * 동일라인넘버키를 갖는 데이터가 있을 수 있어서 처리함.
					 */
	            	if(preLineNo == lineNo) {
	            		// For example, previous row 5 and current lineNo 5 gives 6; a following
	            		// row that also computes 5 is then compared with 6 and stays 5.
	            		lineNo = lineNo+1;
	            	}
	            	
	            	String state = StringHelper.evl(endMap.get("STATE"), "").toUpperCase();
	            	// STATE is upper-cased and only its first character picks the case; a missing
	            	// or empty STATE becomes '\0' and falls to default.
	            	char stateCh = (state.length() < 1)?'\0':state.charAt(0);
	                switch(stateCh)
	                {
	                	case 'D': // 삭제 Red
	                		delCnt++;
	                		cellFormatIndex = 0;
	                		
	                		break;
	                	case 'C': // 변경 Blue
	                		chgCnt++;
	                		cellFormatIndex = 1;
	                		
	                		break;
	                	case 'A': // 추가 Green
	                		addCnt++;
	                		cellFormatIndex = 2;
	                		
	                		break;
	                	default :
	                		// Lines with any other state are neither counted nor written, and
	                		// rowNo and preLineNo stay unchanged.
	                		continue;
	                }
	                
	                int cellNo = 0;
		            if(makeExcel) {
		            	// The six columns line up with the header from init: two blank cells, the
		            	// line number and state label in the state color, then end content and
		            	// start content.
		            	Label label = new Label(cellNo++, rowNo, "", cellFormat);
			            sheet.addCell(label);
			            
			            label = new Label(cellNo++, rowNo, "", cellFormat); // col name
			            sheet.addCell(label);
			            
			            label = new Label(cellNo++, rowNo, String.valueOf(lineNo), cellFormats[cellFormatIndex]);
			            sheet.addCell(label);
			            
			            // The full upper-cased STATE string is the DIFF_CODE key; a missing code
			            // gives an empty cell.
			            label = new Label(cellNo++, rowNo, StringHelper.evl(CodeServiceUtil.findCode("DIFF_CODE", state),""), cellFormats[cellFormatIndex]);
			            sheet.addCell(label);
			            // add content(stnd, real)
			            label = new Label(cellNo++, rowNo, endContent, cellFormat);
			            sheet.addCell(label);	
			            
			            label = new Label(cellNo++, rowNo, startContent, cellFormat);
			            sheet.addCell(label);
			            
		            }
	            	
	                preLineNo = lineNo;
	                // rowNo advances for every counted line even when no spreadsheet is being
	                // written.
	                rowNo++;
	            }
            }
            
        } catch(Exception ex) {
            ExceptionHandler.handleException(ex);
            throw ex;
        }
        // Total lines come from the registered copy, not the deployed one.
        return  setLoc((Integer) diffResult.get("startFileLineCount"), addCnt, chgCnt, delCnt);
    }
    
    /**
     * Values are boxed Integers; callers merge this map into a row with putAll, replacing any
     * earlier LOC entries.
     */
    private HashMap setLoc(int tot,  int add, int chg, int del) throws Exception {
    	HashMap map = new HashMap();
		map.put("TOT_LOC", tot);
		map.put("ADD_LOC", add);
		map.put("CHG_LOC", chg);
		map.put("DEL_LOC", del);
		return  map;
    }

    /**
     * Spreadsheet state shared by init, writeSourceHeader, writeExcelData and close; rowNo is the
     * next row index to write, starting at 0 for the header.
     */
    WritableWorkbook workbook	= null;
    WritableSheet sheet			= null;
    ByteArrayOutputStream ops		= null;
    WritableCellFormat cellFormat	= null;
    int rowNo						= 0;
    
    public void init()
    throws Exception {
        try
        {
        	// Runs before any status message is looked up in makeCompareList, so status labels use
        	// the session language.
        	defaultLang    = (String) inHash.get("SESS_LANG_TYPE");
        	
        	// The workbook is built in memory; its bytes reach disk only in close.
        	ops			   = new ByteArrayOutputStream();
			workbook 	   = Workbook.createWorkbook(ops);
			
            workbook.createSheet("Sheet1", 0);
            sheet = workbook.getSheet(0);
            
            cellFormat = new WritableCellFormat();
        	cellFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
        	
        	// Starting at -1 with pre-increment fills columns 0 to 5.
        	int cellNo = -1;
        	// add cell header
        	Label label = new Label(++cellNo, rowNo, MessageHelper.getInstance().getMessage("B050", defaultLang), cellFormat);
            sheet.addCell(label);
            // Widths for the six columns are 30, 9, 9, 5, 70 and 70.
            sheet.setColumnView(cellNo, 30); // 컬럼사이즈 조절시(넓게)
            
            label = new Label(++cellNo, rowNo, MessageHelper.getInstance().getMessage("B051", defaultLang), cellFormat);
            sheet.addCell(label);
            sheet.setColumnView(cellNo, 9); // 컬럼사이즈 조절시(넓게)
            
            label = new Label(++cellNo, rowNo, MessageHelper.getInstance().getMessage("B052", defaultLang), cellFormat);
            sheet.addCell(label);
            sheet.setColumnView(cellNo, 9); // 컬럼사이즈 조절시(넓게)
            
            label = new Label(++cellNo, rowNo, MessageHelper.getInstance().getMessage("B055", defaultLang), cellFormat);
            sheet.addCell(label);
            sheet.setColumnView(cellNo, 5); // 컬럼사이즈 조절시
            
            label = new Label(++cellNo, rowNo, MessageHelper.getInstance().getMessage("B112", defaultLang), cellFormat);
            sheet.addCell(label);
            sheet.setColumnView(cellNo, 70); // 컬럼사이즈 조절시
            
            label = new Label(++cellNo, rowNo, MessageHelper.getInstance().getMessage("B113", defaultLang), cellFormat); 
            sheet.addCell(label);
            sheet.setColumnView(cellNo, 70); // 컬럼사이즈 조절시
            
            // Data rows start at row 1.
            rowNo++;
        } catch(Exception eex) {
        	// skip..
        } catch (Throwable th) {
        	throw th;
        }
    }
    
    public void writeSourceHeader(String resPathName, String status, String verNo1, String verNo2) 
    throws Exception {
    	try
        {
        	// This local format hides the shared field, so the yellow background applies only to
        	// this resource row, whose path, status and two version numbers sit above the columns
        	// they describe.
        	WritableCellFormat cellFormat = new WritableCellFormat();
        	cellFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
    		cellFormat.setBackground(Colour.YELLOW);
        	
        	int cellNo = 0;
        	Label label = new Label(cellNo++, rowNo, resPathName, cellFormat); // File Name
            sheet.addCell(label);
            label = new Label(cellNo++, rowNo, status, cellFormat);
            sheet.addCell(label);
            label = new Label(cellNo++, rowNo, "", cellFormat);
            sheet.addCell(label);
            label = new Label(cellNo++, rowNo, "", cellFormat);
            sheet.addCell(label);
            label = new Label(cellNo++, rowNo, verNo1, cellFormat);
            sheet.addCell(label);
            label = new Label(cellNo++, rowNo, verNo2, cellFormat);
            sheet.addCell(label);
            
            rowNo++;
            
        } catch(Exception eex) {
        	// skip..
        } catch (Throwable th) {
        	throw th;
        }
    }
    
    public void close() 
    {
        try {
            // Writing and closing are in separate try blocks so the workbook is still closed when
            // writing fails.
            try {
                if(workbook != null) workbook.write();
            } catch(Exception eex) {
            	ExceptionHandler.handleException(eex);
	    	}
    		try {
                if(workbook != null) workbook.close();
            } catch(Exception eex) {
            	ExceptionHandler.handleException(eex);
	    	}
            
            // For INST_ID 1234 the file is 1234.xls under the compare root.
            String compareFilePath = PathHelper.findCompareFileRoot() + inHash.get("INST_ID") + ".xls";
            FileManager.createFile(ops.toByteArray(), compareFilePath);
            
            File fi = new File(compareFilePath);
            // The file's modification time is set to when the task was created.
            fi.setLastModified(statDate);
            
        } catch(OutOfMemoryError err) {
        	ExceptionHandler.handleException(err);
        } catch(IOException ioex) {
        	ExceptionHandler.handleException(ioex);
        } catch(Exception eex) {
        	ExceptionHandler.handleException(eex);
    	} finally {
    		try {
	            // The buffer is closed whether or not the file was created.
	            if(ops != null) ops.close();
	        } catch(Exception eex) {
	        	ExceptionHandler.handleException(eex);
	    	}
    	}
    }
    
}
