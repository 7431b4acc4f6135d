/*
 * Accepts directory entries whose absolute path contains a match for at least one comma-separated
 * include regex and for none of the exclude regexes.
 */
package com.ellenix.cf.rt.file;

import com.ellenix.cf.util.ICFConstants;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DirectoryFilter implements FilenameFilter {
    private String include = null;
    private String exclude = null;

    public DirectoryFilter(String include, String exclude) {
        this.include = include;
        this.exclude = exclude;
    }

    public boolean accept(File df, String name) {
        File file = df;
        // A null name means df itself is the entry being tested.
        if(name != null) {
            file = new File(df.getAbsolutePath() + ICFConstants.SEPARATOR + name);
        }
        // Only regular files are rejected, so a path that does not exist still goes on to
        // matching.
        if(file.isFile() == true)  { return false; }
        
        String file_name = file.getAbsolutePath();
        boolean isFind = false;

        //간단한 정규식 사용
        if((this.include != null) && (this.include.length() > 0)) {
            // Each piece is a regex searched anywhere in the path, so "src" matches "/a/src/b"; a
            // null or empty include accepts every path.
            String[] splits = include.split(",");
            for(int i=0; i<splits.length; i++) {
                isFind = find(splits[i], file_name);
                if(isFind == true)  break;
            }
        } else {
            isFind = true;
        }

        boolean isFind2 = false;
        if((this.exclude != null) && (this.exclude.length() > 0)) {
            String[] splits = exclude.split(",");
            for(int i=0; i<splits.length; i++) {
                isFind2 = find(splits[i], file_name);
                if(isFind2 == true)  break;
            }
        } else {
            isFind2 = false;
        }

        return (isFind) && (!isFind2);
    }

    private boolean find(String pattern_str, CharSequence input) {
        // Patterns are compiled again on every call.
        Pattern pattern = Pattern.compile(pattern_str);
        Matcher matcher = pattern.matcher(input);

        return matcher.find();
    }

}
