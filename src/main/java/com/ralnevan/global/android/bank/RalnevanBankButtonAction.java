/*
 * Pairs a message with a click action: runAction calls the action's onButtonClicked, and
 * getMessage returns the text given at construction.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.annotations.proguard.PublicAPI;

@PublicAPI
public class RalnevanBankButtonAction {

    private String message;

    @PublicAPI
    public interface IOnButtonClickAction {
        public void onButtonClicked();
    }

    private IOnButtonClickAction action;

    public RalnevanBankButtonAction(final String message, final IOnButtonClickAction action) {
        this.message = message;
        this.action = action;
    }

    public void runAction() {
        // A null action passed to the constructor makes this call throw NullPointerException.
        this.action.onButtonClicked();
    }

    public String getMessage() {
        return this.message;
    }

}
