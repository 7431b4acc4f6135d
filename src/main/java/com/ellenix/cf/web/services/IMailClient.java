package com.ellenix.cf.web.services;

import java.util.List;

import jspeed.base.jdbc.QueryHelper;

/**
 * 메일 처리를 구현하기 위한 client interface
 */
public interface IMailClient
{
    /**
     * @param queryHelper : queryHelper
     * @param receivers   : 수신자 email address list
     * @param subject     : 메일제목
     * @param content     : 메일내용
     * @param sender      : 송신인 email address
     * @param attachFiles : attachments
     * @throws Exception
     */
    void sendMail(QueryHelper queryHelper, List receivers, String subject, String content, String sender,
                  String attachFiles) throws Exception;
}
