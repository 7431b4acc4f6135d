/*
 * Copies the files of a remote collect target into the repository folder for the collect id,
 * keeping each file as itself and as a version-one copy, each with an EBCDIC-to-ASCII converted
 * twin named with the service type. collectObj walks the directories and files that FileTransfer
 * lists, using TARGET_PATH in the shared map to point the listing at each directory.
 * collectChangedObj copies chosen files from the per-collect diff folder into the repository.
 */
package com.ellenix.cf.rt.collect;

import com.ellenix.cf.rt.connect.ConnectorFactory;
import com.ellenix.cf.rt.file.FileManager;
import com.ellenix.cf.rt.file.FileModel;
import com.ellenix.cf.rt.file.FileTransfer;
import com.ellenix.cf.rt.resources.ConversionHelper;
import com.ellenix.cf.util.PathHelper;
import com.ellenix.cf.web.services.CollectService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * <pre>
 *	IBM  리포지토리  인터페이스 구현
 *	수집한 파일은 EBCDIC에서 ASCII로 변환한 사본도 함께 저장함.
 * </pre>
 */

public class IBMCollect implements ICollectObj {
	
	@Override
	public int collectObj(HashMap inHash) throws Exception {
		int totalCnt = 0;
		try {
			String collectPath = (String)inHash.get("TARGET_PATH");
			String collectId = inHash.get("COLLECT_ID").toString();
			String serviceType = (String)inHash.get("SERVICE_TYPE");
			int commitCnt = 500;
			
			String lastPath = "/"+collectId;
			// Example: repository root R and COLLECT_ID 7 give R/7; mkdirs also creates any
			// missing parent folders.
			String repositoryPath = PathHelper.findRepRoot()+lastPath;

			// 리포지토리 폴더 자동생성
			if(!FileManager.exists(repositoryPath)) {
				File fileObj = new File(repositoryPath);
				fileObj.mkdirs();
			}
		
			CollectService.getInstance().getCollectLogger().println(4, "[Collect Root Dir] = "+collectPath);
			
			List dirList = FileTransfer.getInstance().getDirectorys(inHash);
			Iterator itDir = dirList.iterator();
			
			List collectFileList = null;
			FileModel model = null;
			ArrayList fileModelList = null;
			String remoteDir = null;
			String filePath = null;
			String resPath = null;
			String key = null;
			int total=0;
			int tempCommitCnt = 0;

			while(itDir.hasNext()) {
				tempCommitCnt = 1;
				fileModelList = new ArrayList();
				resPath = "";
				
				remoteDir = (String)itDir.next();
				CollectService.getInstance().getCollectLogger().println(4, "[Collect] Found Dir : "+remoteDir);
				
				// getFiles reads the directory from TARGET_PATH, so it is overwritten per
				// directory and restored to the root after the loop; an exception leaves it on the
				// last directory.
				inHash.put("TARGET_PATH",remoteDir);
				collectFileList = FileTransfer.getInstance().getFiles(inHash,inHash);
				
				total=collectFileList.size();
				
				model = null;
				key = null;
				filePath = null;
				
				for(int ii=0; ii<total; ii++) {
					model = (FileModel)collectFileList.get(ii);
					key = model.getAbsolutePath();
					// Strip the root prefix: root /src and file /src/a/B give filePath /a/B and
					// resPath /a/, the folder part with its trailing slash.
					filePath = key.substring(collectPath.length(),key.length());
					resPath = filePath.substring(0, filePath.lastIndexOf("/")+1); 
					
					model.setRelPath(resPath);
					model.setExt(serviceType);
					
					fileModelList.add(model);
					
					// The batch list is replaced each time the per-directory counter reaches 500;
					// the counter starts at 1 and is reset to 0 before the increment below.
					if(commitCnt == tempCommitCnt) {
						tempCommitCnt = 0;
						fileModelList = new ArrayList();
					}						

					FileManager.createFile(model.getFileSource(), repositoryPath+filePath);						
					FileManager.createFile(model.getFileSource(), repositoryPath+filePath+".1");				
				
					// EBCDIC 원본을 ASCII로 변환한 파일 생성
					ConversionHelper.ebcdicToAsciiInIbm(repositoryPath+filePath, repositoryPath+filePath+"."+serviceType);
					// The converted twins use the suffixes .X and .X.1, where X is SERVICE_TYPE.
					ConversionHelper.ebcdicToAsciiInIbm(repositoryPath+filePath+".1", repositoryPath+filePath+"."+serviceType+".1");
					
					totalCnt++;	
					tempCommitCnt++;
				}
				if(fileModelList.size() > 0) {
				}
			}
			inHash.put("TARGET_PATH",collectPath);
		} catch(Exception e) {
			throw e;
		} finally {
			// Connectors tied to the map are closed after success or failure.
			ConnectorFactory.getInstance().allConnectorClose(inHash);
		}
		
		return totalCnt;
	}
	
	
	@Override
	public int collectChangedObj(HashMap inHash) throws Exception {
		int totalCnt = 0;
		
		try {
			// COLLECT_ID and USER_ID must be present, or toString throws NullPointerException.
			String collectId = inHash.get("COLLECT_ID").toString();
			String serviceType = (String)inHash.get("SERVICE_TYPE");
			inHash.get("USER_ID").toString();
			String resIdList = (String)inHash.get("RES_LIST");
			
			ArrayList fileModels = (ArrayList)inHash.get("FILE_MODELS");
			
			ArrayList resList = new ArrayList();
			
			String lastPath = "/"+collectId;
			String diffFilePath = PathHelper.findDiffRoot()+lastPath;
			String repositoryPath = PathHelper.findRepRoot()+lastPath;
			
			FileModel resFm = null;
			// resList holds each model's file name at the model's index, so a token's position in
			// it selects the model.
			for(int i=0; i<fileModels.size(); i++) {
				resFm = (FileModel)fileModels.get(i);

				resList.add(resFm.getFilename());
			}
			
			StringTokenizer st = new StringTokenizer(resIdList, ",");
			
			String resPath = null;
			FileModel fileModel = null;
			
			int index = 0;
			int versionId = 0;
			while(st.hasMoreTokens()){
				resPath=st.nextToken();
				
				index = resList.indexOf(resPath);
				// Each RES_LIST token must equal a model's file name; with no match indexOf gives
				// -1 and get throws. The token is also used as a path under the diff and
				// repository roots.
				fileModel = (FileModel)fileModels.get(index);
				fileModel.setRelPath(PathHelper.getFilePath(resPath)+"/");
				
				fileModel.setExt(serviceType);
						
				FileManager.copyFile(diffFilePath+resPath, repositoryPath+resPath);
				// The converted copy is read and written at the collect folder root by file name,
				// not under the token's path.
				FileManager.copyFile(diffFilePath+"/"+fileModel.getFilename()+"."+serviceType, repositoryPath+"/"+fileModel.getFilename()+"."+serviceType);
				
				// 버전 1 추가
				versionId=1;
				if(fileModel.getCreUser().equals("U")||fileModel.getCreUser().equals("A")) {
				}
				FileManager.copyFile(diffFilePath+resPath, repositoryPath+resPath+"."+versionId);
				FileManager.copyFile(diffFilePath+"/"+fileModel.getFilename()+"."+serviceType, repositoryPath+"/"+fileModel.getFilename()+"."+serviceType+"."+versionId);
 				
				totalCnt++;
			}
			
			// diff 폴더 삭제
			FileManager.deleteDir(diffFilePath+"/");
		
		} catch(Exception e) {
			throw e;
		}
		
		return totalCnt;
	}
}
