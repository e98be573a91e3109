/*
 * Advances a ProgressDialog by one step per call, posting the increment to the UI handler of
 * Manager's context so worker threads never touch the dialog directly.
 */
package com.ralnotor.reader.cds.processors;

import android.app.ProgressDialog;

import com.ralnotor.reader.ui.components.Manager;

class ProgressUpdater implements Runnable{
	private ProgressDialog progress;

	@Override
	public void run(){
		if(progress != null){
			progress.incrementProgressBy(1);
		}
	}// END run()

	void increaseProgress(){
		if (progress != null){
			Manager.getInstance().getContext().handler.post(this);
		}
	}

	public void setProgressDialog(ProgressDialog progress){
		this.progress = progress;
	}// END setProgressDialog(ProgressDialog)
}// END ProgressUpdater CLASS
