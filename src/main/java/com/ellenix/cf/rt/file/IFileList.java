/*
 * Contract for listing files from some source, as raw lists, optionally with directories, or as
 * FileModel metadata, and for looking up one file's FileModel by name.
 */
package com.ellenix.cf.rt.file;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public interface IFileList {
    public ArrayList listFiles() throws Exception;
    public ArrayList listFiles(boolean is_containDir) throws Exception;
    public HashMap listFilesInfo() throws Exception;
    public FileModel listFileInfoOutputFile() throws Exception;

    public ArrayList listFiles(List filter) throws Exception;
    public FileModel getFileModel(String target_fname, String path) throws Exception;
    public FileModel getFileModel(String target_fname, Object s) throws Exception;

}
