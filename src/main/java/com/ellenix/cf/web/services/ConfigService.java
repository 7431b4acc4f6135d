/*
 * Turns named property tables into lists of KEY/VALUE maps through one shared instance, with two
 * public lookups for fixed keys that both delegate to the private helper.
 */
package com.ellenix.cf.web.services;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import jspeed.base.property.PropertyService;

public class ConfigService {
  
  private static ConfigService singleton = new ConfigService();

  public static ConfigService getInstance() {
    return singleton;
  }

  
  public List getScheduleTypeList() throws Exception{    
    return getTypeList("cf.schedule.type");
  }
  
  public List getStatusList() throws Exception{    
    return getTypeList("cf.status");
  }
  
  private List getTypeList(String key) throws Exception{
    Hashtable hashModels = PropertyService.getInstance().getPropertyTable(key);
    Enumeration enumm = hashModels.keys();
    
    List list = new ArrayList();
    
    // Each table entry becomes one map, so an empty table yields an empty list; order follows
    // Hashtable key enumeration, which is unspecified, not sorted.
    while(enumm.hasMoreElements()){
      HashMap map = new HashMap();
      String id = (String)enumm.nextElement();
      map.put("KEY", id);
      map.put("VALUE", hashModels.get(id));
      
      list.add(map);
    }
    
    return list;
  }
  
}
