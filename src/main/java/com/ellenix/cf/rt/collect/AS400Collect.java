/*
 * Collector used for machine type A. collectObj only closes all connectors and reports zero.
 * collectChangedObj takes each resource named in RES_LIST and sets the path and extension on its
 * FileModel. It then copies the resource and a companion file, named from the FileModel with
 * SERVICE_TYPE as the extension, from the diff folder of the collect id into the repository
 * folder. Finally it deletes the diff folder.
 */
package com.ellenix.cf.rt.collect;

import com.ellenix.cf.rt.connect.ConnectorFactory;
import com.ellenix.cf.rt.file.FileManager;
import com.ellenix.cf.rt.file.FileModel;
import com.ellenix.cf.util.PathHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * AS/400 Collect Class
 * 
 */
public class AS400Collect implements ICollectObj {
	public int collectObj(final HashMap inHash) throws Exception {
		int totalCnt = 0;

		// 수집 후 연결을 끊는다.
		ConnectorFactory.getInstance().allConnectorClose(inHash);

		return totalCnt;
	}

	// AS/400 Collect
	public int collectChangedObj(final HashMap inHash) throws Exception {
		int totalCnt = 0;
		try {
			String collectId = inHash.get("COLLECT_ID").toString();
			String serviceType = (String) inHash.get("SERVICE_TYPE");
			// The value is never used, but calling toString makes a missing USER_ID throw
			// NullPointerException before any file is copied.
			inHash.get("USER_ID").toString();
			String resIdList = (String) inHash.get("RES_LIST");
			ArrayList fileModels = (ArrayList) inHash.get("FILE_MODELS");
			ArrayList resList = new ArrayList();
			String lastPath = "/" + collectId;
			String diffFilePath = PathHelper.findDiffRoot() + lastPath;
			String repositoryPath = PathHelper.findRepRoot() + lastPath;

			FileModel resFm = null;

			// resList is filled in the same order as fileModels, so an index found in resList
			// selects the matching FileModel.
			for (int i = 0; i < fileModels.size(); i++) {
				resFm = (FileModel) fileModels.get(i);
				resList.add(resFm.getFilename());
			}

			StringTokenizer st = new StringTokenizer(resIdList, ",");
			String resPath;
			int index;
			FileModel fileModel = null;
			while (st.hasMoreTokens()) {
				resPath = st.nextToken();
				// Each RES_LIST token must equal some FileModel filename; otherwise indexOf
				// returns -1 and get throws.
				index = resList.indexOf(resPath);
				fileModel = (FileModel) fileModels.get(index);

				fileModel.setRelPath(PathHelper.getFilePath(resPath) + "/");
				fileModel.setExt(serviceType);

				// For example, diff root D, repository root R, collect id 5 and token /x give a
				// copy from D/5/x to R/5/x.
				FileManager.copyFile(diffFilePath + resPath, repositoryPath + resPath);
				FileManager.copyFile(diffFilePath + "/" + fileModel.getFilename() + "." + serviceType, repositoryPath
						+ "/" + fileModel.getFilename() + "." + serviceType);
			}

			// Difference 디렉토리 삭제
			FileManager.deleteDir(diffFilePath + "/");
		} catch (Exception e) {
			throw e;
		}

		return totalCnt;
	}
}
