/*
 * Describes one file transfer job: owner, status, task type, temporary and final file names, file
 * length, and a tr_id and tr_time pair. It passes between Android components as a Parcelable. The
 * parcel order (id, status, owner, tr_id, tr_time, task_type, temp_filename, filename,
 * file_length) differs from the constructor's parameter order, and writeToParcel and the Parcel
 * constructor must keep exactly that sequence. No method here checks the values or ties them to
 * each other.
 */
package com.cymevia.securecomm.db.data;

import android.os.Parcel;
import android.os.Parcelable;

public class TransferTask implements Parcelable {

    private long id;
    private String owner;
    private int status;
    private long tr_id;
    private long tr_time;
    private int task_type;
    private String temp_filename;
    private String filename;
    private long file_length;

    /**
     * Parameter order is id, owner, status, task_type, temp_filename, filename, file_length,
     * tr_id, tr_time. Calls must follow this order rather than the field order, since tr_id and
     * tr_time come last.
     */
    public TransferTask(long id, String owner, int status, int task_type, String temp_filename, String filename, long file_length, long tr_id, long tr_time) {
        this.id = id;
        this.owner = owner;
        this.status = status;
        this.tr_id = tr_id;
        this.tr_time = tr_time;
        this.task_type = task_type;
        this.temp_filename = temp_filename;
        this.filename = filename;
        this.file_length = file_length;
    }

    /**
     * status is read before owner because writeToParcel writes it second. Swapping them would read
     * an int where a string is stored and shift every later field.
     */
    private TransferTask(Parcel in) {
        this.id = in.readLong();
        this.status = in.readInt();
        this.owner = in.readString();
        this.tr_id = in.readLong();
        this.tr_time = in.readLong();
        this.task_type = in.readInt();
        this.temp_filename = in.readString();
        this.filename = in.readString();
        this.file_length = in.readLong();
    }

    public static final Creator<TransferTask> CREATOR = new Creator<TransferTask>() {
        @Override
        public TransferTask createFromParcel(Parcel in) {
            return new TransferTask(in);
        }

        @Override
        public TransferTask[] newArray(int size) {
            return new TransferTask[size];
        }
    };

    @Override
    public String toString() {
        return this.id+" : status= "+this.status+", owner= "+this.owner+", tr_id= "+this.tr_id+", tr_time= "+this.tr_time+", task_type= "+this.task_type+", temp_filename= "+this.temp_filename+", filename= "+this.filename+", file_length= "+this.file_length;
    }

    public long getId() {
        return this.id;
    }

    /**
     * Takes an int that is widened to the long field, so ids above Integer.MAX_VALUE cannot be set
     * here, although the constructor and the parcel carry them.
     */
    public void setId(int id){
        this.id = id;
    }

    public int getStatus() {
        return this.status;
    }

    public void setStatus(int status){
        this.status = status;
    }

    public String getOwner() {
        return this.owner;
    }

    public void setOwner(String owner){
        this.owner = owner;
    }

    public long getTrTime() {
        return this.tr_time;
    }

    public void setTrTime(long tr_time){
        this.tr_time = tr_time;
    }

    public long getTrId() {
        return this.tr_id;
    }

    public void setTrId(long tr_id){
        this.tr_id = tr_id;
    }

    public int getTaskType() {
        return this.task_type;
    }

    public void setTaskType(int task_type){
        this.task_type = task_type;
    }

    public String getTempFilename() {
        return this.temp_filename;
    }

    public void setTempFilename(String temp_filename){
        this.temp_filename = temp_filename;
    }

    public String getFilename() {
        return this.filename;
    }

    public void setFilename(String filename){
        this.filename = filename;
    }

    public long getFileLength() {
        return this.file_length;
    }

    public void setFileLength(long file_length){
        this.file_length = file_length;
    }

    /**
     * Must mirror the Parcel constructor field for field, with status second and owner third.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(this.id);
        parcel.writeInt(this.status);
        parcel.writeString(this.owner);
        parcel.writeLong(this.tr_id);
        parcel.writeLong(this.tr_time);
        parcel.writeInt(this.task_type);
        parcel.writeString(this.temp_filename);
        parcel.writeString(this.filename);
        parcel.writeLong(this.file_length);
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
