/*
 * Holds one update state code and a progress percent. The codes in use are -1 for failed, 3 for
 * progress and 4 for finished, and toString prints both values.
 */
package com.garvefen.hp.entity;

public class BTUpdateStateEntity {
    public static final int STATE_FAILED = -1;
    public static final int STATE_PROGRESS = 3;
    public static final int STATE_FINISH = 4;

    @Override
    public String toString() {
        return "BTUpdateStateEntity{" +
                "state=" + state +
                ", percent=" + percent +
                '}';
    }

    public int state;
    /**
     * Nothing here limits percent to 0–100 or checks that it matches the state.
     */
    public int percent;

    public BTUpdateStateEntity(int state, int percent) {
        this.state = state;
        this.percent = percent;
    }
}
