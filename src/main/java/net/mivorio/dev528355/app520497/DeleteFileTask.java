/*
 * Deletes in doInBackground and calls the callback from onPostExecute on the main thread; a null
 * callback just drops the result.
 */
package net.mivorio.dev528355.app520497;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread and reports on the main thread
 * whether all of them were deleted.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteFileCallback {
		void onResult(boolean result);
	}

	private final DeleteFileCallback callback;

	public DeleteFileTask(DeleteFileCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean result = true;
		for (String path : paths)
			result &= new File(path).delete();
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (callback != null)
			callback.onResult(result);
	}
}
