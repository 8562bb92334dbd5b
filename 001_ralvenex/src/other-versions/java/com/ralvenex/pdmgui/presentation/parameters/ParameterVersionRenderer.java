package com.ralvenex.pdmgui.presentation.parameters;

import com.ralvenex.pdmgui.model.HasParameters;
import com.ralvenex.pdmgui.model.definitions.DefinitionFile;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The table cell renderer for displaying parameter versions with a different color based on the definition file for
 * that parameter version.
 */
public class ParameterVersionRenderer extends DefaultTableCellRenderer {

	/** Unique ID for serialization. */
	private static final long serialVersionUID = 2515573724729720182L;

	/** The Definition Manager. May be null, in which case no definition checks are made. */
	private DefinitionManager definitionManager;

	/**
	 * Creates a new parameter version renderer without a Definition Manager, so versions are shown without any
	 * definition checks.
	 */
	public ParameterVersionRenderer() {
		// With no manager every version is drawn in black with no tool tip.
		this.definitionManager = null;
	}

	/**
	 * Creates a new parameter version renderer.
	 *
	 * @param manager The Definition Manager. This is used to look up parameter definitions, which control the color of
	 *            each displayed cell.
	 */
	public ParameterVersionRenderer(DefinitionManager manager) {
		this.definitionManager = manager;
	}

	/** {@inheritDoc} */
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		// Get the parameter version to display:
		HasParameters parameters = (HasParameters) value;
		// The value must be a HasParameters, or the cast above throws ClassCastException; a null
		// value throws when this is called.
		String parameterVersion = parameters.getParameterVersion();

		setText(parameterVersion);

		// Set the colors and tool tip based on the definition map:
		if (definitionManager == null) {
			// Without a definition manager, show the version plainly:
			setToolTipText(null); // no tool tip
			setForeground(Color.BLACK);
			return this; // we are done setting the component
		}

		// Look for an exact match or a compatibility match:
		DefinitionFile compatibleDefinition = definitionManager.getCompatibleDefinition(parameters.getDeviceType(),
				parameterVersion);
		// The exact definition is checked first, so black wins even when a compatible definition
		// also exists; the compatible lookup runs regardless, before this check.
		if (definitionManager.hasDefinition(parameters.getDeviceType(), parameterVersion)) {
			// The definition file exists:
			setToolTipText(null); // no tool tip
			setForeground(Color.BLACK);
		} else if (compatibleDefinition != null) {
			// The definition file does not exist, but a compatible version does:
			String compatibilityText = Translator.translate(TranslationId.PARM_VERREND_COMPATIBILITY_VER);
			// The tool tip names the compatible version that will be used in place of the missing
			// exact one.
			setToolTipText(compatibilityText + " " + compatibleDefinition.getParameterVersion());
			// Dark red marks a version with only a compatible definition, distinct from the
			// brighter red used when none exists.
			setForeground(new Color(160, 0, 0)); // dark red
		} else {
			// There is no compatible definition file:
			setToolTipText(Translator.translate(TranslationId.PARM_VERREND_COMPATIBILITY_ERR));
			setForeground(Color.RED);
		}

		return this;
	}

}
