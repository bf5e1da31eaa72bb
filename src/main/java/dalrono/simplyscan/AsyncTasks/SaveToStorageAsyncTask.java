/*
 * Writes one page bitmap as a lossless PNG named Page<index>.png into the app-private directory
 * named after the document, off the UI thread. A page index already saved is overwritten.
 * doInBackground returns false on any exception, but onPostExecute is empty, so the result is not
 * used.
 */
package dalrono.simplyscan.AsyncTasks;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;

public class SaveToStorageAsyncTask extends AsyncTask<Void, Integer, Boolean> {

	Activity activity;
	String name;
	int pageIndex;
	Bitmap bitmap;
	
	public SaveToStorageAsyncTask(Activity activity, String name, int pageIndex, Bitmap bitmap) {
		this.activity = activity;
		this.name = name;
		this.pageIndex = pageIndex;
		this.bitmap = bitmap;
	}
	
	public SaveToStorageAsyncTask() {}
	
	@Override
	protected Boolean doInBackground(Void... arg0) {
		
		// The application context is wrapped so that getDir can create the directory if it is
		// absent.
		ContextWrapper cw = new ContextWrapper(activity.getApplicationContext());        		
        File directory = cw.getDir(name, Context.MODE_PRIVATE);
        File path =new File(directory, "Page" + pageIndex + ".png");
        
        try {        	
            FileOutputStream fos = new FileOutputStream(path);            
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        
        return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
	}
}
