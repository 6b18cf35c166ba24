/*
 * Fetches the achievement list for one race id on its own thread and hands the results back
 * through a caller-owned list and a CountDownLatch. The thread saves the token in preferences,
 * starts an asynchronous request on the io scheduler and returns. The response arrives on the main
 * thread, which appends achievements to the shared list and counts the latch down once, on success
 * or on error.
 */
package com.dalretro.thread;

import com.dalretro.MainActivity;
import com.dalretro.network.RetrofitHelper;
import com.dalretro.network.common.DefaultObserver;
import com.dalretro.network.common.ProgressUtils;
import com.dalretro.utils.Constants;
import com.dalretro.utils.PreferenceUtil;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.gson.Gson;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.CountDownLatch;

public class GetGamesRank extends Thread {

    private int racingid;
    private String token;
    private CountDownLatch latch;
    private static final String TAG = "GetGamesRank";
    private final ReactApplicationContext mContext;
    private final Gson gson;
    private final List<GameRankBean.AchievementsBean> achievementsList;

    public GetGamesRank(int racingid, String token, CountDownLatch latch, ReactApplicationContext mContext, List<GameRankBean.AchievementsBean> achievementsList) {
        this.racingid = racingid;
        this.token = token;
        this.latch = latch;
        this.mContext = mContext;
        this.achievementsList=achievementsList;
        this.gson = new Gson();
    }

    @Override
    public void run() {
        try {
            // run() ends as soon as the request is subscribed; the thread does not wait for the
            // response, so completion is signalled only through the latch.
            getGame();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    private void getGame() {
        // The token is saved before the request is built, so it is already in preferences when the
        // call is made.
        PreferenceUtil.getInstance().putShareData(Constants.TOKEN, token);
        RetrofitHelper.getApi().getResult(racingid)
                .subscribeOn(Schedulers.io())//io线程中执行
                .compose(ProgressUtils.applyProgressBar(MainActivity.activity))
                .observeOn(AndroidSchedulers.mainThread())//ui线程中订阅
                .subscribe(new DefaultObserver<GameRankBean>() {
                    @Override
                    public void onSuccess(GameRankBean response) {
                        achievementsList.addAll(response.getAchievements());
                        latch.countDown();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // Counting down on failure as well keeps a caller waiting on the latch
                        // from blocking forever when a request fails.
                        latch.countDown();
                    }
                });
    }
}
