/*
 * Builds a Retrofit client for the register server that converts request and response bodies with
 * Gson.
 */
package cn.quavevo.faceRe.utils;

import android.content.Context;

import cn.quavevo.faceRe.Config;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitUtils {

    /**
     * 注册服务器的 Retrofit，地址为 Config.registerUrl，证书用系统信任的证书
     */
    public static Retrofit setCertificates(Context context) {
        // Builds a new instance on every call; Retrofit rejects a base URL whose path does not end
        // in "/".
        return new Retrofit.Builder()
                .baseUrl(Config.registerUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
