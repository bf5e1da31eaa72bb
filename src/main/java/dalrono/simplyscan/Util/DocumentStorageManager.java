/*
 * Persists scanned documents and folders. Folders and document names live in preferences, and page
 * images live as PNG files in one private app directory per document. Loading a document reads its
 * name from the name list and then reads its pages from files named Page1.png, Page2.png and so
 * on. Saving first updates the global MainActivity.documentNameList and stores it, then writes
 * each page on its own async task with the same 1-based numbering. Page files are named only by
 * document name and page number, so that naming must stay the same on both the save and the load
 * side.
 */
package dalrono.simplyscan.Util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import dalrono.simplyscan.Activities.MainActivity;
import dalrono.simplyscan.AsyncTasks.SaveToStorageAsyncTask;
import dalrono.simplyscan.Objects.Document;
import dalrono.simplyscan.Objects.Folder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DocumentStorageManager {

    public static List<Folder> loadFolders(MainActivity main) {
        // Stored format: folders are separated by ";", and within a folder the first comma field
        // is the folder name and the rest are document names. For example, "Work,A,B;Home" gives
        // Work with A and B, and Home with none.
        String foldersString = PrefManager.getString("folder_json", "");
        List<Folder> returnList = new ArrayList<Folder>();
        // An empty preference string yields an empty folder list.
        if (!foldersString.isEmpty()) {
            String[] eachFolder = foldersString.split(";");
            for (String s : eachFolder) {
                String[] names = s.split(",");
                String folderName = names[0];
                List<String> folderDocNameList = new ArrayList<String>();
                // Index 0 holds the folder name, so only the later fields become document names.
                for (int i = 0; i < names.length; i++) {
                    if (i != 0) {
                        folderDocNameList.add(names[i]);
                    }
                }
                returnList.add(new Folder(folderName, folderDocNameList));
            }
            return returnList;
        } else {
            return returnList;
        }
    }

    public static List<Document> loadDocuments(MainActivity main) {
        //load document knowledge into global MainActivity.documentNameList
        List<Document> returnList = new ArrayList<Document>();
        // Replaces the global name list, so later saves insert into this loaded list. The returned
        // documents follow its order.
        MainActivity.documentNameList = PrefManager.getDocumentNames();
        if (MainActivity.documentNameList.size() > 0) {
            for (String name : MainActivity.documentNameList) {
                List<Bitmap> bitmaps = getBitmapsGivenName(main, name);
                Document doc = new Document(name, bitmaps);
                returnList.add(doc);
            }
            return returnList;
        } else {
            return returnList;
        }
    }

    private static List<Bitmap> getBitmapsGivenName(MainActivity main,
                                                    String name) {
        ContextWrapper cw = new ContextWrapper(main.getApplicationContext());
        // getDir creates the directory if it is missing, so an unknown name gives an empty page
        // list rather than an error.
        File directory = cw.getDir(name, Context.MODE_PRIVATE);
        List<Bitmap> returnList = new ArrayList<Bitmap>();
        int fileCount = 1;
        while (true) {
            Bitmap b;
            MyLog.i("Trying to load Page " + fileCount + " of document " + name);
            // Pages are numbered from 1 with no gaps. Loading stops at the first missing number,
            // so later pages after a gap are never read.
            File path = new File(directory, "Page" + fileCount + ".png");
            try (FileInputStream in = new FileInputStream(path)) {
                b = BitmapFactory.decodeStream(in);
                returnList.add(b);
                fileCount++;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                break;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return returnList;
    }

    public static void saveNewDocument(Activity activity, Document d) {
        // Index 0 puts the new document first in the stored name order.
        MainActivity.documentNameList.add(0, d.getName());
        PrefManager.saveDocumentNames(MainActivity.documentNameList);
        for (int i = 0; i < d.getBitmapList().size(); i++) {
            Bitmap b = d.getBitmapList().get(i);
            // Page numbers start at 1 (i + 1), matching the names getBitmapsGivenName reads. The
            // writes run asynchronously, so the files may not exist yet when this method returns.
            new SaveToStorageAsyncTask(activity, d.getName(), i + 1, b).execute();
        }
    }

    public static void saveNewDocumentAtIndex(Activity activity, int index, Document d) {
        // The index must be between 0 and the list size, or List.add throws
        // IndexOutOfBoundsException.
        MainActivity.documentNameList.add(index, d.getName());
        PrefManager.saveDocumentNames(MainActivity.documentNameList);
        for (int i = 0; i < d.getBitmapList().size(); i++) {
            Bitmap b = d.getBitmapList().get(i);
            new SaveToStorageAsyncTask(activity, d.getName(), i + 1, b).execute();
        }
    }

    /**
     * Deletes only the page files. The directory and the document's entry in the name list are
     * left in place.
     */
    public static void removeDocumentFromFileSystem(Activity activity, String docName) {
        ContextWrapper cw = new ContextWrapper(activity.getApplicationContext());
        File directory = cw.getDir(docName, Context.MODE_PRIVATE);
        if (directory.isDirectory()) {
            String[] children = directory.list();
            for (int i = 0; i < children.length; i++) {
                new File(directory, children[i]).delete();
            }
        }
    }
}
