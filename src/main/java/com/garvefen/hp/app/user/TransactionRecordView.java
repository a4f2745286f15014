/*
 * Declares no members of its own and relies on BaseLoadView's callbacks.
 */
package com.garvefen.hp.app.user;

import com.garvefen.hp.base.BaseLoadView;

public interface TransactionRecordView extends BaseLoadView {
}
