/*
 * Retrofit interface with one POST to relative path "pad/phone", sending RegisterBody as the body
 * and returning the raw ResponseBody.
 */
package cn.quavevo.faceRe.api;

import cn.quavevo.faceRe.bean.RegisterBody;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface APi {

    @POST("pad/phone")
    public Call<ResponseBody> register(@Body RegisterBody body);
}
