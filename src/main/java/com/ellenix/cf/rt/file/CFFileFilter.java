/*
 * Decides which files a directory scan keeps by passing each forward-slash absolute path to
 * FileManager.match with the include and exclude lists. Directories are accepted outright so
 * scanning can descend, unless the constructor turns that off.
 */
package com.ellenix.cf.rt.file;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public class CFFileFilter implements FileFilter {
  
    private ArrayList incFilter = null;
    private ArrayList excFilter = null;
    private boolean alwaysDirectoryIncludeTrue = true;

    public CFFileFilter(ArrayList incf, ArrayList excf) {
        this.incFilter = incf;
        this.excFilter = excf;
        try {
            // 더 이상 하위폴더 검색을 하지 않도록 한다.
            int chk_cnt = 0;
            // Directories go through matching only when there is no include list and every exclude
            // entry names an existing directory, so an excluded folder is not entered; any
            // exception leaves the default of true.
            if( (incFilter == null || incFilter.size() == 0) && excFilter != null && excFilter.size() > 0 ) {
                int ex_size = excFilter.size();
                for(int i=0; i < ex_size; i++) {
                    String ert = (String)excFilter.get(i);
                    File fi = new File(ert);
                    if(fi.exists() && fi.isDirectory())
                        chk_cnt ++;
                }
                if(chk_cnt == ex_size)
                    alwaysDirectoryIncludeTrue = false;
            }
        } catch(Exception e) {
        }
    }
    public boolean accept(File file) {
        String filePathStr = file.getAbsolutePath().replaceAll("\\\\", "/");
        if(file.isDirectory() && alwaysDirectoryIncludeTrue) return true;
        if(incFilter == null && excFilter == null)
            return true;
        else
            return FileManager.match(filePathStr, incFilter, excFilter, false);
    }
}
