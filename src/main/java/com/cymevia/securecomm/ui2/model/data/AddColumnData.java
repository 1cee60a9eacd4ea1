/*
 * Carries a table name together with an array of column entries. Each entry pairs a column name
 * with an array of raw SQL strings. Both classes are plain holders whose constructor and setters
 * keep the given array references without copying them, and whose toString methods print array
 * contents through Arrays.toString.
 */
package com.cymevia.securecomm.ui2.model.data;

import java.util.Arrays;

public class AddColumnData {
    private String tableName;
    private AddColumnBean[] addColumns;

    public AddColumnData(String tableName, AddColumnBean[] addColumns) {
        this.tableName = tableName;
        this.addColumns = addColumns;
    }

    /**
     * One column to add. It has no constructor of its own, so both fields stay null until the
     * setters run.
     */
    public static class AddColumnBean {
        private String columnName;
        private String[] rawSqlArray;

        public String getColumnName() {
            return columnName;
        }

        public void setColumnName(String columnName) {
            this.columnName = columnName;
        }

        public String[] getRawSqlArray() {
            return rawSqlArray;
        }

        public void setRawSqlArray(String[] rawSqlArray) {
            this.rawSqlArray = rawSqlArray;
        }

        @Override
        public String toString() {
            return "AddColumnBean{" +
                    "columnName='" + columnName + '\'' +
                    ", rawSqlArray=" + Arrays.toString(rawSqlArray) +
                    '}';
        }
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public AddColumnBean[] getAddColumns() {
        return addColumns;
    }

    public void setAddColumns(AddColumnBean[] addColumns) {
        this.addColumns = addColumns;
    }

    /**
     * Arrays.toString prints "null" for a null array, so an unset addColumns still renders without
     * an exception.
     */
    @Override
    public String toString() {
        return "AddColumnData{" +
                "tableName='" + tableName + '\'' +
                ", addColumns=" + Arrays.toString(addColumns) +
                '}';
    }
}
