/*
 * Argument checks that log the message at severe level, on the shared agent logger or on a
 * supplied one, and then throw IllegalArgumentException with the same message.
 */
package com.ellenix.cf.daemon.util;

import com.ellenix.cf.daemon.log.AgentLogService;

import java.util.logging.Logger;

public class ValidationUtil {
    private static Logger errLogger = AgentLogService.getLogger();
    /**
     * The Object overloads reject only null; Java picks the overload at compile time, so a String
     * typed as Object skips the empty check.
     */
    public static void validNull(Object key) {
        validNull(key, "Input Parameter is NULL or Empty");
    }
    public static void validNull(Object key, String message){
        validNull(key, message,errLogger);
    }
    public static void validNull(Object key, String message, Logger logger){
        if (key == null) {
            logger.severe(message);
            throw new IllegalArgumentException(message);
        }
    }
    
    public static void validNull(String key) {
        validNull(key, "Input Parameter is NULL or Empty");
    }
    public static void validNull(String key, String message){
        validNull(key, message,errLogger);
    }
    /**
     * Both null and "" fail here, while " " passes because only a length of zero counts as empty.
     */
    public static void validNull(String key, String message, Logger logger){
        if (key == null || key.length() == 0) {
            logger.severe(message);
            throw new IllegalArgumentException(message);
        }
    }
    
    public static void validLength(String key, int length) {
        validLength(key, length , "Input Parameter is NULL OR is NOT Required Length");
    }
    public static void validLength(String key, int length, String message){
        validLength(key, length , message,errLogger);
    }
    public static void validLength(String key, int length, String message, Logger logger){
        // The length must match exactly: validLength("abc", 4) and validLength(null, 3) both
        // throw.
        if (key == null || key.length() != length) {
            logger.severe(message);
            throw new IllegalArgumentException(message);
        }
    }
    
    
}
