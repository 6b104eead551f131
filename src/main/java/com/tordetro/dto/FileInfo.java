/*
 * Holds one file's metadata (name, id, update time, existence flag, size and a preprocessing
 * response string) and renders it as a JSON string. The constructor derives two formatted text
 * forms of the update time once; no setter recomputes them. compareTo sorts instances newest
 * first.
 */
package com.tordetro.dto;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.simple.JSONObject;

public class FileInfo implements Comparable<FileInfo>{

    private String fileName;
    /**
     * Text of updateDate in "MM/dd/yyyy HH:mm" form, fixed at construction unless replaced through
     * its own setter.
     */
    private String lastModificationDate;
    private String Id;
    private Date updateDate;
    /**
     * Year-first text of updateDate; the pattern keeps a slash before the space.
     */
    private String yearFormate;
    private String preProcessResponse;
    private boolean exists;
    private Long propFileSize;

    /**
     * updateDate must be non-null, since formatting a null Date throws before any field after Id
     * is set.
     */
    public FileInfo(String name, String Id, Date updateDate, boolean exists, Long propFileSize) {
        // Both formatters are created per call and use the JVM's default time zone and locale.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy/MM/dd/ HH:mm");
        this.fileName = name;
        this.Id = Id;
        this.updateDate = updateDate;
        this.lastModificationDate = sdf.format(updateDate);
        this.yearFormate = sdf2.format(updateDate);
        this.exists = exists;
        this.propFileSize = propFileSize;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getLastModificationDate() {
        return lastModificationDate;
    }

    public void setLastModificationDate(String lastModificationDate) {
        this.lastModificationDate = lastModificationDate;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    /**
     * Changing the date leaves lastModificationDate and yearFormate unchanged, so they can
     * disagree with it afterwards.
     */
    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }

    public String getYearFormate() {
        return yearFormate;
    }

    public boolean isExists() {
        return exists;
    }

    public void setExists(boolean exists) {
        this.exists = exists;
    }

    public Long getPropFileSize() {
        return propFileSize;
    }

    public void setPropFileSize(Long propFileSize) {
        this.propFileSize = propFileSize;
    }

    public void setYearFormate(String yearFormate) {
        this.yearFormate = yearFormate;
    }

    public String getPreProcessResponse() {
        return preProcessResponse;
    }

    public void setPreProcessResponse(String preProcessResponse) {
        this.preProcessResponse = preProcessResponse;
    }

    @Override
    public String toString() {
        // Only the formatted date strings go into the JSON, not updateDate itself; null fields are
        // written as JSON null.
        JSONObject info=new JSONObject();
        info.put("Id",Id);
        info.put("lastModificationDate",lastModificationDate);
        info.put("yearFormate",yearFormate);
        info.put("fileName",fileName);
        info.put("preProcessResponse",preProcessResponse);
        info.put("exists", exists);
        info.put("propFileSize", propFileSize);
        return info.toJSONString();
    }

    @Override
    public int compareTo(FileInfo compareFileInfo) {
        // The argument is compared against this object, reversing natural order so sorting puts
        // the latest updateDate first; a null date on either side throws.
        return compareFileInfo.getUpdateDate().compareTo(this.getUpdateDate());
    }
}
