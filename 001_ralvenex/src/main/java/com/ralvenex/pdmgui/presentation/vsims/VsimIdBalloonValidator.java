/*
 * Shows and hides one info balloon tip beside a component, and builds help texts from the current
 * definition file that give the allowed prefix, body and total call number lengths. One balloon is
 * reused while the owner stays the same. Showing it on a different owner hides the old balloon and
 * builds a new one. The help methods read the definition file given to the constructor or to
 * setCurrentDefinitionFile; the no-argument constructor leaves it null.
 */
package com.ralvenex.pdmgui.presentation.vsims;

import com.ralvenex.pdmgui.model.definitions.DefinitionFile;
import com.ralvenex.pdmgui.presentation.balloontip.BalloonTip;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ImageIcon;

/**
 * Provides functionality for displaying and closing a balloon with Vsim information
 * regarding the call number
 * 
 */
public class VsimIdBalloonValidator
{
   /**
    * The current balloon, or null when none has been created or after closeBalloon.
    */
   private BalloonTip balloonTip = null;
   private DefinitionFile definitionFile;
   /**
    * The component the current balloon was created for, compared by reference in displayBalloon.
    */
   private Component owner;

   VsimIdBalloonValidator(DefinitionFile definitionFile)
   {
      this.definitionFile = definitionFile;
   }
   
   VsimIdBalloonValidator()
   {
   }

   public void setCurrentDefinitionFile(DefinitionFile definitionFile)
   {
      this.definitionFile = definitionFile;
   }

   /**
    * Hides and drops the balloon so that the next show builds a new one; does nothing when there
    * is no balloon.
    */
   public void closeBalloon()
   {
      if(balloonTip != null)
      {
         balloonTip.setVisible(false);
         balloonTip = null;
      }
   }

   public void showBalloon(Component owner, String text)
   {
      displayBalloon(owner, BalloonTip.Alignment.LEFT_ALIGNED_ABOVE, text);
   }

   /**
    * Displays the balloon with the specified text at the specified component
    * (if the owner changes the old balloon will be replaced)
    * 
    * @param owner
    * @param alignment
    * @param text
    */
   private void displayBalloon(Component owner, BalloonTip.Alignment alignment, String text)
   {
      // A balloon made for another component is hidden and discarded, so the next step creates one
      // anchored to the new owner.
      if(owner != this.owner && this.balloonTip != null)
      {
         this.balloonTip.setVisible(false);
         this.balloonTip = null;
      }
      if(this.balloonTip == null)
      {
         this.owner = owner;
         // Style and icon are set only here, once for each new balloon.
         this.balloonTip = BalloonTip.createRoundedBalloonTip(
            owner,
            alignment,
            Color.BLACK,
            new Color(255, 255, 225),
            10,
            15, 
            20,
            7,
            7,
            true);
         this.balloonTip.setIcon(new ImageIcon(
            VsimIdBalloonValidator.class.getResource("/com/ralvenex/pdmgui/presentation/images/balloontip/infoicon.gif")));
      }

      // Text is replaced and the balloon repacked only when the text differs, so repeated calls
      // with the same message skip relayout.
      if(!this.balloonTip.getText().equals(text))
      {
         this.balloonTip.setText(text);
         this.balloonTip.pack();
      }

      if(!this.balloonTip.isVisible())
      {
         this.balloonTip.setVisible(true);
      }
   }

   public String getPrefixHelp()
   {
      StringBuffer text = new StringBuffer();
      text.append(Translator.translate(TranslationId.VSIM_BALLOON_VAL_PREFIX_ENTER) + " ");
      // Equal bounds append one number, otherwise a range: min 2 and max 4 give "2 - 4". A space
      // and the prefix type's display string follow.
      if(definitionFile.getPrefixMinLength() == definitionFile.getPrefixMaxLength())
      {
         text.append(definitionFile.getPrefixMinLength());      
      }else
      {
         text.append(definitionFile.getPrefixMinLength());
         text.append(" - ");
         text.append(definitionFile.getPrefixMaxLength());
      }
      text.append(" ");
      text.append(definitionFile.getCallNumberPrefixDataType().toDisplayString());    
      return text.toString();
   }

   /**
    * Same layout as getPrefixHelp, using the body length bounds and the body data type.
    */
   public String getBodyHelp()
   {
      StringBuffer text = new StringBuffer();
      text.append(Translator.translate(TranslationId.VSIM_BALLOON_VAL_BODY_ENTER) + " ");
      if(definitionFile.getBodyMinLength() == definitionFile.getBodyMaxLength())
      {
         text.append(definitionFile.getBodyMinLength());
      }else
      {
         text.append(definitionFile.getBodyMinLength());
         text.append(" - ");
         text.append(definitionFile.getBodyMaxLength());
      }
      text.append(" ");
      text.append(definitionFile.getCallNumberBodyDataType().toDisplayString());
      return text.toString();
   }

   /**
    * Uses the overall length bounds and appends no data type, so min 6 and max 8 yield the
    * translated text followed by "6 - 8".
    */
   public String getTotalHelp()
   {
      StringBuffer text = new StringBuffer();
      text.append(Translator.translate(TranslationId.VSIM_BALLOON_VAL_TOTAL_LENGTH) + " ");
      if(definitionFile.getMinLength() == definitionFile.getMaxLength())
      {
         text.append(definitionFile.getMinLength());
      }else
      {
         text.append(definitionFile.getMinLength());
         text.append(" - ");
         text.append(definitionFile.getMaxLength());
      }
      return text.toString();
   }

}
