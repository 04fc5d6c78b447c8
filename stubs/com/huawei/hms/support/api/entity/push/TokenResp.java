// Stand-in for the Huawei HMS push token response (the HMS SDK is not served).
package com.huawei.hms.support.api.entity.push;

public class TokenResp {
    private final String token;

    public TokenResp(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
