/*
 * Builds and shows a dialog that collects PDF page size, orientation, margins and quality,
 * prefilled from saved preferences. It then starts a PDF task for the document, handing it the
 * adapter when one was given and the preview activity otherwise. makeDialog needs an Activity
 * context because it casts context to get the inflater. The quality listener is attached only
 * after show, and two flags let it skip selections the code makes itself, so a non-Pro user's own
 * quality pick is reset to index 1 and followed by the upgrade prompt.
 */
package dalrono.simplyscan.Extra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import dalrono.simplyscan.Activities.MainActivity;
import dalrono.simplyscan.Activities.PreviewActivity;
import dalrono.simplyscan.AsyncTasks.PDFZIPAsyncTask;
import dalrono.simplyscan.Objects.Document;
import dalrono.simplyscan.R;
import dalrono.simplyscan.Util.PrefManager;

public class PDFSettingsDialog extends AlertDialog.Builder
{
	Context context;
	/**
	 * Flags that let the quality listener skip selections made by code rather than the user: the
	 * first covers the spinner's initial callback, and the next covers the reset to index 1.
	 */
	boolean ignoreFirstQualityChange = false;
	boolean ignoreNextQualityChange = false;
	private DocumentAdapter documentAdapter;
	private MainActivity mainActivity;
	private PreviewActivity previewActivity;
	
	/**
	 * Sets only the theme and context; the adapter and activity fields stay null.
	 */
	public PDFSettingsDialog(Context context, int themeResId)
	{
		super(context, themeResId);
		this.context = context;
	}
	
	/**
	 * makeDialog uses documentAdapter when it is non-null and previewActivity otherwise.
	 */
	public PDFSettingsDialog(Context context, MainActivity mainActivity, DocumentAdapter documentAdapter, PreviewActivity previewActivity)
	{
		super(context);
		this.context = context;
		this.documentAdapter = documentAdapter;
		this.previewActivity = previewActivity;
		this.mainActivity = mainActivity;
	}
	
	public void makeDialog(final Document document)
	{
		View layout = ((Activity) context).getLayoutInflater().inflate(R.layout.pdf_settings_dialog_layout, null);
		setView(layout);
		final Spinner pageSizeSpinner = (Spinner) layout.findViewById(R.id.pageSizeSpinner);
		final Spinner orientationSpinner = (Spinner) layout.findViewById(R.id.orientationSpinner);
		final Switch marginsSwitch = (Switch) layout.findViewById(R.id.marginsSwitch);
		final Spinner qualitySpinner = (Spinner) layout.findViewById(R.id.qualitySpinner);
		
		// Preselects the saved settings before the quality listener exists, so these selections
		// are not run through the Pro check.
		setViewPositions(pageSizeSpinner, orientationSpinner,marginsSwitch, qualitySpinner);
		  
		setPositiveButton("Create PDF", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog,int id)
			{
				boolean isPortrait;
				// Position 0 of the orientation spinner means portrait and any other position
				// landscape, matching the mapping in setViewPositions.
				if (orientationSpinner.getSelectedItemPosition() == 0)
				{
					isPortrait = true;
				}
				else
				{
					isPortrait = false;
				}
				if (documentAdapter != null)
				{
					new PDFZIPAsyncTask.PDFAsyncTask(context, documentAdapter, pageSizeSpinner.getSelectedItemPosition(), marginsSwitch.isChecked(), isPortrait, qualitySpinner.getSelectedItemPosition()).execute(document);
				}
				else
				{
					new PDFZIPAsyncTask.PDFAsyncTask(context, previewActivity, pageSizeSpinner.getSelectedItemPosition(), marginsSwitch.isChecked(), isPortrait, qualitySpinner.getSelectedItemPosition()).execute(document);
				}
			}
		  });
 
		setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
		   @Override
		   public void onClick(DialogInterface dialogBox, int id) {
		   }
		});
		show();
		
		// Attached after show, so it also receives the spinner's own initial selection callback,
		// which ignoreFirstQualityChange is there to swallow.
		qualitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
		    @Override
		    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
		    {
		    	// Non-Pro trace: the first callback finds ignoreFirst set and clears it. A later
		    	// user pick sets ignoreNext, resets the spinner to 1 and shows the prompt, and the
		    	// callback from that reset clears ignoreNext. Pro users always reach the last
		    	// branch.
		    	if (!MainActivity.proPermissions && !ignoreFirstQualityChange && !ignoreNextQualityChange)
		    	{
		    		ignoreNextQualityChange = true;
		    		qualitySpinner.setSelection(1);
		    		Toast.makeText(context, "Changing PDF quality is a Pro feature", Toast.LENGTH_LONG).show();
		    		
		    		if (mainActivity != null)
		    		{
		    			MainActivity.showWhyGoProDialog(mainActivity, false);
		    		}
		    		else
		    		{
		    			MainActivity.showWhyGoProDialog(previewActivity, false);
		    		}
		    	}
		    	else if (ignoreNextQualityChange)
		    	{
		    		ignoreNextQualityChange = false;
		    	}
		    	else
		    	{
		    		ignoreFirstQualityChange = false;
		    	}
		    		
		    	
		    }		

		    @Override
		    public void onNothingSelected(AdapterView<?> adapterView)
		    {
		        return;
		    } 

		});
	}
	
	private void setViewPositions(Spinner pageSizeSpinner, Spinner orientationSpinner, Switch marginsSwitch, Spinner qualitySpinner)
	{
		// Any current position other than 4 marks the first quality callback as one to ignore.
		if (qualitySpinner.getSelectedItemPosition() != 4)
		{
			ignoreFirstQualityChange = true;
		}
		// Defaults when nothing is saved: page size 0, quality 0, no margins, portrait.
		int pageSize = PrefManager.getInt("pdf_size", 0);
		int quality = PrefManager.getInt("pdf_quality", 0);
    	boolean margins = PrefManager.getBoolean("pdf_margins", false);
    	boolean orientationBool = PrefManager.getBoolean("pdf_orientation", true);
		int orientation = 0;
		// A saved true means portrait, which is spinner position 0; false maps to position 1.
		if (orientationBool == false)
    	{
    		orientation = 1;
    	}
		
		pageSizeSpinner.setSelection(pageSize);
		orientationSpinner.setSelection(orientation);
		marginsSwitch.setChecked(margins);
		// Only Pro users get their saved quality; all others are shown index 1.
		if (MainActivity.proPermissions)
		{
			qualitySpinner.setSelection(quality);
		}
		else
		{
			qualitySpinner.setSelection(1);
		}
	}
}
