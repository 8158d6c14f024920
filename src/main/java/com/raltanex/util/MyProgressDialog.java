/*
 * Shows a dialog with a message and five images lit one after another as a busy indicator.
 * initDialog inflates the layout and starts a worker thread. While flags is true, that thread
 * sends a message every 300 ms to handler, which lights the next image and dims the previous one.
 * dismiss, cancelling, or Back after GetKeyBack clear flags so the worker loop ends.
 */
package com.raltanex.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.greendrivenew.R;

public class MyProgressDialog {
    Context context;
    /**
     * Volatile so the worker thread sees a stop written by the UI thread.
     */
    volatile boolean flags;
    Dialog dialog;
    TextView DialogText;
    ImageView imageView[],imageView1,imageView2,imageView3,imageView4,imageView5;
    int i = 1;
    /**
     * Built without a looper argument, so messages run on the thread that constructs this object,
     * which has to be the one allowed to touch the views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // i walks 1, 2, 3, 4, 0, and the image before it is dimmed through (i+4)%5. At i = 0,
            // image 0 lights and image 4 dims.
            imageView[i].setImageDrawable(context.getResources().getDrawable(R.drawable.progress_online));
            imageView[(i+5-1)%5].setImageDrawable(context.getResources().getDrawable(R.drawable.progress_offline));
            i++;
            i=(i+5)%5;
            super.handleMessage(msg);
        }
    };

    public MyProgressDialog(Context context) {
        super();
        this.context = context;
        flags = true;
        dialog = new Dialog(context,R.style.dialog);
        dialog.setOnCancelListener(onCancelListener);
    }
    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            flags = false;
            dialog.dismiss();
        }
    };

    public void initDialog(String DText){

        try{
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.myprogressdialog, null);
            dialog.setContentView(view);
            DialogText = (TextView)dialog.findViewById(R.id.dialogtext);
            DialogText.setText(DText);
            imageView1 = (ImageView)dialog.findViewById(R.id.progress_imageview1);
            imageView2 = (ImageView)dialog.findViewById(R.id.progress_imageview2);
            imageView3 = (ImageView)dialog.findViewById(R.id.progress_imageview3);
            imageView4 = (ImageView)dialog.findViewById(R.id.progress_imageview4);
            imageView5 = (ImageView)dialog.findViewById(R.id.progress_imageview5);
            imageView = new ImageView[] { imageView1, imageView2, imageView3, imageView4, imageView5 };
            // Set here, not by an exiting thread, so that an old thread cannot undo a later dismiss.
            flags = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The loop stops at most one 300 ms sleep after flags clears, so one more tick
                    // can still reach the handler after a dismiss.
                    while (flags) {
                        handler.sendEmptyMessage(0);
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
            dialog.show();

        } catch(Exception e){
            // Clearing flags stops a worker that was started before the failure.
            flags = false;
            e.printStackTrace();
        }
    }

    public void dismiss(){
        flags = false;
        dialog.dismiss();
    }

    public boolean isShowing(){
        if (dialog.isShowing())
             return true;
        else
             return false;

    }

    public void isTouchOut(boolean isTouchout){
        dialog.setCanceledOnTouchOutside(isTouchout);
    }

    public void isCanCeable(boolean isCanCeable){
        dialog.setCancelable(isCanCeable);
    }

    public void GetKeyBack(){
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {   
            @Override   
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event)
            {       
                if (keyCode == KeyEvent.KEYCODE_BACK){           
                    MyProgressDialog.this.dismiss();
                }
                // Returning false leaves the key unconsumed, so the dialog's own Back handling
                // still runs.
                return false;
            }
      
        }); 
    
    }
}
