/*
 * Releases the native memory behind a direct ByteBuffer without waiting for garbage collection. At
 * class load it reflects sun.misc.Unsafe's theUnsafe instance and its invokeCleaner(ByteBuffer)
 * method, each left null if the lookup fails, and deallocate picks a path from what was found.
 */
package com.ellenix.cf.rt.file;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import sun.nio.ch.DirectBuffer;

public class DeallocationHelper {

    private static final Object THE_UNSAFE = getTheUnsafe();
    private static final Method JAVA9_INVOKE_CLEANER = getJava9InvokeCleaner();

    private static Object getTheUnsafe() {
        try {
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field theUnsafeField = unsafeClass.getDeclaredField("theUnsafe");
            theUnsafeField.setAccessible(true);
            return theUnsafeField.get(null);
        } catch (Exception e) {
            return null;
        }
    }

    private static Method getJava9InvokeCleaner() {
        try {
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            return unsafeClass.getMethod("invokeCleaner", ByteBuffer.class);
        } catch (Exception e) {
            return null;
        }
    }

    public static void deallocate(ByteBuffer byteBuffer) throws Exception {
        if (byteBuffer == null) {
            return;
        }
        // invokeCleaner exists on Java 9 and later; any reflective failure, such as a heap buffer
        // being refused, surfaces as IllegalStateException.
        if (JAVA9_INVOKE_CLEANER != null && THE_UNSAFE != null) {
            try {
                JAVA9_INVOKE_CLEANER.invoke(THE_UNSAFE, byteBuffer);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        } else {
            // On older runtimes, non-direct buffers are left untouched.
            if (byteBuffer instanceof DirectBuffer && ((DirectBuffer) byteBuffer).cleaner() != null) {
                ((DirectBuffer) byteBuffer).cleaner().clean();
            }
        }
        byteBuffer = null;
    }
}
