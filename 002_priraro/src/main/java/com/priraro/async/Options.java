package com.priraro.async;

/**
 * This class doesn't contain any implementation code. Clients either via
 * programmatic API definitions or as attributes of generated SDK services
 * use these classes to impose restrictions on asynchronous mechanism.
 * These attributes might describe whether and when an asynchronous operation
 * can be executed, its retry mechanism and configuration etc. Administrators
 * might also define system wide attributes.
 */

public interface Options {

}
