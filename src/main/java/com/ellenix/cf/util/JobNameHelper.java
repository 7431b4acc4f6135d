/*
 * Generates job names from a counter held in a static field. The counter starts at "0" each time
 * the class is loaded, so the first name carries "1". The synchronized method keeps concurrent
 * callers from getting the same value.
 */
package com.ellenix.cf.util;

import java.util.HashMap;

import jspeed.base.util.StringHelper;

public class JobNameHelper {

	private static String index = "0";

  // increments the shared index in base 36 (0-9, A-Z) and wraps it with PREFIX and SUFFIX
  public synchronized static String getJobName(HashMap inHash) {
  	String preFix = StringHelper.evl(inHash.get("PREFIX"), "");
  	String sufFix = StringHelper.evl(inHash.get("SUFFIX"), "");

  	String tempIndex = index;
  	String newIndex = "";
  	boolean countingFractionsAsOne = true;

  	// Walks the digits from right to left, carrying only while the digits processed so far were
  	// 'Z'. For example, "19" gives "1A" and "1Z" gives "20", while a lone "Z" becomes "0" because
  	// no new digit is added.
  	for (int i = tempIndex.length() - 1; i >= 0; i--) {
  		char curChar = tempIndex.charAt(i);
  		if (countingFractionsAsOne)
  			newIndex = getNextChar(curChar) + newIndex;
  		else
  			newIndex = curChar + newIndex;

  		if (curChar == 'Z' && countingFractionsAsOne)
  			countingFractionsAsOne = true;
  		else
  			countingFractionsAsOne = false;
  	}
  	index = newIndex;
  	return preFix + newIndex + sufFix;
  }

  /**
   * Characters outside 0-9 and A-Z, lower-case letters included, also map to '0'.
   */
  private static char getNextChar(char curChar) {
  	char newChar = '0';
  	if ((curChar >= '0') && (curChar <= '8') || (curChar >= 'A') && (curChar <= 'Y'))
  		newChar = (char) (curChar + 1);
  	else if (curChar == '9')
  		newChar = 'A';
  	else if (curChar == 'Z')
  		newChar = '0';
  	return newChar;
  }

}
