/*
 * Declares the backend's Retrofit endpoints: a paged friend list, the ranking for one race, and a
 * form POST of a location with its access token.
 */
package com.dalretro.network.api;

import com.dalretro.bean.FriendDaoBean;
import com.dalretro.thread.GameRankBean;

import io.reactivex.Observable;
import okhttp3.ResponseBody;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface Api {
    @GET("friend/list")
    Observable<FriendDaoBean> getNews(@Query("limit") int limit, @Query("offset") int offset);

    @GET("game/rank/{racingid}")
    Observable<GameRankBean> getResult(@Path("racingid") int racingid);

    /**
     * The three fields go as a form-encoded body; UploadLocationService calls this.
     */
    @FormUrlEncoded
    @POST("location/upload")
    Observable<ResponseBody> uploadLocation(@Field("accesstoken") String accesstoken,
                                            @Field("latitude") double latitude, @Field("longitude") double longitude);
}
