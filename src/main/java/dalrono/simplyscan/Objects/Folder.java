/*
 * A named folder that records its documents both as loaded Document objects and as a list of
 * document names.
 */
package dalrono.simplyscan.Objects;

import java.util.ArrayList;
import java.util.List;

public class Folder {
    private String name;
    /**
     * Marked transient, so serializers that honor the modifier keep only the folder name and the
     * document names.
     */
    private transient List<Document> docList;
    private List<String> docNameList;

    public Folder(String n) {
        name = n;
        docList = new ArrayList<Document>();
        docNameList = new ArrayList<String>();
    }

    /**
     * The document list starts empty and is filled only by a later setDocumentList call.
     */
    public Folder(String n, List<String> docNameList) {
        name = n;
        docList = new ArrayList<Document>();
        this.docNameList = docNameList;
    }

    public void setDocumentList(List<Document> list) {
        docList = list;
    }

    public String getName() {
        return name;
    }

    public List<Document> getDocList() {
        return docList;
    }

    public List<String> getDocNameList() {
        return docNameList;
    }
}
