package kd.epm.epbs.business.bd.manage.task.dto;

import java.io.Serializable;

import kd.epm.epbs.business.bd.manage.ModelEntryGrid;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * What a base-data export or import task works on: the object, its grid, and the file.
 */
public class DivisionBaseDataInput implements Serializable {

    /**
     * The base-data object's id (epbs_basedataobject), as text.
     */
    private String id;
    /**
     * "export", or anything else for an import.
     */
    private String type;
    /**
     * Name of the file to write (the export) or of the file read (the import).
     */
    private String fileName;
    /**
     * URL of the uploaded workbook an import reads.
     */
    private String url;
    /**
     * Serialised with the input, so ModelEntryGrid must stay Serializable or serialising throws
     * NotSerializableException.
     */
    private ModelEntryGrid modelEntryGrid;
    /**
     * The workbook read from url while an import runs; never serialised.
     */
    private transient Workbook workBook;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Only the text "export" marks an export; null or any other value is an import.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public ModelEntryGrid getModelEntryGrid() {
        return modelEntryGrid;
    }

    public void setModelEntryGrid(ModelEntryGrid modelEntryGrid) {
        this.modelEntryGrid = modelEntryGrid;
    }

    /**
     * Null until ManageImportHelper.setBook has run, and null again in a deserialised copy.
     */
    public Workbook getWorkBook() {
        return workBook;
    }

    public void setWorkBook(Workbook workBook) {
        this.workBook = workBook;
    }
}
