// Stand-in for the Facebook SDK's AccessToken (outside code that can't be had here): a token and its user id.
package com.facebook;

public class AccessToken {
    private final String mToken;
    private final String mUserId;

    public AccessToken(String token, String userId) {
        mToken = token;
        mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }
}
