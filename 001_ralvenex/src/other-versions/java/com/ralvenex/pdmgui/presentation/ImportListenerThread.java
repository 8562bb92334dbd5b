/*
 * Listens to a Transaction during an import and shows a wait dialog on a separate thread while the
 * status is WORKING. On DONE it closes the dialog and unregisters itself. On ERROR or TIMEOUT it
 * closes the dialog and shows a translated error message. The status field is guarded by this
 * object's lock, which lets the wait thread skip creating the dialog once the transaction has
 * moved on.
 */
package com.ralvenex.pdmgui.presentation;

import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.presentation.filehandling.ImportWaitDialog;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class ImportListenerThread implements ModelObjectListener
{
	//~ Instance fields ------------------------------------------------------------------------------------------------

	private JPanel owner;
	private Transaction.Status status;
	private PdmDialog dialog;

	public ImportListenerThread(final JPanel owner)
	{
		this.owner = owner;
		status = Transaction.Status.WORKING;
		
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				PdmDialog waitDialog;
				// Checking the status and creating the dialog under the lock means a status change
				// seen first keeps the dialog from ever appearing.
				synchronized (ImportListenerThread.this)
				{
					if (status != Transaction.Status.WORKING)
						return;
					waitDialog = new ImportWaitDialog(owner);
					dialog = waitDialog;
				}
				// Shown outside the lock, so the listener can update the status while the dialog
				// is up.
				waitDialog.showDialog();
			}
		}, "ImportWaitThread").start();
	}

	@Override
	public void modelObjectChanged(ModelObject model,  Object oldValue, Object newValue)
	{
		if (model instanceof Transaction)
		{
			Transaction transaction = (Transaction) model;
			synchronized (this)
			{
				status = transaction.getStatus();
			}
			switch (transaction.getStatus())
			{
				case ERROR:
				case TIMEOUT:
				{
					if (dialog != null)
						dialog.closeDialog();
					String errorString = Translator.translate(TranslationId.BL_DLG_IMPORT_ERROR);
					JOptionPane.showMessageDialog(owner, errorString);
					break;
				}

				case DONE:
				{
					if (dialog != null)
						dialog.closeDialog();
					transaction.removeListener(this);
					break;
				}
			}
		}
	}
}
