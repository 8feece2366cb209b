package t3.utils.gridfs;

/**
 * The fields of a GridFS file that files can be sorted by.
 */
public enum GridFsField {
    ID,
    NAME,
    SIZE,
    TYPE,
    UPLOAD_DATE,
    MD5
}
