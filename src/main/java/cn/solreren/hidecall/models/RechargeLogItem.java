/*
 * One read-only recharge record; createdate stays the server's text, unparsed, and money is a
 * double.
 */
package cn.solreren.hidecall.models;

/** 一条充值记录。 */
public class RechargeLogItem {
    private String createdate;
    private double money;

    public String getCreatedate() {
        return createdate;
    }

    public double getMoney() {
        return money;
    }
}
