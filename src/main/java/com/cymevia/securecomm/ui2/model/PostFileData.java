package com.cymevia.securecomm.ui2.model;

/**
 * A local file picked for a new post: its name, path, type and size in bytes.
 */
public class PostFileData {
    private String fileName;
    private String filePath;
    private int fileType;
    private long fileSize;

    public PostFileData(String fileName, String filePath, int fileType, long fileSize) {
        this.fileName = fileName;
        this.filePath = filePath;
        this.fileType = fileType;
        this.fileSize = fileSize;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getFileSize() {
        return fileSize;
    }
}
