/*
 * A ranking answer: a list of entries, each with a user id, a nickname and an achievement value.
 */
package com.dalretro.thread;

import java.util.List;

/**
 * The backend's achievements of one race.
 */
public class GameRankBean {
    private List<AchievementsBean> achievements;

    public List<AchievementsBean> getAchievements() {
        return achievements;
    }

    public static class AchievementsBean {
        public long uid;
        public String nickname;
        public int achievement;
    }
}
