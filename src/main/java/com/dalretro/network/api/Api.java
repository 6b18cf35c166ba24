package com.dalretro.network.api;

import com.dalretro.bean.FriendDaoBean;
import com.dalretro.thread.GameRankBean;

import io.reactivex.Observable;

public interface Api {
    Observable<FriendDaoBean> getNews(int limit, int offset);

    Observable<GameRankBean> getResult(int racingid);
}
