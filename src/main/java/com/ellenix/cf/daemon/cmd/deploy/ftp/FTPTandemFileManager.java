/*
 * Runs FTP deployment operations against a Tandem-style file system. Each public method validates
 * the request map with validationCheck, gets a client from getFTPClient and reads its inputs from
 * keys such as TARGET_PATH and TARGET_FILE. Paths are cut back to start at their first '$' before
 * changing directory, creating a directory or deleting. Listings come from an FTPTandemFileList
 * built in getFileList. Uploads and deletes judge success from the server's reply text and throw
 * an Exception naming TARGET_IP, TARGET_PORT and TARGET_FILE when the expected reply is missing.
 */
package com.ellenix.cf.daemon.cmd.deploy.ftp;

import com.ellenix.cf.rt.file.DirectoryFilter;
import com.ellenix.cf.rt.file.FileComp;
import com.ellenix.cf.rt.file.FileModel;
import com.ellenix.cf.rt.file.IFileList;
import com.ellenix.cf.rt.file.impl.FTPTandemFileList;
import com.ellenix.cf.util.ValidationHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jspeed.base.log.LogService;
import jspeed.base.log.Logger;
import jspeed.base.util.StringHelper;

import org.apache.commons.net.ftp.FTPClient;

public class FTPTandemFileManager extends FTPFileManager {

	/**
	 * Request details are logged at level 4, and the swallowed directory-walk error in
	 * getDirectorys at level 1.
	 */
	private Logger logger = LogService.getInstance().getLogger("out");
	
	/**
	 * Connecting through getFTPClient is the whole check. The server's last reply text is stored
	 * under "cmd.result" in the same map, which is returned, and a validation or connection
	 * failure propagates as an exception.
	 */
	@Override
    public HashMap healthCheck( HashMap inHash ) throws Exception {

        FTPClient ftp = null;
        try {

            validationCheck( inHash );
            
            ftp = getFTPClient( inHash );

            inHash.put( "cmd.result", ftp.getReplyString() );
            
            return inHash;
            
        } catch ( Exception e ) {
            throw e;
        }
    }
	
	/**
	 * Each call asks getFTPClient for a client and passes includeSource through unchanged: viewDir
	 * lists with false, while getFiles and getFile use true.
	 */
	@Override
	protected IFileList getFileList( boolean includeSource, HashMap inHash ) {
		return new FTPTandemFileList( includeSource, inHash,  getFTPClient( inHash ) );
    }
    
    /**
     * Lists TARGET_PATH after changing into its '$' part, then sorts the list in place with
     * FileComp(1), so callers get a sorted list rather than the server's order.
     */
    @Override
    public List viewDir( HashMap inHash ) throws Exception {
        FTPClient ftp = null;
        FileModel fileModel = null;
        List returnList = new ArrayList();
        boolean isNewFtpClient = false;
        try {

            validationCheck( inHash );
            
            String dirName = ( String ) inHash.get( "TARGET_PATH" );    // 디렉토리 이름.
            
            ftp = getFTPClient( inHash );

            logger.println( 4, "Remote File Path\t\t\t\t=\t[" + dirName + "]" );
            
            // keep the path from the first '$' on
            String cdPath = dirName; 
            // Example: "/vol/$DATA/APPS" becomes "$DATA/APPS"; a path that already starts with
            // '$', or holds no '$', is used as given.
            if( !cdPath.startsWith( "$" ) && cdPath.indexOf( "$" )>= 0 ) { 
            	cdPath = cdPath.substring( cdPath.indexOf( "$" ));
            } 
            
            ftp.changeWorkingDirectory( cdPath );
            
            returnList = getFileList( false, inHash ).listFiles();
            
            java.util.Collections.sort( returnList, new FileComp( 1 ));
            
            return returnList;
            
        } catch ( Exception e ) {
            throw e;
        }
    }

    /**
     * Collects directory names under TARGET_PATH that pass INC_FILTER and EXC_FILTER. The starting
     * directory is added first, then the inherited findDirectoryOnly receives the same list and
     * filters.
     */
    @Override
    public List getDirectorys( HashMap inHash ) throws Exception {
        FTPClient ftp = null;
        List returnList = new ArrayList();
        boolean isNewFtpClient = false;
        try {
            
            validationCheck( inHash );
            
            String dirName = ( String ) inHash.get( "TARGET_PATH" );    // 디렉토리 이름.
            
            ftp = getFTPClient( inHash );

            logger.println( 4, "Remote File Path\t\t\t\t=\t[" + dirName + "]" );
            
            String incFilter = ( String ) inHash.get( "INC_FILTER" );
            String excFilter = ( String ) inHash.get( "EXC_FILTER" );
            
            logger.println( 4, "Include Filter\t\t\t\t=\t[" + incFilter + "]" );
            logger.println( 4, "Exclude Filter\t\t\t\t=\t[" + excFilter + "]" );

            FilenameFilter filter = new DirectoryFilter( incFilter, excFilter );
            // The starting path itself is tested as a File with a null name, so a root rejected by
            // the include or exclude pattern is left out of the result.
            if ( filter.accept( new File( dirName ), null ) ) {
            	returnList.add( dirName );
            }
            
            // A failure in the walk is only logged, so the caller still gets returnList, which
            // holds the starting directory if it was accepted.
            try {
	            returnList = findDirectoryOnly( ftp, dirName, returnList, incFilter, excFilter );
            }
            catch ( Exception e ) {
            	logger.println( 1, "FTPTandemManager getFileList() : " + e.getMessage() );
			}
            
            return returnList;
        } catch ( Exception e ) {
            throw e;
        }
    }

    /**
     * Fetches one file's model with source included. FTP_FILE_TYPE "S" selects ASCII transfer and
     * any other value selects binary, set before getFileModel reads the file.
     */
    @Override
    public FileModel getFile( HashMap inHash ) throws Exception {
        FTPClient ftp = null;
        FileModel fileModel = null;
        
        try {

            validationCheck( inHash );

            String fileName = ( String ) inHash.get( "TARGET_FILE" );  // File's name. (without path)
            String filePath = ( String ) inHash.get( "TARGET_PATH" );  // File's path.
            String deployType = StringHelper.evl( inHash.get( "FTP_FILE_TYPE" ), "" );
            
            ftp = getFTPClient( inHash );

            if ( !"S".equals( deployType )  ) {
                logger.println( 4, "FTP type = [binary]" );
                ftp.setFileType( FTPClient.BINARY_FILE_TYPE );
            }
            else {
                logger.println( 4, "FTP type = [ascii]" );
                ftp.setFileType( FTPClient.ASCII_FILE_TYPE );
            }
            
            fileModel = getFileList( true, inHash ).getFileModel( filePath, fileName );
            
            return fileModel;
            
        } catch ( Exception e ) {
            throw e;
        }
    }

    /**
     * Follows the same flow as viewDir, but includes source and leaves the list in the order
     * FTPTandemFileList returns; its size is logged.
     */
    @Override
    public List getFiles( HashMap inHash ) throws Exception {
        
        FTPClient ftp = null;
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        FileModel fileModel = null;
        List returnList = new ArrayList();
        boolean isNewFtpClient = true;
        
        try {

            validationCheck( inHash );
            
            String dirName = ( String ) inHash.get( "TARGET_PATH" );
            
            ftp = getFTPClient( inHash );

            logger.println( 4, "Remote File Path\t\t\t\t=\t[" + dirName + "]" );
            
            String cdPath = dirName; 
            if( !cdPath.startsWith( "$" ) && cdPath.indexOf( "$" )>= 0 ) { 
            	cdPath = cdPath.substring( cdPath.indexOf( "$" ));
            } 
            
            ftp.changeWorkingDirectory( cdPath );
            
            returnList = getFileList( true, inHash ).listFiles();
            
            logger.println( 4, "File Count\t\t\t\t=\t[" + returnList.size() + "]" );

            return returnList;
            
        } catch ( Exception e ) {
            throw e;
        }
    }

    /**
     * Creates TARGET_PATH after the same '$' trimming and returns makeDirectory's result directly,
     * so a refused creation comes back as false, not as an exception.
     */
    @Override
    public boolean makeDir( HashMap inHash ) throws Exception {

        boolean returnValue = false;
        FTPClient ftp = null;
        boolean isNewFtpClient = true;
        try {

            validationCheck( inHash );
            
            String dirName = ( String ) inHash.get( "TARGET_PATH" );
            
            ftp = getFTPClient( inHash );

            logger.println( 4, "Remote File Path\t\t\t\t=\t[" + dirName + "]" );
            
            String cdPath = dirName; 
            if( !cdPath.startsWith( "$" ) && cdPath.indexOf( "$" )>= 0 ) { 
            	cdPath = cdPath.substring( cdPath.indexOf( "$" ));
            } 

            returnValue = ftp.makeDirectory( cdPath );

        } catch ( Exception e ) {
            throw e;
        }

        return returnValue;
    }
    
    /**
     * Uploads the FILE_SOURCE bytes to TARGET_FILE, whose value must include its directory.
     * DEPLOY_TYPE "O" means binary and any other value means ASCII; this differs from the
     * FTP_FILE_TYPE rule in getFile.
     */
    @Override
    public boolean createFile( HashMap inHash ) throws Exception {

        FTPClient ftp = null;
        boolean isNewFtpClient = true;
        boolean returnValue = false;
        
        try {
        	
        	validationCheck( inHash );
        	
        	String fileName = ( String ) inHash.get( "TARGET_FILE" );  // target file name is with path.
        	String filePath = null;
        	String deployType = StringHelper.evl( inHash.get( "DEPLOY_TYPE" ), "" );    // binary(O), ascii(S)
        	
        	byte[] sources = ( byte[] ) inHash.get( "FILE_SOURCE" );  // file source.
        	
        	ValidationHelper.validNull( fileName, "File name (with path) is null" );
        	ValidationHelper.validNull( deployType, "Deploy type is empty" );
            
            // Splits at the last '/': "/vol/$DATA/APPS/PROG" gives path "/vol/$DATA/APPS", trimmed
            // below to "$DATA/APPS", and name "PROG". A value with no '/' makes substring(0, -1)
            // throw StringIndexOutOfBoundsException.
            filePath =  fileName.substring( 0, fileName.lastIndexOf( "/" ) );
            fileName =  fileName.substring( fileName.lastIndexOf( "/" ) + 1 );     
            
            ftp = getFTPClient( inHash );

            if( sources != null )				
                logger.println( 4, "Remote file source length\t=\t[" + sources.length + "]" );

            boolean isBinary = false;
            
            if ( "O".equals( deployType )  ) {		// binary type
                logger.println( 4, "FTP type = [binary]" );
                ftp.setFileType( FTPClient.BINARY_FILE_TYPE );
                isBinary = true;
            }
            else {									// ascii type
            	logger.println( 4, "FTP type = [ascii]" );
            	ftp.setFileType( FTPClient.ASCII_FILE_TYPE );
            }
            
            String cdPath = filePath; 
            if( !cdPath.startsWith( "$" ) && cdPath.indexOf( "$" )>= 0 ) { 
            	cdPath = cdPath.substring( cdPath.indexOf( "$" ));
            } 
            
            logger.println( 4, "Library Name\t\t\t\t=\t[" + cdPath + "]");
            logger.println( 4, "Remote File Name\t\t\t=\t[" + fileName + "]" );

            ftp.changeWorkingDirectory( cdPath );

            logger.println( 4, "Remote Current Diretory\t=\t[" + ftp.printWorkingDirectory() + "]" );
            
            String replyString = null;

			logger.println( 4, "Put file\t\t\t\t=\t[" + fileName + "]" );

			// binary uploads add the ",100" suffix to the remote name
			if( isBinary ) {
				// If FILE_SOURCE is absent, ByteArrayInputStream receives null and throws
				// NullPointerException, even though the length log above skips null.
				returnValue = ftp.storeFile( fileName + ",100", new ByteArrayInputStream( sources ));
			} else {
				returnValue = ftp.storeFile( fileName, new ByteArrayInputStream( sources ) );
			}

			replyString = StringHelper.nvl( ftp.getReplyString(), "" );

			logger.println( 4, "Reply String\t\t\t=\t[" + replyString + "]" );

			// The reply may span several lines, so each completion text is searched for anywhere
			// in it. The storeFile boolean is returned only when one of them is found.
			if ( replyString.indexOf( "226 Transfer complete." ) < 0  && replyString.indexOf( "226 Binary Transfer complete." ) < 0  ) { 
				throw new Exception( "Fail to transfer file : [" + inHash.get( "TARGET_IP" ) + ":" + inHash.get( "TARGET_PORT" ) + "] " + inHash.get( "TARGET_FILE" ) + ( !"".equals( replyString ) ? " : " + replyString : "" ) );
			}
			
        } catch ( Exception e ) {
            throw e;
        }
 
        return returnValue;
    }

    /**
     * Deletes TARGET_FILE after trimming it to its '$' part and turning every '/' into '.':
     * "/vol/$DATA/APPS/PROG" becomes "$DATA.APPS.PROG".
     */
    @Override
    public boolean deleteFile( HashMap inHash ) throws Exception {

        boolean returnValue = false;
        FTPClient ftp = null;
        boolean isNewFtpClient = true;
        
        try {
        	
        	validationCheck( inHash );
        	
        	String fileName = ( String ) inHash.get( "TARGET_FILE" );  // target file name is with path.
            
            ftp = getFTPClient( inHash );
            
            if ( !fileName.startsWith( "$" ) && fileName.indexOf( "$" )>= 0 ) { 
            	fileName = fileName.substring( fileName.indexOf( "$" ));
            } 
            
            fileName = fileName.replaceAll( "\\/", "\\." );
            
            logger.println( 4, "Remote File Path\t\t\t\t=\t[" + fileName + "]" );
            
            returnValue = ftp.deleteFile( fileName );

			String replyString = StringHelper.nvl( ftp.getReplyString(), "" );

			logger.println( 4, "Reply String\t\t\t=\t[" + replyString + "]" );

			// Success is read from the reply, not from deleteFile's boolean. A 250 DELE reply, or
			// any reply containing "550 ", is accepted and the method returns true; anything else
			// throws.
			if ( replyString.indexOf( "250 DELE command successful" ) < 0  && replyString.indexOf( "550 " ) < 0  ) { 
				throw new Exception( "Fail to delete file : [" + inHash.get( "TARGET_IP" ) + ":" + inHash.get( "TARGET_PORT" ) + "] " + inHash.get( "TARGET_FILE" ) );
			}
			
			returnValue = true;
			
        } catch ( Exception e ) {
            throw e;
        }
        
        return returnValue;
    }
}
