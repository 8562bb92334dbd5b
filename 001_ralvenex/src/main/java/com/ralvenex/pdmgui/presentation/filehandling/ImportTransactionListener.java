package com.ralvenex.pdmgui.presentation.filehandling;

import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.Transaction;

import java.io.File;

/**
 * Sets the status to the import transaction when the model transaction change.
 */
class ImportTransactionListener implements ModelObjectListener {
  private Transaction<File[]> importTransaction;

  /**
   * Creates and initializes.
   * 
   * @param importTransaction
   *          the transaction whose status is kept up to date.
   */
  ImportTransactionListener(final Transaction<File[]> importTransaction)
  {
    this.importTransaction = importTransaction;
  }

  /** {@inheritDoc} */
  public void modelObjectChanged(final ModelObject object, final Object value, final Object code)
  {
    // The change source is assumed to be a Transaction, and any other ModelObject fails this cast.
    // Only the status is copied across, and value and code are ignored.
    Transaction<Object> t = (Transaction<Object>) object;
    // This mirrors whatever status the watched transaction has, including intermediate ones, so
    // the import transaction always shows the latest state.
    importTransaction.setStatus(t.getStatus());
  }

  /**
   * Returns the import transaction this listener updates.
   * 
   * @return importTransaction
   */
  protected Transaction<File[]> getTransaction()
  {
    return importTransaction;
  }

}
