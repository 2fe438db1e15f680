/*
 * Static helpers that build and show Android dialogs: a two-button or one-button alert, an image
 * popup that closes on tap, a non-cancelable progress dialog, a single-OK alert and a
 * leave-or-stay prompt. Every method except showProgressDialog calls show() itself. The caller's
 * listener receives the button clicks, and the progress dialog is returned for the caller to show
 * and dismiss.
 */
package zallera.tkp_push_message.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import zallera.tkp_push_message.R;

public class DialogUtil {


    /**
     * 기본 Alert
     */
    static public AlertDialog.Builder showAlertDialog(
            Context mContext,
            String title,
            String msg,
            String positiveLabel,
            String negativeLabel,
            DialogInterface.OnClickListener listener) {

        AlertDialog.Builder alert_confirm;

        alert_confirm = new AlertDialog.Builder(mContext);
        alert_confirm.setTitle(title);
        alert_confirm.setMessage(msg);
        // With cancelable off, the back key and outside touches do not close the alert, so the
        // user must press a button. The same listener serves both buttons and tells them apart by
        // the which argument (BUTTON_POSITIVE or BUTTON_NEGATIVE).
        alert_confirm.setCancelable(false);
        alert_confirm.setPositiveButton(positiveLabel, listener);
        // With a null negativeLabel the dialog has a single button.
        if(negativeLabel!=null)
            alert_confirm.setNegativeButton(negativeLabel, listener);

        alert_confirm.show();

        // Returns the builder, not the dialog. Calling show() on it again would open a second
        // dialog.
        return alert_confirm;
    }

    static public Dialog showImageDialog(
            Context mContext,
            String title,
            Bitmap image,
            DialogInterface.OnClickListener listener) {

        final Dialog dialog = new Dialog(mContext);
        dialog.setTitle(title);
        dialog.setContentView(R.layout.image_dialog);

        ImageView bitmapImage = dialog.findViewById(R.id.popup_imageview);
        // The layout must contain popup_imageview; otherwise findViewById returns null and this
        // line throws.
        bitmapImage.setImageBitmap(image);

        bitmapImage.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        dialog.show();

        return dialog;
    }

    public static ProgressDialog showProgressDialog(Context c){
        // Only builds the dialog and never shows it. The caller must call show() and later
        // dismiss(), because it cannot be cancelled.
        ProgressDialog progressDialog = new ProgressDialog(c, R.style.MyTheme);
        progressDialog.setCancelable(false);

        return progressDialog;
    }

    public static void showDefaultAlertDialog(Context context, String msg, DialogInterface.OnClickListener listener){
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setMessage(msg);
        dialog.setCancelable(false);
        dialog.setPositiveButton(context.getResources().getString(R.string.str_dialog_ok), listener);
        dialog.show();
    }

    public static void showBackAlertDialog(Context context, DialogInterface.OnClickListener listener){
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        // The message and button labels here are fixed strings, not string resources.
        dialog.setMessage("작성이 완료되지 않았습니다.\n중단하고 나가시겠습니까?");
        dialog.setPositiveButton("나가기", listener);
        // A null listener on the negative button still closes the dialog, so "stay" only dismisses
        // it.
        dialog.setNegativeButton("머물기", null);
        dialog.show();
    }

}
