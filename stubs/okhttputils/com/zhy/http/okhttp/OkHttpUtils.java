// Stand-in for com.zhy:okhttputils, which no registry here serves: only the members the app calls,
// handing the HTTP work to OkHttp 3.
package com.zhy.http.okhttp;

import com.zhy.http.okhttp.builder.GetBuilder;

import okhttp3.OkHttpClient;

public class OkHttpUtils {
    private static final OkHttpClient client = new OkHttpClient();

    public static GetBuilder get() {
        return new GetBuilder(client);
    }
}
