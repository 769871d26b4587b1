/*
 * Format descriptor base with no fields; BeanFactory returns it for format types it does not
 * recognize.
 */
package com.xiaomi.miplay.transfer.command.bean;

public class ServiceFormatDesc extends AbstractCommandBean {
}
