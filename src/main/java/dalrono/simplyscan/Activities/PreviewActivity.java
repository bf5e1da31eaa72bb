package dalrono.simplyscan.Activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import dalrono.simplyscan.Extra.PDFSettingsDialog;
import dalrono.simplyscan.Fragments.PreviewPageFragment;
import dalrono.simplyscan.Objects.Document;
import dalrono.simplyscan.Objects.Folder;
import dalrono.simplyscan.R;
import dalrono.simplyscan.Util.DocumentStorageManager;
import dalrono.simplyscan.Util.PrefManager;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.viewpagerindicator.LinePageIndicator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The preview activity allows a user to view all the pages for an individual document.
 * The activity also allows the document to be deleted, exported (as a PDF or single image file),
 * renamed as well as to change the document's folder.
 */
public class PreviewActivity extends FragmentActivity {

	public static boolean 	promptChangeFolder = false;
	public static String	promptChangeFolderDocName = "";
	
	Document document;
	private ViewPager viewPager;
	private PagerAdapter pagerAdapter;
	
	private MainActivity 	mainActivity;		
	private ShowcaseView 	showCaseView;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// This is reset on every visit, so after the activity closes the flag reflects only a
		// choice made during this visit. promptChangeFolderDocName keeps its old value and is
		// meaningful only when the flag is true.
		promptChangeFolder = false;
		// The document arrives through a static field on MainActivity, not through the intent, so
		// that field must be set before this activity starts. A null value means there is nothing
		// to preview.
		document = MainActivity.clickedDocument;
		setContentView(R.layout.activity_preview);
		
		// With no document the activity closes at once, and none of the views below are wired.
		if (document == null) onBackPressed();
		else {
			
			viewPager = (ViewPager) findViewById(R.id.viewPager);
			pagerAdapter = new PreviewPagerAdapter(getSupportFragmentManager());
			viewPager.setAdapter(pagerAdapter);
			
			LinePageIndicator indicator = (LinePageIndicator) findViewById(R.id.indicator); //Setup the page indicator
			// The line indicator is attached only for two or more pages; a single page hides it.
			if (document.getBitmapList().size() > 1) indicator.setViewPager(viewPager);
			else indicator.setVisibility(View.GONE);
			
			ImageView overflowIcon = (ImageView) findViewById (R.id.overflowIcon);
			overflowIcon.setOnClickListener(new View.OnClickListener() {
			    @Override public void onClick (View v) {
			    	showSettingsDialog();
			    }                   
			});
			
			// Ripple drawables need API 21 (Lollipop); older versions keep the default background.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				overflowIcon.setBackgroundResource(R.drawable.ripple);
			}
			
			boolean showcaseShown = PrefManager.getBoolean("showcase_message_prev", false);
			// The flag is stored right after showing, so the showcase appears only on the first
			// visit.
			if (showcaseShown == false){ 
				showShowCaseView(); 
				PrefManager.putBoolean("showcase_message_prev", true);
			}
		}
	}
	
    private class PreviewPagerAdapter extends FragmentStatePagerAdapter {
        public PreviewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentStatePagerAdapter asks for a new fragment per position; the page index is
            // passed to it.
            return new PreviewPageFragment(position);
        }
        
        @Override
        public int getCount() {
            // The page count follows the bitmap list, so positions run from 0 to size minus one.
            return document.getBitmapList().size();
        }
    }

    /**
     * 	Shows an informational show case view (displayed the first time the activity is visited).
     */
	private void showShowCaseView(){
		
		RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// dp to px: at density 2.0, 30 dp gives 60 px; intValue truncates any fraction.
		int margin = Float.valueOf(30 * getResources().getDisplayMetrics().density).intValue();
		// At density 2.0, 75 dp gives a bottom margin of 150 px.
		int bottomMargin = Float.valueOf(75 * getResources().getDisplayMetrics().density).intValue();
		lps.setMargins(margin, margin, margin, bottomMargin);
		
		ViewTarget target = new ViewTarget(R.id.overflowIcon, this);
		showCaseView = new ShowcaseView.Builder(this, true)
			    .setTarget(target)
			    .setContentTitle("Settings for each document can be found here")
			    .setStyle(R.style.CustomShowcaseTheme2)
			    .setShowcaseEventListener(new OnShowcaseEventListener() {
			        @Override
			        public void onShowcaseViewHide(ShowcaseView showcaseView) {
			        	// The pinch-to-zoom tip appears as the showcase starts to hide.
			        	Toast.makeText(PreviewActivity.this , "Pinch to zoom in on an image",		Toast.LENGTH_LONG).show();
			        }

			        @Override
			        public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
			        }

			        @Override
			        public void onShowcaseViewShow(ShowcaseView showcaseView) {

			        }
			    }).build();

		showCaseView.setButtonPosition(lps);
	}	
	
	

	/**
	 * Shows a settings dialog which allows the user to delete the document OR move it to another folder OR export the current page OR rename the document. 
	 */
	private void showSettingsDialog(){
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		
		final CharSequence[] choiceList = 
			{"Delete document", "Rename document", "Move to a folder", "Export this page"};
		
		alertDialogBuilder.setItems(choiceList, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
					// Here which is an index into choiceList, and default handles index 3, "Export
					// this page". Reordering the list means updating these cases.
					switch (which){
					case 0: 
						showDeleteConfirmationDialog(); 
						break;
					case 1: 
						showRenameDocumentDialog(); 
						break;
					case 2:
						// The move itself is not done here. The flag and the name are left for the
						// caller to act on once this activity closes.
						promptChangeFolder = true; // Prompts the user to move the document into a new folder
						promptChangeFolderDocName = document.getName();
						onBackPressed();
						break;
					default:
						showExportAsDialog();
						break;
				
				}
			}
		});
		
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	
	
	/**
	 * Shows a dialog which allows the user to export the document's current page as either a PDF or a PNG
	 */
	private void showExportAsDialog(){
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("Export page as...");
		
		final CharSequence[] choiceList = 
			{"PDF document", "Photo"};
		
		alertDialogBuilder.setItems(choiceList, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
					switch (which){
					case 0: 
						exportPageAsPDF();
						break;
					default:
					
						ContextWrapper cw = new ContextWrapper(getApplicationContext()); 
						// This opens a private app directory named after the document, creating it
						// if it does not exist.
						File directory = cw.getDir(document.getName(), Context.MODE_PRIVATE);
						// The pager position p shows the page stored as Page(p + 1).png, as
						// DocumentStorageManager names and loads them.
						File originalFile =	new File(directory, "Page" + (viewPager.getCurrentItem() + 1) + ".png");
						
						String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
						File exportsDir = new File (extStorageDirectory + "/SimplyScan/Exports");
						// The result is ignored; mkdirs returns false when the folders already
						// exist.
						exportsDir.mkdirs();
						
						// The export file name depends only on the document name, so exporting
						// another page of the same document overwrites the earlier PNG.
						File publicFilePath = new File(exportsDir, document.getName() + ".png");
						// If the copy fails, a toast is shown inside the copy, and the
						// send-or-open dialog below does not appear.
						if (copyFileToPublicStorage(originalFile, publicFilePath))
							showPhotoSendOrViewDialog(publicFilePath);
						
						break;
				
				}
			}
		});
		
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();		
	}
	
	/**
	 * Copies a file fromPrivate and saves it to the public storage directory of SimplyScan 
	 * @param fromPrivate
	 * @param toPublic
	 */
	public boolean copyFileToPublicStorage(File fromPrivate, File toPublic){  
		try (InputStream in = new FileInputStream(fromPrivate);
			 OutputStream out = new FileOutputStream(toPublic)) {

			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at end of stream, so the loop stops there.
			while ((len = in.read(buf)) > 0){
				out.write(buf, 0, len);
			}
			return true;
		} catch (Exception e){
			Toast.makeText(this, "Failed to export image, please try again",	Toast.LENGTH_LONG).show();
			return false;
		}
	}
	
	/**
	 * Shows a dialog asking the user if they wish to export the photo to another application or open it with another application
	 * @param photoPath
	 */
	private void showPhotoSendOrViewDialog(final File photoPath){
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		
		final CharSequence[] choiceList =
			{"Send photo", "Open photo"};
		
		alertDialogBuilder.setItems(choiceList, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			
					switch (which){
						case 0: 
							shareFile(document.getName(), "png", Uri.fromFile(photoPath));
							break;
						default: 
							openPNG(Uri.fromFile(photoPath));
							break;
					}
				}
			});
		
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();		
	}
	
	/**
	 * 	Exports the currently viewed page as a PDF
	 */
	private void exportPageAsPDF(){
		
		int pageIndex = viewPager.getCurrentItem();
		List <Bitmap> newBitmapList = new ArrayList <Bitmap>();
		// Only the current page goes into a temporary document with the same name, so the PDF has
		// exactly one page.
		newBitmapList.add(document.getBitmapList().get(pageIndex));
		Document tempDoc = new Document(document.getName(), newBitmapList);
		
		PDFSettingsDialog pdfSettingsDialog = new PDFSettingsDialog(this, mainActivity, null, this);
		pdfSettingsDialog.makeDialog(tempDoc);
	}
	
	/**
	 * Shows a dialog asking the user if they wish to export the PDF to another application or open the PDF with another application
	 * @param document
	 * @param pdfPath
	 */
	public void showPDFSendOrViewDialog(final Document document, final File pdfPath){
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		
		final CharSequence[] choiceList =
			{"Send PDF", "Open PDF"};
		
		alertDialogBuilder.setItems(choiceList, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			
					switch (which){
						case 0: 
							shareFile(document.getName(), "pdf", Uri.fromFile(pdfPath));
							break;
						default: 
							openPDF(Uri.fromFile(pdfPath));
							break;
					}
				}
			});
		
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();		
	}
	
	/**
	 * Exports the given file to an application of the user's choosing (Facebook, Twitter, Email etc.).
	 * @param docName
	 * @param fileType
	 * @param fileURI
	 */
	public void shareFile(String docName, String fileType, Uri fileURI){
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		// Only "pdf" gets an application type; every other value is treated as an image subtype,
		// e.g. "png" gives image/png.
		if (fileType.equals("pdf")) shareIntent.setType("application/" + fileType);
		else shareIntent.setType("image/" + fileType);
		
		shareIntent.putExtra(Intent.EXTRA_TEXT, "Sent with SimplyScan for Android");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, docName);
		shareIntent.putExtra(Intent.EXTRA_STREAM, fileURI);
		
		// The chooser title uses the upper-cased type, e.g. "Send PDF file".
		startActivity(Intent.createChooser(shareIntent, "Send " + fileType.toUpperCase() + " file"));
	}
	
	/**
	 * 	Opens the given file in another application
	 * @param fileURI
	 */
	private void openPDF(Uri fileURI){
		Intent shareIntent = new Intent(Intent.ACTION_VIEW);
		shareIntent.setDataAndType(fileURI, "application/pdf");
		shareIntent.putExtra(Intent.EXTRA_STREAM, fileURI);
		
		startActivity(Intent.createChooser(shareIntent, "Open PDF file"));
	}

	/**
	 * Opens the given file in another application
	 * @param fileURI
	 */
	private void openPNG(Uri fileURI){
		Intent shareIntent = new Intent(Intent.ACTION_VIEW);
		shareIntent.setDataAndType(fileURI, "image/png");
		shareIntent.putExtra(Intent.EXTRA_STREAM, fileURI);
		
		startActivity(Intent.createChooser(shareIntent, "Open PNG file"));
	}
	
	/**
	 * Shows a dialog asking the user if they wish to delete the current document
	 */
	private void showDeleteConfirmationDialog(){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	 
			// set title
			alertDialogBuilder.setTitle("Delete document?");
	 
			// set dialog message
			alertDialogBuilder
				.setMessage("Are you sure you wish to delete the document " + document.getName() + "?")
				.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						deleteDocument();
					}
				  })
				.setNegativeButton("No",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
					}
				});
	 
				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();
		
				// show it
				alertDialog.show();
	}
	
	/**
	 * Shows a dialog which allows the user to rename the current document
	 */
	private void showRenameDocumentDialog(){
		
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("Rename Document");
					
		LayoutInflater inflater = getLayoutInflater();
		View dialogLayout = inflater.inflate(R.layout.dialog_name_document, null);
		alertDialogBuilder.setView(dialogLayout);
		final EditText editText = (EditText) dialogLayout.findViewById(R.id.nameDocumentEditText); 
		editText.setHint(document.getName()); 
		
		// The listener is null here and the real one is attached in onShow. A listener set through
		// the builder would dismiss the dialog even when the name is rejected.
		alertDialogBuilder.setPositiveButton("Rename", null);
		
		final AlertDialog alertDialog = alertDialogBuilder.create(); 
		// The soft keyboard opens together with the dialog.
		alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() { //Called when the dialog is shown, allowing the buttons to be overridden
		    @Override
		    public void onShow(DialogInterface dialog) {
		    	
		    	Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		        b.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View view) {
		               
		            	// The text is trimmed, so input made only of whitespace counts as empty.
		            	String docName = editText.getText().toString().trim();
		            	
		            	if (docName.isEmpty()){ 		    						
		            		Toast.makeText(PreviewActivity.this, "You must enter a document name",	Toast.LENGTH_LONG).show();
		            	} else {
		            		
		    				boolean nameExists = false;

		    				// The match is exact and case-sensitive, over the top-level documents and those
		    				// in folders. It also includes this document's own name, so renaming to the
		    				// current name is rejected.
		    				if (MainActivity.documentList != null){
		    					for (Document d : MainActivity.documentList){
		    						if (docName.equals(d.getName())){ 
		    							nameExists = true;
		    						}
		    					}
		    					for (Folder f : MainActivity.folderList){
		    						for (Document d : f.getDocList()){
		    							if (docName.equals(d.getName())){
		    								nameExists = true;
		    							}
		    						}
		    					}
		    				}
		    				if (nameExists){
		    					Toast.makeText(PreviewActivity.this, "This document name is already taken",	Toast.LENGTH_LONG).show();
		    				}
		    				
		    				else if (!MainActivity.fileNameIsValid(docName)){
		    					MainActivity.showInvalidFileNameErrorMessage();
		    				}
		    				
		    				else {
		                		// The dialog closes only on a valid name; after any error toast it
		                		// stays open for another try.
		                		alertDialog.dismiss();	                		
		                		renameDocument(docName);
		    				}
		            	}
		            }
		        });
		    }
		 });		
		// Display the dialog
		alertDialog.show();
	}
	
	/**
	 * Renames the current document
	 * @param docName
	 */
	private void renameDocument(String docName){
		
		//Removes the document and saves it at the same position with its new name
		DocumentStorageManager.removeDocumentFromFileSystem(this, document.getName()); // Remove the document files from the phone as well
		// A top-level document goes back to its place in documentList. One in a folder is not in
		// documentList (-1) and stays in its folder's list, renamed there.
		int listIndex = MainActivity.documentList.indexOf(document);
		MainActivity.removeDocumentFromDocumentList(document.getName());
		
		// The index is read before the name is removed, so the renamed document goes back into the
		// same position among the stored names, which also hold the documents in folders.
		int documentIndex = MainActivity.documentNameList.indexOf(document.getName());
		MainActivity.documentNameList.remove(document.getName());
		// In the stored folders, each document entry follows a ',', so only the document is renamed, in its place
		PrefManager.putString("folder_json", PrefManager.getString("folder_json", "").replaceAll("," + Pattern.quote(document.getName()) + "(?=,|;|$)", Matcher.quoteReplacement("," + docName)));

		// The name changes only after the files stored under the old name have been removed.
		document.nameDocument(docName);
		DocumentStorageManager.saveNewDocumentAtIndex(this, documentIndex, document);
		if (listIndex >= 0)
			MainActivity.documentList.add(listIndex, document);
		
		Toast.makeText(this, "Document has been renamed", Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Deletes the current document and takes the user back to the Main (document) view
	 */
	private void deleteDocument(){
		
		MainActivity.documentNameList.remove(document.getName());
		// The name list is persisted right after the removal, before the document's files are
		// deleted.
		PrefManager.saveDocumentNames(MainActivity.documentNameList); // Saves only the document names
		DocumentStorageManager.removeDocumentFromFileSystem(this, document.getName()); // Remove the document files from the phone as well
		MainActivity.removeDocumentFromDocumentList(document.getName()); // Remove the document from the document list in the main activity
		
		Toast.makeText(this, "Document '" + document.getName() + "' deleted",
				Toast.LENGTH_LONG).show();
		
		onBackPressed();
	}

	@Override
	public void onBackPressed(){
		
		super.onBackPressed();
	}
}
