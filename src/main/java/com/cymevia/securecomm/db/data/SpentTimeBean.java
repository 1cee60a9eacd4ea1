/*
 * Pairs a time value with either an index or a URL, and orders instances by that time through
 * compareTo so lists of them can be sorted by spenTime.
 */
package com.cymevia.securecomm.db.data;

public class SpentTimeBean implements Comparable{
    private int index;
    private Long spenTime;

    /**
     * Sets only spenTime and url; index stays 0.
     */
    public SpentTimeBean(Long spenTime, String url) {
        this.spenTime = spenTime;
        this.url = url;
    }

    /**
     * Sets only index and spenTime; url stays null.
     */
    public SpentTimeBean(int index, Long spenTime) {
        this.index = index;
        this.spenTime = spenTime;
    }

    private String url;

    public int getIndex(){
        return this.index;
    }

    public void setIndex(int index){
        this.index = index;
    }

    public Long getSpenTime() {
        return spenTime;
    }

    public void setSpenTime(Long spenTime) {
        this.spenTime = spenTime;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
    
    /**
     * Uses Long.compareTo on spenTime, so 5 against 9 gives a negative result and sorts first. A
     * null spenTime on this object throws NullPointerException. Any argument that is not a
     * SpentTimeBean throws IllegalArgumentException, because the raw Comparable gives no
     * compile-time type check.
     */
    public int compareTo(Object o) {
        
        int returnVal = 0;
//      check that we were passed a valid variable
        if( o instanceof SpentTimeBean ) {
            SpentTimeBean compareObj = (SpentTimeBean)o;
            returnVal = this.spenTime.compareTo(compareObj.getSpenTime());
        } else {
//          this is invalid so throw exception
            throw new IllegalArgumentException();
        }
        
        return returnVal;
    }
}
