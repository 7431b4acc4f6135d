package com.ellenix.cf.actions.resources;

import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.web.services.TagService;
import com.ellenix.express.server.actions.ExpressAction;

import java.util.HashMap;
import java.util.List;

import jspeed.base.util.StringHelper;

/**
 * tag 처리를 담당하는 Action
 */
public class TagAction extends ExpressAction {

	public static final String RCS_ID = "$Id: $";

	/**
	 * @param input
	 *            page structure
	 * @return HashMap
	 * @throws Exception
	 */
	public HashMap execute(HashMap input) throws Exception {
		HashMap output = new HashMap();
		HashMap param = new HashMap();
		try {
			// A missing CALL_TYPE becomes empty and matches no branch, so only the param hash is
			// returned.
			String callType = StringHelper.evl(input.get("CALL_TYPE"), "");
			if ("TAG_LIST".equals(callType)) // 관련이력에 등록된 태그 리스트 반환
				this.getTagList(input, output, param);
			else if ("TAG_RESOURCE_LIST".equals(callType)) // 선택된 태그에 속한 리소스 리스트 반환 
				this.getTagResourceList(input, output, param);
			else if ("TAG_ZIP".equals(callType)) // 선택된 태그에 해당하는 리소스를 zip형식으로 다운로드
				this.getTagZip(input, output, param);
			else if ("MY_TAGS".equals(callType)) // 내가 등록한 태그 리스트 반환.
				this.getMyTags(input, output, param);
			else if ("SAVE_TAG_WITH_DIR".equals(callType)) // 선택된 리소스를 태그로 저장.
				this.saveTagWithCollectIdNDirList(input, output, param);
			else if ("SAVE_TAG_WITH_RESLIST".equals(callType)) // 선택된 리소스를 태그로 저장.
				this.saveTagWithResList(input, output, param);
			else if ("DELETE_TAG".equals(callType))
				TagService.getInstance().deletTag(input);
		} catch (Exception e) {
			// Errors are not rethrown: the message goes into param under MESSAGE, and the output
			// is still built and returned.
			param.put("MESSAGE", ExceptionHandler.getErrorMessage4Front(e));
			ExceptionHandler.handleException(e);
		}
		this.genParamHash(output, param);
		return output;
	}

	/**
	 * 관련이력에 등록된 태그 리스트를 조회 일반사용자는 자신이 등록한 태그만 조회 가능하고 관리자는 전체 리스트 조회 가능
	 */
	private void getTagList(HashMap input, HashMap output, HashMap param)
			throws Exception {
		// Non-superusers are limited to their own tags by forcing USER_ID. Superusers keep
		// whatever USER_ID the request carried.
		if(!getSessionHelper().isSuperUser())
			input.put("USER_ID", getSessionHelper().getUserId().toString());
		this.genOutputHash(output, TagService.getInstance().findTagByCondition(input));
	}

	/**
	 * 선택된 태그에 등록된 리소스 리스트를 조회
	 */
	private void getTagResourceList(HashMap input, HashMap output, HashMap param)
			throws Exception {
		this.genOutputHash(output, TagService.getInstance().findTagResourceByTagId(input));
	}

	/**
	 * 선택된 태그에 해당하는 리소스를 zip형식으로 다운로드 선택된 태그들에 해당하는 리소스를 조회한 후 zip파일명을 반환
	 */
	protected void getTagZip(HashMap input, HashMap output, HashMap param)
			throws Exception {
		
		List gridData = getGridData(input);
		// Set from the session after the grid data is read, overriding any USER_ID in the request.
		input.put("USER_ID", super.getSessionHelper().getUserId());
		
		String zipFileName = TagService.getInstance().exprortTag(input, gridData);
		param.put("ZIP_FILE_NAME", zipFileName);
	}

	/**
	 * 내가 등록한 태그를 조회함
	 */
	private void getMyTags(HashMap input, HashMap output, HashMap param)
			throws Exception {
		// USER_ID always comes from the session here, never from the request.
		input.put("USER_ID", getSessionHelper().getUserId());
		this.genOutputHash(output, TagService.getInstance().findTagByUserId(input));
	}

	/**
	 * 선택된 디렉토리의 리소스를 태그로 저장하기 위한 함수
	 */
	private void saveTagWithCollectIdNDirList(HashMap input, HashMap output,
			HashMap param) throws Exception {
		// The session user overrides any USER_ID in the request before saving.
		input.put("USER_ID", getSessionHelper().getUserId());
		List gridData = getGridData(input);
		TagService.getInstance().saveTagWithDir(input, gridData);
	}

	/**
	 * 선택된 리소스 목록을 태그로 저장하기 위한 함수
	 */
	private void saveTagWithResList(HashMap input, HashMap output,
			HashMap param) throws Exception {
		input.put("USER_ID", getSessionHelper().getUserId());
		List gridData = getGridData(input);
		TagService.getInstance().saveTagWithResList(input, gridData);		
	}

}
