package com.ellenix.cf.web.services;

import java.util.List;

import jspeed.base.jdbc.QueryHelper;

/**
 * SMS 처리를 구현하기 위한 client interface
 */
public interface ISMSClient
{
    /**
     * @param queryHelper : queryHelper
     * @param receivers   : 수신자 list
     * @param smsMessage  : sms 메시지
     * @param caller      : 송신인 phone number
     * @throws Exception
     */
    void sendMsg(QueryHelper queryHelper, List receivers, String smsMessage, String caller, String userId) throws Exception;
}
