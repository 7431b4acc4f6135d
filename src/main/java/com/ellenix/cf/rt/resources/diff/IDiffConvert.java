/*
 * Converts a binary resource's bytes, given its info map, into another byte form for comparison.
 */
package com.ellenix.cf.rt.resources.diff;

import java.util.HashMap;

/**
 * 바이너리파일 diff내부포멧 변환
 *
 */
public interface IDiffConvert {
	public byte[] convert(HashMap resInfo, byte[] orgBytes) throws Exception;
}
