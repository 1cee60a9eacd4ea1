package com.cymevia.securecomm.api.drive;

import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs Google Drive v3 REST calls for the chat backup on a background executor and returns them
 * as Tasks. The backup lives in the app data folder (scope drive.appdata); in Drive debug mode
 * (scope drive.file) it lives in the visible Drive root instead, which that scope can reach.
 */
public class DriveServiceHelper {
    public static final String TYPE_ZIP = "application/zip";

    private static final String SPACE_APP_DATA = "appDataFolder";
    private static final String SPACE_DRIVE = "drive";
    private static final String FILE_FIELDS = "id, name, size, modifiedTime";

    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    private final Drive mDriveService;

    public DriveServiceHelper(Drive driveService) {
        mDriveService = driveService;
    }

    private static String getSpace() {
        return ConstantUtil.ENABLE_GOOGLE_DRIVE_DEBUG_MODE ? SPACE_DRIVE : SPACE_APP_DATA;
    }

    private static GoogleDriveFileHolder toHolder(File file) {
        GoogleDriveFileHolder holder = new GoogleDriveFileHolder();
        holder.setId(file.getId());
        holder.setModifiedTime(file.getModifiedTime());
        if (file.getSize() != null) {
            holder.setSize(file.getSize());
        }
        return holder;
    }

    /**
     * Looks for a backup file of this name and type that is not in the trash. The task gives a
     * holder whose id is null when there is none; with several matches, the most recently
     * modified one.
     */
    public Task<GoogleDriveFileHolder> searchAppDataFile(final String fileName, final String mimeType) {
        return Tasks.call(mExecutor, new Callable<GoogleDriveFileHolder>() {
            @Override
            public GoogleDriveFileHolder call() throws Exception {
                String query = "name = '" + fileName.replace("'", "\\'") + "'"
                        + " and mimeType = '" + mimeType + "'"
                        + " and trashed = false";
                FileList result = mDriveService.files().list()
                        .setSpaces(getSpace())
                        .setQ(query)
                        .setOrderBy("modifiedTime desc")
                        .setFields("files(" + FILE_FIELDS + ")")
                        .execute();
                if (result.getFiles() != null && !result.getFiles().isEmpty()) {
                    return toHolder(result.getFiles().get(0));
                }
                return new GoogleDriveFileHolder();
            }
        });
    }

    /**
     * Uploads the local file as a new Drive file with this name and type; the task gives its id,
     * size and modified time.
     */
    public Task<GoogleDriveFileHolder> uploadAppDataFile(final java.io.File localFile, final String fileName, final String mimeType) {
        return Tasks.call(mExecutor, new Callable<GoogleDriveFileHolder>() {
            @Override
            public GoogleDriveFileHolder call() throws Exception {
                File metadata = new File()
                        .setName(fileName)
                        .setMimeType(mimeType);
                if (!ConstantUtil.ENABLE_GOOGLE_DRIVE_DEBUG_MODE) {
                    metadata.setParents(Collections.singletonList(SPACE_APP_DATA));
                }
                FileContent content = new FileContent(mimeType, localFile);
                File uploaded = mDriveService.files().create(metadata, content)
                        .setFields(FILE_FIELDS)
                        .execute();
                if (uploaded == null) {
                    throw new IOException("Null result when requesting file creation.");
                }
                return toHolder(uploaded);
            }
        });
    }

    /**
     * Downloads the content of the Drive file into the local file.
     */
    public Task<Void> downloadFile(final java.io.File fileSaveLocation, final String fileId) {
        return Tasks.call(mExecutor, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                try (OutputStream outputStream = new FileOutputStream(fileSaveLocation)) {
                    mDriveService.files().get(fileId).executeMediaAndDownloadTo(outputStream);
                }
                return null;
            }
        });
    }

    /**
     * Deletes the Drive file (or folder) with this id for good.
     */
    public Task<Void> deleteFolderFile(final String fileId) {
        return Tasks.call(mExecutor, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                if (fileId != null) {
                    mDriveService.files().delete(fileId).execute();
                }
                return null;
            }
        });
    }
}
