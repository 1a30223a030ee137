/*
 * Retrofit interface that posts a map's entries as form-encoded fields to a URL supplied per call,
 * typed Call<String>.
 */
package com.BRIRARO.jishismart.util;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface JSProjectAPI {
    @FormUrlEncoded
    @POST
    Call<String> post(@Url String url,
                      @FieldMap Map<String, String> map);
}
