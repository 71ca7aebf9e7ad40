/*
 * Callbacks for reporting button input, input with submit, dismissal, and a like action.
 */
package com.wellavan.dialogs;

public interface DialogListener 
{
	void userInput(int buttonNum, Object userInput);	
	void userInputAndSubmit(int buttonNum, Object userInput);	
	void dismiss();	

	void facebookLike();
}// end DialogListener interface
