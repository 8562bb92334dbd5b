package com.ralvenex.pdmgui.presentation.filehandling;

import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.Transaction;

import java.io.File;

/**
 * Version of {@link ImportTransactionListener} that maps many transactions
 * to a single one.
 */
class MultipleImportTransactionListener extends ImportTransactionListener {
  private Transaction<?>[] transactions;

  /**
   * Creates and initializes.
   * 
   * @param importTransaction
   *          The summarizing transaction.
   */
  MultipleImportTransactionListener(final Transaction<File[]> importTransaction)
  {
    super(importTransaction);
  }

  /**
   * Sets the underlying transactions that going to be summarized in the big
   * one.
   * 
   * @param transactions
   *          the transactions to set
   */
  public void setTransactions(final Transaction<?>[] transactions)
  {
    this.transactions = transactions;
  }

  /** {@inheritDoc} */
  public void modelObjectChanged(final ModelObject object, final Object value, final Object code)
  {
    // Every time one child changes, all children are recounted, so the result does not depend on
    // which one fired. setTransactions must be called before the first event, otherwise the loop
    // throws on null.
    int numDone = 0;
    int numError = 0;

    for (Transaction<?> transaction : transactions) {
      switch (transaction.getStatus()) {
        case DONE:
          numDone++;
          break;

        case ERROR:
          numError++;
          break;

        // TIMEOUT counts as a failure, the same as ERROR. Any other status counts as neither done
        // nor failed.
        case TIMEOUT:
          numError++;
          break;
      }
    }

    // The summary goes to DONE only if every child is DONE. With three children, two DONE and one
    // ERROR give ERROR, but two DONE and one still running leave the status unchanged. An empty
    // array gives DONE at once.
    if (transactions.length == numDone) {
      getTransaction().setStatus(Transaction.Status.DONE);
    } else if (transactions.length == (numError + numDone)) {
      getTransaction().setStatus(Transaction.Status.ERROR);
    }

  }

}
