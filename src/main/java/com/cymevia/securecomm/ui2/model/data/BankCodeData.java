package com.cymevia.securecomm.ui2.model.data;

/**
 * The bank list read from the bank JSON. The getter returns the stored array itself.
 */
public class BankCodeData {
    private BankBean[] array;

    public BankBean[] getArray() {
        return array;
    }

    public static class BankBean {
        private String num;
        private String name;

        public String getNum() {
            return num;
        }

        public String getName() {
            return name;
        }
    }
}
