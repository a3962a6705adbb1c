package com.drarilix.testautomation;

import com.android.net.module.util.BaseNetdUnsolicitedEventListener;

/**
 * A netd event listener that ignores every event its subclass does not override.
 */
class NetworkObserverBase extends BaseNetdUnsolicitedEventListener {
}
