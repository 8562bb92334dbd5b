/*
 * Lets the user pick device types from a check list. For each option that those types' definitions
 * declare, the user picks don't care, enabled or disabled, and both choices go into the shared
 * OptionsFilter. Selecting types rebuilds the option grid: updateOptionsPanel collects the
 * selected types' definitions, unions their options, replaces the OptionsPanel and gives its map
 * to the filter. That map is shared from then on: each radio button writes into it and fires an
 * action event, whose listener calls setOptionsFilters so the filter announces the change. The
 * type list is rebuilt whenever the license manager reports a change.
 */
package com.ralvenex.pdmgui.presentation.licenses;

import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.definitions.DefinitionFile;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.definitions.LicenseOption;
import com.ralvenex.pdmgui.model.licenses.DeviceLicense;
import com.ralvenex.pdmgui.presentation.ActionPanel;
import com.ralvenex.pdmgui.presentation.licenses.OptionsFilter.Filter;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class OptionsFilterPanel extends JPanel
{
	private static final long	serialVersionUID	= 2122570290106379891L;

	private CheckList<String>	deviceTypeList;

	private DefinitionManager	definitionManager;
	private OptionsFilter		filterManager;
	private OptionsPanel		optionsPanel;

	/**
	 * The titled wrapper around the current OptionsPanel, kept so the next rebuild can remove it.
	 */
	private JPanel				optionsFilterPanel;


	public OptionsFilterPanel(final PdmManager<DeviceLicense> rDeviceLicenseManager, DefinitionManager rDefinitionManager, OptionsFilter rFilterManager)
	{

		definitionManager = rDefinitionManager;
		filterManager = rFilterManager;

		setLayout(new GridBagLayout());
		setBackground(Color.WHITE);
		setBorder(BorderFactory.createEtchedBorder());

		// Registered before deviceTypeList is assigned, hence the null check; on a change the list
		// gets the current sorted types and validate lays the panel out again.
		rDeviceLicenseManager.addListener(new ModelObjectListener()
		{
			@Override
			public void modelObjectChanged(ModelObject rModelObject, Object rPreviousValue, Object rNewValue)
			{

				if(deviceTypeList != null)
				{
					deviceTypeList.setData(getSortedDeviceTypes(rDeviceLicenseManager, definitionManager));
					validate();
				}
			}
		});

		deviceTypeList = new CheckList<String>(getSortedDeviceTypes(rDeviceLicenseManager, definitionManager));
		// Restores the types the filter already holds, so the panel opens with the earlier
		// selection.
		deviceTypeList.setSelectedObjects(Arrays.asList(rFilterManager.getDeviceTypes()));
		deviceTypeList.setLayoutOrientation(JList.VERTICAL);
		deviceTypeList.addListSelectionListener(new ListSelectionListener()
		{
			@Override
			public void valueChanged(ListSelectionEvent rEvent)
			{

				// Skips intermediate events while a selection is still being made, so the filter
				// and the option grid are rebuilt once per finished change.
				if(!rEvent.getValueIsAdjusting())
				{
					rFilterManager.setDeviceTypes(deviceTypeList.getSelectedObjects().toArray(new String[0]));
					updateOptionsPanel();					
				}
			}
		});
		
		JPanel lTypeFilterPanel = new JPanel(new GridBagLayout());
		lTypeFilterPanel.setBackground(Color.WHITE);
		lTypeFilterPanel.setBorder(BorderFactory.createTitledBorder(Translator.translate(TranslationId.OPTS_FLT_PNL_HDR_DEVICE_TYPES)));
		JScrollPane lDeviceScrollPane = new JScrollPane(deviceTypeList);
		lDeviceScrollPane.setBorder(null);
		// Setting the minimum to the preferred size stops GridBagLayout from shrinking the list
		// when space is tight.
		lDeviceScrollPane.setMinimumSize(lDeviceScrollPane.getPreferredSize());
		lTypeFilterPanel.add(lDeviceScrollPane, new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(4, 4, 4, 4), 0, 0));

		add(lTypeFilterPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(4, 4, 4, 4), 0, 0));

		updateOptionsPanel();
	}


	/**
	 * Groups each known definition whose device type is in rDeviceTypes under that type. Types
	 * with no definition get no entry, and an empty list gives an empty map. Example: D1 and D2 of
	 * type X and D3 of type Y, with only X selected, give {X: {D1, D2}}.
	 */
	private Map<String,Set<DefinitionFile>> getDefinitionsForDeviceTypes(List<String> rDeviceTypes)
	{

		Map<String,Set<DefinitionFile>> lMap = new HashMap<String,Set<DefinitionFile>>();
		for(DefinitionFile lDefinitionFile : definitionManager.getItems())
		{
			if(rDeviceTypes.contains(lDefinitionFile.getDeviceType()))
			{
				String lDeviceType = lDefinitionFile.getDeviceType();
				if(!lMap.containsKey(lDeviceType))
					lMap.put(lDeviceType, new HashSet<DefinitionFile>());
				lMap.get(lDeviceType).add(lDefinitionFile);
			}
		}
		return lMap;
	}


	private void updateOptionsPanel()
	{

		Map<String,Set<DefinitionFile>> lMap = getDefinitionsForDeviceTypes(deviceTypeList.getSelectedObjects());
		Set<LicenseOption> lLicenseOptions = getLicenseOptions(lMap);

		// The old grid uses the same cell, so it is removed before the new one is added.
		if(optionsFilterPanel != null)
			remove(optionsFilterPanel);
		
		// Passing the filter's current map lets the new grid keep earlier choices for options that
		// are still offered.
		optionsPanel = new OptionsPanel(lLicenseOptions, filterManager.getOptionFilters());
		optionsPanel.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent rEvent)
			{

				filterManager.setOptionsFilters(optionsPanel.getOptionFilters());
			}
		});

		// Needed because the OptionsPanel constructor fires its event before this listener is
		// attached; it also drops choices for options no longer shown.
		filterManager.setOptionsFilters(optionsPanel.getOptionFilters());
		JScrollPane lOptionsFilterScrollPane = new JScrollPane(optionsPanel);
		lOptionsFilterScrollPane.setBorder(null);
		optionsFilterPanel = new JPanel(new GridBagLayout());
		optionsFilterPanel.setBackground(Color.WHITE);
		optionsFilterPanel.setBorder(BorderFactory.createTitledBorder(Translator.translate(TranslationId.OPTS_FLT_PNL_HDR_OPT_FILTERS)));
		optionsFilterPanel.add(lOptionsFilterScrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		// Grid x 1 places the options beside the type list, and the weights give them all the
		// spare space.
		add(optionsFilterPanel, new GridBagConstraints(1, 0, 4, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(4, 4, 4, 4), 0, 0));
		validate();
	}
	
	/**
	 * Sets the type selection back to none and every option in the current grid back to don't
	 * care.
	 */
	public void reset()
	{

		deviceTypeList.clearSelection();
		optionsPanel.reset();
	}
	
	/**
	 * Unions the options of all given definitions; an option declared by several definitions is
	 * kept once, as far as LicenseOption's equals and hashCode treat the copies as equal.
	 */
	private Set<LicenseOption> getLicenseOptions(Map<String,Set<DefinitionFile>> rMap)
	{

		Set<LicenseOption> lSet = new HashSet<LicenseOption>();
		for(String lDeviceType : rMap.keySet())
			for(DefinitionFile lDefinitionFile : rMap.get(lDeviceType))
				for(LicenseOption lOption : lDefinitionFile.getOptions())
					lSet.add(lOption);
		return lSet;
	}


	/**
	 * Lists once, in String order, each device type that has a license with a compatible
	 * definition. Example: licenses of types Z, A, Z, all with compatible definitions, give {A,
	 * Z}. A type whose licenses all lack one is left out, and OptionsFilter rejects such licenses
	 * anyway.
	 */
	private String[] getSortedDeviceTypes(PdmManager<DeviceLicense> rDeviceLicenseManager, DefinitionManager rDefinitionManager)
	{

		List<String> lList = new ArrayList<String>();
		for(DeviceLicense lDeviceLicense : rDeviceLicenseManager.getItems())
			if(rDefinitionManager.hasCompatibleDefinition(lDeviceLicense.getDeviceType(), lDeviceLicense.getParameterVersion()))
			{
				String lDeviceType = lDeviceLicense.getDeviceType();
				if(!lList.contains(lDeviceType))
					lList.add(lDeviceType);
			}
		Collections.sort(lList);
		return lList.toArray(new String[lList.size()]);
	}


	/**
	 * Grid of radio-button rows, one per option. It keeps each option's current choice in
	 * optionFilters and fires an action event when that map changes.
	 */
	private static class OptionsPanel extends ActionPanel
	{		
		private static final long				serialVersionUID	= -6391942639534700659L;
	
		/**
		 * Holds exactly the options given to the constructor; getOptionFilters returns this same
		 * object, so button clicks change the map the OptionsFilter holds.
		 */
		private Map<LicenseOption,Filter>	optionFilters;
	
	
		public OptionsPanel(Set<LicenseOption> rLicenseOptions, Map<LicenseOption,Filter> rFilters)
		{
	
			super(new GridBagLayout());

			add(new JLabel(Translator.translate(TranslationId.OPTS_FLT_PNL_BTN_HDR_OPTION)), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
			add(new JLabel(Translator.translate(TranslationId.OPTS_FLT_PNL_BTN_HDR_DONT_CARE)), new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
			add(new JLabel(Translator.translate(TranslationId.OPTS_FLT_PNL_BTN_HDR_ENABLED)), new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
			add(new JLabel(Translator.translate(TranslationId.OPTS_FLT_PNL_BTN_HDR_DISABLED)), new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
			// Row 0 holds the column headers and row 1 the separator, so option rows start at 2.
			add(new JSeparator(SwingConstants.HORIZONTAL),
					new GridBagConstraints(0, 1, GridBagConstraints.REMAINDER, GridBagConstraints.REMAINDER, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));
			int lYPos = 2; 
			optionFilters = new HashMap<LicenseOption,Filter>();
			// HashSet order is unspecified, so the order of option rows can differ between
			// rebuilds.
			for(LicenseOption lOption : rLicenseOptions)
			{
				// Keeps an earlier choice for an option that is still offered, sets the rest to
				// DONT_CARE, and drops options not offered. Example: rFilters {A: ENABLED, B:
				// DISABLED} with options {A, C} gives {A: ENABLED, C: DONT_CARE}.
				if(rFilters == null || !rFilters.keySet().contains(lOption))
					optionFilters.put(lOption, Filter.DONT_CARE);
				else
					optionFilters.put(lOption, rFilters.get(lOption));

				ButtonGroup lButtonGroup = new ButtonGroup();
				final JRadioButton lDontCareButton = new JRadioButton();
				final JRadioButton lEnabledButton = new JRadioButton();
				final JRadioButton lDisabledButton = new JRadioButton();
				lDontCareButton.setBackground(Color.WHITE);
				lEnabledButton.setBackground(Color.WHITE);
				lDisabledButton.setBackground(Color.WHITE);

				lDontCareButton.addActionListener(new ButtonListener(lOption, Filter.DONT_CARE));
				lEnabledButton.addActionListener(new ButtonListener(lOption, Filter.ENABLED));
				lDisabledButton.addActionListener(new ButtonListener(lOption, Filter.DISABLED));

				add(new JLabel(lOption.getDescription()), new GridBagConstraints(0, lYPos, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(8, 4, 4, 4), 0, 0));
				add(lDontCareButton, new GridBagConstraints(1, lYPos, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(8, 4, 4, 4), 0, 0));
				add(lEnabledButton, new GridBagConstraints(2, lYPos, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(8, 4, 4, 4), 0, 0));
				add(lDisabledButton, new GridBagConstraints(3, lYPos++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(8, 4, 4, 4), 0, 0));

				lButtonGroup.add(lEnabledButton);
				lButtonGroup.add(lDisabledButton);
				lButtonGroup.add(lDontCareButton);
				// Selects the button that matches the stored choice, so the grid opens showing the
				// current filter.
				switch(optionFilters.get(lOption))
				{
				case DONT_CARE:
					lDontCareButton.setSelected(true);
					break;
				case ENABLED:
					lEnabledButton.setSelected(true);
					break;
				case DISABLED:
					lDisabledButton.setSelected(true);
					break;
				}
			}
			// The spacer takes the leftover vertical space below the rows, keeping them at the
			// top.
			JPanel lSpacer = new JPanel();
			lSpacer.setBackground(Color.WHITE);
			add(lSpacer, new GridBagConstraints(0, ++lYPos, GridBagConstraints.REMAINDER, GridBagConstraints.REMAINDER, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));
			setBackground(Color.WHITE);
			// No listener is attached yet at this point, so the owner passes the map on itself
			// after construction.
			fireActionEvent();
		}
	
		
		public Map<LicenseOption,Filter> getOptionFilters()
		{
	
			return optionFilters;
		}
	
		
		/**
		 * Builds a new map with the same options, all set to DONT_CARE. Because it is a new
		 * object, the OptionsFilter gets it only through the fired event's listener calling
		 * setOptionsFilters.
		 */
		public void reset()
		{

			Map<LicenseOption,Filter> lOptionFilters = new HashMap<LicenseOption, Filter>();
			for(LicenseOption lOption : optionFilters.keySet())
				lOptionFilters.put(lOption, Filter.DONT_CARE);				
			optionFilters = lOptionFilters;
			fireActionEvent();
		}
	
	
		/**
		 * One per radio button, bound to its option and to the filter value that button stands
		 * for.
		 */
		private class ButtonListener implements ActionListener
		{
			private LicenseOption	licenseOption;
			private Filter			filter;
	
	
			public ButtonListener(LicenseOption rOption, Filter rFilter)
			{
	
				licenseOption = rOption;
				filter = rFilter;
			}
	
	
			@Override
			public void actionPerformed(ActionEvent rEvent)
			{
	
				// Writes into the shared map, then fires so listeners pass the change on.
				optionFilters.put(licenseOption, filter);
				fireActionEvent();
			}
	
		}
	}

}
