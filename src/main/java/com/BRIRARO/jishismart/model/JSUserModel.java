/*
 * Holds a user ID, two P2P verify codes and a session ID. All are set in the constructor and can
 * be replaced through setters.
 */
package com.BRIRARO.jishismart.model;

public class JSUserModel {
    private String UserID;
    private String P2PVerifyCode1;
    private String P2PVerifyCode2;
    /**
     * The fields begin with capitals, while the setter parameters use lower-camel names for the
     * same values.
     */
    private String SessionID;

    /**
     * Arguments are stored as given, in this order: user ID, first verify code, second verify
     * code, session ID. None of them are checked.
     */
    public JSUserModel(String UserID,String P2PVerifyCode1,String P2PVerifyCode2,String SessionID) {
        this.UserID = UserID;
        this.P2PVerifyCode1 = P2PVerifyCode1;
        this.P2PVerifyCode2 = P2PVerifyCode2;
        this.SessionID = SessionID;
    }

    public String getUserID() {
        return UserID;
    }

    public void setUserID(String userID) {
        UserID = userID;
    }

    public String getP2PVerifyCode1() {
        return P2PVerifyCode1;
    }

    public void setP2PVerifyCode1(String p2PVerifyCode1) {
        P2PVerifyCode1 = p2PVerifyCode1;
    }

    public String getP2PVerifyCode2() {
        return P2PVerifyCode2;
    }

    public void setP2PVerifyCode2(String p2PVerifyCode2) {
        P2PVerifyCode2 = p2PVerifyCode2;
    }

    public String getSessionID() {
        return SessionID;
    }

    public void setSessionID(String sessionID) {
        SessionID = sessionID;
    }
}
