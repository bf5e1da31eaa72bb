/*
 * Runs the app's main screen: a list of saved documents and folders, plus a three-step capture
 * flow that moves from the list to a crop fragment and then an effects fragment, each swapped into
 * R.id.container. Each switchTo method sets its own fragment field and nulls the others, and
 * onResume, onBackPressed and onOptionsItemSelected branch on which field is set. Pages gather in
 * the static currentDocument until it is named and saved through DocumentStorageManager. Folder
 * membership lives in the folder_json preference as ';'-separated records of ','-separated names,
 * each starting with the folder name; every folder edit rewrites that string and then rebuilds the
 * lists through loadMainListElements. Pro status, read from a signed key package, gates folders,
 * multi-page documents and ads, and the options menu must exist before the crop or effects window
 * setup runs.
 */
package dalrono.simplyscan.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import dalrono.simplyscan.Extra.CustomTextView;
import dalrono.simplyscan.Extra.DocumentAdapter;
import dalrono.simplyscan.Fragments.CropFragment;
import dalrono.simplyscan.Fragments.EffectsFragment;
import dalrono.simplyscan.Fragments.ListFragment;
import dalrono.simplyscan.Objects.Document;
import dalrono.simplyscan.Objects.Folder;
import dalrono.simplyscan.R;
import dalrono.simplyscan.Util.CropController;
import dalrono.simplyscan.Util.DocumentStorageManager;
import dalrono.simplyscan.Util.FontManager;
import dalrono.simplyscan.Util.MyLog;
import dalrono.simplyscan.Util.PopupManager;
import dalrono.simplyscan.Util.PrefManager;

import com.fungamesandapps.admediator.AdMediator;
import com.melnykov.fab.FloatingActionButton;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds the document list and the whole capture flow in one activity; several fields are static so
 * that static helpers such as removeDocumentFromDocumentList and showInvalidFileNameErrorMessage
 * can reach the current instance, its adapter and the lists.
 */
public class MainActivity extends ActionBarActivity
{
    /**
     * Set at the end of onCreate, after activity and context; all three point at the newest
     * instance.
     */
    static Activity me;
    public static int IMAGE_MAX_DIMENSION = 1600;
    // Whether the pro key app is installed
    public static boolean proPermissions = false;
    /**
     * Used by static helpers that need an activity, such as the Toast in
     * showInvalidFileNameErrorMessage.
     */
    private static MainActivity activity;
    /**
     * Shared by the instance and the static removeDocumentFromDocumentList; it is created in
     * onCreate before any list reload, because loadMainListElements calls updateLists on it.
     */
    private static DocumentAdapter adapter;
    /**
     * Context for the progress dialog in saveNewDocumentAndGoToListFrag, which casts it back to
     * MainActivity to get an inflater.
     */
    private static Context context;
    // Toolbar used for menu item generation and status text
    public Toolbar toolbar;
    /**
     * When non-null, switchToCropFrag builds the crop screen from this bitmap instead of the URI,
     * and switchToEffectsFrag only proceeds when it is set; switchToListFrag clears it so the next
     * scan starts from its source image.
     */
    public Bitmap compressedBitmap;
    public FloatingActionButton newButton, choosePhotoButton, cameraButton;
    public CropController cropController;
    /**
     * Null until onCreateOptionsMenu runs; setMenuIconsForListFrag checks for that, while the crop
     * and effects window setups call clear on it directly and so need it to exist.
     */
    public Menu menu;

    /**
     * currentDocument collects the pages being scanned across screens and is nulled once the
     * document is saved or discarded; clickedDocument is the document handed to PreviewActivity by
     * switchToPreviewActivity.
     */
    public static Document currentDocument, clickedDocument;
    // Request codes for the gallery and camera, handled in onActivityResult
    public final static int SELECT_PHOTO_INTENT_CODE = 1, TAKE_PICTURE_INTENT_CODE = 2;

    // IDs given to the menu items added in code, compared against in onOptionsItemSelected()
    public static final int ACTIONBAR_ACCEPT_ID = 498435243;
    /**
     * These constants share one id space with ACTIONBAR_ACCEPT_ID, R.id.action_pro and
     * android.R.id.home in onOptionsItemSelected, so each must differ from all the others.
     */
    private final int NEW_FOLDER_MENU_ID = 23424, DELETE_FOLDER_MENU_ID = 2345325, RENAME_FOLDER_MENU_ID = 64455325, GO_PRO_MENU_ID = 23442111,
            REPORT_BUG_MENU_ID = 283482824;
    /**
     * After loadMainListElements(true), holds only documents not claimed by any folder; documents
     * listed in a folder are moved into that folder's own list.
     */
    public static List<Document> documentList = new ArrayList<>();
    public static List<Folder> folderList = new ArrayList<>();
    /**
     * Only touched in deleteFolder, where the names of a deleted folder's documents are removed
     * and the list is written back through PrefManager.
     */
    public static List<String> documentNameList = new ArrayList<>();
    PreviewActivity previewActivity;
    ListFragment listFrag;
    CropFragment cropFrag;
    EffectsFragment effectsFrag;
    AdMediator admediator;
    View overlay;
    /**
     * True while the camera and gallery chooser overlay is open; onBackPressed reads it to close
     * the overlay instead of leaving the list.
     */
    boolean newButtonHasBeenClicked = false;
    private ListView documentListView;
    private CustomTextView cameraButtonText, galleryButtonText, firstStepSubtitleText, firstStepTitleText, emptyListText;
    private View header;
    /**
     * cameraImageUri is the file the camera app writes to and survives recreation through the
     * saved state; finalCropUri is the source of the last crop screen, reused when going back from
     * effects.
     */
    private Uri cameraImageUri, finalCropUri;
    // Characters that are not allowed in document names
    private final static String FILEPATH_RESERVED_CHARACTERS = "|\\?*<\":>+[]/'";
    /**
     * insideFolder is set by goToFolder and reset by every loadMainListElements call; paused lets
     * onResume tell a return from the background apart from the first resume after onCreate.
     */
    private boolean insideFolder = false, paused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set first so that static helpers and the saving dialog can reach this instance.
        activity = this;
        context = this;

        // The camera may outlive this activity; the file it writes to is kept across recreation.
        if (savedInstanceState != null)
            cameraImageUri = savedInstanceState.getParcelable("camera_image_uri");

        // Lifts all StrictMode thread checks for the main thread, so the disk work this activity
        // does on the UI thread, such as saving documents and loading lists, raises no StrictMode
        // violations.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        admediator = new AdMediator();
        try {
            // Initializes the ad networks for this package; on IOException the trace is printed
            // and startup continues with the same mediator object.
            admediator.initAdNetworks("dalrono.simplyscan", this);
            Log.d("Test List: ", "initAdNetworks OK: ");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A placeholder, so the first remove calls in loadMainListElements have a view to pass;
        // that method replaces it with the real spacer.
        header = new View(this);

        // Fonts and preferences are set up before any view or menu code reads FontManager
        // typefaces or PrefManager values.
        FontManager.setup(this);
        PrefManager.setup(this);

        // The layout must be set before getViews looks the views up by id.
        setContentView(R.layout.activity_main);

        // Set the custom toolbar and getViews
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getViews();

        // Built before loadMainListElements, which calls updateLists on it; the lists passed here
        // are replaced by that reload.
        adapter = new DocumentAdapter(this, this, documentList, folderList);

        // The header and footer spacers are added before setAdapter, the order ListView required
        // on older platform versions.
        loadMainListElements(true);
        documentListView.setAdapter(adapter);

        // Start on the document list
        switchToListFrag(true);

        // Listeners are attached after getViews has filled the button fields.
        setActionClickListeners();

        // Set a static reference to the MainActivity object
        me = this;

        // Pro status is read before deciding on the launch interstitial; onResume reads it again
        // on every resume.
        proPermissions = proKeyAppInstalled();

        if (!proPermissions)
            admediator.showInterstitial(false);
    }

    /**
     * Rebuilds the top-level view. With reloadList it rereads documents and folders from storage
     * and redistributes them; without it, the current static lists are shown again. In both cases
     * insideFolder becomes false and the folder header from goToFolder is swapped for the spacer.
     */
    private void loadMainListElements(boolean reloadList) {
        // Shows the top-level documents and the folders in the main list

        insideFolder = false;

        // Reload the lists and move documents that belong to a folder out of the top-level list
        if (reloadList) {
            documentList = DocumentStorageManager.loadDocuments(this);
            folderList = DocumentStorageManager.loadFolders(this);

            // For each folder, each stored name is looked up among the loaded documents. A found
            // document moves into the folder and leaves documentList; a name with no matching
            // document is dropped. Example: documents [a, b, c] and a folder listing b and x give
            // the folder [b] and the top level [a, c]. A name listed in two folders ends up only
            // in the first, because it is already gone from documentList when the second is
            // checked.
            for (Folder folder : folderList) {
                List<Document> folderDocumentList = new ArrayList<>();
                for (String docName : folder.getDocNameList()) {
                    Document doc = null;
                    // A linear scan, so the load costs folders × names × documents comparisons.
                    for (Document d : documentList) {
                        if (docName.equals(d.getName())) {
                            doc = d;
                            break;
                        }
                    }

                    if (doc != null) {
                        folderDocumentList.add(doc);
                        documentList.remove(doc);
                    }
                }

                folder.setDocumentList(folderDocumentList);
            }
        }

        // Pushed to the adapter in both modes, which undoes the folder-only list that goToFolder
        // set.
        adapter.updateLists(documentList, folderList);

        // Show empty list prompt only if there are no documents or folders and we are not inside a folder
        if (documentList.size() == 0 && folderList.size() == 0 && !insideFolder)
            emptyListText.setVisibility(View.VISIBLE);
        else
            emptyListText.setVisibility(View.GONE);

        // header may be the spacer or the folder header from goToFolder; it is removed before a
        // new spacer is made, so repeated reloads don't stack spacers.
        if (documentListView.getHeaderViewsCount() > 0)
            documentListView.removeHeaderView(header);
        if (documentListView.getFooterViewsCount() > 0)
            documentListView.removeFooterView(header);

        // A fresh 10 dp spacer serves as both header and footer, and both are added as not
        // selectable.
        header = new View(this);
        header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Math.round(convertDpToPixel(10, this))));
        documentListView.addHeaderView(header, null, false);
        documentListView.addFooterView(header, null, false);
    }

    /**
     * Scales by densityDpi / 160, the baseline density. For example, 10 dp at 480 dpi gives 10 × 3
     * = 30 px, and at 160 dpi it stays 10 px. The result is not rounded; callers round it.
     */
    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * Caches the views from activity_main; must run after setContentView and before any method
     * that touches these fields.
     */
    private void getViews() {
        documentListView = (ListView) findViewById(R.id.documentListView);
        overlay = findViewById(R.id.blackOverlay);

        newButton = (FloatingActionButton) findViewById(R.id.fab);
        choosePhotoButton = (FloatingActionButton) findViewById(R.id.gallaryActionButton);
        cameraButton = (FloatingActionButton) findViewById(R.id.cameraActionButton);

        cameraButtonText = (CustomTextView) findViewById(R.id.cameraButtonText);
        galleryButtonText = (CustomTextView) findViewById(R.id.galleryButtonText);

        firstStepTitleText = (CustomTextView) findViewById(R.id.firstStepTitleText);
        firstStepSubtitleText = (CustomTextView) findViewById(R.id.firstStepSubtitleText);

        emptyListText = (CustomTextView) findViewById(R.id.emptyListText);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the pending camera file, so onCreate can restore it if the activity is recreated
        // while the camera app is open.
        outState.putParcelable("camera_image_uri", cameraImageUri);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Marks the pause, so the next onResume knows the activity came back from the background.
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Redraws the list rows from the adapter's current data on every resume.
        adapter.notifyDataSetChanged();

        // Show an interstitial to free users when coming back from the background
        if (paused && !proPermissions)
            admediator.showInterstitial(false);
        // Cleared after the check, so only a pause-then-resume cycle triggers the ad, not the
        // resume that follows onCreate.
        paused = false;

        // PreviewActivity raises this static flag together with the document name to move. The
        // main list is reshown without reloading, and the flag is cleared before the dialog so it
        // fires once. Here '(none)' is allowed and means removing the document from all folders.
        if (PreviewActivity.promptChangeFolder) {
            loadMainListElements(false);

            // Show dialog prompting each time, to properly update the doc-to-folder connections
            PreviewActivity.promptChangeFolder = false;
            promptPutDocumentInFolder(true, "Place document into which folder?", PreviewActivity.promptChangeFolderDocName,
                    DocumentStorageManager.loadFolders(this));
        } else {
            // Otherwise only the empty-list prompt is refreshed.
            if (documentList.size() == 0 && folderList.size() == 0 && !insideFolder)
                emptyListText.setVisibility(View.VISIBLE);
            else
                emptyListText.setVisibility(View.GONE);
        }

        // Rechecked on every resume, so installing or removing the key package takes effect
        // without a restart.
        proPermissions = proKeyAppInstalled();

        // The two flags make each toast show once per change. On a fresh start both default to
        // true, so a free user sees nothing. When the key is found, new_to_pro is true, so it
        // becomes false, new_to_free becomes true and the 'unlocked' toast shows. If the key is
        // later removed, pro is false, new_to_free is true and new_to_pro is false, so the flags
        // swap back and the 'revoked' toast shows.
        boolean newToPro = PrefManager.getBoolean("new_to_pro", true);
        boolean newToFree = PrefManager.getBoolean("new_to_free", true);

        if (proPermissions && newToPro) {
            PrefManager.putBoolean("new_to_pro", false);
            PrefManager.putBoolean("new_to_free", true);

            Toast.makeText(this, "Pro permissions unlocked!", Toast.LENGTH_LONG).show();
        } else if (!proPermissions && newToFree && !newToPro) {
            PrefManager.putBoolean("new_to_free", false);
            PrefManager.putBoolean("new_to_pro", true);

            Toast.makeText(this, "Pro permissions revoked, reinstall the Pro key to unlock them.", Toast.LENGTH_LONG).show();
        }

        // The window setup is chosen by whichever fragment field is set, matching the screen that
        // was showing.
        if (listFrag != null) {
            setWindowForListFrag();
            PopupManager.showPopup(this, proPermissions);

            // If the document in progress already has pages, the camera/gallery chooser reopens so
            // the next page can be added; otherwise only the new button is shown.
            if (currentDocument != null && currentDocument.getBitmapList().size() > 0) {
                newButtonHasBeenClicked = true;
                newButtonClicked();
            } else
                newButton.show();
        } else if (cropFrag != null)
            setWindowForCroppingFrag();
        else if (effectsFrag != null)
            setWindowForEffectsFrag();
    }

    /**
     * Rebuilds the list menu from scratch: the 'Why go Pro?' icon only for free users, delete and
     * rename only when stored folders exist, then the report and new-folder entries. clear also
     * drops the items inflated from R.menu.main. Does nothing before onCreateOptionsMenu has
     * supplied the menu.
     */
    private void setMenuIconsForListFrag() {
        if (menu != null) {
            // Clear current menu and replace with up-to-date menu
            menu.clear();
            if (!proPermissions) {
                menu.add(0, GO_PRO_MENU_ID, 0, "Why go Pro?");
                MenuItem item = menu.findItem(GO_PRO_MENU_ID);
                item.setIcon(getResources().getDrawable(R.drawable.getproicon));
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            // Folders are reread from storage rather than taken from folderList, so the entries
            // match what is saved.
            if (DocumentStorageManager.loadFolders(this).size() > 0) {
                menu.add(0, DELETE_FOLDER_MENU_ID, 0, "Delete folder");
                menu.add(0, RENAME_FOLDER_MENU_ID, 0, "Rename folder");
            }

            menu.add(0, REPORT_BUG_MENU_ID, 0, "Report Bug/Suggest Feature");

            menu.add(0, NEW_FOLDER_MENU_ID, 0, "New Folder");
            MenuItem newFolderItem = menu.findItem(NEW_FOLDER_MENU_ID);
            newFolderItem.setIcon(getResources().getDrawable(R.drawable.new_folder_icon));
            newFolderItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    /**
     * Pro is granted only when the key package exists and is signed with the same certificate as
     * this app; a missing package throws NameNotFoundException and leaves the result false.
     */
    private boolean proKeyAppInstalled() {
        PackageManager packageManager = getPackageManager();
        boolean app_installed = false;
        try {
            packageManager.getPackageInfo("dalrono.simplyscanpro", PackageManager.GET_ACTIVITIES);
            app_installed = packageManager.checkSignatures(getPackageName(), "dalrono.simplyscanpro") == PackageManager.SIGNATURE_MATCH;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return app_installed;
    }

    /**
     * Wires the three floating buttons. The camera and gallery handlers first close the chooser
     * overlay and its texts, then launch an external activity whose result arrives in
     * onActivityResult.
     */
    private void setActionClickListeners() {
        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newButtonClicked();
            }
        });

        choosePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared because the overlay is being closed; the picker result then opens the
                // crop screen.
                newButtonHasBeenClicked = false;
                overlay.setVisibility(View.INVISIBLE);
                firstStepTitleText.setVisibility(View.INVISIBLE);
                firstStepSubtitleText.setVisibility(View.INVISIBLE);
                cameraButtonText.setVisibility(View.INVISIBLE);
                galleryButtonText.setVisibility(View.INVISIBLE);
                emptyListText.setVisibility(View.INVISIBLE);

                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, SELECT_PHOTO_INTENT_CODE);
            }
        });

        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newButtonHasBeenClicked = false;

                overlay.setVisibility(View.INVISIBLE);
                firstStepTitleText.setVisibility(View.INVISIBLE);
                firstStepSubtitleText.setVisibility(View.INVISIBLE);
                cameraButtonText.setVisibility(View.INVISIBLE);
                galleryButtonText.setVisibility(View.INVISIBLE);
                emptyListText.setVisibility(View.INVISIBLE);

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Have the camera write to a temporary file whose URI is kept for onActivityResult
                File dir = new File(Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name) + "/CapturedImages/");
                // The millisecond timestamp gives each capture its own file name.
                File file = new File(dir, "temp" + String.valueOf(System.currentTimeMillis()) + ".jpg");
                // The directory is created before the camera app writes into it; mkdirs just
                // returns false if it already exists.
                dir.mkdirs();

                // onActivityResult reads the photo from this URI, not from the result intent.
                cameraImageUri = Uri.fromFile(file);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);

                // If no app handles the capture intent, nothing is launched, although the overlay
                // has already been closed.
                if (takePictureIntent.resolveActivity(getPackageManager()) != null)
                    startActivityForResult(takePictureIntent, TAKE_PICTURE_INTENT_CODE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case SELECT_PHOTO_INTENT_CODE: // Gallery image selected
                if (resultCode == RESULT_OK) {
                    // The gallery result's data URI is the chosen image.
                    Uri imageUri = data.getData();
                    switchToCropFrag(true, imageUri);
                } else if (resultCode != RESULT_CANCELED)
                    Toast.makeText(this, "Failed to get image, please try again.", Toast.LENGTH_LONG).show();
                break;
            case TAKE_PICTURE_INTENT_CODE: // Took picture from camera
                if (resultCode == RESULT_OK)
                    switchToCropFrag(true, cameraImageUri);
                else if (resultCode != RESULT_CANCELED)
                    Toast.makeText(this, "Failed to get image, please try again.", Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
    }

    /**
     * position indexes folderList. The spacer header and footer give way to a folder header,
     * and the adapter then shows only that folder's documents and no folders.
     */
    public void goToFolder(int position) {
        insideFolder = true;
        Folder folder = folderList.get(position);

        if (documentListView.getHeaderViewsCount() > 0)
            documentListView.removeHeaderView(header);
        if (documentListView.getFooterViewsCount() > 0)
            documentListView.removeFooterView(header);

        // The inflated folder header replaces the spacers; loadMainListElements removes it again
        // when leaving the folder.
        header = getLayoutInflater().inflate(R.layout.folder_header, null);

        // Added with the one-argument form, so unlike the spacer it is selectable.
        documentListView.addHeaderView(header);

        CustomTextView headerText = (CustomTextView) header.findViewById(R.id.folderHeaderTextView);

        // An empty folder gets a different header text instead of its name.
        if (folder.getDocList().size() > 0)
            headerText.setText("Folder: " + folder.getName());
        else
            headerText.setText("No documents in this folder");

        // Passing an empty folder list keeps folders from showing inside a folder.
        adapter.updateLists(folder.getDocList(), new ArrayList<Folder>());

        // Show empty list prompt only if there are no documents or folders and we are not inside a folder
        if (documentList.size() == 0 && folderList.size() == 0 && !insideFolder)
            emptyListText.setVisibility(View.VISIBLE);
        else
            emptyListText.setVisibility(View.GONE);
    }

    /**
     * Asks, from the effects screen, whether to finish or add a page. The button listeners are
     * null here and are replaced in onShow, so the dialog stays open until code dismisses it; the
     * free-user 'Add Page' path relies on that to leave it showing.
     */
    private void promptForNewPage() {
        // A missing document is created, so the page count and the later addBitmap calls have a
        // target.
        if (currentDocument == null)
            currentDocument = new Document();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set title
        alertDialogBuilder.setTitle("Finish Document?");

        // The count includes the page still on the effects screen: with 2 pages stored, it shows
        // 3.
        alertDialogBuilder.setMessage("Is your document complete, or would you like to scan another page?\n\nNumber of pages: " +
                (currentDocument.getBitmapList().size() + 1)).setPositiveButton("Finish", null).setNegativeButton("Add Page", null);

        final AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

                // Ask the user to name the document and complete the process
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The effects screen's result becomes the last page before naming.
                        currentDocument.addBitmap(effectsFrag.bmpAfterEffects);

                        promptNameDocument();

                        alertDialog.dismiss();

                        // Free users see an interstitial after choosing to finish.
                        if (!proPermissions)
                            admediator.showInterstitial(false);
                    }
                });

                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Multi-page documents are pro-only. For pro users the page is added, the
                        // list screen returns and the chooser reopens for the next image;
                        // currentDocument keeps all pages across that switch.
                        if (proPermissions) {
                            // Add a new page to the current document and continue the scanning process with another image
                            if (effectsFrag != null) {
                                currentDocument.addBitmap(effectsFrag.bmpAfterEffects);

                                switchToListFrag(true);
                                newButtonClicked();

                                alertDialog.dismiss();
                            }
                        } else {
                            Toast.makeText(MainActivity.this, "Adding more than one page to a document is a Pro feature", Toast.LENGTH_LONG).show();
                            showWhyGoProDialog(MainActivity.this, false);
                        }
                    }
                });
            }
        });

        alertDialog.show();
    }

    // Prompts for a name for the current document, then saves it
    private void promptNameDocument() {

        // A non-cancelable naming dialog; the Create button's listener is replaced in onShow, so
        // an invalid name keeps it open for another try.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set title
        alertDialogBuilder.setTitle("Name Document");

        View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_name_document, null);

        alertDialogBuilder.setView(dialogLayout);

        // set dialog message
        alertDialogBuilder.setCancelable(false).setPositiveButton("Create", null);

        // create alert dialog
        final AlertDialog alertDialog = alertDialogBuilder.create();
        // Asks for the soft keyboard to show with the dialog.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        final EditText editText = (EditText) dialogLayout.findViewById(R.id.nameDocumentEditText);
        editText.setTypeface(FontManager.light);

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button b = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);

                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Checks run in this order: empty, then taken by a top-level document or
                        // by one inside any folder, then reserved characters. Only when all pass
                        // is the dialog closed and the document saved. Example: ' Notes ' trims to
                        // 'Notes', and if a folder already holds 'Notes' it is rejected.
                        String docName = editText.getText().toString().trim();

                        // Check for validity of entry
                        if (docName.isEmpty())
                            Toast.makeText(MainActivity.this, "You must enter a document name", Toast.LENGTH_LONG).show();
                        else {
                            boolean nameExists = false;

                            // All matches are scanned without an early break; nameExists only ever
                            // turns true.
                            if (documentList != null) {
                                for (Document d : documentList) {
                                    if (docName.equals(d.getName()))
                                        nameExists = true;
                                }

                                for (Folder f : folderList) {
                                    for (Document d : f.getDocList()) {
                                        if (d.getName().equals(docName))
                                            nameExists = true;
                                    }
                                }
                            }

                            if (nameExists)
                                Toast.makeText(MainActivity.this, "This document name is already taken", Toast.LENGTH_LONG).show();
                            else {
                                if (!fileNameIsValid(docName))
                                    showInvalidFileNameErrorMessage();
                                else {
                                    // Dismiss the dialog once a valid name has been found and save the new file then return to list frag
                                    alertDialog.dismiss();

                                    saveNewDocumentAndGoToListFrag(docName);
                                }
                            }
                        }
                    }
                });
            }
        });

        // show it
        alertDialog.show();
    }

    /**
     * Uses the same open-until-valid dialog pattern for folder names; the name is checked against
     * folders reread from storage.
     */
    private void promptForNewFolder() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set title
        alertDialogBuilder.setTitle("New Folder");

        View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_name_document, null);

        alertDialogBuilder.setView(dialogLayout);

        // Set hint of EditText to folder name and typeface
        EditText editText = (EditText) dialogLayout.findViewById(R.id.nameDocumentEditText);
        editText.setHint("Folder Name");
        editText.setTypeface(FontManager.light);

        // set dialog message
        alertDialogBuilder.setPositiveButton("Create folder", null);

        // create alert dialog
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Get the alert dialog buttons reference
                Button b = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);

                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String name = editText.getText().toString().trim();

                        // Check for validity of entry
                        if (name.isEmpty())
                            Toast.makeText(MainActivity.this, "You must enter a folder name", Toast.LENGTH_LONG).show();
                        else {
                            boolean nameExists = false;

                            List<Folder> tempFolderList = DocumentStorageManager.loadFolders(MainActivity.this);

                            if (tempFolderList.size() > 0) {
                                for (Folder f : tempFolderList) {
                                    if (name.equals(f.getName()))
                                        nameExists = true;
                                }
                            }

                            // Commas and semicolons are refused because folder_json separates
                            // names with ',' and folders with ';', so either one would split the
                            // folder record.
                            if (nameExists)
                                Toast.makeText(MainActivity.this, "This folder name is already taken", Toast.LENGTH_LONG).show();
                            else if (name.contains(","))
                                Toast.makeText(MainActivity.this, "Folder names cannot contain commas", Toast.LENGTH_LONG).show();
                            else if (name.contains(";"))
                                Toast.makeText(MainActivity.this, "Folder names cannot contain semicolons", Toast.LENGTH_LONG).show();
                            else {
                                Toast.makeText(MainActivity.this, "Folder '" + name + "' created", Toast.LENGTH_LONG).show();

                                alertDialog.dismiss();

                                // Save folder name and inform ListFragment of adaptation
                                createNewFolder(name);
                            }
                        }
                    }
                });
            }
        });

        // show it
        alertDialog.show();
    }

    // Prompts the user for one of the given folders to put docName in; the first choice is "(none)"
    private void promptPutDocumentInFolder(boolean canPlaceOutsideFolders, String message, String docName, List<Folder> folders) {
        // Logs the stored name and folder strings before the choice is made.
        printDocumentFolderInformation();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // set title
        alertDialogBuilder.setTitle(message);

        // Set optional none first item and encode into array
        String[] choiceList = new String[folders.size() + 1];
        choiceList[0] = "(none)";

        // Folder i goes into slot i + 1, after '(none)'. With folders A and B the choices are
        // '(none)', 'A', 'B', and picking 2 moves the document to B.
        for (int i = 0; i < folders.size(); i++)
            choiceList[i + 1] = folders.get(i).getName();

        alertDialogBuilder.setItems(choiceList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // '(none)' moves the document out of all folders only when canPlaceOutsideFolders
                // is true. After a new document is saved it is false, so '(none)' does nothing and
                // the document stays at the top level.
                if (which > 0)
                    placeDocumentInFolder(docName, choiceList[which]);
                else if (which == 0 && canPlaceOutsideFolders)
                    placeDocumentInFolder(docName, null);
            }
        });

        final AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Lists the stored folders by name; picking one opens showRenameFolderDialog for it. The
     * choiceList index matches the order of the loaded list.
     */
    private void promptRenameFolder() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // set title
        alertDialogBuilder.setTitle("Rename which folder?");

        List<Folder> tempFolderList = DocumentStorageManager.loadFolders(this);

        // Build the choice list from the folder names
        String[] choiceList = new String[tempFolderList.size()];
        for (int i = 0; i < tempFolderList.size(); i++)
            choiceList[i] = tempFolderList.get(i).getName();

        alertDialogBuilder.setItems(choiceList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showRenameFolderDialog(choiceList[which]);
            }
        });

        final AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Validates the new name like promptForNewFolder: not empty, not an existing folder name, and
     * no comma or semicolon. Entering the folder's current name counts as taken.
     */
    private void showRenameFolderDialog(final String folderName) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set title
        alertDialogBuilder.setTitle("Rename folder '" + folderName + "'");

        View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_name_document, null);

        alertDialogBuilder.setView(dialogLayout);

        // Set hint of EditText to folder name and typeface
        EditText editText = (EditText) dialogLayout.findViewById(R.id.nameDocumentEditText);
        editText.setHint("New Folder Name");
        editText.setTypeface(FontManager.light);

        // set dialog message
        alertDialogBuilder.setPositiveButton("Rename folder", null);

        // create alert dialog
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Get the alert dialog buttons reference
                Button b = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);

                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String name = editText.getText().toString().trim();

                        // Check for validity of entry
                        if (name.isEmpty())
                            Toast.makeText(MainActivity.this, "You must enter a folder name", Toast.LENGTH_LONG).show();
                        else {
                            boolean nameExists = false;

                            List<Folder> tempFolderList = DocumentStorageManager.loadFolders(MainActivity.this);

                            if (tempFolderList.size() > 0) {
                                for (Folder f : tempFolderList) {
                                    if (name.equals(f.getName()))
                                        nameExists = true;
                                }
                            }

                            if (nameExists)
                                Toast.makeText(MainActivity.this, "This folder name is already taken", Toast.LENGTH_LONG).show();
                            else if (name.contains(","))
                                Toast.makeText(MainActivity.this, "Folder names cannot contain commas", Toast.LENGTH_LONG).show();
                            else if (name.contains(";"))
                                Toast.makeText(MainActivity.this, "Folder names cannot contain semicolons", Toast.LENGTH_LONG).show();
                            else {
                                Toast.makeText(MainActivity.this, "Folder renamed from '" + folderName + "' to '" + name + "'", Toast.LENGTH_LONG).show();

                                alertDialog.dismiss();

                                // Save folder name and inform ListFragment of adaptation
                                renameFolder(folderName, name);
                            }
                        }
                    }
                });
            }
        });

        // show it
        alertDialog.show();
    }

    /**
     * Rewrites folder_json with the leading name replaced in every record whose first entry equals
     * the old name. Each record is split, edited and rejoined with ',', then the records are
     * joined with ';', with trailing separators trimmed. Example: 'A,d1;B' with A renamed to C
     * gives 'C,d1;B'. The lists are then reloaded from storage.
     */
    private void renameFolder(String oldFolderName, String newFolderName) {
        String foldersString = PrefManager.getString("folder_json", "");

        List<String> newFoldersList = new ArrayList<>();

        // An empty string stays empty; splitting it would yield one blank folder record.
        if (!foldersString.isEmpty()) {
            // Load from string to list
            String[] folders = foldersString.split(";");

            for (String s : folders) {
                String[] names = s.split(",");

                List<String> namesList = new ArrayList<>(Arrays.asList(names));

                if (namesList.get(0).equals(oldFolderName)) {
                    namesList.remove(0);
                    namesList.add(0, newFolderName);
                }

                // Save the new stringList to the newDocList
                String newFolderString = "";
                for (String newDocName : namesList)
                    newFolderString += newDocName + ",";

                // Drops the trailing comma added by the loop.
                if (newFolderString.length() > 0)
                    newFolderString = newFolderString.substring(0, newFolderString.length() - 1);

                newFoldersList.add(newFolderString);
            }
        }

        String newFoldersString = "";

        for (String eachFolder : newFoldersList)
            newFoldersString += eachFolder + ";";

        if (newFoldersString.length() > 0)
            newFoldersString = newFoldersString.substring(0, newFoldersString.length() - 1);

        PrefManager.putString("folder_json", newFoldersString);

        // Setup list folders to display the folder in the list
        loadMainListElements(true);

        printDocumentFolderInformation();
    }

    /**
     * Deletion takes two steps: this warning, then confirmDeleteFolder to pick the folder.
     */
    private void promptDeleteFolder() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // set title
        alertDialogBuilder.setTitle("Delete a folder?");
        alertDialogBuilder.setMessage("Warning: Deleting a folder also deletes the documents inside of it. Move any documents out of the folder first " +
                "that you would like to keep before deleting the folder.");
        alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                confirmDeleteFolder();
            }
        }).setNegativeButton("No", null);

        final AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * The choices follow storage order; the selected name goes to deleteFolder, followed by a
     * toast and a log of the stored strings.
     */
    private void confirmDeleteFolder() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // set title
        alertDialogBuilder.setTitle("Delete which folder?");

        List<Folder> tempFolderList = DocumentStorageManager.loadFolders(this);

        // Build the choice list from the folder names
        String[] choiceList = new String[tempFolderList.size()];
        for (int i = 0; i < tempFolderList.size(); i++)
            choiceList[i] = tempFolderList.get(i).getName();

        alertDialogBuilder.setItems(choiceList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteFolder(choiceList[which]);
                Toast.makeText(MainActivity.this, "Folder '" + choiceList[which] + "' deleted", Toast.LENGTH_LONG).show();
                MainActivity.printDocumentFolderInformation();
            }
        });

        final AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Drops the named folder's record from folder_json and deletes each document it lists: from
     * documentNameList and its saved copy, from file storage, and from documentList. The other
     * records are rejoined unchanged. Example: 'A,d1,d2;B' with A deleted removes d1 and d2 and
     * stores 'B'.
     */
    private void deleteFolder(String folderDeleteName) {
        // Resets to the top-level view before any documents are removed.
        loadMainListElements(false);

        String foldersString = PrefManager.getString("folder_json", "");

        List<String> newFoldersList = new ArrayList<>();

        if (!foldersString.isEmpty()) {
            // Load from string to list
            String[] folders = foldersString.split(";");

            for (String s : folders) {
                String[] names = s.split(",");

                List<String> namesList = new ArrayList<>(Arrays.asList(names));

                if (folderDeleteName.equals(namesList.get(0))) {
                    // If folder is the folder to delete, remove it and the stored documents it contains from file storage
                    for (int i = 1; i < namesList.size(); i++) {
                        documentNameList.remove(namesList.get(i));
                        // The name list is saved after each removal, once per document.
                        PrefManager.saveDocumentNames(documentNameList);

                        DocumentStorageManager.removeDocumentFromFileSystem(this, namesList.get(i));
                        MainActivity.removeDocumentFromDocumentList(namesList.get(i));
                    }
                } else {
                    // Save the new stringList to the newDocList
                    String newFolderString = "";
                    for (String newDocName : namesList)
                        newFolderString += newDocName + ",";

                    if (newFolderString.length() > 0)
                        newFolderString = newFolderString.substring(0, newFolderString.length() - 1);

                    newFoldersList.add(newFolderString);
                }
            }
        }

        String newFoldersString = "";

        for (String eachFolder : newFoldersList)
            newFoldersString += eachFolder + ";";

        if (newFoldersString.length() > 0)
            newFoldersString = newFoldersString.substring(0, newFoldersString.length() - 1);

        PrefManager.putString("folder_json", newFoldersString);

        // Reloads from storage, so folderList loses the deleted folder.
        loadMainListElements(true);
    }

    // Moves the given document into the named folder, or out of all folders when folderMoveToName is null
    private void placeDocumentInFolder(String docName, String folderMoveToName) {
        // Starts at 0 for a removal or 1 for a move; the scan may set 2, and a removal that
        // matched nothing becomes 3 at the end.
        int toastFlag = folderMoveToName == null ? 0 : 1; // 0 Removed doc from folder, 1: Added doc to folder, 2 document already in folder, 3 doc not in a folder

        boolean documentHasBeenRemovedFromFolder = false;

        // Resets to the top-level view before editing.
        loadMainListElements(false);

        // Load the file and turn from string into list of items
        String foldersString = PrefManager.getString("folder_json", "");
        List<String> newFoldersList = new ArrayList<>();

        if (!foldersString.isEmpty()) {
            // Load from string to list
            String[] folders = foldersString.split(";");

            // Every folder record is visited, so a move also strips the document from every other
            // folder. Example: for 'A,d1;B,d2' with d1 moved to B, A is not the target, so d1 is
            // dropped, giving 'A'. B is the target and lacks d1, so d1 is inserted at index 1,
            // giving 'B,d1,d2'. The stored string is 'A;B,d1,d2' and the toast code is 1.
            for (String folder : folders) {
                String[] names = folder.split(",");
                List<String> namesList = new ArrayList<>(Arrays.asList(names));

                // Only the first match after the folder name, at index 0, is removed in each
                // folder. The break stops the loop once namesList has changed.
                if (folderMoveToName == null) { // Remove document from whatever folder it's in
                    for (int i = 1; i < namesList.size(); i++) {
                        if (namesList.get(i).equals(docName)) {
                            namesList.remove(i);
                            documentHasBeenRemovedFromFolder = true;
                            break;
                        }
                    }
                } else if (folderMoveToName.equals(namesList.get(0)) && !folderHasDocument(docName, namesList)) // Found correct folder and doesn't contain, add doc to list
                    namesList.add(1, docName);
                else if (folderMoveToName.equals(namesList.get(0)) && folderHasDocument(docName, namesList)) // Found correct folder and already contains, show dialog later
                    toastFlag = 2;
                else { // Not the correct folder, check if folder contains document and remove if that's the case
                    // The indexes are gathered first and the list is rebuilt, which drops every
                    // copy of the name, not just the first.
                    List<Integer> removeIndexList = new ArrayList<>();
                    for (int i = 1; i < namesList.size(); i++) {
                        if (namesList.get(i).equals(docName))
                            removeIndexList.add(i);
                    }

                    List<String> newNamesList = new ArrayList<>();
                    for (int i = 0; i < namesList.size(); i++) {
                        if (!removeIndexList.contains(i))
                            newNamesList.add(namesList.get(i));
                    }

                    namesList = newNamesList;
                }

                // Save the new stringList to the newDocList
                String newFolderString = "";
                for (String newDocName : namesList)
                    newFolderString += newDocName + ",";

                if (newFolderString.length() > 0)
                    newFolderString = newFolderString.substring(0, newFolderString.length() - 1);

                newFoldersList.add(newFolderString);
            }
        }

        String newFoldersString = "";

        for (String eachFolder : newFoldersList)
            newFoldersString += eachFolder + ";";

        if (newFoldersString.length() > 0)
            newFoldersString = newFoldersString.substring(0, newFoldersString.length() - 1);

        PrefManager.putString("folder_json", newFoldersString);

        // Reloading rebuilds folder contents from the new string before the toast shows.
        loadMainListElements(true);
        printDocumentFolderInformation();

        // The document was not in any folder to remove it from
        if (toastFlag == 0 && !documentHasBeenRemovedFromFolder)
            toastFlag = 3;

        showFolderMoveToast(toastFlag);
    }

    /**
     * Maps toastFlag to a message; any other value shows nothing.
     */
    private void showFolderMoveToast(int toastFlag) {
        switch (toastFlag) {
            case 0:
                Toast.makeText(MainActivity.this, "Document has been removed from folder", Toast.LENGTH_LONG).show();
                break;
            case 1:
                Toast.makeText(MainActivity.this, "Document has been placed into folder", Toast.LENGTH_LONG).show();
                break;
            case 2:
                Toast.makeText(MainActivity.this, "Document is already in this folder", Toast.LENGTH_LONG).show();
                break;
            case 3:
                Toast.makeText(MainActivity.this, "Document is already not in a folder", Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
    }

    /**
     * Starts at index 1, so a document named like the folder itself does not count.
     */
    private boolean folderHasDocument(String docName, List<String> stringList) {
        boolean found = false;

        for (int i = 1; i < stringList.size(); i++) {
            if (stringList.get(i).equals(docName)) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Adds the folder at position 0 of the in-memory list and prepends it to folder_json as a
     * record with no documents. Example: an existing 'A,d1' gives 'N;A,d1'; with nothing stored,
     * 'N;' is trimmed to 'N'.
     */
    private void createNewFolder(String name) {
        Folder newFolder = new Folder(name);
        folderList.add(0, newFolder);
        adapter.notifyDataSetChanged();

        String currentFolders = PrefManager.getString("folder_json", "");
        String newFolders = name + ";" + currentFolders;
        // Only a trailing ';' left by an empty stored string is trimmed; the caller has already
        // rejected an empty name.
        if (newFolders.charAt((newFolders).length() - 1) == ';')
            newFolders = newFolders.substring(0, newFolders.length() - 1);

        PrefManager.putString("folder_json", newFolders);

        // Inside a folder, the view returns to the top level so the new folder is visible.
        if (insideFolder)
            loadMainListElements(false);
        setWindowForListFrag(); // Refreshes menu to show delete folder etc.

        emptyListText.setVisibility(View.GONE);

        printDocumentFolderInformation();
    }

    // Method checks to insure a filename is valid, returning false if not
    public static boolean fileNameIsValid(String docName) {
        for (int i = 0; i < docName.length(); i++) {
            for (int j = 0; j < FILEPATH_RESERVED_CHARACTERS.length(); j++) {
                if (docName.charAt(i) == FILEPATH_RESERVED_CHARACTERS.charAt(j))
                    return false;
            }
        }

        return true;
    }

    /**
     * Builds the character list with a comma between each pair and none after the last, then shows
     * the toast through the static activity reference, so an instance must already have been
     * created.
     */
    public static void showInvalidFileNameErrorMessage() {
        String message = "Document name cannot contain the characters ";
        for (int i = 0; i < FILEPATH_RESERVED_CHARACTERS.length(); i++) {
            message += FILEPATH_RESERVED_CHARACTERS.charAt(i);
            if (i != FILEPATH_RESERVED_CHARACTERS.length() - 1)
                message += ",";
        }

        Toast.makeText(MainActivity.activity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Shown when leaving while a document already has pages. Continue keeps everything as it is;
     * Finish opens the naming dialog for the pages already stored; Discard drops the document and
     * runs onBackPressed again, which now takes the branch for no pending document.
     */
    private void promptDiscardNameOrContinueDocument() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set title
        alertDialogBuilder.setTitle("Pending Document");
        alertDialogBuilder.setMessage("You currently have a document being created. Would you like to discard the document, finish and name the document, or " +
                "continue adding another page?").setCancelable(false).setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Do nothing
            }
        }).setNegativeButton("Finish", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                promptNameDocument();
            }
        }).setNeutralButton("Discard", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                currentDocument = null;
                onBackPressed();
            }
        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    // Saves the current document under the given name and returns to the document list
    private void saveNewDocumentAndGoToListFrag(String name) {
        // Relies on currentDocument being set; the name is applied before the save writes it.
        currentDocument.nameDocument(name);

        // Guards the add near the end of this method.
        if (documentList == null) documentList = new ArrayList<>();

        // A non-cancelable progress dialog whose content is replaced by the custom layout; its
        // title and hidden bar are set in onShow.
        ProgressDialog dialog = ProgressDialog.show(context, "Saving document...", null, true, false);

        LayoutInflater inflate = ((MainActivity) context).getLayoutInflater();
        final View dialogLayout = inflate.inflate(R.layout.progress_dialog, null);
        dialog.setContentView(dialogLayout);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                CustomTextView titleView = (CustomTextView) dialogLayout.findViewById(R.id.progressDialogTitle);
                titleView.setText("Saving document...");

                ProgressBar progBar = (ProgressBar) dialogLayout.findViewById(R.id.progressBar);
                progBar.setVisibility(View.GONE);
            }
        });

        // Save the document
        DocumentStorageManager.saveNewDocument(MainActivity.this, currentDocument);

        // Create a temporary document to keep track of the doc object without messing with the 'currentDocument' reference
        Document newDoc = new Document(currentDocument);

        // Reset the current document and return to the list frag to show the doc was saved
        currentDocument = null;
        // Switching screens clears the crop state and shows the list again.
        switchToListFrag(true);

        // Returns to the top-level view without reloading; the copy is then put first so the new
        // document shows at the top.
        loadMainListElements(false);

        documentList.add(0, newDoc);
        adapter.updateLists(documentList, folderList);

        emptyListText.setVisibility(View.INVISIBLE);

        // The save above has run on the calling thread before this dismiss.
        dialog.dismiss();

        // Show dialog for putting the saved document in a folder if any folders exist
        List<Folder> folders = DocumentStorageManager.loadFolders(this);
        // The folder chooser is offered only when stored folders exist, and '(none)' does nothing
        // here.
        if (folders.size() > 0)
            promptPutDocumentInFolder(false, "Place new document in a folder?", name, folders);
    }

    // Switches to the document list fragment
    private void switchToListFrag(boolean forwardAnimation) {
        // Creates a new list fragment every time; nulling the other fields makes listFrag the
        // marker that onBackPressed and onResume read.
        listFrag = ListFragment.newInstance();

        // Set the others to null for navigation button management
        cropFrag = null;
        effectsFrag = null;
        previewActivity = null;

        compressedBitmap = null;
        // Dropping the compressed bitmap means the next crop screen is built from a URI again.
        cropController = null;

        overlay.setVisibility(View.INVISIBLE);

        firstStepTitleText.setVisibility(View.INVISIBLE);
        firstStepSubtitleText.setVisibility(View.INVISIBLE);

        // The empty prompt is only ever turned on here, and only at the top level.
        if (!insideFolder) {
            if (documentList == null || documentList.size() == 0)
                emptyListText.setVisibility(View.VISIBLE);
        }

        FragmentTransaction ft = getFragmentManager().beginTransaction();

        // forwardAnimation picks one of two slide pairs; back navigation passes false for the
        // opposite direction.
        if (forwardAnimation)
            ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
        else
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);

        ft.replace(R.id.container, listFrag).commit();

        setWindowForListFrag();
    }

    /**
     * Builds the crop screen from compressedBitmap when it is set, otherwise from imageUri, and
     * makes cropFrag the active screen.
     */
    public void switchToCropFrag(boolean forwardAnimation, Uri imageUri) {
        // Set frags to null as the most recent fragment to use for the screen
        listFrag = null;
        effectsFrag = null;
        previewActivity = null;

        if (emptyListText != null)
            emptyListText.setVisibility(View.INVISIBLE);

        if (compressedBitmap == null) {
            MyLog.i("Switching to crop frag with URI: " + imageUri);
            cropFrag = CropFragment.newInstance(imageUri);
        } else {
            MyLog.i("Switching to crop frag with already compressed image URI of: " + compressedBitmap);
            cropFrag = CropFragment.newInstance(compressedBitmap);
        }

        // Keep the source URI so the crop screen can be reopened when going back from the effects screen
        finalCropUri = imageUri;

        FragmentTransaction ft = getFragmentManager().beginTransaction();

        if (forwardAnimation)
            ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
        else
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);

        ft.replace(R.id.container, cropFrag).commit();

        setWindowForCroppingFrag();
    }

    /**
     * Does nothing unless compressedBitmap has been set, so accepting on the crop screen without a
     * result stays on cropping.
     */
    private void switchToEffectsFrag(boolean forwardAnimation) {
        // Set frags to null as the most recent fragment to use for the screen
        if (compressedBitmap != null) {
            listFrag = null;
            cropFrag = null;
            previewActivity = null;

            effectsFrag = EffectsFragment.newInstance(compressedBitmap);

            FragmentTransaction ft = getFragmentManager().beginTransaction();

            if (forwardAnimation)
                ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
            else
                ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);

            ft.replace(R.id.container, effectsFrag).commit();

            setWindowForEffectsFrag();
        }
    }

    /**
     * The document is passed through the static clickedDocument field; the intent carries no
     * extras.
     */
    public void switchToPreviewActivity(Document document) {
        clickedDocument = document;

        previewActivity = new PreviewActivity();
        Intent intent = new Intent(this, PreviewActivity.class);
        startActivity(intent);
    }

    // Sets up the toolbar, buttons and menu for the document list
    public void setWindowForListFrag() {
        // Set title of activity and font
        toolbar.setTitle("SimplyScan");

        // The toolbar's title view is reached by reflection through getActionBarTextView and
        // styled as a large white title; each call repeats the reflective lookup.
        getActionBarTextView("mTitleTextView").setTypeface(FontManager.cursive);
        getActionBarTextView("mTitleTextView").setTextSize(35);
        getActionBarTextView("mTitleTextView").setTextColor(getResources().getColor(R.color.white));

        // The subtitle view is hidden when it can be found; getActionBarTextView returns null when
        // it can't.
        if (getActionBarTextView("mSubtitleTextView") != null)
            getActionBarTextView("mSubtitleTextView").setVisibility(View.GONE);

        documentListView.setVisibility(View.VISIBLE);

        cameraButtonText.setVisibility(View.INVISIBLE);
        galleryButtonText.setVisibility(View.INVISIBLE);

        // No up arrow on the list; the crop and effects screens turn it on, so android.R.id.home
        // routes to onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        newButton.show();
        cameraButton.hide();
        choosePhotoButton.hide();

        // The menu is rebuilt last, after the visibility changes.
        setMenuIconsForListFrag();
    }

    // Sets up the toolbar, buttons and menu for the crop screen
    public void setWindowForCroppingFrag() {
        // The subtitle is set before the reflective lookups below, which style its view as a
        // two-line, vertically centered italic line.
        toolbar.setTitle("Step 2: Perspective Crop");
        toolbar.setSubtitle("Drag anywhere on the screen to define each corner");

        getActionBarTextView("mTitleTextView").setTypeface(FontManager.light);

        getActionBarTextView("mSubtitleTextView").setTypeface(FontManager.italic);
        getActionBarTextView("mSubtitleTextView").setVisibility(View.VISIBLE);
        getActionBarTextView("mSubtitleTextView").setTextColor(getResources().getColor(R.color.white));
        getActionBarTextView("mSubtitleTextView").setLines(2);
        getActionBarTextView("mSubtitleTextView").setSingleLine(false);
        getActionBarTextView("mSubtitleTextView").setGravity(Gravity.CENTER_VERTICAL);
        getActionBarTextView("mSubtitleTextView").setPadding(6, 0, 6, 30);

        getActionBarTextView("mTitleTextView").setTextSize(20);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        documentListView.setVisibility(View.INVISIBLE);

        cameraButtonText.setVisibility(View.INVISIBLE);
        galleryButtonText.setVisibility(View.INVISIBLE);

        overlay.setVisibility(View.INVISIBLE);

        firstStepTitleText.setVisibility(View.INVISIBLE);
        firstStepSubtitleText.setVisibility(View.INVISIBLE);

        newButton.hide();
        cameraButton.hide();
        choosePhotoButton.hide();

        // Needs menu to exist. The list menu is replaced by a single accept icon, which
        // onOptionsItemSelected routes according to whichever of cropFrag or effectsFrag is set.
        menu.clear();

        menu.add(0, ACTIONBAR_ACCEPT_ID, 0, "").setIcon(R.drawable.ic_action_accept).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    // Sets up the toolbar, buttons and menu for the effects screen
    public void setWindowForEffectsFrag() {
        // Matches the crop screen setup apart from the titles and the subtitle color, which is not
        // set here.
        toolbar.setTitle("Step 3: Scannify");
        toolbar.setSubtitle("Adjust the image effects to scan the document");

        getActionBarTextView("mTitleTextView").setTypeface(FontManager.light);

        getActionBarTextView("mSubtitleTextView").setTypeface(FontManager.italic);
        getActionBarTextView("mSubtitleTextView").setVisibility(View.VISIBLE);
        getActionBarTextView("mSubtitleTextView").setLines(2);
        getActionBarTextView("mSubtitleTextView").setSingleLine(false);
        getActionBarTextView("mSubtitleTextView").setGravity(Gravity.CENTER_VERTICAL);
        getActionBarTextView("mSubtitleTextView").setPadding(6, 0, 6, 30);

        getActionBarTextView("mTitleTextView").setTextSize(20);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        documentListView.setVisibility(View.INVISIBLE);

        cameraButtonText.setVisibility(View.INVISIBLE);
        galleryButtonText.setVisibility(View.INVISIBLE);

        overlay.setVisibility(View.INVISIBLE);

        firstStepTitleText.setVisibility(View.INVISIBLE);
        firstStepSubtitleText.setVisibility(View.INVISIBLE);

        newButton.hide();
        cameraButton.hide();
        choosePhotoButton.hide();

        menu.clear();

        menu.add(0, ACTIONBAR_ACCEPT_ID, 0, "").setIcon(R.drawable.ic_action_accept).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    /**
     * Opens the chooser: both option buttons, their labels, the dark overlay and the step texts
     * become visible, and the new button is hidden 300 ms later on this thread's looper.
     */
    private void newButtonClicked() {
        cameraButtonText.setVisibility(View.VISIBLE);
        galleryButtonText.setVisibility(View.VISIBLE);
        cameraButton.setVisibility(View.VISIBLE);
        choosePhotoButton.setVisibility(View.VISIBLE);
        overlay.setVisibility(View.VISIBLE);
        firstStepTitleText.setVisibility(View.VISIBLE);
        firstStepSubtitleText.setVisibility(View.VISIBLE);

        cameraButton.show();
        choosePhotoButton.show();

        newButtonHasBeenClicked = true;

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                newButton.hide();
            }
        }, 300);
    }

    /**
     * Removes only the first document with that name and redraws the list; a name that isn't found
     * changes nothing.
     */
    public static void removeDocumentFromDocumentList(String docName) {
        for (int i = 0; i < documentList.size(); i++) {
            if (documentList.get(i).getName().equals(docName)) {
                documentList.remove(i);
                break;
            }
        }

        adapter.notifyDataSetChanged();
    }


    /**
     * Unless called from PopupManager, writes 33 to popup_count first. Get Pro opens the key
     * package's store listing; No thanks only closes the dialog.
     */
    public static void showWhyGoProDialog(final Context context, boolean calledFromPopupManager) {
        if (!calledFromPopupManager)
            PrefManager.putInt("popup_count", 33);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setPositiveButton("Get Pro", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=dalrono.simplyscanpro"));
                context.startActivity(browserIntent);
            }
        }).setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        final AlertDialog dialog = builder.create();

        // context must be an Activity, because the layout comes from its inflater.
        View dialogLayout = ((Activity) context).getLayoutInflater().inflate(R.layout.go_pro_dialog_layout, null);

        dialog.setView(dialogLayout, 0, 0, 0, 0);

        // The title is removed before show, as window features must be requested before the dialog
        // appears.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                ImageView image = (ImageView) dialog.findViewById(R.id.goProDialogImage);

                Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.whygoprodialogimage);
                float imageWidthInPX = image.getWidth();

                // Sized in onShow, once the image has a measured width: height = width × icon
                // height / icon width. For example, a width of 900 with a 600×400 image gives a
                // height of 600.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Math.round(imageWidthInPX), Math.round(imageWidthInPX *
                        icon.getHeight() / icon.getWidth()));
                image.setLayoutParams(layoutParams);
            }
        });
        dialog.show();
    }

    /**
     * Rate and Already rated both set app_rated; Rate then opens the store listing of the pro or
     * free package depending on proPermissions. No thanks changes nothing. The image is sized as
     * in showWhyGoProDialog.
     */
    public void showRateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                PrefManager.putBoolean("app_rated", true);

                String uri;

                if (proPermissions)
                    uri = "https://play.google.com/store/apps/details?id=dalrono.simplyscanpro";
                else
                    uri = "https://play.google.com/store/apps/details?id=dalrono.simplyscan";

                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                startActivity(browserIntent);
            }
        }).setNegativeButton("Already rated", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                PrefManager.putBoolean("app_rated", true);
            }
        }).setNeutralButton("No thanks", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        final AlertDialog dialog = builder.create();

        final View dialogLayout = getLayoutInflater().inflate(R.layout.go_pro_dialog_layout, null);

        dialog.setView(dialogLayout, 0, 0, 0, 0);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        final ImageView image = (ImageView) dialogLayout.findViewById(R.id.goProDialogImage);
        image.setImageResource(R.drawable.rateappdialogimage);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.rateappdialogimage);
                float imageWidthInPX = image.getWidth();

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Math.round(imageWidthInPX), Math.round(imageWidthInPX *
                        icon.getHeight() / icon.getWidth()));
                image.setLayoutParams(layoutParams);
            }
        });
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        MyLog.i("inFolder: " + insideFolder + " listFrag: " + listFrag + " newButClick: " + newButtonHasBeenClicked + " currentDocument: " + currentDocument +
                " cropFrag: " + cropFrag + " effectsFrag: " + effectsFrag);
        // On the list, an open chooser closes (or prompts if pages exist), a folder view returns
        // to the top level, and otherwise free users get showInterstitial(true) while pro users
        // finish. On cropping, go back to the list or prompt; on effects, rebuild the crop screen
        // from finalCropUri.
        if (listFrag != null) {
            if (newButtonHasBeenClicked) {
                // With no pending pages the overlay just closes; with pages, leaving would lose
                // them, so the three-way prompt appears.
                if (currentDocument == null || currentDocument.getBitmapList().size() == 0) {
                    newButtonHasBeenClicked = false;

                    newButton.show();
                    cameraButton.hide();
                    choosePhotoButton.hide();

                    cameraButtonText.setVisibility(View.INVISIBLE);
                    galleryButtonText.setVisibility(View.INVISIBLE);

                    overlay.setVisibility(View.INVISIBLE);

                    firstStepTitleText.setVisibility(View.INVISIBLE);
                    firstStepSubtitleText.setVisibility(View.INVISIBLE);
                } else
                    promptDiscardNameOrContinueDocument();
            } else if (insideFolder) {
                // If we're inside a folder go back to main list of top level folders and docs
                loadMainListElements(false);
            } else {
                if (!proPermissions)
                    admediator.showInterstitial(true);
                else
                    finish();
            }
        } else if (cropFrag != null) {
            // As on the list: with no pages, go back to the list; otherwise ask first.
            if (currentDocument == null || currentDocument.getBitmapList().size() == 0)
                switchToListFrag(false);
            else
                promptDiscardNameOrContinueDocument();
        } else if (effectsFrag != null)
            switchToCropFrag(false, finalCropUri);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stored for later rebuilds. onCreate chose the list screen before the menu existed, so
        // the list menu is filled here, replacing the inflated items.
        this.menu = menu;

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        if (listFrag != null)
            setWindowForListFrag();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // action_pro returns true without reaching super; for every other id, handled ends up as
        // the result of super, whichever branch ran.
        boolean handled = true;

        int id = item.getItemId();
        MyLog.i("Menu item pressed: " + id);

        if (id != R.id.action_pro) {
            // The accept id is resolved by which fragment field is set: from crop it goes to the
            // effects screen, and from effects to the finish or add-page prompt.
            if (id == android.R.id.home)
                onBackPressed();
            else if (id == ACTIONBAR_ACCEPT_ID && cropFrag != null)
                switchToEffectsFrag(true);
            else if (id == ACTIONBAR_ACCEPT_ID && effectsFrag != null)
                promptForNewPage();
            else if (id == NEW_FOLDER_MENU_ID) {
                // Folder creation is pro-only; free users get a toast and the Go Pro dialog.
                if (proPermissions)
                    promptForNewFolder();
                else {
                    Toast.makeText(this, "Creating folders is a Pro feature", Toast.LENGTH_LONG).show();
                    showWhyGoProDialog(this, false);
                }
            } else if (id == DELETE_FOLDER_MENU_ID) {
                // Delete and rename both reset to the top-level view before their prompts.
                loadMainListElements(false);
                promptDeleteFolder();
            } else if (id == RENAME_FOLDER_MENU_ID) {
                loadMainListElements(false);
                promptRenameFolder();
            } else if (id == GO_PRO_MENU_ID)
                showWhyGoProDialog(this, false);
            else if (id == REPORT_BUG_MENU_ID) {
                // Builds a mailto URI with an encoded subject and body and lets the user pick a
                // mail app.
                Intent send = new Intent(Intent.ACTION_SENDTO);
                String uriText = "mailto:" + Uri.encode("feedback@scanapp.example") + "?subject=" + Uri.encode("SIMPLYSCAN BUG REPORT/FEATURE SUGGESTION")
                        + "&body=" + Uri.encode("IMPORTANT: Below, describe the bug or feature suggestion. Including images and device and being as detailed as possible" +
                        " helps with bug reports :) \n\n");
                Uri uri = Uri.parse(uriText);

                send.setData(uri);
                startActivity(Intent.createChooser(send, "Give Feedback"));
            }

            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    // Reads a private TextView field of the toolbar by reflection, or null if it can't be read
    private TextView getActionBarTextView(String declaredField) {
        TextView titleTextView = null;

        try {
            // getDeclaredField looks only at the toolbar's exact runtime class, not its
            // superclasses; a missing or inaccessible field leaves the result null.
            Field f = toolbar.getClass().getDeclaredField(declaredField);
            f.setAccessible(true);
            titleTextView = (TextView) f.get(toolbar);
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }

        return titleTextView;
    }

    /**
     * Logs the raw stored name and folder strings; called after folder edits.
     */
    public static void printDocumentFolderInformation() {
        MyLog.i("Document name list: " + PrefManager.getString("document_names", ""));
        MyLog.i("Folder list: " + PrefManager.getString("folder_json", ""));
    }
}
