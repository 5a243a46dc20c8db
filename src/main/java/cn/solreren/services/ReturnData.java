/*
 * Immutable result holder; BaseService fills it with code FAIL and either the exception message or
 * "HTTP <status>" text.
 */
package cn.solreren.services;

/** 请求的结果码、说明和数据。 */
public class ReturnData {
    private int code;
    private String msg;
    private Object data;

    public ReturnData(int code, String msg, Object data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public int getCode() {
        return code;
    }
}
