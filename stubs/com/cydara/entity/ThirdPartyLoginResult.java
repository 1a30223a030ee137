// Stand-in for com.cydara.entity.ThirdPartyLoginResult, the camera cloud's answer to a sign-in.
package com.cydara.entity;

/**
 * The P2P account the cloud signed in: its id, the two session ids and the two verify codes that
 * P2PHandler.p2pConnect takes, all as decimal text.
 */
public class ThirdPartyLoginResult {

    private final String error_code;
    private final String UserID;
    private final String SessionID;
    private final String SessionID2;
    private final String P2PVerifyCode1;
    private final String P2PVerifyCode2;

    public ThirdPartyLoginResult(String errorCode, String userId, String sessionId, String sessionId2,
                                 String verifyCode1, String verifyCode2) {
        this.error_code = errorCode;
        this.UserID = userId;
        this.SessionID = sessionId;
        this.SessionID2 = sessionId2;
        this.P2PVerifyCode1 = verifyCode1;
        this.P2PVerifyCode2 = verifyCode2;
    }

    public String getError_code() {
        return error_code;
    }

    public String getUserID() {
        return UserID;
    }

    public String getSessionID() {
        return SessionID;
    }

    public String getSessionID2() {
        return SessionID2;
    }

    public String getP2PVerifyCode1() {
        return P2PVerifyCode1;
    }

    public String getP2PVerifyCode2() {
        return P2PVerifyCode2;
    }
}
