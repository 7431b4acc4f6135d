package com.ellenix.cf.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * Crypt reads cf.options cf.crypt.key once, in a static initializer. Each case therefore loads
 * Crypt and the framework classes afresh (ReloadingLoader) while jspeed.config.home names a
 * config folder of its own holding only cf.options.properties; the property is restored after.
 */
class CryptTest {

	@Test
	void encryptsAndDecryptsBackWithTheKeySetInCfOptions() throws Exception {
		// With a key in the options, the cipher text differs from the input and decrypts back to
		// it.
		Object crypt = newCrypt("cf.crypt.key=test-key-0123456789\n");
		String cipher = call(crypt, "encrypt", "secret password");
		assertNotEquals("secret password", cipher);
		assertEquals("secret password", call(crypt, "decrypt", cipher));

		byte[] data = "some file content".getBytes("UTF-8");
		byte[] encrypted = (byte[]) crypt.getClass().getMethod("encrypt", byte[].class).invoke(crypt, (Object) data);
		assertEquals(32, encrypted.length); // 17 bytes padded to two SEED blocks
		assertArrayEquals(data, (byte[]) crypt.getClass().getMethod("decrypt", byte[].class).invoke(crypt, (Object) encrypted));
	}

	@Test
	void passesDataThroughWhenTheKeyIsTheHiddenDefault() throws Exception {
		// With no cf.crypt.key line, encrypt and decrypt both return their input unchanged.
		Object crypt = newCrypt("# no cf.crypt.key: Crypt's hidden default applies\n");
		assertEquals("secret password", call(crypt, "encrypt", "secret password"));
		assertEquals("secret password", call(crypt, "decrypt", "secret password"));
	}

	private static String call(Object crypt, String method, String arg) throws Exception {
		return (String) crypt.getClass().getMethod(method, String.class).invoke(crypt, arg);
	}

	/**
	 * This writes the given options into a fresh temp folder. jspeed.config.home points at it only
	 * while Crypt is loaded and built.
	 */
	private static Object newCrypt(String cfOptions) throws Exception {
		File home = Files.createTempDirectory("crypt-config").toFile();
		File options = new File(home, "cf.options.properties");
		OutputStream out = new FileOutputStream(options);
		try {
			out.write(cfOptions.getBytes("UTF-8"));
		} finally {
			out.close();
		}
		String saved = System.getProperty("jspeed.config.home");
		System.setProperty("jspeed.config.home", home.getPath());
		try {
			// A new loader per call makes Crypt's static initializer run again. With the test's
			// own loader it would run once per JVM, and the second case would see the first case's
			// key.
			Class cls = new ReloadingLoader(CryptTest.class.getClassLoader()).loadClass(Crypt.class.getName());
			return cls.getConstructor().newInstance(); // runs the static initializer against this config
		} finally {
			// Restoring the property keeps it from reaching other test classes in the same JVM.
			if (saved == null) System.clearProperty("jspeed.config.home");
			else System.setProperty("jspeed.config.home", saved);
			// The file goes before the folder because File.delete removes only an empty directory.
			options.delete();
			home.delete();
		}
	}

	/** Defines the project's and the framework's classes again; everything else comes from the parent. */
	static class ReloadingLoader extends ClassLoader {
		ReloadingLoader(ClassLoader parent) {
			super(parent);
		}

		@Override
		protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
			// Only project and framework classes are defined again, so any static state in them
			// starts fresh. JDK and library classes stay shared with the parent.
			if (!name.startsWith("com.ellenix.") && !name.startsWith("jspeed.")) {
				return super.loadClass(name, resolve);
			}
			// The per-name lock plus findLoadedClass keep a class from being defined twice, which
			// defineClass refuses with a LinkageError.
			synchronized (getClassLoadingLock(name)) {
				Class c = findLoadedClass(name);
				if (c == null) {
					try {
						// The bytes are read as a resource rather than delegated to the parent,
						// which would hand back its already initialised class.
						InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class");
						if (in == null) throw new ClassNotFoundException(name);
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						try {
							IOHelper.copy(in, bytes);
						} finally {
							in.close();
						}
						c = defineClass(name, bytes.toByteArray(), 0, bytes.size());
					} catch (java.io.IOException e) {
						throw new ClassNotFoundException(name, e);
					}
				}
				return c;
			}
		}
	}
}
