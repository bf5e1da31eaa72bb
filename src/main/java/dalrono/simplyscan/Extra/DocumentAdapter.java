/*
 * Feeds a list with every folder row followed by every document row, and drives exporting a
 * document as a PDF, a ZIP or a single PNG. Positions below the folder count map to folders and
 * the rest are offset into the document list, with rows recycled through a holder kept per view
 * type. A document row's share button opens an export chooser, which hands off to the PDF settings
 * dialog, to the ZIP task, or copies the first image to external storage and then offers to send
 * or open it through chooser intents. A two-step showcase tour points first at the share button
 * and then at the thumbnail of the first row, gated by a saved preference.
 */
package dalrono.simplyscan.Extra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import dalrono.simplyscan.Activities.MainActivity;
import dalrono.simplyscan.AsyncTasks.PDFZIPAsyncTask;
import dalrono.simplyscan.Objects.Document;
import dalrono.simplyscan.Objects.Folder;
import dalrono.simplyscan.R;
import dalrono.simplyscan.Util.PrefManager;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.melnykov.fab.FloatingActionButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Row order is fixed: folders first, then documents. Both lists are held by reference and replaced
 * whole by updateLists.
 */
public class DocumentAdapter extends BaseAdapter
{
	Context context;
	List<Document> documentList = new ArrayList<Document>();
	List<Folder> folderList = new ArrayList<Folder>();
	/**
	 * View type codes from getItemViewType; they must stay below getViewTypeCount, which is 2, so
	 * ListView keeps one recycle pool per layout.
	 */
	private static final int TYPE_FOLDER = 0;
	private static final int TYPE_DOCUMENT = 1; 
	MainActivity mainActivity;
	private LayoutInflater inflater; 
	
	public DocumentAdapter(Context context, MainActivity mainActivity, List<Document> docList, List<Folder> folderList)
	{
		this.context = context;
		this.mainActivity = mainActivity;
		this.documentList = docList;
		this.folderList = folderList;
		inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		 
	}
	
	@Override
    public int getItemViewType(int position) {
        // Positions 0 to folderList.size()-1 are folders: with 2 folders, position 1 is a folder
        // and position 2 is the first document. With no folders, every position is a document.
        return position <= folderList.size() - 1 ? TYPE_FOLDER : TYPE_DOCUMENT;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }
    
	public int getCount()
	{
		return documentList.size() + folderList.size();
	}

	@Override
	public String getItem(int position)
	{
		// Example: with 2 folders and 3 documents, position 3 gives documentList index 1.
		return position < folderList.size() ? folderList.get(position).toString() : documentList.get(position - folderList.size()).toString();
	}

	@Override
	public long getItemId(int position)
	{
		// The id is just the position, so ids shift whenever a row is added or removed ahead of
		// it.
		return position;
	}
	
	/**
	 * Swaps both list references rather than copying them, then asks the attached view to rebind
	 * every row.
	 */
	public void updateLists(List<Document> docs, List<Folder> fs)
	{
		documentList = docs;
		folderList = fs;
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View row, ViewGroup parent)
	{
		DocumentHolder holder = null;
		int type = getItemViewType(position);
		// A recycled row comes from the pool of its own view type, so the cast holder already has
		// the fields that type needs; fields of the other type stay null.
		if (row == null)
		{	
			holder = new DocumentHolder();
			switch(type)
			{
			case TYPE_FOLDER:
				row = inflater.inflate(R.layout.list_row_folder, parent, false);
				holder.folderName = (CustomTextView) row.findViewById(R.id.folderName);		
				holder.folder = (RelativeLayout) row.findViewById(R.id.folder);
				break;
			default:
				row = inflater.inflate(R.layout.list_row_document, parent, false);
				holder.imageView = (ImageView) row.findViewById(R.id.documentImageView);		
				holder.documentName = (CustomTextView) row.findViewById(R.id.documentName);
				holder.documentPages = (CustomTextView) row.findViewById(R.id.documentPageCount);
				holder.shareFAB = (FloatingActionButton)row.findViewById(R.id.listItemFAB);
			}
					
			row.setTag(holder);
		}
		
		else
		{
			holder = (DocumentHolder) row.getTag();
		}

		switch(type)
		{
		case TYPE_FOLDER:
			// Folder rows show the name plus the document count, for example Receipts (4). The
			// click passes the adapter position, which equals the folder index because folders
			// come first.
			Folder folder = folderList.get(position);
			String folderName = folder.getName();
			folderName += " (" + folder.getDocList().size()+")";
			holder.folderName.setText(folderName);
			holder.folder.setOnClickListener(new View.OnClickListener()
		    {
		        @Override
		        public void onClick(View v)
		        {
		            mainActivity.goToFolder(position);
		        }
		    });
			break;
		default:
			
			// Subtracts the folder count to index into documentList; with 2 folders, position 4
			// gives document 2.
			final int docPosition = position - folderList.size();
			final Document document = documentList.get(docPosition);
			// The first bitmap is the thumbnail, so each document is expected to hold at least one
			// page.
			holder.imageView.setImageBitmap(document.getBitmapList().get(0));
			holder.documentName.setText(document.getName());
			// A count of exactly 1 stays singular and larger counts add an s: 1 gives 1 page, 3
			// gives 3 pages.
			String pageString = String.valueOf(document.getBitmapList().size()) + " page";
	    	if (document.getBitmapList().size() > 1)
	    	{
	    		pageString += "s";
	    	}
			holder.documentPages.setText(pageString);
			
			// Looks the document up again from the current list at click time, while the thumbnail
			// listener below uses the document captured during binding.
			holder.shareFAB.setOnClickListener(new View.OnClickListener()
		    {
		        public void onClick(View v)
		        {
		        	showExportAsDialog(documentList.get(docPosition));
		        }
		    });
			holder.imageView.setOnClickListener(new View.OnClickListener()
		    {
		        public void onClick(View v)
		        {
		        	mainActivity.switchToPreviewActivity(document);
		        }
		    });
			break;
		}
	    
		// Only document rows have a share button. The tour only starts at position 0, so it is
		// reached only when there are no folders and the first row is a document.
		if (holder.shareFAB != null)
		{
			final DocumentHolder holderForPost = holder;
			// Posting defers the tour until the row has been attached and laid out, so the target
			// view has a place on screen.
			holder.shareFAB.post(new Runnable() {
		        @Override public void run() {
		        	showFirstShowcase(position, holderForPost);
		        }
		    });
		}
		
		
		return row;
	}
	
	/**
	 * First tour step. The preference is saved before the view is built, so it shows once even if
	 * the user leaves early. Hiding it chains to showSecondShowcase for the same row.
	 */
	private void showFirstShowcase(final int position, final DocumentHolder holder)
	{
		if (!PrefManager.getBoolean("showcase_message_share", false))
		{
			if (position != 0){
				return;
			}

		    PrefManager.putBoolean("showcase_message_share", true);
		    
			RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			// Converts 30dp and 75dp to pixels for the showcase button margins; at density 2.0
			// that gives 60 and 150 px.
			int margin = ((Float)(30 * context.getResources().getDisplayMetrics().density)).intValue();
			int botMargin = ((Float)(75 * context.getResources().getDisplayMetrics().density)).intValue();
			lps.setMargins(margin, margin, margin, botMargin);
			
			ViewTarget target = new ViewTarget(holder.shareFAB);
		    // Casts context to Activity, so the adapter must be built with an Activity context for
		    // the tour to appear.
		    ShowcaseView showCaseView = new ShowcaseView.Builder((Activity) context, true)
		    .setTarget(target)
		    .setContentTitle("The share button is where you can export your document as a PDF or a collection of photos")
		    .setStyle(R.style.CustomShowcaseThemeNext)
		    .setShowcaseEventListener(new OnShowcaseEventListener()
			{	
				@Override
				public void onShowcaseViewShow(ShowcaseView showcaseView)
				{
					
				}
				
				@Override
				public void onShowcaseViewHide(ShowcaseView showcaseView)
				{
					showSecondShowcase(position, holder);
				}
				
				@Override
				public void onShowcaseViewDidHide(ShowcaseView showcaseView)
				{
				}
			}).build();
		   showCaseView.setButtonPosition(lps);
		}
	}
		
	/**
	 * Second tour step, pointing at the thumbnail of the same row. It saves no preference itself
	 * and relies on the flag set by the first step.
	 */
	private void showSecondShowcase(int position, DocumentHolder holder)
	{
		
		RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		int margin = ((Float)(30 * context.getResources().getDisplayMetrics().density)).intValue();
		int botMargin = ((Float)(75 * context.getResources().getDisplayMetrics().density)).intValue();
		lps.setMargins(margin, margin, margin, botMargin);
		
		ViewTarget target = new ViewTarget(holder.imageView);
	    ShowcaseView showCaseView = new ShowcaseView.Builder((Activity) context, true)
	    .setTarget(target)
	    .setContentTitle("Touching here shows the document preview, as well as more options for the document")
	    .setStyle(R.style.CustomShowcaseTheme2)
	    .setShowcaseEventListener(new OnShowcaseEventListener()
		{	
			@Override
			public void onShowcaseViewShow(ShowcaseView showcaseView)
			{
				
			}
			
			@Override
			public void onShowcaseViewHide(ShowcaseView showcaseView)
			{
			}
			
			@Override
			public void onShowcaseViewDidHide(ShowcaseView showcaseView)
			{
			}
		}).build();
	   showCaseView.setButtonPosition(lps);
	}
	
	/**
	 * Always offers PDF. The second choice is ZIP for multi-page documents and Photo otherwise,
	 * and the branch is chosen again from the page count at click time.
	 */
	private void showExportAsDialog(final Document document)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

		// set dialog title
		alertDialogBuilder.setTitle("Export document as...");
		
		String[] choiceList;
		if (document.getBitmapList().size() > 1)
		{
			choiceList = new String[] {"PDF document", "ZIP file of photos"};

		}
		else
		{
			choiceList = new String[] {"PDF document", "Photo"};
		}
		
		alertDialogBuilder.setItems(choiceList, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which)
				{
				case 0:
					showPDFSettingsDialog(document);
					break;
				case 1:
				// Any index other than 0 takes this branch.
				default:
					if (document.getBitmapList().size() > 1)
					{
						startZIPCreateAsyncTask(document);
					}
					else
					{
						exportSinglePhoto(document);
					}
					break;
				}
				
		  }
		});
 
		  
		
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}
	
	/**
	 * Offers a finished PDF for sending through shareFile or opening with openPDF, both using a
	 * file Uri built from pdfPath.
	 */
	public void showSendOrViewDialog(final Document document, final File pdfPath)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
 
		String[] choiceList = new String[] {"Send PDF", "Open PDF"};
		
		alertDialogBuilder.setItems(choiceList, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which)
				{
				case 0:
					shareFile(document.getName(), "application/pdf", Uri.fromFile(pdfPath));
					break;
				case 1:
				default:
					openPDF(Uri.fromFile(pdfPath));
					break;
				}
				
		  }
		});
 
		  
		
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
 
		// show it
		alertDialog.show();
	}
	
	/**
	 * Copies the first file in the app-private directory named after the document to
	 * SimplyScan/Exports/<name>.png on external storage. It offers send or open only when the copy
	 * succeeds, and it expects that directory to hold at least one file.
	 */
	private void exportSinglePhoto(final Document document)
	{
		ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
		File documentDirectory = cw.getDir(document.getName(), Context.MODE_PRIVATE);
		File[] files = documentDirectory.listFiles();		
		File originalFile = files[0];
		String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
		File docDirectory = new File(extStorageDirectory + "/SimplyScan/Exports");
		// Creates the export folder and any missing parents before the copy writes into it.
		docDirectory.mkdirs();
		
		// A file already exported under the same document name is overwritten, since
		// FileOutputStream truncates it.
		File pngPath = new File(docDirectory, document.getName() + ".png");
		if (copyFileToPublicStorage(originalFile, pngPath))
			showPhotoSendOrViewDialog(document, pngPath);
	}
	
	public boolean copyFileToPublicStorage(File src, File dst) {
	    
	    // Both streams are closed by try-with-resources whether the copy finishes or fails.
	    try (InputStream in = new FileInputStream(src);
		     OutputStream out = new FileOutputStream(dst))
	    {
		
		    byte[] buf = new byte[1024];
		    int len;
		    // Copies in 1024-byte chunks until read returns -1 at end of file; a 2500-byte file
		    // takes writes of 1024, 1024 and 452 bytes.
		    while ((len = in.read(buf)) > 0) {
		        out.write(buf, 0, len);
		    }
		    return true;
	    }
	    catch (Exception e)
	    {
			// Failures show a toast and return false; nothing is thrown to the caller.
			Toast.makeText(context, "Failed to export image, please try again", Toast.LENGTH_LONG).show();
			return false;
	    }
	}

	private void showPDFSettingsDialog(Document document)
	{
		// Passes this adapter and a null preview activity, so the settings dialog hands its PDF
		// task to the adapter.
		PDFSettingsDialog pdfSettingsDialog = new PDFSettingsDialog(context, mainActivity, this, null);
		pdfSettingsDialog.makeDialog(document);
	}
	
	private void startZIPCreateAsyncTask(Document document)
	{	
		// Starts the ZIP task for the document, handing it this adapter.
		new PDFZIPAsyncTask.ZIPAsyncTask(context, this).execute(document);
	}
	

	public void shareFile(String docName, String fileType, Uri fileURI){
	    
	    Intent sendIntent = new Intent(Intent.ACTION_SEND);
	    sendIntent.setType(fileType);
	    sendIntent.putExtra(Intent.EXTRA_TEXT, "Sent with SimplyScan for Android");
	    sendIntent.putExtra(Intent.EXTRA_SUBJECT, docName);
	    sendIntent.putExtra(Intent.EXTRA_STREAM, fileURI);
	    
	    String title;
	    // The chooser title comes from a substring of the MIME type: image/png gives Send photo,
	    // application/pdf gives Send PDF file, and any other type gives Send ZIP file.
	    if (fileType.contains("png"))
	    {
	    	title="photo";
	    }
	    else if (fileType.contains("pdf"))
	    {
	    	title = "PDF file";
	    }
	    else
	    {
	    	title = "ZIP file";
	    }
	    
	    context.startActivity(Intent.createChooser(sendIntent, "Send " + title));
	}
	
	private void openPDF(Uri fileURI)
	{
	    // Shows a chooser of apps able to view PDFs, with the Uri set both as the intent data and
	    // as a stream extra.
	    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
	    sendIntent.setDataAndType(fileURI, "application/pdf");
	    
	    sendIntent.putExtra(Intent.EXTRA_STREAM, fileURI);
	    
	    context.startActivity(Intent.createChooser(sendIntent, "Open PDF file"));
	}
	
	private void openPNG(Uri fileURI)
	{
	    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
	    sendIntent.setDataAndType(fileURI, "image/png");
	    
	    sendIntent.putExtra(Intent.EXTRA_STREAM, fileURI);
	    
	    context.startActivity(Intent.createChooser(sendIntent, "Open PNG file"));
	}
	
	/**
	 * Photo counterpart of showSendOrViewDialog: index 0 sends the PNG and any other index opens
	 * it.
	 */
	private void showPhotoSendOrViewDialog(final Document document, final File photoPath)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
 
		String[] choiceList  = new String[] {"Send photo", "Open photo"};
		
		alertDialogBuilder.setItems(choiceList, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which)
				{
				case 0:
					shareFile(document.getName(), "image/png", Uri.fromFile(photoPath));
					break;
				case 1:
				default:
					openPNG(Uri.fromFile(photoPath));
					break;
				}
				
		  }
		});
 
		  
		
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
 
		// show it
		alertDialog.show();
	}
	
	/**
	 * One holder class serves both row layouts. Folder rows fill folderName and folder, document
	 * rows fill the other four fields, and the rest stay null.
	 */
	static class DocumentHolder {
	
        ImageView imageView;
        CustomTextView documentName;
        CustomTextView documentPages;
        CustomTextView folderName;
        RelativeLayout folder;
        FloatingActionButton shareFAB;
    }
	
}
