package com.ralvenex.pdmgui.presentation.licenses;

import com.ralvenex.pdmgui.model.definitions.DefinitionFile;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.definitions.LicenseOption;
import com.ralvenex.pdmgui.model.licenses.DeviceLicense;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This panel displays information for a set of device licenses. Information includes information about selected devices (serial
 * number etc), and which options are enabled
 *
 */
public class LicenseInformationPanel extends JPanel
{
	private static final long serialVersionUID = 4488818827379275196L;

	//The positions of labels inside the panel
	private enum Position
	{
		FIRST,			//The label is located first inside the panel
		LAST,			//The label is located last inside the panel
		/**
		 * FIRST removes the top inset; LAST gets the vertical weight so spare space goes below the
		 * rows.
		 */
		MIDDLE			//The label is inside the panel
	};

	private JPanel					optionsPanel;		//The panel to display options in
	private JPanel					deviceInformationPanel;		//The panel to display device information in

	private boolean					showExtendedInformation;	//Whether to display device information as well, or only the list of options

	private DefinitionManager		definitionManager;	//Keeps a reference to the definition manager

	//Create a panel which displays information regarding device licenses
	LicenseInformationPanel(DefinitionManager definitionManager, boolean showExtendedInformation)
	{
		this.definitionManager = definitionManager;

		this.showExtendedInformation = showExtendedInformation;

		build();	//Build this panel
	}

	//Build the panel
	private void build()
	{
		setLayout(new GridBagLayout());
		setBorder(BorderFactory.createTitledBorder(Translator.translate(TranslationId.LIC_INFO_PNL_TITLE)));	//The title of the panel

		int y = 0;	//Used when adding components to the panel

		//Add a panel presenting device information
		deviceInformationPanel = new JPanel(new GridBagLayout());
		deviceInformationPanel.setBorder(BorderFactory.createTitledBorder(Translator.translate(TranslationId.LIC_INFO_PNL_DEVICE_INFO)));	//The title of this panel
		add(deviceInformationPanel, new GridBagConstraints(0, y++, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		// The panel is always created and only hidden, so updatePanel can rely on it existing.
		deviceInformationPanel.setVisible(showExtendedInformation);		//Display the device information panel only if we must show extended information

		//Add a panel displaying the available options
		optionsPanel = new JPanel(new GridBagLayout());
		optionsPanel.setBorder(BorderFactory.createTitledBorder(Translator.translate(TranslationId.LIC_INFO_PNL_OPTIONS)));	//The title of this panel
		add(optionsPanel, new GridBagConstraints(0, y++, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	}

	/**
	 * Update the panel with new device license information
	 * @param licenses	Licenses to display in the panel
	 */
	public void updatePanel(DeviceLicense[] licenses)
	{
		// Skipped when hidden, so a hidden panel keeps its old content.
		if (showExtendedInformation) updateDeviceInformationPanel(licenses);		//Update the panel with device information

		updateOptionsPanel(licenses);		//Update the panel with a list of options
	}

	//Update the panel which displays device information
	private void updateDeviceInformationPanel(DeviceLicense[] licenses)
	{
		deviceInformationPanel.removeAll();

		final String NA = Translator.translate(TranslationId.LIC_INFO_PNL_N_A);		//What to display if some information field is missing (N/A)

		// Null and empty are treated alike, as no selection.
		if (licenses == null || licenses.length == 0)	//Probably no device is selected inside the table
		{
			//Make it known to the user that no device is selected
			deviceInformationPanel.add(new JLabel(Translator.translate(TranslationId.LIC_INFO_PNL_NO_DEV_SELECTED_1)), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 4, 4, 4), 0, 0));
		}
		else	//There are devices selected in the table
		{
			if (licenses.length > 1)	//More than one device selected
			{
				deviceInformationPanel.add(new JLabel(Translator.translate(TranslationId.LIC_INFO_PNL_MORE_SEL_1)), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 4, 4, 4), 0, 0));
			}
			else	//Only one device selected
			{
				// Row order: type, hardware id, four fields that need device information, then
				// status. The last row must stay LAST so it takes the extra height.
				int y = 0;	//Used when adding components to the device information panel

				DeviceLicense license = licenses[0];

				addLabelPair(deviceInformationPanel, y++, Translator.translate(TranslationId.LIC_INFO_PNL_DEVICE_TYPE), license.getDeviceType(), Position.FIRST);
				// Without device information these fields show the translated N/A text instead of
				// a value; the serial number is the licence's own.
				addLabelPair(deviceInformationPanel, y++, Translator.translate(TranslationId.LIC_INFO_PNL_HARDWARE_ID), license.hasDeviceInformation() ? license.getHardwareId() : NA, Position.MIDDLE);
				addLabelPair(deviceInformationPanel, y++, Translator.translate(TranslationId.LIC_INFO_PNL_SERIAL_NUMBER), license.getSerialNumber(), Position.MIDDLE);
				addLabelPair(deviceInformationPanel, y++, Translator.translate(TranslationId.LIC_INFO_PNL_SOFTWARE_VERSION), license.hasDeviceInformation() ? license.getSoftwareVersion() : NA, Position.MIDDLE);
				addLabelPair(deviceInformationPanel, y++, Translator.translate(TranslationId.LIC_INFO_PNL_NUMBER), license.hasDeviceInformation() ? license.getVsimId() : NA, Position.MIDDLE);
				addLabelPair(deviceInformationPanel, y++, Translator.translate(TranslationId.LIC_INFO_PNL_PARAMETER_VERSION), license.hasDeviceInformation() ? license.getParameterVersion() : NA, Position.MIDDLE);
				addLabelPair(deviceInformationPanel, y++, Translator.translate(TranslationId.LIC_INFO_PNL_DEV_LIC_STATUS), license.getStatus().toString(), Position.LAST);		//Add the device status
			}
		}

		//Request that this panel is re-drawn on the screen
		deviceInformationPanel.repaint();
		// validate is needed after removeAll and add so the new labels are laid out.
		deviceInformationPanel.validate();
	}

	//Add a pair of label and information to the panel
	private void addLabelPair(JPanel panel, int y, String labelText, String information, Position position)
	{
		// Both labels in a row get the same insets and weight so they stay aligned; only the value
		// column grows horizontally.
		panel.add(new JLabel(labelText), new GridBagConstraints(0, y, 1, 1, 0.0, position == Position.LAST ? 1.0 : 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(position == Position.FIRST ? 0 : 4, 4, 4, 4), 0, 0));
		panel.add(new JLabel(information), new GridBagConstraints(1, y, 1, 1, 1.0, position == Position.LAST ? 1.0 : 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(position == Position.FIRST ? 0 : 4, 4, 4, 4), 0, 0));
	}

	//Update the options panel, showing which options are selected
	private void updateOptionsPanel(DeviceLicense[] licenses)
	{
		optionsPanel.removeAll();	//Remove all currently displayed components

		if (licenses == null || licenses.length == 0)	//Probably no device is selected inside the table
		{
			//Make it known to the user that no device is selected
			optionsPanel.add(new JLabel(Translator.translate(TranslationId.LIC_INFO_PNL_NO_DEV_SELECTED_2)), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 4, 4, 4), 0, 0));
		}
		else
		{
			if (licenses.length > 1)	//More than one device selected
			{
				optionsPanel.add(new JLabel(Translator.translate(TranslationId.LIC_INFO_PNL_MORE_SEL_2)), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 4, 4, 4), 0, 0));
			}
			else	//One object selected
			{
				//Look up the definition file matching the object
				DeviceLicense license = licenses[0];
				// The definition is chosen by device type and parameter version; null means no
				// compatible definition exists.
				DefinitionFile definition = definitionManager.getCompatibleDefinition(license.getDeviceType(), license.getParameterVersion());
				if (definition == null)	//Could not find a matching definition file
				{
					//Make it known to the user that no definition file could be found
					optionsPanel.add(new JLabel(Translator.translate(TranslationId.LIC_INFO_PNL_NO_DEF_FILE)), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 4, 4, 4), 0, 0));
				}
				else	//A matching definition file has been found, so update the panel
				{
					//Sort the list of options by option descriptions (not by option names)
					List<LicenseOption> sortedLicenseOptions = Arrays.asList(definition.getOptions());
					Collections.sort(sortedLicenseOptions, new Comparator<LicenseOption>()
					{
						@Override
						public int compare(LicenseOption option1, LicenseOption option2)
						{
							return option1.getDescription().compareTo(option2.getDescription());
						}
					});

					if (sortedLicenseOptions.size() == 0)	//No license options found
					{
						optionsPanel.add(new JLabel(Translator.translate(TranslationId.LIC_INFO_PNL_NO_LIC_OPTIONS)), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 4, 4, 4), 0, 0));
					}
					else	//There are some license options
					{
						//Used when adding components to the panel
						int y = 0;

						//Go through all the options
						for (int n = 0; n < sortedLicenseOptions.size(); n++)
						{
							LicenseOption option = sortedLicenseOptions.get(n);	//Get the option descriptor

							// Only the last row gets vertical weight; with 3 options, n = 2 gets
							// 1.0.
							double weightY = n + 1 == sortedLicenseOptions.size() ? 1.0 : 0.0;	//Allow the last component to expand vertically

							int insetsTop = n == 0 ? 0 : 4;	//Make the insets on top thinner if this is the very first label in the panel

							//Add the option description
							optionsPanel.add(new JLabel(option.getDescription() + ":"), new GridBagConstraints(0, y, 1, 1, 0.0, weightY, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(insetsTop, 4, 4, 4), 0, 0));

							//Display whether the current option is selected
							JLabel selectedLabel = new JLabel();
							// Compares the option name (getOption), not its description.
							if (license.hasOption(option.getOption()))	selectedLabel.setText(Translator.translate(TranslationId.LIC_INFO_PNL_OPTION_ENABLED));
							else										selectedLabel.setText(Translator.translate(TranslationId.LIC_INFO_PNL_OPTION_DISABLED));
							optionsPanel.add(selectedLabel, new GridBagConstraints(1, y++, 1, 1, 1.0, weightY, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(insetsTop, 4, 4, 4), 0, 0));
						}
					}
				}
			}
		}

		//Request that this panel is re-drawn on the screen
		optionsPanel.repaint();
		// Relayout after the components were replaced.
		optionsPanel.validate();
	}
}
