package com.ellenix.cf.web.services;

import com.ellenix.cf.rt.file.FileManager;

/**
 * @description : file관련 액션을 요청할때 접속하는 서비스 클래스<br>.
 */
public class FileService
{
    /**
     * Created eagerly when the class loads. The class has no instance fields, so the single
     * instance is shared.
     */
    private static FileService singleton = new FileService(); 

    /**
     * @description : FileService객체를 생성하여 반환합니다.
     * @return FileService
     */    
    public static FileService getInstance() {
        return singleton;
    } //end getInstance
    
    /**
     * @description : 파일내용을 바이트배열로 읽어들여 반환합니다.
     * @param filePath : 경로표시용 파일명
     * @return byte[]
     * @throws
     */
    public byte[] viewFile(String filePath) throws Exception  {
        // Delegates with no exception handling, so failures reach the caller directly.
        return FileManager.viewFile(filePath);
    }
  
}
