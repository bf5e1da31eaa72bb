/*
 * Exports a scanned document in the background, either as a PDF with one page per bitmap or as a
 * ZIP of the files in the app-private directory named after the document. Both outputs go to
 * SimplyScan/Exports on external storage. Each constructor runs on the UI thread, stores the
 * caller and options, and shows a progress dialog. doInBackground takes the document as params[0],
 * writes the file and records its path in a field. onPostExecute then dismisses the dialog and
 * passes that path to the caller, or shows a failure toast.
 */
package dalrono.simplyscan.AsyncTasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import dalrono.simplyscan.Activities.MainActivity;
import dalrono.simplyscan.Activities.PreviewActivity;
import dalrono.simplyscan.Extra.DocumentAdapter;
import dalrono.simplyscan.Objects.Document;
import dalrono.simplyscan.R;
import dalrono.simplyscan.Util.PrefManager;

import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PDFZIPAsyncTask {

	public static class PDFAsyncTask extends AsyncTask<Document, Integer, Boolean> {

		PreviewActivity previewActivity;
		DocumentAdapter documentAdapter;
		public ProgressDialog dialog;
		Context context;
		Document document;
		File pdfPath;

		private PdfWriter pdfWriter;
		private Rectangle pageSize;
		private int quality;
		private boolean hasMargins;
		private boolean isPortrait;

		/**
		 * Codes 0 to 12 select a PageSize in determinePageSize. Each MAX_ value is the pixel cap
		 * for one quality level in bitmapAfterCompression. MARGIN_SIZE is in PDF points per side.
		 */
		private static final int LETTER = 0,
				A4 = 1,
				A3 = 2,
				A5 = 3,
				B4 = 4,
				B5 = 5,
				LEGAL = 6,
				TABLOID = 7,
				POSTCARD = 8,
				EXECUTIVE = 9,
				LEDGER = 10,
				HALF_LETTER = 11,
				NOTE = 12,
				MAX_HIGH = 1300,
				MAX_MEDIUM = 1000,
				MAX_LOW = 700,
				MAX_LOWEST = 400,
				MARGIN_SIZE = 20;

		/**
		 * Stores the chosen page size, margins, orientation and quality under PrefManager keys.
		 * Only the adapter constructor calls it; the preview constructor does not save settings.
		 */
		private void savePDFSettings(int pageSizeType)
		{
			PrefManager.putInt("pdf_size", pageSizeType);
			PrefManager.putBoolean("pdf_margins", hasMargins);
			PrefManager.putBoolean("pdf_orientation", isPortrait);
			PrefManager.putInt("pdf_quality", quality);
		}

		public PDFAsyncTask() {}
		
		/**
		 * The context is cast to MainActivity, so it must be one. Settings are saved before the
		 * page size is resolved. The dialog is cancelable, and cancelling it cancels the task. If
		 * building the dialog throws, the dialog is dismissed and the task is cancelled.
		 */
		public PDFAsyncTask(Context context, DocumentAdapter documentAdapter, int pageSizeType, boolean margins,
							boolean isPortrait, int pdfQuality) {
			this.documentAdapter = documentAdapter;
			this.context = context;
			this.previewActivity = null;
			this.hasMargins = margins;
			this.isPortrait = isPortrait;
			this.quality = pdfQuality;

			savePDFSettings(pageSizeType);
			determinePageSize(pageSizeType);

			try
			{
				dialog = ProgressDialog.show(context, "Creating PDF...", null, true, true );
				View dialogLayout = ((MainActivity) context).getLayoutInflater().inflate(R.layout.progress_dialog, null);
				dialog.setContentView(dialogLayout);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						cancel(true);
					}
				});
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				if (dialog != null)
					dialog.dismiss();
				cancel(true);
			}
		}

		/**
		 * Unlike the adapter variant, this one does not save settings and its dialog cannot be
		 * cancelled by the user. The context must be an Activity.
		 */
		public PDFAsyncTask(Context context, PreviewActivity previewActivity, int pageSize, boolean margins,
							boolean isPortrait, int pdfQuality) {
			this.previewActivity = previewActivity;
			this.context = context;
			this.documentAdapter = null;
			this.hasMargins = margins;
			this.isPortrait = isPortrait;
			this.quality = pdfQuality;

			determinePageSize(pageSize);

			dialog = ProgressDialog.show(context, "Creating PDF...", null, true, false );
			View dialogLayout = ((Activity) context).getLayoutInflater().inflate(R.layout.progress_dialog, null);
			dialog.setContentView(dialogLayout);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});
		}

		/**
		 * A code outside 0 to 12 matches no case and leaves pageSize as it was.
		 */
		private void determinePageSize(int pageSizeType)
		{
			switch (pageSizeType)
			{
				case LETTER:
					pageSize = PageSize.LETTER;
					break;
				case A4:
					pageSize = PageSize.A4;
					break;
				case A3:
					pageSize = PageSize.A3;
					break;
				case A5:
					pageSize = PageSize.A5;
					break;
				case B4:
					pageSize = PageSize.B4;
					break;
				case B5:
					pageSize = PageSize.B5;
					break;
				case LEGAL:
					pageSize = PageSize.LEGAL;
					break;
				case TABLOID:
					pageSize = PageSize.TABLOID;
					break;
				case POSTCARD:
					pageSize = PageSize.POSTCARD;
					break;
				case EXECUTIVE:
					pageSize = PageSize.EXECUTIVE;
					break;
				case LEDGER:
					pageSize = PageSize.LEDGER;
					break;
				case HALF_LETTER:
					pageSize = PageSize.HALFLETTER;
					break;
				case NOTE:
					pageSize = PageSize.NOTE;
					break;
			}
		}
		
		@Override
		protected Boolean doInBackground(Document... params) {
			
			this.document = params[0];
			com.lowagie.text.Document pdfDoc = new com.lowagie.text.Document();
			pdfDoc.setPageCount(document.getBitmapList().size());

			// rotate() swaps width and height. pageSize is reassigned so that addPDFPage scales
			// and centres against the landscape dimensions.
			if (!isPortrait) {
				pageSize = pageSize.rotate();
			}
			
			pdfDoc.setPageSize(pageSize);
			// The document itself has no margins; optional margins are applied in addPDFPage by
			// shrinking and offsetting each image.
			pdfDoc.setMargins( 0, 0, 0, 0 );
			String sdcard = Environment.getExternalStorageDirectory().toString();
			File exportFolder = new File(sdcard + "/SimplyScan/Exports");
			exportFolder.mkdirs();
			// The file name comes from the document name, and FileOutputStream replaces any
			// earlier export with the same name.
			File file = new File(exportFolder, document.getName() + ".pdf");
			this.pdfPath = file;
			
			try {
				this.pdfWriter = PdfWriter.getInstance( pdfDoc, new FileOutputStream( file ) );
				this.pdfWriter.setCompressionLevel(9);
				
				// Metadata is added before open(), which is when the document header is written.
				addMetaData( pdfDoc, document );
		        pdfDoc.open();
		    	   
		        for (int i = 0; i < document.getBitmapList().size(); i++)
		        {		        	
		        	addPDFPage(pdfDoc, document.getBitmapList().get(i));
		        	
		        	// A new page is started only between images, so no blank page follows the last
		        	// one.
		        	if (i != document.getBitmapList().size() - 1) 
		        		pdfDoc.newPage();
		        }

		        // close() finishes the last page and writes the file. A failure at any step
		        // returns false, which leads to the failure toast.
		        pdfDoc.close();
		        	
		    } catch (Exception e) {
		        e.printStackTrace();
		        return false;
		    }

		    return true;
		}
		 
		private void addMetaData(com.lowagie.text.Document document, Document doc ) {
		    document.addTitle( doc.getName() );
		    document.addKeywords( "Java, PDF, SimplyScan, Android");

		    document.addAuthor( "SimplyScan for Android" );
		    document.addCreator( "SimplyScan for Android" );
		}

		/**
		 * Builds one page: downscale the bitmap, draw the text line when
		 * MainActivity.proPermissions is false, encode the bitmap as PNG, fit it to the page and
		 * position it.
		 */
		private void addPDFPage( com.lowagie.text.Document document, Bitmap bitmap) throws Exception {
			Bitmap finalBitmap = bitmapAfterCompression(bitmap);
			
			// Watermark for users without pro permissions
			if (!MainActivity.proPermissions)
			{
				// The text is drawn on the current page's direct content, 20 points from the left
				// and 12 from the bottom, at size 16 in the default base font.
				PdfContentByte cb = pdfWriter.getDirectContent();				
				
				cb.saveState();
	            cb.beginText();				
				cb.moveText( 20, 12);				
				cb.setFontAndSize(BaseFont.createFont(), 16);				
				cb.showText("Scanned by SimplyScan for Android");				
				cb.endText();
			    cb.restoreState();		
			}
				
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byte[] bitmapData = stream.toByteArray();

		    Image image = Image.getInstance( bitmapData );
		    
			// scaleToFit keeps the aspect ratio, so only one dimension reaches the limit.
			if (!hasMargins)
				image.scaleToFit(pageSize.getWidth(), pageSize.getHeight());
			else
				image.scaleToFit(pageSize.getWidth() - (MARGIN_SIZE * 2), pageSize.getHeight() - (MARGIN_SIZE * 2));
		    
		    // Centres the image along the axis it does not fill. Example on A4 portrait (595x842),
		    // no margins: a 1000x1000 image scales to 595x595; imageRatio 1 is greater than
		    // pageRatio 0.707, so y = (842-595)/2 = 123.5 and x = 0. With margins it fits 555x555,
		    // so y = 143.5 and x = 20. When the ratios are equal, both offsets stay 0.
		    float x = 0;
		    float y = 0;
		    float imageRatio = image.getScaledWidth() / image.getScaledHeight();
	        float pageRatio = pageSize.getWidth() / pageSize.getHeight();
		    
	        if (imageRatio > pageRatio)
		    {	        	
	        	y = (pageSize.getHeight() - image.getScaledHeight()) / 2f;
	        	
	        	if (hasMargins)
	        		x += MARGIN_SIZE;	        	
		    } 
		    else if (imageRatio < pageRatio)
		    {		    	
		    	x = (pageSize.getWidth() - image.getScaledWidth()) / 2f;
		    	
		    	if (hasMargins)
		    		y += MARGIN_SIZE;
		    }
		    
		    image.setAbsolutePosition(x, y);

		    document.add( image );	
		    
		    this.pdfWriter.setCompressionLevel(0);
		}
		
		/**
		 * Quality 0 returns the bitmap unchanged. Qualities 1 to 4 cap both sides, and any other
		 * value uses the quality 1 cap. Width is capped first, then height, so both end up within
		 * maxSize. Example: a 2000x3000 bitmap at quality 2 becomes 1000x1500, then
		 * round(1000*1000/1500) = 667, giving 667x1000.
		 */
		private Bitmap bitmapAfterCompression(Bitmap bitmap)
		{
			int maxSize;
			
			switch (quality)
			{
			case 0:
				return bitmap;
			case 1:
				maxSize = MAX_HIGH;
				break;
			case 2:
				maxSize = MAX_MEDIUM;
				break;
			case 3:
				maxSize = MAX_LOW;
				break;
			case 4:
				maxSize = MAX_LOWEST;
				break;
			default:
				maxSize = MAX_HIGH;
			}		
						
			Bitmap scaledBitmap = Bitmap.createBitmap( bitmap );
			
			if (scaledBitmap.getWidth() > maxSize)
			{
				int newWidth = maxSize;
				int newHeight = Math.round( (float) scaledBitmap.getHeight() * maxSize / scaledBitmap.getWidth() );
				
				scaledBitmap = Bitmap.createScaledBitmap( scaledBitmap, newWidth, newHeight, true );
			}
				
			if (scaledBitmap.getHeight() > maxSize)
			{
				int newHeight = maxSize;
				int newWidth = Math.round( (float) scaledBitmap.getWidth() * maxSize / scaledBitmap.getHeight() );
				
				scaledBitmap = Bitmap.createScaledBitmap( scaledBitmap, newWidth, newHeight, true );
			}
			
			return scaledBitmap;
		}

		/**
		 * Runs on the UI thread. The adapter takes precedence over the preview activity. A failed
		 * result, or no caller, shows the toast.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			dialog.dismiss();
			
			if (result && this.documentAdapter != null)
			{
				documentAdapter.showSendOrViewDialog(this.document, this.pdfPath);
			}
			else if (result && this.previewActivity != null)
			{
				previewActivity.showPDFSendOrViewDialog(this.document, this.pdfPath);
			}
			else
			{
				Toast.makeText(context, "PDF creation failed, please try again", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Zips every file in the app-private directory named after the document into <name>.zip, then
	 * hands the ZIP to the adapter for sharing.
	 */
	public static class ZIPAsyncTask extends AsyncTask<Document, Integer, Boolean> {

		DocumentAdapter documentAdapter;
		Context context;
		Document document;
		File zipPath;
		ProgressDialog dialog;

		public ZIPAsyncTask() {}
		
		/**
		 * The context is cast to MainActivity. The dialog cannot be cancelled, and its title view
		 * is set to the ZIP message.
		 */
		public ZIPAsyncTask(Context context, DocumentAdapter documentAdapter) {
			this.documentAdapter = documentAdapter;
			this.context = context;			
			dialog = ProgressDialog.show(context, "Creating ZIP file...", null, true, false );
			
    		View dialogLayout = ((MainActivity) context).getLayoutInflater().inflate(R.layout.progress_dialog, null);
    		dialog.setContentView(dialogLayout); 
    		((TextView) dialogLayout.findViewById(R.id.progressDialogTitle)).setText("Creating ZIP file...");
		}
		
		@Override
		protected Boolean doInBackground(Document... params) {
			
			this.document = params[0];
			
			// getDir returns the app-private directory with the document's name, creating it if
			// absent. SaveToStorageAsyncTask writes the Page<n>.png files into this same kind of
			// directory.
			ContextWrapper cw = new ContextWrapper(context.getApplicationContext());        		
	        File directory = cw.getDir(document.getName(), Context.MODE_PRIVATE);

			String sdcard = Environment.getExternalStorageDirectory().toString();
			File exportFolder = new File(sdcard + "/SimplyScan/Exports");
			exportFolder.mkdirs();
			File file = new File(exportFolder, document.getName() + ".zip");
			this.zipPath = file;
			
			try {
				byte[] buffer = new byte[1024];
				FileOutputStream fos = new FileOutputStream( file );
				ZipOutputStream zos = new ZipOutputStream(fos);
				File[] directoryList = directory.listFiles();
				
				for (int i = 0; i < directoryList.length; i++)
				{
					FileInputStream fis = new FileInputStream(directoryList[i]);
					// Each entry is named by the bare file name, so the archive is flat.
					ZipEntry ze = new ZipEntry(directoryList[i].getName());
					zos.putNextEntry(ze);
					int len;
					// Copies the file in chunks of 1024 bytes; read returns -1 at end of file,
					// which ends the loop.
					while ((len = fis.read(buffer)) > 0) {
						zos.write(buffer, 0, len);
					}
					
					zos.closeEntry();
					fis.close();
				}
				
				// Closing the ZipOutputStream writes the archive's central directory; the ZIP is
				// not complete until then.
				zos.close();
				
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			dialog.dismiss();
			
			if (result && this.documentAdapter != null)
			{
				// Shares the ZIP as "application/zip" through a file Uri.
				documentAdapter.shareFile(document.getName(), "application/zip", Uri.fromFile(this.zipPath));
			}
			else
			{
				Toast.makeText(context, "ZIP creation failed, please try again", Toast.LENGTH_LONG).show();
			}
		}
	}
}
