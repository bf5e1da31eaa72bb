/*
 * Checks the start screen's list against stored data: with documents and folders stored it expects
 * folder rows before document rows and a hidden empty-list prompt, and with nothing stored it
 * expects no rows and a visible prompt.
 */
package dalrono.simplyscan;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.view.View;

import org.junit.Test;

import java.util.Arrays;

public class StartTest extends AppTest {

    @Test
    public void listsStoredFoldersFirstThenDocumentsWithPageCounts() throws Exception {
        storeDocument("Receipt", Color.RED);
        storeDocument("Taxes", Color.GREEN, Color.BLUE);
        storeFolders("Work,Receipt");

        launch();

        // Receipt gets no row of its own while Work shows a count of one, and Taxes, stored with
        // two colors, is expected to read as two pages.
        assertEquals(Arrays.asList("Work (1)", "Taxes 2 pages"), rows());
        assertEquals(View.GONE, activity.findViewById(R.id.emptyListText).getVisibility());
    }

    @Test
    public void showsThePromptWhenNothingIsStored() {
        launch();

        assertEquals(Arrays.asList(), rows());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyListText).getVisibility());
    }
}
