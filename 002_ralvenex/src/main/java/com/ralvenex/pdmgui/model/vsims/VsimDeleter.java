/*
 * Deletes a list of vSIMs in the background by passing them in batches to VsimManager.removeVsims
 * and folding every batch outcome into one Transaction. deleteVsims starts a thread and returns
 * that Transaction at once; the thread empties the caller's list batch by batch. A shared
 * MutableIntegerMonitor counts open batches: each DeleteModelObjectListener raises it when created
 * and lowers it when its batch ends. The thread waits on that count before each send and before
 * setting the final status.
 */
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

public class VsimDeleter {
   private static Logger logger = Logger.getLogger(VsimDeleter.class.getName());
   /**
    * Limit on open batches; at 1, a batch is sent only after the previous one has ended.
    */
   private static int MAX_CONCURRENT_JOBS = 1;
   private static int MAX_VSIMS_PER_MESSAGE = 10000;
   private VsimManager vsimManager;
   /**
    * Written by listener callbacks and read by the deleting thread, so every access locks the list
    * itself.
    */
   private List<String> errorMessages;

   public VsimDeleter (VsimManager vsimManager) {
      this.vsimManager = vsimManager;

      errorMessages = new java.util.ArrayList<String>();
   }

   private void addError(String str) {
      synchronized (errorMessages) {
         errorMessages.add(str);
      }
   }

   private boolean hasErrors() {
      synchronized (errorMessages) {
         return !errorMessages.isEmpty();
      }
   }

   /**
    * The returned Transaction is completed later by the worker thread, which also empties the list
    * passed in.
    */
   public Transaction<java.lang.Object> deleteVsims(final List<Vsim> selectedVsims) {
      final Transaction<Object> retval = new Transaction<Object>();
      new Thread(new Runnable() {

         @Override
         public void run() {
            runDeleteVsims(selectedVsims, retval);
         }
      }, "VsimDeleterThread").start();
      return retval;

   }

   private void runDeleteVsims(List<Vsim> vsims, Transaction<java.lang.Object> stat) {
      logger.finer("Deleting vSims using " + MAX_CONCURRENT_JOBS + " concurrent jobs and " + MAX_VSIMS_PER_MESSAGE + " vSims per message");
      
      MutableIntegerMonitor sendMon = new MutableIntegerMonitor();

      while (vsims.size() > 0) {
         synchronized (sendMon) {
            // Blocks while the open-batch count is at the limit; an interrupt is ignored and the
            // wait resumes.
            while (sendMon.get() >= MAX_CONCURRENT_JOBS) {
               try {
                  sendMon.wait();
               } catch (InterruptedException e) {
               }
            }
         }
         List<Vsim> sublist = new ArrayList<Vsim>(vsims.size());

         synchronized (vsims) {
            // For example, 25000 vSIMs give batches of 10000, 10000 and 5000. removeAll drops
            // every element equal to one in the batch, as judged by Vsim.equals.
            if (vsims.size() > MAX_VSIMS_PER_MESSAGE) {
               sublist.addAll(vsims.subList(0, MAX_VSIMS_PER_MESSAGE));
               vsims.removeAll(sublist);
            } else {
               sublist.addAll(vsims);
               vsims.clear();
            }
         }
         
         logger.fine("Deleting " + sublist.size() + " vSims");
         
         Transaction<Object> removeStat = vsimManager.removeVsims(sublist.toArray(new Vsim[sublist.size()]));
         // The listener constructor raises the open-batch count, so the next loop pass waits for
         // this batch.
         removeStat.addListener(new DeleteModelObjectListener(sendMon));
      }
      
      synchronized (sendMon) {
         // Waits for the last batch so the final status covers every batch.
         while (sendMon.get() > 0)
            try {
               sendMon.wait();
            } catch (InterruptedException e) {
            }
      }
      
      // Any failed or timed-out batch makes the whole transaction ERROR, with one message line per
      // such batch.
      if (hasErrors()) {
         StringBuilder msgBuilder = new StringBuilder();
         
         synchronized (errorMessages) {
            logger.warning("Errors while deleting vSims: " + errorMessages.toString());
            
            for (String errMsg : errorMessages) {
               msgBuilder.append(errMsg);
               msgBuilder.append("\n");
            }
         }
         
         stat.setErrorMessage(msgBuilder.toString());
         stat.setStatus(Transaction.Status.ERROR);
      } else {
         logger.fine("All vSims successfully deleted");
         
         stat.setStatus(Transaction.Status.DONE);
      }
   }

   private class DeleteModelObjectListener implements ModelObjectListener {
      private MutableIntegerMonitor cmon;

      DeleteModelObjectListener(MutableIntegerMonitor cmon) {
         this.cmon = cmon;
         cmon.increase();
      }

      @Override
      public void modelObjectChanged(ModelObject obj, Object theObj, Object eventType) {
         Transaction<?> stat = (Transaction<?>) obj;

         switch (stat.getStatus()) {
         case DONE:
            logger.fine("Deleted vSims successfully.");
            
            decreaseMonitor(stat);
            break;
         case ERROR:
            addError(Translator.translate(TranslationId.VSIM_DELETER_DELETE_ERROR));
            decreaseMonitor(stat);
            break;
         case TIMEOUT:
            addError(Translator.translate(TranslationId.VSIM_DELETER_DELETE_TIMEOUT));
            decreaseMonitor(stat);
            break;
         // Other states mean the batch is still running, so the listener stays registered and the
         // count is unchanged.
         default:
            break;
         }
      }

      /**
       * Lowers the count and detaches, so each batch is counted down once.
       */
      private void decreaseMonitor(Transaction<?> stat) {
         cmon.decrease();
         stat.removeListener(this);
      }
   }
}
