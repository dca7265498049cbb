package com.evvolin.model;

/**
 * Notice row: token = title, refreshToken = time, userId = notice id.
 */
public class TokenInfo {
    private String token;
    private String refreshToken;
    private String userId;

    public String getToken() {
        return token;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getUserId() {
        return userId;
    }
}
