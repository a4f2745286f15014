/*
 * Holds fixed Bluetooth service UUIDs, each parsed by UUID.fromString when the class initializes.
 */
package com.garvefen.hp.bt;

import java.util.UUID;

/**
 * 自助式血压计蓝牙配置
 */
public class BTConfig {
    public static final UUID BT_SERVER_UUID_JKWEARE = UUID.fromString("4d83a677-f9c2-4854-ba3b-bece0f23fdbf");

    public static final UUID BT_SERVER_UUID_JKCARE = UUID.fromString("4d83a677-f9c2-4854-ba3b-bece0f23fdbf");
}
