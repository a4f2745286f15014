/*
 * Carries no data; its type is its only content.
 */
package com.garvefen.hp.event;

public class PPGNewFileEvent {

    /**
     * PPG 文件接收完成事件
     */

    public PPGNewFileEvent() {
    }
}
