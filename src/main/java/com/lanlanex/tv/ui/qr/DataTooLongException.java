/*
 * IllegalArgumentException subtype, constructible with or without a detail message.
 */
package com.lanlanex.tv.ui.qr;

public class DataTooLongException extends IllegalArgumentException {
    public DataTooLongException() {}
    public DataTooLongException(String msg) { super(msg); }
}
