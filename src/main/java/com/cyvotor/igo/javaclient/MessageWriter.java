/*
 * Single-method sink that takes a log tag, message, stack text and priority.
 */
package com.cyvotor.igo.javaclient;

public interface MessageWriter {
	int Write(String tag, String msg, String stack, int priority);
}
