/*
 * Maps a one-letter machine type to a collector class name and builds a new instance of that class
 * by reflection on each getCollectObj call. The four codes I, A, S and L are fixed in the
 * constructor of the single, eagerly created instance.
 */
package com.ellenix.cf.rt.collect;

import com.ellenix.cf.web.services.CollectService;

import java.util.HashMap;
import java.util.Map;

/**
 * Collect Factory Class
 * 
 */
public class CollectFactory {
	private static CollectFactory instance = new CollectFactory();

	public static CollectFactory getInstance() {
		return instance;
	}

	private Map collectMap = new HashMap();

	private CollectFactory() {
		this.collectMap.put("I", "com.ellenix.cf.rt.collect.IBMCollect");
		this.collectMap.put("A", "com.ellenix.cf.rt.collect.AS400Collect");
		this.collectMap.put("S", "com.ellenix.cf.rt.collect.StandardCollect");
		this.collectMap.put("L", "com.ellenix.cf.rt.collect.LocalCollect");
	}

	/**
	 * An unknown type gives a null class name, which is logged first. Class.forName then throws
	 * NullPointerException, which is turned into the RuntimeException below, as is a missing class
	 * or one without a usable no-argument constructor.
	 */
	public ICollectObj getCollectObj(String machineType) {
		String collectClassName = (String) this.collectMap.get(machineType);

		CollectService.getInstance().getCollectLogger()
				.println(128, "[" + collectClassName + "] Collect Class invoked");
		try {
			Class collectClass = Class.forName(collectClassName);

			return (ICollectObj) collectClass.newInstance();
		} catch (Exception e) {
			throw new RuntimeException("Can't fnd Collect's Class");
		}
	}

}
