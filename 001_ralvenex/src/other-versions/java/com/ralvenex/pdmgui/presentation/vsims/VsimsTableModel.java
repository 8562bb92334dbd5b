/*
 * Presents Vsim entities as an eight-column Swing table, with ParameterDefinitionTableModel
 * supplying rows through getObjectAtRow. The headers are translated strings. getColumnClass and
 * getValueAt decide what object each cell holds, and getStringConverter turns the same cells into
 * text. Several cells hold the whole Vsim rather than one field, so the converter is where those
 * columns get a text form. The column indices in all three switches and in the two column getters
 * have to stay in step with the header order.
 */
package com.ralvenex.pdmgui.presentation.vsims;

import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.model.HasParameters;
import com.ralvenex.pdmgui.model.vsims.Vsim;
import com.ralvenex.pdmgui.presentation.ParameterDefinitionTableModel;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import javax.swing.table.TableModel;
import javax.swing.table.TableStringConverter;

public class VsimsTableModel extends ParameterDefinitionTableModel<Vsim> {
	private static final long serialVersionUID = 7356520564767416753L;
	
	/**
	 * The header order fixes the indices 0 to 7 used by every switch below; translations are
	 * resolved once, when the class loads.
	 */
	private static final String[] COLUMN_NAMES = {
		Translator.translate(TranslationId.VSIM_TBL_MODEL_NUMBER),
		Translator.translate(TranslationId.VSIM_TBL_MODEL_DEVICE_TYPE),
		Translator.translate(TranslationId.VSIM_TBL_MODEL_PARAMETER_VER),
		Translator.translate(TranslationId.VSIM_TBL_MODEL_DEVICE_ID),
		Translator.translate(TranslationId.VSIM_TBL_MODEL_ONLINE),
		Translator.translate(TranslationId.VSIM_TBL_MODEL_STATUS),
		Translator.translate(TranslationId.VSIM_TBL_MODEL_SAVED),
		Translator.translate(TranslationId.VSIM_TBL_MODEL_LAST_TEMPLATE)
	};

	
	public VsimsTableModel(PdmManager<Vsim> vsimManager) {
		super(vsimManager);
	}
	
	@Override
	public String[] getColumnNames() {
		return COLUMN_NAMES;
	}

	/**
	 * Columns 2, 3 and 5 report a class other than String; any index past 7 falls back to String.
	 */
	@Override
	public Class<?> getColumnClass(int columnNo) {
		switch(columnNo) {
		case 0: return String.class;
		case 1: return String.class;
		case 2: return HasParameters.class;
		case 3: return Vsim.class; 
		case 4: return String.class;
		case 5: return Vsim.class; 
		case 6: return String.class; 
		case 7: return String.class; 
		default:
			return String.class;
		}
	}

	@Override
	public Object getValueAt(int row, int columnNo) {
		// A null row object becomes a NullPointerException naming the row, instead of a failure
		// later inside a getter.
		Vsim entity = getObjectAtRow(row);
		if (entity == null) {
			throw new NullPointerException("Object at row " + row + " in VsimTableModel is null");
		}
		// Columns 2, 3 and 5 yield the Vsim itself; only the converter below reduces them to
		// parameter version, device id and status text.
		switch (columnNo) {
			case 0: return entity.getVsimId();
			case 1: return entity.getDeviceType();
			case 3: return entity;
			case 4: {
				// The online and saved flags appear as the literal strings Yes and No, not as
				// translated text.
				return entity.isOnline() ? "Yes" : "No";
			}
			case 6: return entity.isInDb() ? "Yes" : "No";
			case 7: {
				return entity.getLastRunTemplate();
			}
			case 5:
			case 2: return entity;
			default: return "";
		}
	}

	/**
	 * Index 2 lines up with the parameter version header in COLUMN_NAMES; reordering the headers
	 * means changing this and getDeviceTypeColumn too.
	 */
	@Override
	public int getParameterVersionColumn() {
		return 2;
	}

	@Override
	public int getDeviceTypeColumn() {
		return 1;
	}
	
	@Override
	public TableStringConverter getStringConverter() {
		// Gives text for every column, including those where getValueAt returns the whole Vsim;
		// for example, column 5 becomes entity.getStatus().toString(). A new converter is built on
		// each call and reads rows from this model, not from the tableModel argument.
		TableStringConverter converter = new TableStringConverter() {
			
			@Override
			public String toString(TableModel tableModel, int row, int col) {
				Vsim entity = getObjectAtRow(row);
				switch (col) {
					case 0: return entity.getVsimId();
					case 1: return entity.getDeviceType();
					case 2: return entity.getParameterVersion();
					case 3: return entity.getDeviceId();
					case 4: {
						return entity.isOnline() ? "Yes" : "No";
					}
					case 5: {
						return entity.getStatus().toString();
					}
					case 6: return entity.isInDb() ? "Yes" : "No";
					case 7: {
						return entity.getLastRunTemplate();
					}
					default: return "";
					
				}

			}
		};
		return converter;
	}

}
