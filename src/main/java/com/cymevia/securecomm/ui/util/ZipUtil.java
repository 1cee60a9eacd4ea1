package com.cymevia.securecomm.ui.util;

import java.io.File;
import java.util.ArrayList;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

/**
 * zip4j helpers that create deflate-compressed archives, AES-256 encrypted when a password is
 * given, and extract them.
 */
public class ZipUtil {
    private static final String TAG = ZipUtil.class.getSimpleName();

    public static void zipFile(String zipFilePath, File fileToZip, String pasword) throws ZipException{
        ZipFile zipFile = new ZipFile(zipFilePath);
        ZipParameters parameters = new ZipParameters();
        parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE); // set compression method to deflate compression
        parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL); // set compression level
        // A null or empty password writes an unencrypted archive.
        parameters.setEncryptFiles(pasword != null && !pasword.isEmpty());
        parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES); // set the encryption method to AES
        parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);// set AES key strength
        parameters.setPassword(pasword);

        ArrayList files = new ArrayList();
        files.add(fileToZip);

        zipFile.createZipFile(files, parameters);
    }

    public static void zipFiles(String zipFilePath, ArrayList<File> filesToZip, String pasword) throws ZipException{
        ZipFile zipFile = new ZipFile(zipFilePath);
        ZipParameters parameters = new ZipParameters();
        parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE); // set compression method to deflate compression
        parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL); // set compression level
        parameters.setEncryptFiles(pasword != null && !pasword.isEmpty());
        parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES); // set the encryption method to AES
        parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);// set AES key strength
        parameters.setPassword(pasword);

        zipFile.createZipFile(filesToZip, parameters);
    }

    /**
     * Errors are logged and swallowed, so callers never get a ZipException from this method. For
     * an encrypted archive the password is only set when it is non-empty.
     */
    public static void extractAll(String zipFilePath, String targetDirestionFullPath, String password) throws ZipException{
        try {
            ZipFile zipFile = new ZipFile(zipFilePath);

            // if zip file is encrypted then set the password
            if (zipFile.isEncrypted() && !password.isEmpty()) {
                zipFile.setPassword(password);
            }

            // extract file to disk
            zipFile.extractAll(targetDirestionFullPath);
        }catch (Exception e)
        {
            Log.i(TAG, "extractAll error: "+e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Unlike extractAll, this sets the password whenever the archive is encrypted and lets
     * ZipException reach the caller.
     */
    public static void extractZipFile(String zipFilePath, String targetDirestionFullPath, String password) throws ZipException{
        ZipFile zipFile = new ZipFile(zipFilePath);

        // if zip file is encrypted then set the password
        if (zipFile.isEncrypted()) {
            zipFile.setPassword(password);
        }

        // extract file to disk
        zipFile.extractAll(targetDirestionFullPath);
    }

}
