package com.garvefen.hp.entity;

/**
 * EventBus event of the upgrade package download. type 0: downloads begin, fileCount files are
 * queued; 1: progress (0-100) of file fileIndex of fileCount; 2: the download has ended, whether
 * it succeeded or not.
 */
public class UpgradeProgressEntity {
    public int type;
    public int fileCount;
    public int fileIndex;
    public int progress;

    public UpgradeProgressEntity(int type) {
        this.type = type;
    }

    public UpgradeProgressEntity(int type, int fileCount) {
        this.type = type;
        this.fileCount = fileCount;
    }

    public UpgradeProgressEntity(int type, int fileCount, int fileIndex, int progress) {
        this.type = type;
        this.fileCount = fileCount;
        this.fileIndex = fileIndex;
        this.progress = progress;
    }
}
