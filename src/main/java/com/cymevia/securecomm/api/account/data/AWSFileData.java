/*
 * Carries an AWS key string on top of the DefaultData fields.
 */
package com.cymevia.securecomm.api.account.data;

public class AWSFileData extends DefaultData {
    private String aws_key;

    public String getAWSKey() { return aws_key; }
    public void setAWSKey(String aws_key) { this.aws_key = aws_key; }

}
