/*
 * Callback invoked to ask that the vsim with the given numeric id be selected.
 */
package com.ralvenex.pdmgui.presentation;

public interface SelectVsimRequestListener {
    public void selectVsimRequest(long id);
}
