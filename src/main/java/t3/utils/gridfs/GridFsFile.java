package t3.utils.gridfs;

import java.util.Date;

import t3.utils.document.Document;

/**
 * One file stored in a GridFS bucket.
 */
public class GridFsFile {

    private Object id;
    private String name;
    private long size;
    private String type;
    private Date uploadDate;
    private String md5;
    private Document metaData;
    private String metadataError;

    /**
     * @param metaData the metadata document, or null when the file has none or it can't be read
     * @param metadataError why the metadata can't be read, or null when it can
     */
    public GridFsFile(Object id, String name, long size, String type, Date uploadDate, String md5, Document metaData,
            String metadataError) {
        this.id = id;
        this.name = name;
        this.size = size;
        this.type = type;
        this.uploadDate = uploadDate;
        this.md5 = md5;
        this.metaData = metaData;
        this.metadataError = metadataError;
    }

    public Object getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The length of the file in bytes.
     */
    public long getSize() {
        return size;
    }

    /**
     * The content type.
     */
    public String getType() {
        return type;
    }

    public Date getUploadDate() {
        return uploadDate;
    }

    public String getMD5() {
        return md5;
    }

    /**
     * The metadata document, or null when the file has none.
     */
    public Document getMetaData() {
        return metaData;
    }

    /**
     * True when the metadata could not be read; {@link #getMetadataError()} then tells why.
     */
    public boolean hasIllegalMetadata() {
        return metadataError != null;
    }

    public String getMetadataError() {
        return metadataError;
    }
}
