/*
 * Result codes for ReturnData: SUCCESS is 0, and FAIL is -1, the code BaseService reports on
 * failures.
 */
package cn.solreren.services;

/** ReturnData 的结果码。 */
public enum ErrorInfo {
    SUCCESS(0), FAIL(-1);

    private final int value;

    ErrorInfo(int value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }
}
