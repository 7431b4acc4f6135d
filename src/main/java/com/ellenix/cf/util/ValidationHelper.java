/*
 * Guards method arguments: each check logs its message and throws IllegalArgumentException when
 * the value fails, and returns silently otherwise. Shorter overloads fill in a default message and
 * the shared error logger, then delegate to the three-argument form.
 */
package com.ellenix.cf.util;

import jspeed.base.log.Logger;

public class ValidationHelper {

   
   /**
    * Shared logger for every overload that takes no Logger.
    */
   private static Logger errLogger = new Logger("cf.error.trace");

    

   
    /**
     * Object overloads reject only null. The overload family is chosen by the argument's static
     * type, so a String held in an Object variable passes even when empty.
     */
    public static void validNull(Object key) {
        validNull(key, "Input Parameter is NULL or Empty");
    }

    
    public static void validNull(Object key, String message) {
        validNull(key, message, errLogger);
    }

    
    public static void validNull(Object key, String message, Logger logger) {
        if (key == null) {
            logger.println(1, message);
            throw new IllegalArgumentException(message);
        }
    }

   
    public static void validNull(String key) {
        validNull(key, "Input Parameter is NULL or Empty");
    }

    
    public static void validNull(String key, String message) {
        validNull(key, message, errLogger);
    }

    
    /**
     * An empty string fails just like null.
     */
    public static void validNull(String key, String message, Logger logger) {
        if (key == null || key.length() == 0) {
            logger.println(1, message);
            throw new IllegalArgumentException(message);
        }
    }
    
   
    public static void validLength(String key , int length){
        validLength(key,length,"Input Parameter is NULL OR is NOT Required Length");
    }

    public static void validLength(String key , int length,String message){
        validLength(key,length,message,errLogger);
    }

    /**
     * The length must match exactly. With length 4, "AB12" passes while "AB1", "AB123" and null
     * all throw.
     */
    public static void validLength(String key , int length,String message,Logger logger){
        if(key == null || key.length() != length){
            logger.println(1,message);
            throw new IllegalArgumentException(message);
        }
    }
}
