package com.ellenix.cf.rt.run;

import com.ellenix.cf.util.ExceptionHandler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 그룹 그룹번호와 배포비교 결과 유형2에 관한 배포그룹을 넘기면 실제 run class를 찾아 배포를 실행한다.
 * 
 */
public class MultiBuildType2DeployRun extends MultiBuildDeployRun {
	
	/**
	 * Runs each deploy of the group through the run class matched to its own SYS_TYPE.
	 */
	public MultiBuildType2DeployRun(BigDecimal groupId, BigDecimal userId, String sysType) throws Exception {
		super(groupId, userId, sysType);
	}
	
	@Override
	public void execute() {
		try {
			try {
				init();
				checkRunnable();
				startGroup();
			} catch (Exception e) {
				// 그룹 시작 실패 시 하위 배포 상태 초기화
				resetChildDeployStatus();
				throw e;
			}
			
			//자식그룹 개별 수행, 하위 Real Run에서 Exception Handling
			ArrayList failDeployIds = executeChildEach();
			
			//Fail 이 한건이라로 있으면  MultiBuildDeployRunException으로 Handling
			if(failDeployIds.size() > 0) {
				throw new MultiBuildDeployRunException(failDeployIds, "fail");
			}
			success();
			onEndAfterCommit();
		} catch (Exception e) {
			errorHandle(e);
		} finally {
			close();
		}
	}
	
	@Override
	void close() {
		deployGroupDAO.close();
	}
	
	/**
	 * A child failure is recorded and the loop goes on, so every child is attempted.
	 */
	protected ArrayList executeChildEach() throws Exception {
		ArrayList failDeployIds = new ArrayList();
		try {
			deployGroupDAO.getDBAssistant();
			runs = new RealBuildDeployRun[deployList.size()];
			for (int i = 0; i < deployList.size(); i++) {
				HashMap inHash = (HashMap) deployList.get(i);
				runs[i] = (RealBuildDeployRun)RunClassFactory.getInstance().getBuildDeployRunBySysType(inHash.get("SYS_TYPE"));
				try {
					runs[i].execute((BigDecimal)inHash.get("INST_ID"), (BigDecimal)inHash.get("DEPLOY_ID"), userId, (String)inHash.get("SYS_TYPE") );
				} catch(Exception e) {
					//수행중 하나라로 Exception이 발생하면 Fail 종료.
					failDeployIds.add((BigDecimal)inHash.get("DEPLOY_ID"));
				}
			}
			return failDeployIds;
		} catch (Exception e) {
			throw e;
		}
	}

	@Override
	void errorHandle(Exception e) {
		// The cause is handled in finally even when fail succeeds, and onError always runs
		// afterwards.
		try {
			fail(e.getMessage());
		} catch (Exception ex) {
			ExceptionHandler.handleException(e);
		} finally {
			ExceptionHandler.handleException(e);
		}
		onError();
	}


}
