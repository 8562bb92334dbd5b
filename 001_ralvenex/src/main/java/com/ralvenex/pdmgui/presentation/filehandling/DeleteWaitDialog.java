/*
 * Dialog that shows only an indeterminate progress bar and a close button while files are deleted.
 * The panel is built the first time getPanel is called, so focusTraversal stays null until then.
 * Apply does nothing, input always counts as valid, and closing resets the dialog's position.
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
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Dialog that shows a moving progress bar while files are deleted, until it is closed.
 */
public class DeleteWaitDialog extends PdmDialog {
  private static final long serialVersionUID = 6203311472380716458L;
  private JPanel panel;
  private FocusTraversal focusTraversal;

  /**
   * @param masterPanel
   *          Panel this dialog should be shown relative to.
   */
  public DeleteWaitDialog(final JPanel masterPanel)
  {
    // Title from the translation table; the panel is not built here.
    super(masterPanel, Translator.translate(TranslationId.FILE_HNDL_PNL_DEL_ITEMS_TITLE), true);
  }

  private void build()
  {
    panel = new JPanel(new GridBagLayout());
    panel.setBackground(Color.WHITE);
    panel.setBorder(BorderFactory.createEtchedBorder());

    JProgressBar progress = new JProgressBar();
    // Indeterminate, because the delete gives no progress count.
    progress.setIndeterminate(true);
    panel.add(progress, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                                               GridBagConstraints.HORIZONTAL, new Insets(8, 8, 8, 8), 0, 0));

    focusTraversal = new FocusTraversal();
    // Close is the only button, so the user can always leave the dialog.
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
    // Resets the position, so the next opening does not reuse where this one was left.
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
    // Builds once; later calls return the same panel.
    if (panel == null) {
      build();
    }
    return panel;
  }

  /** {@inheritDoc} */
  @Override
  protected boolean hasValidInput()
  {
    // There is no input, so the input never blocks the dialog.
    return true;
  }
}
