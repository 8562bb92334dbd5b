package com.ralvenex.pdmgui.presentation;

import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.presentation.filehandling.ImportWaitDialog;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ImportListenerThread implements ModelObjectListener {
	private PdmDialog dialog;
	private Transaction.Status TrxStatus;
	private JPanel owner;
	
	/**
	 * The wait dialog is shown later on the event thread, so the constructor returns without
	 * waiting for it.
	 */
	public ImportListenerThread(JPanel owner) {
		this.owner = owner;
		TrxStatus = Transaction.Status.WORKING;
		dialog = new ImportWaitDialog(owner);

		// Shown on the event thread, where the listener also closes it, so a close cannot fall
		// between the check and the showing.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// If the transaction already finished before this ran, the wait dialog is not shown.
				if ((TrxStatus == Transaction.Status.WORKING) && (dialog != null)) {
					dialog.showDialog();
				}
			}
		});
	}
	
	@Override
	public void modelObjectChanged(ModelObject object, Object arg1, Object arg2) {
        // Status changes and dialog closing are serialised against other callbacks on this
        // listener.
        synchronized(this) {
            if (object instanceof Transaction) {
                Transaction trx = (Transaction) object;
                TrxStatus = trx.getStatus();

                switch (trx.getStatus()) {
                    case ERROR:
                    case TIMEOUT:
                        if (dialog != null) {
                        	dialog.closeDialog();
                        	dialog = null;
                        }
                        // The listener detaches itself once the transaction reaches a final state,
                        // so later notifications are not handled.
                        trx.removeListener(this);
                        String errorMessage = Translator.translate(TranslationId.BL_DLG_IMPORT_ERROR);
                        JOptionPane.showMessageDialog(owner, errorMessage);    
                        break;
                    case DONE:
                        if (dialog != null) {
                        	dialog.closeDialog();   
                        	dialog = null;
                        }
                        trx.removeListener(this);
                        break;
                    default:
                        break;
                }
            }
        }
	}
}
