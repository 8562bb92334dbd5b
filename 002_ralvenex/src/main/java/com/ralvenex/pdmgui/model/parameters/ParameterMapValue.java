/*
 * Pairs an optional string value with an add or remove action, and renders the action as text.
 */
package com.ralvenex.pdmgui.model.parameters;

public class ParameterMapValue {
    private String value;

    public enum Action {
        eActionAdd, eActionRemove;
    }
    
    private Action action = Action.eActionAdd;
    
    public ParameterMapValue(String value, Action action) {
        this.value = value;
        this.action = action;
    }
    /**
     * Leaves the value null, for entries that need only an action.
     */
    public ParameterMapValue(Action action) {
        this.value = null;
        this.action = action;
    }

    public String GetValueAsString()
    {
        return this.value;
    }
    
    public void SetAction(Action action)
    {
        this.action = action;
    }
    public void SetValue(String value) {
        this.value = value;
    }
    
    public Action GetAction()
    {
        return this.action;
    }
    public String GetActionAsString()
    {
        // Maps the two actions to add and remove; a null action makes the switch throw
        // NullPointerException before it reaches default.
        switch(this.action)
        {
            case eActionAdd:
                return "add";
            case eActionRemove:
                return "remove";
            default:
                return "unknownAction";
        }
    }
}
