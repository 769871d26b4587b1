/*
 * Callback that supplies a fresh bean of type T for fields that construct nested beans.
 */
package com.xiaomi.miplay.transfer.command.bean;

import android.support.annotation.NonNull;

public interface IBeanCreator<T extends AbstractCommandBean> {
    @NonNull
    T onCreateBean();
}
