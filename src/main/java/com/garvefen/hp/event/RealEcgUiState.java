/*
 * Carries the live ECG screen state, UI_CLOSE (0) or UI_START (1).
 */
package com.garvefen.hp.event;

/**
 * 实时心电UI页面状态
 */
public class RealEcgUiState {
    public static final int UI_CLOSE = 0;
    public static final int UI_START = 1;

    public int state;

    public RealEcgUiState(int state) {
        this.state = state;
    }
}
