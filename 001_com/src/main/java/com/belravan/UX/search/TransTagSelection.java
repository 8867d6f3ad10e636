/*
 * Bean holding three strings, symbol, joint tag and count tag, behind getters and setters that do
 * no checks, so a null is stored as given.
 */
package com.belravan.UX.search;

public class TransTagSelection {

    private String symbol;
    private String jointTag;
    private String countTag;

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public String getCountTag() {
        return countTag;
    }

    public void setCountTag(String countTag) {
        this.countTag = countTag;
    }

    public String getJointTag() {
        return jointTag;
    }

    public void setJointTag(String jointTag) {
        this.jointTag = jointTag;

    }
}
