package com.talvidor.qhweishi.utils;

import cn.hutool.http.HttpRequest;

/**
 * Plain requests that carry the user's token.
 */
public class HttpUtils {

    /** GETs the URL with the token as its Authorization header and returns the body. */
    public static String get(String url, String token) {
        return HttpRequest.get(url).header("Authorization", token).execute().body();
    }
}
