/*
 * Adds nothing to the JPush SDK's JCommonService; all behavior is inherited.
 */
package com.garvefen.hp.jpush;

import cn.jpush.android.service.JCommonService;

public class JPushServicer extends JCommonService {
}
