/*
 * Drives folders as the app keeps them in the folder_json preference: folders separated by ';',
 * each a name followed by its document names separated by ','. "Work,Receipt;Empty" is Work
 * holding Receipt plus an empty folder Empty. The list shows each folder as "name (count)" before
 * the documents that are in no folder, and each test checks the stored string and those rows.
 */
package dalrono.simplyscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.widget.ListView;

import org.junit.Test;

import java.util.Arrays;

import dalrono.simplyscan.Activities.PreviewActivity;

public class FolderTest extends AppTest {

    @Test
    public void createsAFolderWithProAfterCheckingItsName() throws Exception {
        installPro();
        storeDocument("Receipt", Color.RED);
        storeFolders("Work");
        launch();

        clickMenu("New Folder");
        AlertDialog nameDialog = dialog();
        // Blank names, names already taken and the two separator characters are each refused with
        // a toast while the dialog stays open.
        enterName(" ");
        assertEquals("You must enter a folder name", toast());
        enterName("Work");
        assertEquals("This folder name is already taken", toast());
        enterName("Home,Away");
        assertEquals("Folder names cannot contain commas", toast());
        enterName("Home;Away");
        assertEquals("Folder names cannot contain semicolons", toast());
        assertTrue(nameDialog.isShowing());

        enterName("Home");
        assertEquals("Folder 'Home' created", toast());
        // A new folder goes before the existing ones.
        assertEquals("Home;Work", prefs().getString("folder_json", ""));
        assertEquals(Arrays.asList("Home (0)", "Work (0)", "Receipt 1 page"), rows());
        assertNotNull(menuItem("Delete folder"));
        assertNotNull(menuItem("Rename folder"));
    }

    @Test
    public void newFolderWithoutProAsksToGoPro() {
        launch();
        // With no folders stored the menu has no Delete folder item.
        assertNull(menuItem("Delete folder"));

        clickMenu("New Folder");

        assertEquals("Creating folders is a Pro feature", toast());
        assertEquals("Get Pro", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // No folder is written when Pro is missing.
        assertEquals("", prefs().getString("folder_json", ""));
    }

    @Test
    public void opensAFolderAndGoesBackToTheMainList() throws Exception {
        storeDocument("Receipt", Color.RED);
        storeDocument("Taxes", Color.RED);
        storeFolders("Work,Receipt;Empty");
        launch();
        ListView list = (ListView) activity.findViewById(R.id.documentListView);

        row("Work").performClick();
        // Inside a folder the list shows a Folder: title row and only that folder's documents.
        assertEquals(Arrays.asList("Folder: Work", "Receipt 1 page"), rows());

        activity.onBackPressed();
        // Back returns to the main list instead of closing the activity; Taxes is the only
        // document in no folder.
        assertEquals(Arrays.asList("Work (1)", "Empty (0)", "Taxes 1 page"), rows());
        assertEquals(1, list.getHeaderViewsCount());

        row("Empty").performClick();
        // An empty folder shows a single placeholder row.
        assertEquals(Arrays.asList("No documents in this folder"), rows());
        activity.onBackPressed();
        // After a second folder visit the list still has one header view.
        assertEquals(1, list.getHeaderViewsCount());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void renamesAFolderKeepingItsDocuments() throws Exception {
        storeDocument("Receipt", Color.RED);
        storeFolders("Work,Receipt;Home");
        launch();

        clickMenu("Rename folder");
        choose("Work");
        enterName("Home");
        assertEquals("This folder name is already taken", toast());
        // Renaming keeps the folder's place and its documents; Receipt, being in a folder, has no
        // row of its own.
        enterName("Office");

        assertEquals("Folder renamed from 'Work' to 'Office'", toast());
        assertEquals("Office,Receipt;Home", prefs().getString("folder_json", ""));
        assertEquals(Arrays.asList("Office (1)", "Home (0)"), rows());
    }

    @Test
    public void deletesAFolderWithItsDocuments() throws Exception {
        storeDocument("Receipt", Color.RED);
        storeDocument("Invoice", Color.RED);
        storeDocument("Taxes", Color.RED);
        storeFolders("Work,Receipt,Invoice;Home");
        launch();

        clickMenu("Delete folder");
        // Delete asks for confirmation first, then which folder.
        clickButton(AlertDialog.BUTTON_POSITIVE);
        choose("Work");

        assertEquals("Folder 'Work' deleted", toast());
        assertEquals("Home", prefs().getString("folder_json", ""));
        // Deleting Work also drops Receipt and Invoice from the document names and their page
        // files, leaving Taxes.
        assertEquals("Taxes", prefs().getString("document_names", ""));
        assertEquals(0, context.getDir("Receipt", 0).list().length);
        assertEquals(Arrays.asList("Home (0)", "Taxes 1 page"), rows());
    }

    @Test
    public void placesANewDocumentInTheChosenFolder() throws Exception {
        storeFolders("Work;Home");
        launch();

        // With folders stored, finishing a scan asks for a folder; choosing Home appends Letter to
        // it.
        scanDocument("Letter", photo());
        assertEquals("Place new document in a folder?", shadowOf(dialog()).getTitle());
        choose("Home");

        assertEquals("Document has been placed into folder", toast());
        assertEquals("Work;Home,Letter", prefs().getString("folder_json", ""));
        assertEquals(Arrays.asList("Work (0)", "Home (1)"), rows());
    }

    @Test
    public void movesADocumentFromThePreviewIntoAFolderOrOutOfAll() throws Exception {
        storeDocument("Receipt", Color.RED);
        storeDocument("Taxes", Color.RED);
        storeFolders("Work,Receipt;Home");
        launch();

        // Taxes starts in no folder, so (none) changes nothing; moving it to the empty Home gives
        // Home,Taxes.
        moveFromPreview("Taxes", "(none)");
        assertEquals("Document is already not in a folder", toast());
        moveFromPreview("Taxes", "Home");
        assertEquals("Document has been placed into folder", toast());
        assertEquals("Work,Receipt;Home,Taxes", prefs().getString("folder_json", ""));

        // Receipt lives in Work, so its row shows only inside that folder, which is opened again
        // before each move.
        row("Work").performClick();
        moveFromPreview("Receipt", "Work");
        assertEquals("Document is already in this folder", toast());
        row("Work").performClick();
        moveFromPreview("Receipt", "Home");
        // A moved document leaves its old folder and goes first in the new one:
        // Home,Receipt,Taxes.
        assertEquals("Work;Home,Receipt,Taxes", prefs().getString("folder_json", ""));

        row("Home").performClick();
        moveFromPreview("Receipt", "(none)");
        assertEquals("Document has been removed from folder", toast());
        assertEquals("Work;Home,Taxes", prefs().getString("folder_json", ""));
        // Taken out of all folders, Receipt is listed again in the main list.
        assertEquals(Arrays.asList("Work (0)", "Home (1)", "Receipt 1 page"), rows());
    }

    @Test
    public void takesADocumentNamedLikeAFolderOutOfFoldersAndKeepsThatFolder() throws Exception {
        storeDocument("Notes", Color.RED);
        storeDocument("Plan", Color.RED);
        // A folder and a document are both named Notes: Work holds the document Notes, and the
        // folder Notes holds Plan.
        storeFolders("Work,Notes;Notes,Plan");
        launch();

        row("Work").performClick();
        moveFromPreview("Notes", "(none)");
        assertEquals("Document has been removed from folder", toast());
        // Only the Notes entry inside Work goes; the folder named Notes and its Plan stay.
        assertEquals("Work;Notes,Plan", prefs().getString("folder_json", ""));
        assertEquals(Arrays.asList("Work (0)", "Notes (1)", "Notes 1 page"), rows());
    }

    /**
     * Moves through the preview's overflow menu: Move to a folder finishes the preview, and back
     * on the list a folder dialog takes the choice.
     */
    private void moveFromPreview(String document, String folder) {
        PreviewActivity preview = openPreview(document);
        preview.findViewById(R.id.overflowIcon).performClick();
        choose("Move to a folder");
        assertTrue(preview.isFinishing());
        returnFromPreview();
        assertEquals("Place document into which folder?", shadowOf(dialog()).getTitle());
        choose(folder);
    }
}
