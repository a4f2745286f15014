/*
 * Pairs an update file path with a type code; TYPE_TXJ is 100. BTUpdateEntityList wraps a list of
 * these in one object and keeps the reference it is given.
 */
package com.garvefen.hp.entity;

import java.util.List;

public class BTUpdateEntity {

    public int type;
    public String filePath;

    public static final int TYPE_TXJ = 100;

    public BTUpdateEntity(String filePath, int type) {
        this.filePath = filePath;
        this.type = type;
    }
    public static class BTUpdateEntityList{
        public List<BTUpdateEntity> list;

        public BTUpdateEntityList(List<BTUpdateEntity> list) {
            this.list = list;
        }
    }
}
