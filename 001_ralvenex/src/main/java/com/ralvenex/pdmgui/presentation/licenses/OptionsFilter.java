/*
 * Decides which device licenses pass the license filter, using selected device types and a
 * per-option requirement. The criteria are a type array and an option-to-filter map. Each setter
 * and clear replace them and then call fireModelObjectChanged. isFiltered checks a license against
 * both, using the license's compatible definition from the DefinitionManager.
 */
package com.ralvenex.pdmgui.presentation.licenses;

import com.ralvenex.gui.PdmManager;
import com.ralvenex.gui.PdmManagerFilter;
import com.ralvenex.pdmgui.model.definitions.DefinitionFile;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.definitions.LicenseOption;
import com.ralvenex.pdmgui.model.licenses.DeviceLicense;

import java.util.HashMap;
import java.util.Map;

public class OptionsFilter extends PdmManagerFilter<DeviceLicense>
{
	public static enum Filter
	{
		ENABLED,
		DISABLED,
		DONT_CARE
	};

	private String[]						deviceTypes;
	/**
	 * Entries mapped to DONT_CARE are skipped by isFiltered, so only ENABLED and DISABLED entries
	 * restrict anything.
	 */
	private Map<LicenseOption,Filter>		filters;

	private DefinitionManager				definitionManager;



	public OptionsFilter(PdmManager<DeviceLicense> rManager, DefinitionManager rDefinitionManager)
	{

		super(rManager);

		definitionManager = rDefinitionManager;

		initFilters();
	}

	public void setDeviceTypes(String[] rDeviceTypes)
	{

		deviceTypes = rDeviceTypes;
		fireModelObjectChanged();
	}

	public String[] getDeviceTypes()
	{

		return deviceTypes;
	}

	public void setOptionsFilters(Map<LicenseOption,Filter> rFilters)
	{

		// Keeps the given map object itself, so later puts into it by the caller are seen by
		// isFiltered without a new change event.
		filters = rFilters;
		fireModelObjectChanged();
	}

	public Map<LicenseOption,Filter> getOptionFilters()
	{

		return filters;
	}

	@Override
	public void clear()
	{

		initFilters();
		fireModelObjectChanged();
	}


	private void initFilters()
	{

		deviceTypes = new String[0];
		filters = new HashMap<LicenseOption,Filter>();
	}


	/**
	 * Returns true for a license that meets every criterion, and for every license when no
	 * criterion is set. Example: with types {X} and {A: ENABLED}, a type X license whose
	 * compatible definition defines A passes only if hasOption(A) is true; a type Y license fails
	 * at the type check.
	 */
	@Override
	protected boolean isFiltered(DeviceLicense rDeviceLicense)
	{

		if(!isFilterActive())
			return true;

		if(!deviceTypeIsFiltered(rDeviceLicense.getDeviceType()))
			return false;

		DefinitionFile lDefinitionFile = definitionManager.getCompatibleDefinition(rDeviceLicense.getDeviceType(), rDeviceLicense
				.getParameterVersion());

		// Without a compatible definition the options can't be checked, so the license is
		// rejected.
		if(lDefinitionFile == null)
			return false;

		for(LicenseOption lOption : filters.keySet())
		{
			switch(filters.get(lOption))
			{
			// Under either ENABLED or DISABLED, an option that the license's definition does not
			// define rejects the license.
			case DISABLED:
				if(lDefinitionFile.getOption(lOption.getOption()) == null)
					return false;
				if(rDeviceLicense.hasOption(lOption.getOption()))
					return false;
				break;
			case ENABLED:
				if(lDefinitionFile.getOption(lOption.getOption()) == null)
					return false;
				if(!rDeviceLicense.hasOption(lOption.getOption()))
					return false;
				break;
			default:
				break;
			}
		}
		return true;
	}


	public boolean isFilterActive()
	{

		return deviceTypes.length > 0 || filters.size() > 0;
	}


	private boolean deviceTypeIsFiltered(String rType)
	{

		for(String lFilteredType : deviceTypes)
			if(rType.equals(lFilteredType))
				return true;
		return false;
	}

}
