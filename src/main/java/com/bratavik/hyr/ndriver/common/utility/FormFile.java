/*
 * Holds one file part for HttpUtil.upload. The file name and content type go into the part header,
 * parameterName is the form field, and the bytes of the local file are streamed as the part body.
 */
package com.bratavik.hyr.ndriver.common.utility;

import java.io.File;

/**
 * One file part of a multipart upload.
 */
public class FormFile {
    private String fileName;
    private File file;
    private String parameterName;
    private String contentType;

    public FormFile(String fileName, File file, String parameterName, String contentType) {
        this.fileName = fileName;
        this.file = file;
        this.parameterName = parameterName;
        this.contentType = contentType;
    }

    public String getFileName() {
        return fileName;
    }

    public File getFile() {
        return file;
    }

    public String getParameterName() {
        return parameterName;
    }

    public String getContentType() {
        return contentType;
    }
}
