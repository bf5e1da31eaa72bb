/*
 * Drives exporting from the share button on a document's row in the list: the format choice, the
 * PDF settings dialog and what it stores, the Pro check on PDF quality, and the files written
 * under SimplyScan/Exports on external storage. The files are read back with PdfReader, a zip
 * stream or a bitmap decode.
 */
package dalrono.simplyscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.widget.Spinner;
import android.widget.Switch;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;

import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ExportTest extends AppTest {

    private final File exports = new File(Environment.getExternalStorageDirectory(), "SimplyScan/Exports");

    /**
     * Two pages, page size index 3, orientation index 1 and margins on; the PDF keeps both pages
     * and, without Pro, carries the watermark text.
     */
    @Test
    public void exportsADocumentAsAPdfWithTheChosenSettings() throws Exception {
        storeDocument("Taxes", Color.RED, Color.GREEN);
        launch();

        share("Taxes");
        // This two-page document is offered a ZIP of photos, where the one-page document in
        // exportsAOnePageDocumentAsAPhoto is offered Photo.
        assertEquals(Arrays.asList("PDF document", "ZIP file of photos"), Arrays.asList(shadowOf(dialog()).getItems()));
        choose("PDF document");
        AlertDialog settings = dialog();
        ((Spinner) settings.findViewById(R.id.pageSizeSpinner)).setSelection(3);
        ((Spinner) settings.findViewById(R.id.orientationSpinner)).setSelection(1);
        ((Switch) settings.findViewById(R.id.marginsSwitch)).setChecked(true);
        clickButton(AlertDialog.BUTTON_POSITIVE);

        PdfReader pdf = new PdfReader(new File(exports, "Taxes.pdf").getPath());
        assertEquals(2, pdf.getNumberOfPages());
        Rectangle a5Landscape = pdf.getPageSizeWithRotation(2);
        // 595 by 420 points, with a tolerance of 1, is A5 turned on its side.
        assertEquals(595, a5Landscape.getWidth(), 1);
        assertEquals(420, a5Landscape.getHeight(), 1);
        // ISO-8859-1 maps each byte of the content stream to one character, so the plain watermark
        // text can be searched.
        assertTrue(new String(pdf.getPageContent(2), "ISO-8859-1").contains("Scanned by SimplyScan for Android"));
        assertEquals(3, prefs().getInt("pdf_size", 0));
        // Orientation index 1 is stored as false.
        assertFalse(prefs().getBoolean("pdf_orientation", true));
        assertTrue(prefs().getBoolean("pdf_margins", false));

        // After the export a list dialog offers Open PDF; the started activity wraps the
        // ACTION_VIEW intent in EXTRA_INTENT, as a chooser does.
        choose("Open PDF");
        Intent open = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(new File(exports, "Taxes.pdf")), open.getData());

        // The next export starts from the saved settings
        settings = openPdfSettings("Taxes");
        // The dialog opens on the positions saved by the export above.
        assertEquals(3, ((Spinner) settings.findViewById(R.id.pageSizeSpinner)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) settings.findViewById(R.id.orientationSpinner)).getSelectedItemPosition());
    }

    @Test
    public void pdfQualityStaysHighWithoutPro() throws Exception {
        storeDocument("Taxes", Color.RED);
        prefs().edit().putInt("pdf_quality", 3).commit();
        launch();

        Spinner quality = (Spinner) openPdfSettings("Taxes").findViewById(R.id.qualitySpinner);
        // The stored quality 3 is ignored without Pro and the spinner shows 1.
        assertEquals(1, quality.getSelectedItemPosition());
        quality.setSelection(4);
        // Runs the spinner's selection callback, which sets it back to 1 and shows the toast and
        // the Get Pro dialog.
        idle();

        assertEquals(1, quality.getSelectedItemPosition());
        assertEquals("Changing PDF quality is a Pro feature", toast());
        assertEquals("Get Pro", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void withProTheStoredQualityIsOpenAndThePdfHasNoWatermark() throws Exception {
        installPro();
        storeDocument("Taxes", Color.RED);
        prefs().edit().putInt("pdf_quality", 3).commit();
        launch();

        Spinner quality = (Spinner) openPdfSettings("Taxes").findViewById(R.id.qualitySpinner);
        // With Pro the stored 3 is shown, and a new choice of 4 holds and is saved on export.
        assertEquals(3, quality.getSelectedItemPosition());
        quality.setSelection(4);
        idle();
        assertEquals(4, quality.getSelectedItemPosition());
        clickButton(AlertDialog.BUTTON_POSITIVE);

        PdfReader pdf = new PdfReader(new File(exports, "Taxes.pdf").getPath());
        assertFalse(new String(pdf.getPageContent(1), "ISO-8859-1").contains("Scanned by"));
        assertEquals(4, prefs().getInt("pdf_quality", 0));
    }

    @Test
    public void exportsTheDocumentPagesAsAZip() throws Exception {
        storeDocument("Taxes", Color.RED, Color.GREEN);
        launch();

        share("Taxes");
        choose("ZIP file of photos");

        List<String> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(exports, "Taxes.zip")))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
                entries.add(entry.getName());
        }
        // Sorted so the check does not depend on the order the entries were written in the zip.
        entries.sort(null);
        assertEquals(Arrays.asList("Page1.png", "Page2.png"), entries);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("Send ZIP file", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("application/zip", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }

    @Test
    public void exportsAOnePageDocumentAsAPhoto() throws Exception {
        storeDocument("Receipt", Color.BLUE);
        launch();

        share("Receipt");
        assertEquals(Arrays.asList("PDF document", "Photo"), Arrays.asList(shadowOf(dialog()).getItems()));
        choose("Photo");
        // The single page's colour survives into the exported PNG.
        assertEquals(Color.BLUE, decode(new File(exports, "Receipt.png")).getPixel(5, 5));

        choose("Send photo");
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(new File(exports, "Receipt.png")), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /**
     * Opens the share choice for the document, picks PDF and returns the settings dialog without
     * confirming it.
     */
    private AlertDialog openPdfSettings(String document) {
        share(document);
        choose("PDF document");
        return dialog();
    }

    /**
     * Taps the share button inside the document's list row.
     */
    private void share(String document) {
        row(document).findViewById(R.id.listItemFAB).performClick();
        idle();
    }
}
