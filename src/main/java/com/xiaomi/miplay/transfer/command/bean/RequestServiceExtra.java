/*
 * Empty base extra for service requests; services may return subclasses that add fields.
 */
package com.xiaomi.miplay.transfer.command.bean;

public class RequestServiceExtra extends AbstractCommandBean {
}
