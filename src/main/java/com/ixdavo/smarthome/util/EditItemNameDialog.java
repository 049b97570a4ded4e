/*
 * Shows a modal dialog for renaming an item, filled in with the current name, and hands a
 * non-blank entry to the EditNameCallbackInterface given at construction.
 */
package com.ixdavo.smarthome.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.ixdavo.ihome.R;

public class EditItemNameDialog{
    private EditNameCallbackInterface callBack=null;
    private Activity parentActivity=null;
    private String   oldName = null;
    private View     inputView=null;
    private EditText inputEdit=null;
    public EditItemNameDialog(EditNameCallbackInterface callbackObject,Activity parentObject,String curName){
    	callBack=callbackObject;
    	parentActivity=parentObject;
    	oldName = curName;
    	// The input view is inflated once here and reused by showEditDialog.
    	inputView=parentActivity.getLayoutInflater().inflate(R.layout.alertdialog_singleline_input_layout, null);
    	inputEdit=(EditText)inputView.findViewById(R.id.input_content_edit);
    }

    public void showEditDialog(){
    	// Reset to the original name on each show, which discards text left from an earlier edit.
    	inputEdit.setText(oldName);
    	AlertDialog dlg=new AlertDialog.Builder(parentActivity)
    			.setView(inputView)
    			.setTitle(R.string.modify_name)
    			.setMessage(R.string.pls_input_new_name)
    			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name=inputEdit.getText().toString();
						// Blank or whitespace-only input never reaches the callback. Other text is
						// passed untrimmed, so "  Lamp " arrives with its spaces.
						if((name!=null)&&(name.trim().length()>0)){
							callBack.onEditFinished(name);
							dialog.dismiss();
						}
					}
				})
				.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create();
    	// Touches outside the dialog do not dismiss it.
    	dlg.setCanceledOnTouchOutside(false);
    	dlg.show();
    }
}
