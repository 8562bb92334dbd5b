/*
 * Shows a dialog with a translated title, a header label and an endlessly moving progress bar on a
 * white etched panel, plus a single close button. Nothing is built in the constructor: getPanel
 * calls build on first use, and build also creates the focus traversal and adds the button, so
 * getFocusTraversal returns null until getPanel has run once. Applying does nothing, input always
 * counts as valid, and closing only resets the dialog's position.
 */
package com.ralvenex.pdmgui.presentation.filehandling;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Dialog that will show a moving progress bar until explicitly removed.
 */
public class ImportWaitDialog extends PdmDialog {
  private static final long serialVersionUID = -3589333988001347130L;
  private JPanel panel;
  private FocusTraversal focusTraversal;

  /**
   * Creates and initializes.
   * 
   * @param masterPanel
   *          Panel this dialog should be initialized relative to.
   */
  public ImportWaitDialog(final JPanel masterPanel)
  {
    super(masterPanel, Translator.translate(TranslationId.IMPORT_WAIT_DLG_TITLE), true);
  }

  /**
   * Initializes dialog components.
   */
  private void build()
  {
    panel = new JPanel(new GridBagLayout());
    panel.setBackground(Color.WHITE);
    panel.setBorder(BorderFactory.createEtchedBorder());

    JLabel labelHeader = new JLabel(Translator.translate(TranslationId.IMPORT_WAIT_LABEL_HEADER));

    JProgressBar progress = new JProgressBar();
    // An indeterminate bar animates without a known amount of work, so nothing ever has to push
    // progress values into this dialog.
    progress.setIndeterminate(true);

    // The header sits in column 0, row 0, at its natural size with an 8-pixel margin on every
    // side.
    panel.add(labelHeader, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(8,
                                                                                                                                    8,
                                                                                                                                    8,
                                                                                                                                    8), 0, 0));
    // RELATIVE puts the bar on the row after the label, and HORIZONTAL fill stretches it to the
    // column's full width.
    panel.add(progress, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                                               GridBagConstraints.HORIZONTAL, new Insets(8, 8, 8, 8), 0, 0));

    focusTraversal = new FocusTraversal();
    addDialogButton(DialogButton.CLOSE);
    setResizable(false);
  }

  /** {@inheritDoc} */
  @Override
  protected void doApply()
  {
  }

  /** {@inheritDoc} */
  @Override
  protected void doClose()
  {
    // Only the position is reset; the built panel is kept, so a later showing reuses the same
    // components.
    resetPosition();
  }

  /** {@inheritDoc} */
  @Override
  protected FocusTraversal getFocusTraversal()
  {
    return focusTraversal;
  }

  /** {@inheritDoc} */
  @Override
  protected JPanel getPanel()
  {
    // Builds the panel once, on first request; every later call returns the same instance.
    if (panel == null) {
      build();
    }

    return panel;
  }

  /** {@inheritDoc} */
  @Override
  protected boolean hasValidInput()
  {
    return true;
  }

}
