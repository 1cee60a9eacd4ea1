/*
 * Plain record of a point entry with public fields that can also be set directly. The six-argument
 * constructor stores its arguments as given, while the no-arg constructor leaves the numbers at 0
 * and the strings null.
 */
package com.cymevia.securecomm.db.data;

public class MyPointData {
    public long id;
    public String title;
    public String desc;
    public long amount;        // 数量
    public String amountUnit;  // 数量单位
    public long createTime;


    public MyPointData(long id, String title, String desc, long amount, String amountUnit, long createTime) {
        this.id = id;
        this.title = title;
        this.desc = desc;
        this.amount = amount;
        this.amountUnit = amountUnit;
        this.createTime = createTime;
    }

    public MyPointData() {
    }

    @Override
    public String toString() {
        return "MyPointData{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", desc='" + desc + '\'' +
                ", amount=" + amount +
                ", amountUnit='" + amountUnit + '\'' +
                ", createTime=" + createTime +
                '}';
    }
}
