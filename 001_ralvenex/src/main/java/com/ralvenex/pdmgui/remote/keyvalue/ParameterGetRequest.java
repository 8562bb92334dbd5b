package com.ralvenex.pdmgui.remote.keyvalue;

import com.ralvenex.pdmgui.remote.AbstractRequest;

/**
 * Abstract base class for requests for reading parameters from PDM (all
 * parameters or just the specified ones)
 * 
 */
public abstract class ParameterGetRequest extends AbstractRequest {
}
