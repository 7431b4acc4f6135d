package com.ellenix.cf.rt.resources;

import com.ellenix.cf.util.ExceptionHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jspeed.base.util.StringHelper;

/**
 * Converts fixed-record EBCDIC (Cp933) files to and from text lines 80 bytes wide.
 */
public class ConversionHelper {
	public static final String RCS_ID = "$Id: $";
	
	/**
	 * EBCDIC 코드 문서를 ASCII 코드 문서로 변환 (AS400)
	 * @param fromFileName 변환 대상 파일
	 * @param toFileName 결과 파일
	 */
	public static boolean ebcdicToAsciiInAs400(String fromFileName, String toFileName) {

		byte[] buffer80 = new byte[80];
		byte[] buffer72;
		byte[] convertBuffer;
		
		FileInputStream in = null;
	    FileOutputStream out = null;
	    PrintWriter pw = null;
		try {
			in = new FileInputStream(fromFileName);
			out = new FileOutputStream(toFileName);
	    	pw = new PrintWriter(out,true);

			// Each read is assumed to fill one 80-byte record; a short final read leaves bytes
			// from the previous record in the buffer.
			while (in.read(buffer80) != -1) {
				buffer72 = new byte[80];
				for (int i = 0; i < 72; i++) {
					// Only the first 72 columns are copied, with bytes 0x38 and 0x39 turned into
					// EBCDIC blanks (0x40).
					if (buffer80[i] == 0x38 || buffer80[i] == 0x39) 
						buffer72[i] = 0x40;
					else
						buffer72[i] = buffer80[i];
				}
				// Columns 73 to 80 are always blanked.
				for (int i = 72; i < 80; i++)
					buffer72[i] = 0x40;
				convertBuffer = conv(buffer72);				
				
				String str = getAsciiString(convertBuffer);
				
				//처리 후 문서의 모든 라인의 자리수를 맞추기 위하여 
				if(str.length() > 79) { 
					str = str.substring(0, 80);
				} else {
					str = StringHelper.rpad(str, 80-str.length(), ' ');
				}				
			    pw.println(str);
			}
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			return false;
		}finally{
			try { if(in != null) in.close(); } catch (Exception e) { }
			try { if(pw != null) pw.close(); } catch (Exception e) { }
			try { if(out != null) out.close(); } catch (Exception e) { }
		}
		
		// Errors reach ExceptionHandler and make the method return false.
		return true;
    }
	/**
	 * EBCDIC 코드 문서를 ASCII 코드 문서로 변환 (IBM)
	 * @param fromFileName 변환 대상 파일
	 * @param toFileName 결과 파일
	 */
	public static boolean ebcdicToAsciiInIbm(String fromFileName, String toFileName) {
		
		byte[] buffer80 = new byte[80];
		byte[] buffer72;
		byte[] convertBuffer;
		
		FileInputStream in = null;
	    FileOutputStream out = null;
	    PrintWriter pw = null;
		try {
			in = new FileInputStream(fromFileName);
			out = new FileOutputStream(toFileName);
	    	pw = new PrintWriter(out,true);

			// Unlike the AS400 variant, all 80 columns are kept and converted, and the text is
			// then cut to 72 characters.
			while (in.read(buffer80) != -1) {
				buffer72 = new byte[80];
				for (int i = 0; i < 80; i++)
					buffer72[i] = buffer80[i];

				convertBuffer = conv(buffer72);				
				
				String str = getAsciiString(convertBuffer);
				
				if (str.length() > 72)
					str = str.substring(0, 72);

			    pw.println(str);
				
			}
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			return false;
		}finally{
			try { if(in != null) in.close(); } catch (Exception e) { }
			try { if(pw != null) pw.close(); } catch (Exception e) { }
			try { if(out != null) out.close(); } catch (Exception e) { }
		}
		
		return true;
    }
	
	/**
	 * ASCII 코드 문서를 EBCDIC 코드 문서로 변환 (IBM)
	 * @param fromFileName 변환 대상 파일
	 * @param toFileName 결과 파일
	 * @param encoding : 업무시스템이 유니코드 기반일 때 문자셋(ks_c_5601-1987), asci 기반일 때 (null)
	 */
	public static boolean asciiToEbcdic(String fromFileName, String toFileName, String encoding) {
		
		FileInputStream in = null;
	    FileOutputStream out = null;
	    BufferedReader br = null;
		try {
			
			File fileObj = new File(fromFileName);
			br = new BufferedReader(new InputStreamReader(new FileInputStream(fileObj)));
			out = new FileOutputStream(toFileName);
			
			List source = new ArrayList();
			String sourceLine = null;
			while((sourceLine = br.readLine()) != null){
				// A null encoding uses the platform default charset to turn the line into bytes.
				source.add(encoding == null ? sourceLine.getBytes() : sourceLine.getBytes(encoding));
			}
			
			int lineCount = source.size();
			// The output is one 80-byte record per input line, e.g. 3 lines give 240 bytes.
			byte[] buffer80 = new byte[lineCount*80];
			byte[] sourceLineDatas = null;
			int indexPos = 0;
			
			
			for (int i = 0; i < lineCount; i++) 
	        {
				sourceLineDatas = (byte[])source.get(i);
				// The line is re-read with the same charset that encoded it above.
				byte [] buffer72 = getEbcdicBytes(sourceLineDatas, encoding);
	      	    int sizeInBuffer72 = Math.min(buffer72.length, 80);
	      	    indexPos = 80 * i;
	      	    // A converted line longer than 80 bytes is cut to the record width.
	      	    for (int j = 0; j < sizeInBuffer72; j++) 
	            {
	      	    	buffer80[indexPos+j] = buffer72[j];
				}
	      	    // The rest of each record is filled with EBCDIC blanks.
	      	    for (int j = sizeInBuffer72; j < 80; j++) 
	      	    {
	      	    	buffer80[indexPos+j] = 0x40;
	      	    }
	        }
	      
			out.write(buffer80,0,buffer80.length);
			
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			return false;
		}finally{
			try { if(in != null) in.close(); } catch (Exception e) { }
			try { if(br != null) br.close(); } catch (Exception e) { }
			try { if(out != null) out.close(); } catch (Exception e) { }
		}
		return true;
    }
	
	/**
	 * EBCDIC 버퍼의 SO(0x0e) 앞과 SI(0x0f) 뒤에 공백(0x40) 삽입
	 * @param buffer
	 */
	private static byte[] conv(byte[] buffer) {
		int i = 0, j = 0;
		
		// Unused tail bytes stay zero and decode as extra characters, which the callers trim away.
		byte[] convertBuffer = new byte[buffer.length * 2];
		
		while (i < buffer.length) {
			if (buffer[i] == 0x0e) {
				convertBuffer[j++] = 0x40;
				convertBuffer[j] = 0x0e;
			} else if (buffer[i] == 0x0f) {
				convertBuffer[j++] = 0x0f;
				convertBuffer[j] = 0x40;
			} else
				convertBuffer[j] = buffer[i];
			i++;
			j++;
		}
		
		return Arrays.copyOf(convertBuffer, Math.max(j, 100));
	}
	
	/**
     * EBCDIC binary를 Ascii Strign으로 변환 
     * @param ebcdic
     * @return Ascii String (Cp933)
     * @throws UnsupportedEncodingException 
     */
    public static String getAsciiString(byte[] ebcdic) throws UnsupportedEncodingException{
        return new String(ebcdic,"Cp933");
    }
    
    public static byte[] getAsciiBytes(byte[] ebcdic, String encoding) throws UnsupportedEncodingException{
    	// A null encoding falls back to the platform default charset.
    	if(encoding == null){
    		return getAsciiString(ebcdic).getBytes();
    	}
        return getAsciiString(ebcdic).getBytes(encoding);
    }
    
    /**
     * Ascii Binary를 Ebcdic Binary로 변환 
     * @param ascii
     * @param encoding : null이면 기본 문자셋 사용
     * @return Ebcdic Binary
     * @throws UnsupportedEncodingException 
     */
    public static byte[] getEbcdicBytes(byte[] ascii, String encoding) throws UnsupportedEncodingException{
    	if(encoding == null){
    		return new String(ascii).getBytes("Cp933");
    	}
        return new String(ascii, encoding).getBytes("Cp933");
    }
}
