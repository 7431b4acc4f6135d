/*
 * Collects files from the local file system into the repository folder for the collect id, and
 * optionally into a development repository. collectObj lists the directories under TARGET_PATH
 * through the include and exclude filters, lists each directory's files by EXT_TYPE, and writes
 * each file both as itself and as a version-one copy. collectChangedObj copies the files named in
 * PROG_LIST from the per-collect diff folder into both repositories with their version copies,
 * then deletes the diff folder. Both return the number of files handled.
 */
package com.ellenix.cf.rt.collect;

import com.ellenix.cf.rt.file.FileManager;
import com.ellenix.cf.rt.file.FileModel;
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
 *	로컬  리포지토리 인터페이스 구현
 * </pre>
 */

public class LocalCollect implements ICollectObj {
	
	@Override
	public int collectObj(HashMap inHash) throws Exception {
		int totalCnt = 0;
		try {
			String collectPath = (String)inHash.get("TARGET_PATH");
			String incFiler = (String)inHash.get("INC_FILTER");
			String excFiler = (String)inHash.get("EXC_FILTER");
			String extType = (String)inHash.get("EXT_TYPE");
			String collectId = inHash.get("COLLECT_ID").toString();
			String serviceType = (String)inHash.get("SERVICE_TYPE");
			String isDevVersionUse = (String)inHash.get("IS_DEV_VERSION");
			int commitCnt = 500;
			
			String lastPath = "/"+collectId;
			String repositoryPath = PathHelper.findRepRoot()+lastPath;
			String devRepositoryPath = PathHelper.findDevRepRoot()+lastPath;

			// 리포지토리 폴더 자동생성
			if(!FileManager.exists(repositoryPath)) {
				File fileObj = new File(repositoryPath);
				// mkdir creates only the last folder level, so the repository root must already
				// exist.
				fileObj.mkdir();
			}
			
			// The development folder is made only when IS_DEV_VERSION is exactly Y; collectObj
			// writes no files into it.
			if(!FileManager.exists(devRepositoryPath) && "Y".equals(isDevVersionUse)) {
				File fileObj = new File(devRepositoryPath);
				fileObj.mkdir();
			}
		
			CollectService.getInstance().getCollectLogger().println(4, "[Collect Root Dir] = "+collectPath);
			List dirList = FileManager.getDirectorys(collectPath,new ArrayList(),incFiler,excFiler);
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

				collectFileList = FileManager.getFiles(remoteDir, extType);
				total=collectFileList.size();
				
				model = null;
				key = null;
				filePath = null;
				
				for(int ii=0; ii<total; ii++) {
					model = (FileModel)collectFileList.get(ii);
					key = model.getAbsolutePath();
					// Example: root /src and file /src/a/B give filePath /a/B and relative folder
					// /a/.
					filePath = key.substring(collectPath.length(),key.length());
					resPath = filePath.substring(0, filePath.lastIndexOf("/")+1); 
					
					model.setExt(serviceType);
					model.setRelPath(resPath);
					
					fileModelList.add(model);
					
					// Every 500th file of a directory starts a new batch list and logs progress;
					// totalCnt counts across all directories while total is this directory's file
					// count.
					if(commitCnt == tempCommitCnt) {
						tempCommitCnt = 0;
						fileModelList = new ArrayList();
						CollectService.getInstance().getCollectLogger().println(128, "Processing ["+totalCnt+"/"+total+"]");

					}

					CollectService.getInstance().getCollectLogger().println(4, "Make Repository File="+repositoryPath+filePath);
					CollectService.getInstance().getCollectLogger().println(4, "Make Repository File="+repositoryPath+filePath+".1");
					FileManager.createFile(model.getFileSource(), repositoryPath+filePath);						
					FileManager.createFile(model.getFileSource(), repositoryPath+filePath+".1");
					
					totalCnt++;	
					tempCommitCnt++;
				}
				// Logged only when the directory's last batch is not empty, so an empty directory,
				// or one with exactly 500 files, logs no end message.
				if(fileModelList.size() > 0) {
					CollectService.getInstance().getCollectLogger().println(128, "Process Ended ["+totalCnt+"/"+total+"]");
				}
				inHash.put("TARGET_PATH",collectPath);
			}
		} catch(Exception e) {
			throw e;
		}
		
		return totalCnt;
	}
	@Override
	public int collectChangedObj(HashMap inHash) throws Exception {
		int totalCnt = 0;
		
		try {
			String workPath = (String)inHash.get("WORK_PATH");
			// COLLECT_ID and USER_ID must be present, or toString throws NullPointerException.
			String collectId = inHash.get("COLLECT_ID").toString();
			String serviceType = (String)inHash.get("SERVICE_TYPE");
			inHash.get("USER_ID").toString();
			String progList = (String)inHash.get("PROG_LIST");
			String isDevVersionUse = (String)inHash.get("IS_DEV_VERSION");
			
			ArrayList fileModels = (ArrayList)inHash.get("FILE_MODELS");
			
			ArrayList progArr = new ArrayList();
			
			String lastPath = "/"+collectId;
			String diffFilePath = PathHelper.findDiffRoot()+lastPath;
			String repositoryPath = PathHelper.findRepRoot()+lastPath;
			String devRepositoryPath = PathHelper.findDevRepRoot()+lastPath;
			
			FileModel resFm = null;

			// progArr holds each model's path relative to WORK_PATH at the model's index: /work
			// and /work/a/B give /a/B.
			for(int i=0; i<fileModels.size(); i++) {
				resFm = (FileModel)fileModels.get(i);
				String tProgFullPath = resFm.getAbsolutePath();
				String tFilePath = tProgFullPath.substring(workPath.length(),tProgFullPath.length());
				progArr.add(tFilePath);
			}
			
			StringTokenizer st = new StringTokenizer(progList, ",");
			
			String resPath = null;
			FileModel fileModel = null;
			int index = 0;
			int versionId = 0;
			while(st.hasMoreTokens()){
				resPath=st.nextToken();
				index = progArr.indexOf(resPath);
				// Each PROG_LIST token must equal one of those relative paths; with no match
				// indexOf gives -1 and get throws.
				fileModel = (FileModel)fileModels.get(index);
				fileModel.setRelPath(PathHelper.getFilePath(resPath)+"/");
					
				fileModel.setExt(serviceType);
								
				FileManager.copyFile(diffFilePath+resPath, repositoryPath+resPath);
				
				// 개발환경 개발여부와 상관없이 생성한다.
				FileManager.copyFile(diffFilePath+resPath, devRepositoryPath+resPath);

				// 버전 1 추가
				versionId=1;
				if(fileModel.getCreUser().equals("U") || fileModel.getCreUser().equals("A")) {
				}
				
				// Token /a/B yields /a/B.1 in the repository and, only when IS_DEV_VERSION is Y,
				// /a/B.1.0 in the development repository.
				FileManager.copyFile(diffFilePath+resPath, repositoryPath+resPath+"."+versionId);
				// 개발환경의 리포지토리버전은 .0이다.
				if("Y".equals(isDevVersionUse)) {
					FileManager.copyFile(diffFilePath+resPath, devRepositoryPath+resPath+"."+versionId+".0");
				}
 				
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
