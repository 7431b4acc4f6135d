/*
 * Compares two byte arrays line by line and lays the result out side by side: FILE1 and FILE2 each
 * hold rows with STATE, LINE_NO and LINE. read splits each input into trimmed lines, and Diff
 * yields Difference hunks. diff walks the hunks in order with one cursor per file. For each hunk
 * it first copies unchanged lines up to the hunk, then emits its marked lines, padding with empty
 * rows so both lists stay row-aligned.
 */
package com.ellenix.cf.util.incava.diff;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 파일 비교기
 */
public class FileDiff {

	/**
	 * 파일 비교
	 * @param fromFile
	 * @param toFile
	 * @param enCoding
	 * @return
	 * @throws Exception
	 */
	public static HashMap diff(byte[] fromFile, byte[] toFile, String enCoding) throws Exception {
        
		try {
			HashMap diffMap = new HashMap();
			List aResult = new ArrayList();
			List bResult = new ArrayList();
			
			// Next line of each file not yet emitted; the catch-up loops only ever move these
			// forward.
			int aIdx = 0;
			int bIdx = 0;
			
			String[] aLines = read(fromFile, enCoding);
			String[] bLines = read(toFile, enCoding);
			
			List diffs = new Diff(aLines, bLines).diff();
			
			Iterator it = diffs.iterator();
			while (it.hasNext()) {
				Difference diff = (Difference) it.next();

				int delStart = diff.getDeletedStart();
				int delEnd   = diff.getDeletedEnd();
				int addStart = diff.getAddedStart();
				int addEnd   = diff.getAddedEnd();

				// A deleted end of -1 means a pure addition "A"; an added end of -1 with a deleted
				// range means a deletion "D"; both ranges present means a change "C".
				String type = (delEnd != -1 && addEnd != -1) ? "C" : delEnd == -1 ? "A" : "D";

				if("D".equals(type)){
					HashMap line;

					// 삭제 전 라인
					for(;aIdx < delStart; aIdx++){
						line = new HashMap();
						line.put("STATE", "");
						line.put("LINE_NO", new Integer(aIdx));
						line.put("LINE", aLines[aIdx]);
						aResult.add(line);
					}
					// Deleted lines go to FILE1 marked "D", and FILE2 gets the same number of
					// empty placeholder rows. bIdx is not advanced for them, so every placeholder
					// carries the number of the next real FILE2 line.
					for (int i = 0; i < getDiffSize(delStart, delEnd); i++) {
						// A문서 - 삭제 라인
						line = new HashMap();
						line.put("STATE", type);
						line.put("LINE_NO", new Integer(aIdx));
						line.put("LINE", aLines[aIdx]);
						aResult.add(line);
						aIdx++;
					}
					for(;bIdx < addStart; bIdx++){
						line = new HashMap();
						line.put("STATE", "");
						line.put("LINE_NO", new Integer(bIdx));
						line.put("LINE", bLines[bIdx]);
						bResult.add(line);
					}
					for(int i = 0; i < getDiffSize(delStart, delEnd); i++){
						// B문서 - 상태 정보
						line = new HashMap();
						line.put("STATE", type);
						line.put("LINE_NO", new Integer(bIdx));
						line.put("LINE", "");
						bResult.add(line);
					}

				}else if("C".equals(type)){
					
					HashMap line;
					
					// 비교전 라인
					for(;aIdx < delStart; aIdx++){
						line = new HashMap();
						line.put("STATE", "");
						line.put("LINE_NO", new Integer(aIdx));
						line.put("LINE", aLines[aIdx]);
						aResult.add(line);
					}
					
					for(int i = 0; i < getDiffSize(delStart, delEnd); i++){
						line = new HashMap();
						line.put("STATE", type);
						line.put("LINE_NO", new Integer(aIdx));
						line.put("LINE", aLines[aIdx]);
						aResult.add(line);
						aIdx++;
					}
					for(;bIdx < addStart; bIdx++){
						line = new HashMap();
						line.put("STATE", "");
						line.put("LINE_NO", new Integer(bIdx));
						line.put("LINE", bLines[bIdx]);
						bResult.add(line);
					}
					for(int i = 0; i < getDiffSize(addStart, addEnd); i++){
						// B문서 - 비교 라인
						line = new HashMap();
						line.put("STATE", type);
						line.put("LINE_NO", new Integer(bIdx));
						line.put("LINE", bLines[bIdx]);
						bResult.add(line);
						bIdx++;
					}
					
					// A문서/B문서의 비교 라인이 일치되지 않을 경우 공백 라인 추가
					if(getDiffSize(delStart, delEnd) < getDiffSize(addStart, addEnd)){ //b가 크면
						int gapLineCount = getDiffSize(addStart, addEnd) - getDiffSize(delStart, delEnd);
						
						for(int i = 0; i < gapLineCount; i++){
							line = new HashMap();
							line.put("STATE", "C");
							line.put("LINE_NO", new Integer(aIdx-1));
							line.put("LINE", "");
							aResult.add(line);
						}
					}else if(getDiffSize(delStart, delEnd) > getDiffSize(addStart, addEnd)){ //a가 크면
						int gapLineCount = getDiffSize(delStart, delEnd) - getDiffSize(addStart, addEnd);
						
						for(int i = 0; i < gapLineCount; i++){
							line = new HashMap();
							line.put("STATE", "C");
							line.put("LINE_NO", new Integer(bIdx-1));
							line.put("LINE", "");
							bResult.add(line);
						}
					}

				}else if("A".equals(type)){
					HashMap line;

					for(;aIdx < delStart; aIdx++){
						line = new HashMap();
						line.put("STATE", "");
						line.put("LINE_NO", new Integer(aIdx));
						line.put("LINE", aLines[aIdx]);
						aResult.add(line);
					}
					// Mirror of the deletion case: FILE1 gets empty "A" placeholders numbered with
					// the unchanged aIdx, while the added FILE2 lines are copied and advance bIdx.
					for(int i = 0; i < getDiffSize(addStart, addEnd); i++){
						line = new HashMap();
						line.put("STATE", type);
						line.put("LINE_NO", new Integer(aIdx));
						line.put("LINE", "");
						aResult.add(line);
					}
					for(;bIdx < addStart; bIdx++){
						line = new HashMap();
						line.put("STATE", "");
						line.put("LINE_NO", new Integer(bIdx));
						line.put("LINE", bLines[bIdx]);
						bResult.add(line);
					}
					for(int i = 0; i < getDiffSize(addStart, addEnd); i++){
						line = new HashMap();
						line.put("STATE", type);
						line.put("LINE_NO", new Integer(bIdx));
						line.put("LINE", bLines[bIdx]);
						bResult.add(line);
						bIdx++;
					}
				}
			}
			
			// Whatever follows the last hunk is copied unmarked on each side.
			for(;aIdx < aLines.length; aIdx++){
				HashMap line = new HashMap();
				line.put("STATE", "");
				line.put("LINE_NO", new Integer(aIdx));
				line.put("LINE", aLines[aIdx]);
				aResult.add(line);
			}
			
			for(;bIdx < bLines.length; bIdx++){
				HashMap line = new HashMap();
				line.put("STATE", "");
				line.put("LINE_NO", new Integer(bIdx));
				line.put("LINE", bLines[bIdx]);
				bResult.add(line);
			}
			
			diffMap.put("FILE1", aResult);
			diffMap.put("FILE2", bResult);

			return diffMap;

		} catch (Exception e) {
			throw e;
		}
    }
	
	protected static void printLines(int start, int end, String ind, String[] lines) {
		for (int lnum = start; lnum <= end; ++lnum) {
		}
	}
	
	/**
	 * Formats a range in 1-based form: start 2, end 4 gives "3,5"; start 2, end 2 gives "3"; an
	 * end of -1 prints start unchanged, e.g. "2".
	 */
	protected static String toString(int start, int end) {
		StringBuffer buf = new StringBuffer();
		buf.append(end == -1 ? start : (start + 1));
		if (end != -1 && start != end) {
			buf.append(",").append(end + 1);
		}
		return buf.toString();
	}
	
	protected static String[] read(byte[] fileName, String enCoding) throws Exception {
		List contents = new ArrayList();
		try {
			int size = fileName.length;
			int size_1 = size -1;
			int startPos = 0, endPos = 0;
			for (int i = 0; i < size; i++) {
				// A CRLF pair ends one line, and i++ steps over the LF so it does not produce a
				// second, empty line. For "a\r\nb\n\nc" the lines are "a", "b", "" and "c".
				if ( i < size_1 && (char)fileName[i] == '\r' && (char)fileName[i+1] == '\n' ) {
					int length = i - startPos;
					byte[] in = new byte[length];
					if(length > 0) System.arraycopy(fileName, startPos, in, 0, length);
					// Line breaks are matched as single byte values, so splitting assumes an
					// encoding where CR and LF are one byte each. Each line is trimmed before it
					// is decoded with enCoding.
					contents.add(new String(trimWhiteSpace(in),enCoding));
					startPos = i + 2 ;
					i++;
				}else if ((char)fileName[i] == '\n' || (char)fileName[i] == '\r' ) {
					int length = i - startPos;
					byte[] in = new byte[length];
					if(length > 0) System.arraycopy(fileName, startPos, in, 0, length);
					contents.add(new String(trimWhiteSpace(in),enCoding));
					startPos = i + 1;
				} 
			}
			// 줄바꿈 없이 끝나는 마지막 라인
			if (startPos < size) {
				// Reached only when bytes follow the last line break; a trailing newline adds no
				// empty line, and empty input gives an empty array.
				int length = size - startPos;
				byte[] in = new byte[length];
				System.arraycopy(fileName, startPos, in, 0, length);
				contents.add(new String(trimWhiteSpace(in),enCoding));
			}
			// line 마다의 String []
			return (String[])contents.toArray(new String[] {});
		} catch (Exception e) {
			throw e;
		} finally {
			try {} catch (Throwable e) {
				throw e;
			}
		}
	}

	protected static int getDiffSize(int start, int end) {
		// Number of lines in an inclusive range: 3..5 gives 3, and an end of -1 counts as one
		// line.
		return end == -1 ? 1 : (end - start + 1);
	}
	
	/**
	 * Strips leading and trailing spaces and tabs in two passes: forward to drop the leading run,
	 * backward to drop the trailing one. "  ab \t" becomes "ab", and an all-blank line becomes an
	 * empty array.
	 */
	protected static byte[] trimWhiteSpace(byte[] contentLine) {
		ArrayList returnContentLineList = new ArrayList();
		ArrayList contentLineList = new ArrayList();
		
		ArrayList whiteSpaceCharArr = new ArrayList();
		whiteSpaceCharArr.add(Character.valueOf(' '));
		whiteSpaceCharArr.add(Character.valueOf('\t'));
		
		int contentLineLength = contentLine.length;
		
		boolean keepGoing = false;
		for (int i = 0; i < contentLineLength; i++) {
			byte aByte = contentLine[i];
			if(keepGoing) {
				contentLineList.add(Byte.valueOf(aByte));
			} else if (!whiteSpaceCharArr.contains((char)aByte)) {
				contentLineList.add(Byte.valueOf(aByte));
				keepGoing = true;
			}
		}
		
		keepGoing = false;
		int contentLineListSize = contentLineList.size();
		for (int i = contentLineListSize - 1; i >= 0; i--) {
			byte aByte = ((Byte)contentLineList.get(i)).byteValue();
			if (keepGoing) {
				returnContentLineList.add(0, Byte.valueOf(aByte));
			} else if (!whiteSpaceCharArr.contains((char)aByte)) {
				// A CR or LF after the last non-blank byte is kept but does not stop the trailing
				// trim, so blanks before it are still dropped: "x \n" becomes "x\n".
				if ((char)aByte == '\r' || (char)aByte == '\n') {
					returnContentLineList.add(0, Byte.valueOf(aByte));
				} else {
					returnContentLineList.add(0, Byte.valueOf(aByte));
					keepGoing = true;
				}
			}
		}
		
		int returnContentLineListSize = returnContentLineList.size();
		byte[] returnContentLine = new byte[returnContentLineListSize];
		
		for (int i = 0; i < returnContentLineListSize; i++) {
			returnContentLine[i] = ((Byte)returnContentLineList.get(i)).byteValue();
		}
		
		return returnContentLine;
	}
}
