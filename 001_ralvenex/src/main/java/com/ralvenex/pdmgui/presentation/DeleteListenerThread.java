/*
 * Tracks a delete transaction as its listener and shows a wait dialog while the transaction is
 * still working. The constructor schedules the dialog on the Swing event thread through a helper
 * thread. modelObjectChanged records each new status, closes the dialog on the event thread once
 * the transaction ends, and stops listening. Error, timeout and other statuses also show a
 * translated error message.
 */
package com.ralvenex.pdmgui.presentation;

import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.presentation.filehandling.DeleteWaitDialog;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class DeleteListenerThread implements ModelObjectListener {

	/**
	 * Volatile because the event-thread runnable reads dialog and status while notifications may
	 * write them on another thread.
	 */
	private volatile PdmDialog dialog;
	private volatile Transaction.Status status;
	private JPanel owner;
	
	/**
	 * Shows the wait dialog on the event dispatch thread, so a modal dialog does not block the
	 * constructor. It opens only if no final status has arrived before the thread runs.
	 */
	public DeleteListenerThread(JPanel owner) {
		super();
		this.owner = owner;
		status = Transaction.Status.WORKING;
		dialog = new DeleteWaitDialog(owner);
		(new Thread(new Runnable() {
			public void run() {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// Reads the field once so the null check and showDialog use the same
						// reference even if a notification clears it meanwhile.
						PdmDialog d = dialog;
						if (status == Transaction.Status.WORKING && d != null) {
							d.showDialog();
						}
					}
				});
			}

		}, "DeleteWaitThread")).start();

	}

	private static void closeLater(final PdmDialog d) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				d.closeDialog();
			}
		});
	}

	public void modelObjectChanged(ModelObject modelObject, Object param1, Object param2) {
		// this is the delete transaction object
		synchronized (this) {
			if (modelObject instanceof Transaction) {
				Transaction transaction = (Transaction) modelObject;
				// Set before the switch so that a show still pending sees a final status and skips
				// opening the dialog.
				status = transaction.getStatus();
				switch (transaction.getStatus()) {
				case DONE:
					if (dialog != null || dialog.isVisible()) {
						closeLater(dialog);
						dialog = null;

					}
					transaction.removeListener(this);
					break;
				case WORKING:
					break;
				case ERROR:
				case TIMEOUT:
				default:
					if (dialog != null || dialog.isVisible()) {
						closeLater(dialog);
						dialog = null;

					}
					transaction.removeListener(this);
					JOptionPane.showMessageDialog(owner,
							Translator.translate(TranslationId.FILE_HNDL_PNL_DEL_ITEMS_ERROR));
				}
			}
		}
	}
}
