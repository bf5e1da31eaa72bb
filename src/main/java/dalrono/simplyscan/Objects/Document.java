/*
 * A named scanned document whose pages are bitmaps kept in one ordered list, held by reference
 * rather than copied.
 */
package dalrono.simplyscan.Objects;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class Document {
    private List<Bitmap> bitmapList;
    private String name = "New Document";


    public Document() {
        this.name = "New Document";
        bitmapList = new ArrayList<Bitmap>();
    }

    /**
     * Shares the other document's list, so a page added to either document also shows in the
     * other.
     */
    public Document(Document doc) {
        bitmapList = doc.getBitmapList();
        name = doc.getName();
    }

    public Document(String name, List<Bitmap> list) {
        this.name = name;
        bitmapList = list;
    }

    public void nameDocument(String n) {
        name = n;
    }

    public void addBitmap(Bitmap b) {
        bitmapList.add(b);
    }

    public String getName() {
        return name;
    }

    public List<Bitmap> getBitmapList() {
        return bitmapList;
    }
}
