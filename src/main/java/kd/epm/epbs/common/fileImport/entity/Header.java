package kd.epm.epbs.common.fileImport.entity;

/**
 * A column of an import sheet: the name shown in the header row (the column's key is its key in the sheet's
 * header map).
 */
public class Header {
    /**
     * Set once in the constructor; a header's shown name never changes.
     */
    private final String name;

    public Header(String name, String key) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
