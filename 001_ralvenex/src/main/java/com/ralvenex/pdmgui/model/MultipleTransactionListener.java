package com.ralvenex.pdmgui.model;

/**
 * A class that listens to the progress of multiple transactions. Registers new transactions that shall be added.
 * It will register itself to all added transactions and counts the number of completed or errors.
 * When all transactions have completed or error the listening transaction it will set it state to completed or error.
 */
public class MultipleTransactionListener implements ModelObjectListener
{
    private Transaction<?> transaction;
    private int numberOfTransactions = 0;
    private int completed = 0;
    private int errors = 0;

    /**
     *
     * @param transaction the transaction whose status reflects the added transactions
     */
    public MultipleTransactionListener(Transaction<?> transaction)
    {
        this.transaction = transaction;
    }

    @Override
    public void modelObjectChanged(ModelObject source, Object obj, Object info)
    {
        // Every event from a watched transaction is counted, so a transaction reporting DONE twice
        // is counted twice.
        Transaction t = (Transaction)source;

        switch (t.getStatus())
        {
            case DONE:
                completed++;
                break;
            case ERROR:
            case TIMEOUT:
            case NOSPACE:
                errors++;
                break;
            default:
                break;
        }

        // All done gives DONE; any error or timeout gives ERROR only once every transaction has
        // finished. With no transactions, the first event already gives DONE.
        if (completed == numberOfTransactions)
        {
            transaction.setStatus(Transaction.Status.DONE);
        }
        else if (completed + errors == numberOfTransactions)
        {
            transaction.setStatus(Transaction.Status.ERROR);
        }
    }

    /**
     * Register one more transaction
     */
    public void increaseTransactions()
    {
        // For transactions whose events reach this listener by another route.
        numberOfTransactions++;
    }

    /**
     * Add transactions to this listener.
     * @param transactions to add
     */
    public void addTransactions(Transaction<?>... transactions)
    {
        // All are counted before any listener is attached, because addListener calls back at once
        // and an early count would end the whole transaction too soon.
        for (Transaction<?> t : transactions)
        {
            if (t != null)
            {
                numberOfTransactions++;
            }
        }

        for (Transaction<?> t : transactions)
        {
            if (t != null)
            {
                t.addListener(this);
            }
        }
    }
}
