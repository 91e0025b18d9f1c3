/*
 * Pairs a registration result code with the message shown to the user afterwards.
 */
package kr.synorex.com.w4.pushapp;

public class RegResult {
    int code;
    String msg;

    public RegResult(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
