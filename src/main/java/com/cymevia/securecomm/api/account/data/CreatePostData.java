package com.cymevia.securecomm.api.account.data;

import com.cymevia.securecomm.db.data.PostFileBean;

import java.util.List;

/**
 * Response of creating a note: the new note id and the files stored with it.
 */
public class CreatePostData extends DefaultData {
    private long noteId;
    private List<PostFileBean> files;

    public long getNoteId() {
        return noteId;
    }

    public List<PostFileBean> getFiles() {
        return files;
    }
}
