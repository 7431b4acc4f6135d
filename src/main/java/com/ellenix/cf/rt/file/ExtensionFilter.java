/*
 * Accepts regular files in a directory listing whose name ends with one of the comma-separated
 * suffixes held in extension; directories are always rejected.
 */
package com.ellenix.cf.rt.file;

import com.ellenix.cf.util.ICFConstants;

import java.io.File;
import java.io.FilenameFilter;

public class ExtensionFilter implements FilenameFilter {

    private String extension = null;

    public ExtensionFilter(String extension) {
        this.extension = extension;
    }

    public boolean accept(File df, String name) {
        File file = new File(df.getAbsolutePath() + ICFConstants.SEPARATOR + name);
        if(file.isDirectory()) return false;

        String fileName = file.getName();

        // extension may hold several comma-separated suffixes
        String[] splits = extension.split(",");
        boolean isMatch = false;
        for(int i = 0; i < splits.length; i++) {
            // Case-sensitive suffix test on the name as written, so ".xml,.txt" accepts "a.txt" on
            // the second entry and rejects "a.TXT".
            isMatch = fileName.endsWith(splits[i]);
            if(isMatch)
                break;
        }
        return isMatch;
    }
}
