package com.ralvenex.pdmgui.model.vsims;

import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.MutableIntegerMonitor;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * This class manages deleting vSims from the PDM. This is a multi step process.
 * The documentation for deleteVsims explains.
 */
public class VsimDeleter
{
  private static Logger logger = Logger.getLogger(VsimDeleter.class.getName());

  /**
   * Regulates that no more than a certain number of jobs are sent to the PDM at once.
   */
  private static int MAX_CONCURRENT_JOBS = 2;

  /**
   * The largest number of vSims sent in one message.
   */
  private static int MAX_VSIMS_PER_MESSAGE = 250;

  private VsimManager vsimManager;

  private List<String> errorMessages;

  public VsimDeleter(VsimManager vsimManager)
  {
    this.vsimManager = vsimManager;
    errorMessages = new ArrayList< String >();
  }

  private void addError(String message)
  {
    synchronized (errorMessages)
    {
      errorMessages.add(message);
    }
  }

  private boolean hasErrors()
  {
    synchronized (errorMessages)
    {
      return !errorMessages.isEmpty();
    }
  }

  /**
   * This starts a batch of server jobs to delete the supplied list vSims.
   *
   * A thread is started to process the list of vSims in chunks. Each chunk is sent to the
   * vsimManager in order to be deleted generating one ServerJob per chunk. This method waits
   * until the current number of unfinished jobs is less than MAX_CONCURRENT_JOBS before
   * proceeding to send more ServerJobs.
   * 
   * Each ServerJob has an associated DeleteModelObjectListener that takes care of finishing
   * the job by updating any data and freeing capacity for more jobs.
   * 
   * After the last vSims have been sent for deletion, the thread waits until all 
   * ServerJobs have finished and marks the supplied transaction as done or in error, depending
   * on the result, and adds an error message if in error.
   */
  public Transaction< Object > deleteVsims(final List<Vsim> selectedVsims)
  {
    // Returned at once; the worker thread sets the final status later.
    final Transaction<Object> transaction = new Transaction<Object>();
    new Thread(new Runnable()
    {
      public void run()
      {
        runDeleteVsims(selectedVsims, transaction);
      }
    }, "VsimDeleterThread").start();
    return transaction;
  }

  private void runDeleteVsims(List<Vsim> selectedVsims, Transaction<Object> transaction)
  {
    logger.finer("Deleting vSims using " + MAX_CONCURRENT_JOBS + " concurrent jobs and "
        + MAX_VSIMS_PER_MESSAGE + " vSims per message");
    MutableIntegerMonitor integerMonitor = new MutableIntegerMonitor();
    // selectedVsims is consumed by this loop and is empty on return.
    while (selectedVsims.size() > 0)
    {
      synchronized (integerMonitor)
      {
        // Blocks until fewer than MAX_CONCURRENT_JOBS deletions are pending; interrupts are
        // swallowed and the wait resumes.
        while (integerMonitor.get() >= MAX_CONCURRENT_JOBS)
        {
          try
          {
            integerMonitor.wait();
          }
          catch (InterruptedException ignored)
          {
            // wait until the condition is met.
          }
        }
      }

      ArrayList<Vsim> vsimList = new ArrayList<Vsim>();
      synchronized (selectedVsims)
      {
        // Chunks hold at most 250, e.g. 600 vsims go as 250, 250, 100.
        if (selectedVsims.size() > MAX_VSIMS_PER_MESSAGE)
        {
          vsimList.addAll(selectedVsims.subList(0, MAX_VSIMS_PER_MESSAGE));
          // removeAll relies on Vsim equality, so any entry equal to a chunk member also goes,
          // including one outside the chunk.
          selectedVsims.removeAll(vsimList);
        }
        else
        {
          vsimList.addAll(selectedVsims);
          selectedVsims.clear();
        }
      }
      logger.fine("Deleting " + vsimList.size() + " vSims");
      Vsim[] vsims = vsimList.toArray(new Vsim[vsimList.size()]);
      // The listener constructor increments the count before this loop checks it again, so the
      // concurrency limit already includes this job.
      vsimManager.removeVsims(vsims).addListener(new DeleteModelObjectListener(integerMonitor));
    }
    
    synchronized (integerMonitor)
    {
      // Waits until every job has reported, so the status reflects all chunks.
      while (integerMonitor.get() > 0)
      {
        try
        {
          integerMonitor.wait();
        }
        catch (InterruptedException ignored)
        {
          // wait until the condition is met.
        }
      }
    }
    if (hasErrors())
    {
      StringBuilder s = new StringBuilder();
      synchronized (errorMessages)
      {
        logger.warning("Errors while deleting vSims: " + errorMessages.toString());
        for (String message : errorMessages)
        {
          s.append(message);
          s.append("\n");
        }
      }
      // One message per failed or timed-out chunk, each line ended by a newline.
      transaction.setErrorMessage(s.toString());
      transaction.setStatus(Transaction.Status.ERROR);
    }
    else
    {
      logger.fine("All vSims successfully deleted");
      transaction.setStatus(Transaction.Status.DONE);
    }
  }
  
  
  /**
   * Listens to messages from the PDM server meant for jobs to delete vSims.
   */
  private class DeleteModelObjectListener implements ModelObjectListener
  {
    /**
     * A monitor to be decreased when the PDM Server has finished its delete request.
     */
    private MutableIntegerMonitor monitor;
    
    
    DeleteModelObjectListener(MutableIntegerMonitor monitor)
    {
      // Keep a reference to `monitor`. Decrease it when done with it.
      this.monitor = monitor;
      // Incremented here; decreased exactly once when the job reaches ERROR, DONE or TIMEOUT.
      this.monitor.increase();
    }

    
    public void modelObjectChanged(ModelObject modelObject, Object oldValue, Object newValue)
    {
      // Records errors and releases the monitor once the delete transaction has finished.
      Transaction<Object> transaction = (Transaction<Object>) modelObject;
      switch (transaction.getStatus())
      {
      case ERROR:
        addError(Translator.translate(TranslationId.VSIM_DELETER_DELETE_ERROR));
        decreaseMonitor(transaction);
        break;
      case DONE:
        logger.fine("Deleted vSims successfully.");
        decreaseMonitor(transaction);
        break;
      case TIMEOUT:
        addError(Translator.translate(TranslationId.VSIM_DELETER_DELETE_TIMEOUT));
        decreaseMonitor(transaction);
        break;
      // Intermediate statuses keep the slot occupied.
      default:
        break;
      }
    }

    private void decreaseMonitor(Transaction<Object> transaction)
    {
      monitor.decrease();
      // Removing the listener prevents a later status change from decrementing the count twice.
      transaction.removeListener(this);
    }
  }
}
