package com.ralvenex.pdmgui.presentation.vsims;

import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.parameters.ParameterVersion;
import com.ralvenex.pdmgui.model.vsims.Vsim;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Render vsim device id. Display a tooltip and foreground color depending on the device and vsim
 * states.
 */
class VsimDeviceIdRenderer extends DefaultTableCellRenderer
{
   private static final long serialVersionUID = -3310285790370518070L;
   /** Device manager */
   private PdmManager<Device> deviceManager;

   /**
    * Class constructor
    * 
    * @param deviceManager the device id manager to get a vsims device representation
    */
   public VsimDeviceIdRenderer(PdmManager<Device> deviceManager)
   {
      this.deviceManager = deviceManager;
   }

   /*
    * (non-Javadoc)
    * @see
    * javax.swing.table.DefaultTableCellRenderer#getTableCellRendererComponent(javax.swing.JTable,
    * java.lang.Object, boolean, boolean, int, int)
    */
   @Override
   public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                  boolean hasFocus, int row, int column)
   {
      super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      Vsim Vsim = (Vsim)value;
      Device d = null;
      // Find the device
      for (Device device : deviceManager.getItems())
      {
         // The search is linear over all devices on every repaint of the cell, and it stops at the
         // first device with the same id.
         if(device.getDeviceId().equals(Vsim.getDeviceId()))
         {
            d = device;
            break;
         }
      }

      // Without a matching device the device version stays UNKNOWN, but the compatible-mode branch
      // is then never reached because the null case comes first.
      ParameterVersion vsimPV = ParameterVersion.parse(Vsim.getParameterVersion());
      ParameterVersion devicePV = ParameterVersion.UNKNOWN;
      // If the device was found it has been read so it has a parameter version.
      if(d != null)
      {
         devicePV = ParameterVersion.parse(d.getParameterVersion());
      }

      // Set the text displayed in the table cell
      setText(Vsim.getDeviceId());
      // If the vsim's parameter version is greater than the device's parameter version
      // then the Vsim is currently in compatible mode on the device.
      if(d == null)
      {
         // Cant set grey color since Vsims would then also be grey
         // if they are normaly selected, selected but no focus in table or editable
         // E.g editabled text is black -> non editable text is gray -> selected text
         // is gray = grey on blue.
         setToolTipText(null);
         // The foreground must be set on every call because the renderer is shared and would
         // otherwise keep the colour from the last cell it drew.
         setForeground(Color.BLACK);
      }else if(!d.isEnabled())
      {
         setToolTipText(Translator.translate(TranslationId.VSIM_DEV_ID_REND_DISABLED));
         setForeground(Color.RED);
      }else if(vsimPV.isGreaterThan(devicePV))
      {
         setToolTipText(Translator.translate(TranslationId.VSIM_DEV_ID_REND_COMPAT_MODE));
         // Dark red marks a Vsim running in compatible mode; bright red marks a disabled device,
         // which is checked first and takes priority.
         setForeground(new Color(160,0,0));
      }
      else
      {
         setToolTipText(null);
         setForeground(Color.BLACK);
      }
      return this;
   }
}
