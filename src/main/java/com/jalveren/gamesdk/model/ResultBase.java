package com.jalveren.gamesdk.model;

/**
 * One answer to the game: code 0 for success, 1 for failure, and msg, a text or a JSONObject.
 */
public class ResultBase {
    private final int code;
    private final Object msg;

    public ResultBase(int code, Object msg) {
        this.code = code;
        this.msg = msg;
    }

    /**
     * These getters are what fastjson serializes, so renaming them changes the keys the game's JS
     * reads.
     */
    public int getCode() {
        return code;
    }

    public Object getMsg() {
        return msg;
    }
}
