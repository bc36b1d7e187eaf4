package pl.garrevo.mlibro.api;

/**
 * A file attached to an assignment: the entry id, the id of the stored file and its name.
 */
public class FileAttachment {

    private String id;
    private String fileId;
    private String name;

    public FileAttachment(String id, String fileId, String name) {
        this.id = id;
        this.fileId = fileId;
        this.name = name;
    }

    /**
     * Returns the stored file's id, which is what the server takes back in the file list.
     */
    public String getId() {
        return fileId;
    }

    public String getName() {
        return name;
    }
}
