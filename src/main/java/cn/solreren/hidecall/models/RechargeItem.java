/*
 * Read-only recharge package with no setters or constructor, so all six fields come from
 * reflective JSON filling by field name.
 */
package cn.solreren.hidecall.models;

/** 充值套餐：面值 money，实付 realMoney（元）。 */
public class RechargeItem {
    private int id;
    private String agentId;
    private String name;
    /**
     * Face value in yuan; the price charged is the separate realMoney field, which can differ from
     * it.
     */
    private double money;
    private double realMoney;
    private String text;

    public int getId() {
        return id;
    }

    public String getAgentId() {
        return agentId;
    }

    public String getName() {
        return name;
    }

    public double getMoney() {
        return money;
    }

    public double getRealMoney() {
        return realMoney;
    }

    public String getText() {
        return text;
    }
}
